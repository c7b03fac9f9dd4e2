package com.pelrinex.brainlinktune.vivo

import com.vivo.push.sdk.OpenClientPushMessageReceiver

//继承OpenClientPushMessageReceiver
class PushMessageReceiverImpl : OpenClientPushMessageReceiver()
