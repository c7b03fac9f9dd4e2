/*
 * Shows a light's on/off state and switches it through the shared ConnectManager instance.
 * onCreate reads the current state with getLight and reveals the matching image. viewClick clears
 * both images, shows the one picked by the tapped view's tag, and asks ConnectManager to set that
 * state, with a toast inside the lambda passed to setLight.
 */
package com.pelrinex.brainlinktune

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast
import com.pelrinex.brainlinktune.manager.BluetoothLight
import com.pelrinex.brainlinktune.manager.ConnectManager

class LightActivity : TuneBaseActivity() {

    lateinit var offImageView: ImageView
    lateinit var onImageView: ImageView

    val connectManager = ConnectManager.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_light)

        offImageView = findViewById(R.id.off_image)
        onImageView = findViewById(R.id.on_image)

        // Any value other than ON or OFF leaves both images as the layout defines them.
        when (connectManager.getLight()) {
            BluetoothLight.ON -> onImageView.visibility = View.VISIBLE
            BluetoothLight.OFF -> offImageView.visibility = View.VISIBLE
            else -> {}
        }

        val backBtn: ImageButton = findViewById(R.id.back_btn)
        backBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
    }

    // 灯光修改
    fun viewClick(view: View?) {

        // Both images are hidden first so that only one stays visible after the branch below.
        offImageView.visibility = View.GONE
        onImageView.visibility = View.GONE
        // Tag "1" selects OFF. Any other tag, or a null view, falls through to ON.
        if(view?.tag == "1") {
            offImageView.visibility = View.VISIBLE
            connectManager.setLight(BluetoothLight.OFF) {
                Toast.makeText(this, resources.getString(R.string.lightoff), Toast.LENGTH_SHORT).show()
            }
        } else {
            onImageView.visibility = View.VISIBLE
            connectManager.setLight(BluetoothLight.ON) {
                Toast.makeText(this, resources.getString(R.string.lighton), Toast.LENGTH_SHORT).show()
            }
        }
    }


}
