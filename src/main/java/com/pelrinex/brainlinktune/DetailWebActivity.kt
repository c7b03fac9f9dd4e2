package com.pelrinex.brainlinktune

import com.pelrinex.brainlinktune.model.UserController

/**
 * The backend's detail page of one training ("trainId", "type"), asked for with the user's token.
 */
class DetailWebActivity : WebActivity() {
    override fun pageUrl(): String {
        val trainId = intent.getIntExtra("trainId", 0)
        val type = intent.getIntExtra("type", 0)
        val token = UserController.globalUser()?.token
        return NetworkManager.instance.baseURLString + "/h5/detail?trainId=$trainId&type=$type&token=$token"
    }
}
