package com.pelrinex.brainlinktune.model

/**
 * Profile read by Gson from getuserinfo. sex is 1 or 2 (EditActivity's icon pairs); a field the
 * backend leaves out stays null.
 */
data class UserInfo(
    var nickname: String? = null,
    var avatar: String? = null,
    var sex: Int? = null,
    var phone: String? = null,
    var mailbox: String? = null
)
