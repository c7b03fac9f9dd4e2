/*
 * Shows the firmware upgrade screen for a connected device: it fetches the firmware catalogue,
 * picks an entry by the chip type that UpgradeManager reports, and compares its version with
 * ConnectManager's current firmware. When the catalogue version is newer, the bin link and every
 * music link are downloaded on their own threads. The downloaded bytes go into UpgradeManager, the
 * bin first and then the music in list order. Only after that does the install layout appear. The
 * install button runs UpgradeManager.upgrade and reports progress. A connection drop mid-upgrade,
 * a download error or a catalogue failure shows a toast and closes the screen.
 */
package com.pelrinex.brainlinktune

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import com.google.gson.Gson
import com.pelrinex.brainlinktune.custom.ProgressView
import com.pelrinex.brainlinktune.manager.ConnectManager
import com.pelrinex.brainlinktune.manager.ConnectState
import com.pelrinex.brainlinktune.manager.UpgradeManager
import com.pelrinex.brainlinktune.manager.UpgradeState
import com.pelrinex.brainlinktune.model.FirmwareModel
import com.pelrinex.brainlinktune.model.UpgradeModel
import com.pelrinex.brainlinktune.util.StringUtil
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class UpgradeActivity : TuneBaseActivity() {

    lateinit var upgradeLayout: ConstraintLayout

    lateinit var progressLayout: ConstraintLayout

    lateinit var progressView: ProgressView

    lateinit var oldVersionTextView: TextView

    lateinit var newVersionTextView: TextView

    lateinit var newContentTextView: TextView

    lateinit var newestTextView: TextView

    lateinit var progressTextView: TextView

    /**
     * Link of the firmware bin; a finished download whose URL equals this is treated as the bin,
     * and any other URL as music.
     */
    var binURLString = ""

    /**
     * Downloaded music bytes keyed by URL, held until the bin is parsed; it also serves as the
     * lock shared by every download thread.
     */
    var musicMap: MutableMap<String, ByteArray> = mutableMapOf()

    /**
     * Music links in catalogue order; its size is the count the downloads must reach, and its
     * order is the order the music bytes reach UpgradeManager.
     */
    var musicLinkArray: ArrayList<String> = arrayListOf()

    /**
     * Set once the bin has been parsed, so that the last music download to finish knows it may
     * hand the music over.
     */
    var binParsed = false

    val upgradeManager: UpgradeManager = UpgradeManager()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upgrade)

        upgradeLayout = findViewById(R.id.upgrade_layout)

        progressLayout = findViewById(R.id.progress_layout)

        progressView = findViewById(R.id.progress_view)

        oldVersionTextView = findViewById(R.id.old_version_text)

        newVersionTextView = findViewById(R.id.new_version_text)

        newContentTextView = findViewById(R.id.new_content_text)

        newestTextView = findViewById(R.id.is_new_text)

        progressView.color = Color.parseColor("#c4c4c4")

        progressView.fillColor = Color.parseColor("#4d9bc7")

        progressView.reset()

        progressTextView = findViewById(R.id.progress_text)

        progressTextView.text = "0%"

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        findViewById<Button>(R.id.install_btn).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                upgradeLayout.visibility = View.GONE

                progressLayout.visibility = View.VISIBLE

                // The callback gets a fraction from 0 to 1; for example p = 0.456 sets the bar and
                // shows "45%", because toInt truncates.
                upgradeManager.upgrade { p ->
                    progressView.setProgress(p)

                    progressTextView.text = "${(p * 100).toInt()}%"

                    // Reaching 1 counts as success, and the screen closes three seconds after the
                    // toast.
                    if (p >= 1) {
                        finishWithToast(getString(R.string.upgradesuccess))
                    }
                }
            }
        })

        findViewById<ImageButton>(R.id.back_btn).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {

                finish()
            }
        })

        // A drop to OFF or DISCONNECTED fails the upgrade only while it is under way; in BEGIN or
        // FINISH the screen stays open.
        ConnectManager.getInstance().liveData.observe(this, Observer { state ->
            when (state) {
                ConnectState.OFF -> {
                    if (upgradeManager.state != UpgradeState.BEGIN && upgradeManager.state != UpgradeState.FINISH) {
                        finishWithToast(getString(R.string.upgradefail))
                    }
                }
                ConnectState.DISCONNECTED -> {
                    if (upgradeManager.state != UpgradeState.BEGIN && upgradeManager.state != UpgradeState.FINISH) {
                        finishWithToast(getString(R.string.upgradefail))
                    }
                }
                else -> {}
            }
        })

        // Stops the upgrade in UpgradeManager before leaving, so it does not go on after the
        // screen is gone.
        findViewById<Button>(R.id.cancel_button).setOnClickListener {
            upgradeManager.cancelUpgrade()

            finish()
        }

        // Any network failure ends the screen with the exception message, or with an empty toast
        // if there is none.
        NetworkManager.getFirmwareVersion(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                finishWithToast(e.message ?: "")
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.body

                if (body != null) {
                    val upgradeModel: UpgradeModel = Gson().fromJson(
                        body.string(),
                        UpgradeModel::class.java
                    )

                    // The catalogue is read by position: "st" takes firmware entry 0 and "at"
                    // takes entry 1. Any other chip type, or a missing entry or version, leaves
                    // the screen unchanged.
                    upgradeManager.getCPUType { chipType ->
                        var firmwareModel: FirmwareModel? = null

                        if (chipType == "st") {
                            firmwareModel = upgradeModel.firmware?.get(0)
                        } else if (chipType == "at") {
                            firmwareModel = upgradeModel.firmware?.get(1)
                        }

                        if (firmwareModel != null) {
                            val version = firmwareModel.version
                            if (version != null) {
                                // A download starts only when compareVersion returns a positive
                                // value for the catalogue version against the device's; otherwise
                                // the "already newest" text is shown.
                                if (StringUtil.compareVersion(version, ConnectManager.getInstance().firmware) > 0) {
                                    oldVersionTextView.text =
                                        "${getString(R.string.precurrent)}V${ConnectManager.getInstance().firmware}"
                                    newVersionTextView.text =
                                        "${getString(R.string.prenew)}V${firmwareModel.version}"
                                    newContentTextView.text = firmwareModel.content

                                    //管理下载节点

                                    firmwareModel.link?.let { link ->
                                        binURLString = link
                                        // The bin link is stored before its thread starts, so the
                                        // finished download can recognise itself.
                                        Thread(createRunnable(link)).start()
                                    }

                                    firmwareModel.music?.let {
                                        for (link in it) {
                                            musicLinkArray.add(link)
                                            // Each link is added to the list before its thread
                                            // starts, and the list size is what the completion
                                            // check counts against.
                                            Thread(createRunnable(link)).start()
                                        }
                                    }


                                } else {
                                    //已经是最新版
                                    newestTextView.visibility = View.VISIBLE
                                    newestTextView.text =
                                        "${getString(R.string.preyour)}V${version}${getString(R.string.suffixyour)}"
                                }
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Shows the message at once and finishes after a 3000 ms delay on the main looper, so the
     * toast can be read first.
     */
    fun finishWithToast(title: String) {
        Toast.makeText(this, title, Toast.LENGTH_LONG).show()

        //休眠几秒再退出
        Handler(Looper.getMainLooper()).postDelayed(object : Runnable {
            override fun run() {
                finish()
            }
        }, 3000)
    }

    /**
     * Downloads one URL fully into memory on the calling thread. It then hands the bytes to the
     * shared completion logic, which decides whether everything is now ready.
     */
    fun createRunnable(urlString: String): Runnable {
        return object : Runnable {
            override fun run() {
                //从网络获取文件
                val url: URL = URL(urlString)
                val connection: HttpURLConnection = url.openConnection() as HttpURLConnection

                val bos: ByteArrayOutputStream = ByteArrayOutputStream()

                // A failed download (no network, an HTTP error) fails the upgrade, which can't go on
                // without every file.
                try {
                    val inputStream: InputStream = connection.inputStream

                    val bis: BufferedInputStream = BufferedInputStream(inputStream)

                    val buffer: ByteArray = ByteArray(2048)

                    var count: Int = 0

                    // Copies in chunks of up to 2048 bytes until read returns -1; for example a
                    // 5000-byte file might arrive as 2048, 2048 and 904.
                    while (bis.read(buffer).also { count = it } != -1) {
                        bos.write(buffer, 0, count)
                    }

                    inputStream.close()
                } catch (e: IOException) {
                    runOnUiThread { finishWithToast(getString(R.string.upgradefail)) }
                    return
                } finally {
                    connection.disconnect()
                }

                val bytes: ByteArray = bos.toByteArray()

                Log.e("runnable", bytes.size.toString())

                // Downloads end on their own threads: one at a time here, and the button waits for the bin too.
                synchronized(musicMap) {
                // Whichever download finishes last does the hand-over, so both branches hold the
                // same final step.
                if (urlString == binURLString) {
                    //是bin
                    upgradeManager.parseBinBytes(bytes)
                    binParsed = true

                    // The bin finished after the music. With no music links both sizes are 0, so
                    // the bin alone reveals the install layout.
                    if (musicMap.size == musicLinkArray.size) {
                        //全部下载完成
                        for (link in musicLinkArray) {
                            musicMap[link]?.let { upgradeManager.parseMusicBytes(it) }
                        }

                        // Cleared after the hand-over, so the held bytes are released and the same
                        // music is not parsed twice.
                        musicMap.clear()

                        runOnUiThread(object : Runnable {
                            override fun run() {
                                upgradeLayout.visibility = View.VISIBLE
                            }
                        })
                    }
                } else {
                    musicMap[urlString] = bytes

                    // A music download finished; it hands over only when every music file has
                    // arrived and the bin is already parsed, or else it waits for the bin thread.
                    if (musicMap.size == musicLinkArray.size && binParsed) {
                        //全部下载完成
                        for (link in musicLinkArray) {
                            musicMap[link]?.let { upgradeManager.parseMusicBytes(it) }
                        }

                        musicMap.clear()

                        runOnUiThread(object : Runnable {
                            override fun run() {
                                upgradeLayout.visibility = View.VISIBLE
                            }
                        })
                    }
                }
                }

                bos.flush()
            }
        }
    }

    override fun onDestroy() {
        // Undoes the keep-screen-on flag set in onCreate.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Clears the data callback on the shared ConnectManager instance before the activity goes
        // away.
        ConnectManager.getInstance().onReceivedData = null

        super.onDestroy()
    }


}
