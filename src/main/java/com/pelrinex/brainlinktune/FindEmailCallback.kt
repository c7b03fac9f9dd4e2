package com.pelrinex.brainlinktune

/**
 * Answer to the password-reset code sent to an e-mail address: handled as the phone's.
 */
class FindEmailCallback(listener: ForgetClickListener) : FindPhoneCallback(listener)
