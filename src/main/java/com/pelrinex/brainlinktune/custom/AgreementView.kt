/*
 * Shows the user agreement as an XPopup centre dialog with four buttons. Agreeing only dismisses
 * it. Disagreeing deletes the stored launchVersion entry from SnappyDB and ends the process. The
 * two check buttons open WebActivity with a page title and a url extra for the agreement or the
 * privacy page.
 */
package com.pelrinex.brainlinktune.custom

import android.content.Context
import android.content.Intent
import android.widget.Button
import com.lxj.xpopup.core.CenterPopupView
import com.pelrinex.brainlinktune.R
import com.pelrinex.brainlinktune.TuneAppIntro
import com.pelrinex.brainlinktune.WebActivity
import com.snappydb.DBFactory
import com.snappydb.SnappydbException
import kotlin.system.exitProcess

class AgreementView(context: Context) : CenterPopupView(context) {
    override fun getImplLayoutId(): Int {
        return R.layout.view_agreement
    }

    override fun onCreate() {
        super.onCreate()
        findViewById<Button>(R.id.agree_btn).setOnClickListener { dismiss() }
        findViewById<Button>(R.id.disagree_btn).setOnClickListener {
            val db = DBFactory.open(context)
            try {
                // Any SnappydbException from the delete is ignored, so the store is still closed
                // and the app still exits.
                db.del("launchVersion")
            } catch (_: SnappydbException) {
            }
            db.close()
            (context as TuneAppIntro).finishAffinity()
            exitProcess(0)
        }
        findViewById<Button>(R.id.agreement_check_btn).setOnClickListener {
            val intent = Intent(context, WebActivity::class.java)
            intent.putExtra("webTitle", resources.getString(R.string.agreement))
            intent.putExtra("url", "https://api.vendor.example/api/tune/userAgreement")
            context.startActivity(intent)
        }
        findViewById<Button>(R.id.privacy_check_btn).setOnClickListener {
            val intent = Intent(context, WebActivity::class.java)
            intent.putExtra("webTitle", resources.getString(R.string.privacy))
            intent.putExtra("url", "https://api.vendor.example/api/tune/privacyPolicy")
            context.startActivity(intent)
        }
    }
}
