/*
 * Fetches the device presets from the server, shows them as a list the user can switch, reorder
 * and reset, and sends the result to the connected device and back to the server. onCreate starts
 * the preset request before it looks up its views. The reply is parsed on the network thread into
 * dataSource through presetModel(), and the adapter and its button handlers are built in a
 * main-thread post. Those handlers share dataSource, sortBtn, loadingView and connectManager with
 * the activity. Upload and save both turn the list into an eight-character preset code, starting
 * from "FFF51234", and pass it to connectManager.setPreset; only upload also posts the list to the
 * server and closes the screen.
 */
package com.pelrinex.brainlinktune

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.Toast

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import com.lxj.xpopup.XPopup
import com.pelrinex.brainlinktune.adapter.ItemMoveCallback
import com.pelrinex.brainlinktune.adapter.PresetRecyclerViewAdapter
import com.pelrinex.brainlinktune.custom.TuneLoadingView
import com.pelrinex.brainlinktune.manager.ConnectManager
import com.pelrinex.brainlinktune.model.PresetModel
import com.pelrinex.brainlinktune.model.UserController

import java.io.IOException
import java.util.Locale

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONArray

class PresetActivity : TuneBaseActivity() {
    lateinit var recyclerView: RecyclerView
    /**
     * Filled from the server reply and handed to the adapter; the reset handler replaces it with a
     * new list rather than clearing it.
     */
    var dataSource = ArrayList<PresetModel>()
    lateinit var sortBtn:Button
    lateinit var loadingView: TuneLoadingView
    lateinit var videoBtn: ImageButton
    lateinit var connectManager: ConnectManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preset)

        // XPopup returns its base popup type, so the cast keeps the concrete loading view for the
        // later show and dismiss calls.
        loadingView = XPopup.Builder(this).asCustom(TuneLoadingView(this)) as TuneLoadingView

        connectManager = ConnectManager.getInstance();


        loadingView.show()
        // Both non-null assertions throw if no user or token is stored, so this screen expects a
        // logged-in user. The request runs asynchronously, so the view lookups further down still
        // finish before its reply is handled.
        NetworkManager.getPreset(UserController.globalUser()!!.token!!, object :
            Callback {
            override fun onFailure(call: Call, e: IOException) {
                loadingView.dismiss()
                Toast.makeText(this@PresetActivity, e.message, Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(call: Call, response: Response) {
                loadingView.dismiss()
                // The body is read once with string(); the parsed top-level map only needs its
                // "config" entry.
                response.body?.let {
                    // A reply without a config list leaves the screen empty.
                    var configs =
                        Gson().fromJson(
                            it.string(),
                            Map::class.java
                        )["config"] as? ArrayList<Map<String, Int>> ?: return@let
                    // Each config entry is a one-key map from preset name to status; only its
                    // first key and value are read, so any extra keys in an entry are ignored.
                    for (item in configs) {
                        dataSource.add(presetModel(item.keys.first(), item.values.first()))
                    }

                    // Views may only be touched on the main thread. This post also runs after
                    // onCreate has returned, by which time recyclerView and sortBtn are assigned.
                    Handler(Looper.getMainLooper()).post {
                        val adapter = PresetRecyclerViewAdapter(dataSource)
                        // presetList follows the order of adapter.presetModels, so a
                        // drag-reordered list is uploaded in its new order, each entry as name to
                        // 1 (on) or 0 (off).
                        adapter.onUploadBtnClick = {
                            var presetList = ArrayList<Map<String, Int>>()
                            adapter.presetModels.forEach { presetModel ->
                                presetList.add(mapOf(presetModel.text to if (presetModel.switchChecked) 1 else 0))
                            }

                            // Each enabled slot writes its index into the preset code, disabled ones write "F"
                            var str = "FFF51234"
                            adapter.presetModels.let { models ->
                                for (index in 1 until models.size - 1) {
                                    // Only indices 1 to size minus 2 are written, so the first and
                                    // last rows never change the code, and with fewer than three
                                    // rows the code stays "FFF51234". The digit written is the
                                    // row's current position, so reordering changes it.
                                    val model = models[index]
                                    val value = if (model.switchChecked) index else "F"
                                    // Each model overwrites one character at offset + 3. For
                                    // example, offset 2 at index 3 with its switch on turns
                                    // "FFF51234" into "FFF51334", and with it off into "FFF51F34".
                                    // offset + 4 must not exceed 8, the code's length, or
                                    // replaceRange throws.
                                    val start = model.offset + 3
                                    val end = model.offset + 4
                                    str = str.replaceRange(start, end, value.toString())
                                }
                            }

                            connectManager.setPreset(str){

                            }

                            var presetJson = JSONArray(presetList)
                            loadingView.show()
                            NetworkManager.setPreset(
                                presetJson,
                                UserController.globalUser()!!.token!!,
                                object : Callback {
                                    override fun onFailure(call: Call, e: IOException) {
                                        loadingView.dismiss()
                                        Toast.makeText(
                                            this@PresetActivity,
                                            e.message,
                                            Toast.LENGTH_SHORT
                                        )
                                            .show()
                                    }

                                    // Any reply, whatever its HTTP status, is treated as a
                                    // successful save and closes the screen.
                                    override fun onResponse(call: Call, response: Response) {
                                        loadingView.dismiss()
                                        Toast.makeText(
                                            this@PresetActivity,
                                            resources.getString(R.string.savesuccess),
                                            Toast.LENGTH_SHORT
                                        )
                                            .show()
                                        finish()
                                    }
                                })
                        }
                        // Keeps the model in step with the row's switch so that a later save or
                        // upload reads the current state; the second argument is the checked flag,
                        // not an id.
                        adapter.onSwitchChanged = { position, checkedId ->
                            adapter.presetModels[position].switchChecked = checkedId
                        }

                        // Rebuilds the six default rows in a fixed order, leaves edit mode, shows
                        // the sort button again and sends the unmodified default code to the
                        // device; the server is not updated.
                        adapter.onResetBtnClick = {
                            dataSource = ArrayList<PresetModel>()
                            dataSource.add(
                                PresetModel(
                                    R.mipmap.icon_yinyue,
                                    "低功耗音乐",
                                    true,
                                    false,
                                    false,
                                    this@PresetActivity
                                )
                            )
                            dataSource.add(
                                PresetModel(
                                    R.mipmap.icon_fanqiezhong,
                                    "番茄钟",
                                    false,
                                    true,
                                    true,
                                    this@PresetActivity
                                )
                            )
                            dataSource.add(
                                PresetModel(
                                    R.mipmap.icon_jingmo,
                                    "静默",
                                    false,
                                    true,
                                    true,
                                    this@PresetActivity
                                )
                            )
                            dataSource.add(
                                PresetModel(
                                    R.mipmap.icon_zoushen,
                                    "走神检测",
                                    false,
                                    true,
                                    true,
                                    this@PresetActivity
                                )
                            )
                            dataSource.add(
                                PresetModel(
                                    R.mipmap.icon_mingxiang,
                                    "冥想",
                                    false,
                                    true,
                                    true,
                                    this@PresetActivity
                                )
                            )
                            dataSource.add(
                                PresetModel(
                                    R.mipmap.icon_ruanjian,
                                    "软件直连",
                                    true,
                                    false,
                                    false,
                                    this@PresetActivity
                                )
                            )

                            adapter.isEditing = false
                            adapter.presetModels = dataSource
                            adapter.notifyDataSetChanged()
                            sortBtn.visibility = View.VISIBLE

                            connectManager.setPreset("FFF51234"){

                            }
                        }

                        // Uses the same encoding as upload, but only the device is updated and the
                        // screen stays open.
                        adapter.onSaveBtnClick = {
                            adapter.isEditing = false
                            adapter.notifyDataSetChanged()
                            sortBtn.visibility = View.VISIBLE

                            var str = "FFF51234"
                            adapter.presetModels.let { models ->
                                for (index in 1 until models.size - 1) {
                                    val model = models[index]
                                    val value = if (model.switchChecked) index else "F"
                                    val start = model.offset + 3
                                    val end = model.offset + 4
                                    str = str.replaceRange(start, end, value.toString())
                                }
                            }
                            connectManager.setPreset(str){

                            }
                            Toast.makeText(
                                this@PresetActivity,
                                resources.getString(R.string.savesuccess),
                                Toast.LENGTH_SHORT
                            )
                                .show()
                        }

                        // Hooks the adapter to drag gestures so rows can be moved; how a move
                        // changes presetModels is decided by ItemMoveCallback and the adapter.
                        val callback = ItemMoveCallback(adapter)
                        val touchHelper = ItemTouchHelper(callback)
                        touchHelper.attachToRecyclerView(recyclerView)
                        // The adapter is set last, so the sort button stays inert until every
                        // handler above is in place.
                        recyclerView.adapter = adapter
                    }
                }
            }
        })

        // A vertical linear list; it gets its adapter only when the preset reply arrives.
        recyclerView = findViewById(R.id.preset_recycler_view)
        var layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = layoutManager

        sortBtn = findViewById(R.id.preset_sort_btn)
        sortBtn.setOnClickListener { it ->
            // The adapter is set only once the preset request has answered; until then (or after
            // it failed) there is nothing to sort and the tap does nothing.
            val adapter = recyclerView.adapter as? PresetRecyclerViewAdapter ?: return@setOnClickListener
            // Hidden while editing, so editing cannot be toggled off here; the save and reset
            // handlers make it visible again.
            sortBtn.visibility = View.GONE
            adapter.isEditing = !adapter.isEditing

            adapter.notifyDataSetChanged()
        }
        findViewById<ImageButton>(R.id.back_btn).setOnClickListener {
            this.finish()
        }

        videoBtn = findViewById(R.id.video_btn)
        // Only Chinese, English and Japanese pick a language-specific image; any other language
        // keeps the image set in the layout.
        when (Locale.getDefault().getLanguage()) {
            "zh" -> {
                videoBtn.setImageResource(R.mipmap.icon_video)
            }
            "en" -> {
                videoBtn.setImageResource(R.mipmap.icon_video2)
            }
            "ja" -> {
                videoBtn.setImageResource(R.mipmap.icon_video3)
            }
        }
        videoBtn.setOnClickListener {
            // Opens the tutorial page in WebActivity, passing the page title and address as
            // extras.
            val intent = Intent(this@PresetActivity, WebActivity::class.java)
            intent.putExtra("webTitle", resources.getString(R.string.tutorials))
            intent.putExtra("url", "https://api.vendor.example/api/tutorial#slide1")
            this.startActivity(intent)
        }
    }

    /**
     * Maps a preset name from the server to its row model, with a fixed icon and flags for each
     * known name, then sets the switch from the status.
     */
    fun presetModel(name: String, status: Int): PresetModel {
        var presetModel:PresetModel? = null
        when (name) {
            "低功耗音乐" -> {
                presetModel = PresetModel(
                    R.mipmap.icon_yinyue,
                    "低功耗音乐",
                    true,
                    false,
                    false,
                   this
                )
            }
            "冥想" -> {
                presetModel = PresetModel(
                    R.mipmap.icon_mingxiang,
                    "冥想",
                    false,
                    true,
                    false,
                    this
                )
            }
            "静默" -> {
                presetModel = PresetModel(
                    R.mipmap.icon_jingmo,
                    "静默",
                    false,
                    true,
                    false,
                    this
                )
            }
            "番茄钟" -> {
                presetModel = PresetModel(
                    R.mipmap.icon_fanqiezhong,
                    "番茄钟",
                    false,
                    true,
                    false,
                    this
                )
            }
            "走神检测" -> {
                presetModel = PresetModel(
                    R.mipmap.icon_zoushen,
                    "走神检测",
                    false,
                    true,
                    false,
                    this
                )
            }
            "软件直连" -> {
                presetModel = PresetModel(
                    R.mipmap.icon_ruanjian,
                    "软件直连",
                    true,
                    false,
                    false,
                    this
                )
            }
            else -> {
                // An unrecognised name falls back to the "低功耗音乐" row, so the returned text can
                // differ from the name received, and a later upload sends that fallback name.
                presetModel = PresetModel(
                    R.mipmap.icon_yinyue,
                    "低功耗音乐",
                    true,
                    false,
                    false,
                    this
                )
            }
        }
        // Status 1 means on; any other value, including 0, leaves the switch off.
        presetModel!!.switchChecked = status == 1
        return presetModel
    }
}
