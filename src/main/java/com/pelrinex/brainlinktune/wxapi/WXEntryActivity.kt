/*
 * Receives callbacks from the WeChat SDK. onCreate builds the API object and passes it the
 * launching intent, and onNewIntent passes it any later one, each time with this activity as
 * handler. The SDK then calls onReq or onResp.
 */
package com.pelrinex.brainlinktune.wxapi

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.pelrinex.brainlinktune.R
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXEntryActivity : AppCompatActivity(), IWXAPIEventHandler {

    private var wxapi: IWXAPI? = null

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this newest intent and not the one that first started
        // the activity.
        setIntent(intent)
        wxapi?.handleIntent(intent, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wx)
        wxapi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID")
        // Passing the launching intent here is what delivers the first result to onResp.
        wxapi?.handleIntent(intent, this)
    }

    /**
     * Requests from WeChat are accepted but not acted on.
     */
    override fun onReq(req: BaseReq?) {

    }

    /**
     * Finishes only when type is COMMAND_SENDMESSAGE_TO_WX (a share), whatever the error code. A
     * null response or any other type leaves the activity open.
     */
    override fun onResp(resp: BaseResp?) {
        when (resp?.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                if (resp.type == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
                    finish()
                }
            }
            else -> if (resp?.type == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
                finish()
            }
        }

    }
}
