/*
 * Holds one user's identity and token; Gson fills nickname and userId from the nick_name and
 * user_id keys.
 */
package com.pelrinex.brainlinktune.model

import com.google.gson.annotations.SerializedName

data class User(
    @SerializedName("nick_name")
    var nickname: String? = null,
    @SerializedName("user_id")
    var userId:String? = null,
    var avatar:String? = null,
    var token:String? = null,
    var userInfo:UserInfo? = null
)
