/*
 * Shows the help screen: the cancel button closes it, and the report button opens WebActivity with
 * the feedback string passed as its webTitle extra.
 */
package com.pelrinex.brainlinktune

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton

class HelpActivity : TuneBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
        findViewById<ImageButton>(R.id.cancel).setOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.report).setOnClickListener {
            val intent = Intent(this@HelpActivity, WebActivity::class.java)
            // The key "webTitle" has to match the key that WebActivity reads.
            intent.putExtra(
                "webTitle",
                resources.getString(R.string.feedback)
            )
            startActivity(intent)
        }
    }
}
