/*
 * Sets up process-wide services when the app starts: the WeChat SDK registration, the stored user
 * session, the connection manager, one vendor push service and analytics. It also exposes the
 * running instance through instance(). Push setup picks its vendor by probing system properties
 * with getprop. check detects the ROM on its first call and caches the result in sName, and
 * initPush then starts the Huawei, Xiaomi, Oppo or Vivo client. saveToLogFile appends time-stamped
 * text to a file in app-specific external storage.
 */
package com.pelrinex.brainlinktune

import android.app.ActivityManager
import android.content.Context
import android.text.TextUtils
import android.util.Log
import cn.jiguang.analytics.android.api.JAnalyticsInterface
import com.huawei.hms.push.HmsMessaging
import com.pelrinex.brainlinktune.manager.ConnectManager
import com.pelrinex.brainlinktune.model.UserController
import com.pelrinex.brainlinktune.oppo.OppoPushClient
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.vivo.push.IPushActionListener
import com.vivo.push.PushClient
import com.xiaomi.mipush.sdk.MiPushClient
import com.zeugmasolutions.localehelper.LocaleAwareApplication
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.Calendar

class TuneApplication : LocaleAwareApplication() {
    companion object {
        /**
         * Set in onCreate; instance() throws if it is called before the application object has
         * been created.
         */
        private var instance:TuneApplication? = null
        fun instance():TuneApplication{
            return instance!!
        }
    }

    /**
     * Null until check first runs; afterwards it holds one of the ROM_ names and is never
     * recomputed.
     */
    private var sName :String?=null
    private var sVersion :String?=null

    val APP_ID = "YOUR_MI_APP_ID"

    val APP_KEY = "YOUR_MI_APP_KEY"

    val ROM_MIUI = "xiaomi"
    val ROM_EMUI = "huawei"
    val ROM_OPPO = "oppo"
    val ROM_VIVO = "vivo"
    /**
     * Fallback name when no vendor property is set; initPush has no branch for it, so no push
     * client is started.
     */
    val ROM_UNKNOWN = "jpush"


    /**
     * Probed by check in this order, and the first key with a non-empty value decides the ROM.
     */
    private val KEY_VERSION_MIUI = "ro.miui.ui.version.name"
    private val KEY_VERSION_EMUI = "ro.build.version.emui"
    private val KEY_VERSION_OPPO = "ro.build.version.opporom"
    private val KEY_VERSION_VIVO = "ro.vivo.os.version"

    private var registerID: String? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true)
                .registerApp("YOUR_WECHAT_APP_ID")

        // The stored session is read before init, whose start-time upload of kept records needs its token.
        UserController.shared().getUserFromLocal(this)
        ConnectManager.getInstance().init(this)

        initPush()

        JAnalyticsInterface.setDebugMode(true)
        JAnalyticsInterface.init(this)

    }


    fun saveToLogFile(string: String) {
        // Without external storage there is no log to write.
        val path = "${(this.getExternalFilesDir(null) ?: return).path}/tuneLog.log"
        // Resolves to tuneLog.log inside the app's external files directory; the file is created
        // on first use.
        val file = File(path)
        try {
            if (!file.exists()) {
                file.createNewFile()
            }
            // Opened in append mode so earlier entries are kept; writer.use closes the whole
            // stream chain, which flushes the buffered text.
            val fos = FileOutputStream(file, true)
            val osw = OutputStreamWriter(fos)
            val writer = BufferedWriter(osw)
            val calendar = Calendar.getInstance()
            val year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based
            val month = calendar.get(Calendar.MONTH) + 1;
            val date = calendar.get(Calendar.DATE);
            val hour = calendar.get(Calendar.HOUR_OF_DAY);
            val minute = calendar.get(Calendar.MINUTE);
            // The zero-padded fields give a fixed sixteen-character stamp plus the separator; no
            // line break is added, so the caller supplies one if entries should sit on separate
            // lines.
            val time = String.format("%04d-%02d-%02d %02d:%02d  -  ", year, month, date, hour, minute)

            writer.use { it.write(time + string) }
        } catch (e: IOException) {
            // Failures are only logged, and the caller is not told the write failed.
            Log.e("log", e.message ?: "")
        }
    }

    fun initPush() {
       // At most one branch runs, because check compares against a single cached name.
       if (check(ROM_EMUI)) {
           val instance = HmsMessaging.getInstance(this)
           instance.isAutoInitEnabled = true
           Log.e("initPush", "huawei")
       } else if (check(ROM_MIUI)) {
           // Xiaomi registration runs only in the main process, because onCreate runs again in
           // every process the app starts.
           if (shouldInit()) {
               MiPushClient.registerPush(this, APP_ID, APP_KEY)
               Log.e("initPush", "xiaomi")
           }
       } else if (check(ROM_OPPO)) {
           OppoPushClient.getInstance(this).setAutoInitEnabled(true)
           Log.e("initPush", "oppo")
       } else if (check(ROM_VIVO)) {
           PushClient.getInstance(applicationContext).initialize()
           // Every state change is logged, and the registration id is read and logged only when
           // state is 0.
           PushClient.getInstance(applicationContext).turnOnPush(object : IPushActionListener {
               override fun onStateChanged(state: Int) {
                   Log.e("vivo", state.toString())

                   if (state == 0) {
                       val regId = PushClient.getInstance(applicationContext).regId
                       Log.e("vivo regId", regId)

                   }

               }

           })
       }

    }

    // Detects the device ROM once from system properties and caches it in sName
    fun check(rom: String): Boolean {
        // A local copy lets the null check smart-cast the mutable property.
        val temp = sName
        if (temp != null) {
            return temp == rom;
        }
        // MIUI is probed first, so a device reporting several vendor properties is classed by the
        // earliest match; for example, an empty MIUI value and a set EMUI value yield huawei.
        sVersion = getProp(KEY_VERSION_MIUI)
        if (!TextUtils.isEmpty(sVersion)) {
            sName = ROM_MIUI;
        } else {
            sVersion = getProp(KEY_VERSION_EMUI);
            if (!TextUtils.isEmpty(sVersion)) {
                sName = ROM_EMUI;
            } else {
                sVersion = getProp(KEY_VERSION_OPPO);
                if (!TextUtils.isEmpty(sVersion)) {
                    sName = ROM_OPPO;
                } else {
                    sVersion = getProp(KEY_VERSION_VIVO);
                    if (!TextUtils.isEmpty(sVersion)) {
                        sName = ROM_VIVO;
                    } else {
                        // The fallback is cached too, so later calls on an unrecognised ROM skip
                        // the getprop processes.
                        sName = ROM_UNKNOWN;
                    }
                }
            }
        }
            return sName== rom
    }

    fun getProp(name: String): String? {
        var line: String?
        var input: BufferedReader? = null
        try {
            // Runs the getprop shell command and returns only the first line of its output, or
            // null on empty output or an IOException.
            val p = Runtime.getRuntime().exec("getprop $name")
            input = BufferedReader(InputStreamReader(p.inputStream), 1024)
            line = input.readLine()
            input.close()
        } catch (ex: IOException) {
            return null
        } finally {
            if (input != null) {
                try {
                    input.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
        }
        return line
    }

    // True only when running in the app's main process
    private fun shouldInit(): Boolean {
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningAppProcessInfoList = am.runningAppProcesses
        val mainProcessName = packageName
        val myPid = android.os.Process.myPid()
        // Requires both this pid and the bare package name, so secondary processes named with a
        // suffix after the package return false.
        for (info in runningAppProcessInfoList) {
            if (info.pid == myPid && mainProcessName == info.processName) {
                return true
            }
        }
        return false
    }

}
