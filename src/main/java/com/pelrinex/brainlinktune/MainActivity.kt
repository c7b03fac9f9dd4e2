/*
 * Runs the app's main screen: a bottom navigation bar swaps four tab fragments inside one
 * container, and first launches open a tutorial page and an intro screen, driven by flags stored
 * in SnappyDB. On creation it checks for a stored user, checks for an app update and, once
 * Bluetooth and location permissions are granted, starts a device scan through ConnectManager.
 * Local broadcasts named "showLogin" and "showMain" let other screens log the user out or return
 * to the first tab with a new locale. An offered update is downloaded with DownloadManager to one
 * fixed file path, then installed only if its package name and signatures match this app.
 */
package com.pelrinex.brainlinktune

import android.Manifest
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.Gson
import com.lxj.xpopup.XPopup
import com.pelrinex.brainlinktune.custom.TuneLoadingView
import com.pelrinex.brainlinktune.manager.ConnectManager
import com.pelrinex.brainlinktune.model.UserController
import com.pelrinex.brainlinktune.util.StringUtil
import com.snappydb.DBFactory
import com.snappydb.SnappydbException
import com.tbruyelle.rxpermissions3.RxPermissions
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import java.io.File
import java.io.IOException
import java.util.Locale

class MainActivity : TuneBaseActivity() {


    lateinit var menuView: BottomNavigationMenuView
    lateinit var navigationView: BottomNavigationView

    lateinit var rxPermissions: RxPermissions

    lateinit var loadingView: TuneLoadingView

    /**
     * Index into fragments of the tab now shown; switchFragment hides this one before showing the
     * next, so it must track every switch.
     */
    var currentItemIndex = 0

    lateinit var mainFragment: MainFragment
    lateinit var communityFragment: CommunityFragment
    lateinit var dataFragment: DataFragment
    lateinit var accountFragment: AccountFragment
    /**
     * Order matches the tab indices 0 to 3, and each fragment's tag is its index plus one, "1" to
     * "4".
     */
    lateinit var fragments: Array<Fragment>

    /**
     * Clears the stored user through UserController, then opens the login screen on top of this
     * activity.
     */
    private val loginReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            UserController.logout(this@MainActivity)
            startActivity(Intent(this@MainActivity, LoginActivity::class.java))
        }
    }
    /**
     * Selects the music tab and puts mainFragment back in the container under tag "1";
     * commitAllowingStateLoss avoids the exception commit throws if the activity state was already
     * saved.
     */
    private val mainReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            navigationView.selectedItemId = R.id.i_music
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, mainFragment, "1")
                .show(mainFragment).commitAllowingStateLoss()

            var language = intent?.getStringExtra("language")
            // The locale change is posted to run after the tab switch; a missing or unrecognised
            // language leaves the locale unchanged, for example "JPN" selects Locale.JAPANESE
            // while null matches no branch.
            Handler(Looper.getMainLooper()).post {
                when (language) {
                    "EN" -> {
                        updateLocale(Locale.ENGLISH)
                    }
                    "简" -> {
                        updateLocale(Locale.SIMPLIFIED_CHINESE)
                    }
                    "繁" -> {
                        updateLocale(Locale.TRADITIONAL_CHINESE)
                    }
                    "JPN" -> {
                        updateLocale(Locale.JAPANESE)
                    }
                }
            }
        }
    }

    /**
     * Each startActivity here only queues a screen, so onCreate still runs to the end and the
     * tutorial, login and intro screens can stack on top of this one.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // 教程
        var db = DBFactory.open(this)
        // SnappyDB throws SnappydbException for a missing key, so the catch branch is the
        // first-run path: it stores the flag so the tutorial web page opens only once.
        try {
            db.get("showTutorial")
        } catch (e: SnappydbException) {
            db.put("showTutorial", "no")
            var intent = Intent(this, WebActivity::class.java)
            intent.putExtra("webTitle", resources.getString(R.string.tutorials))
            intent.putExtra(
                "url", "https://api.vendor.example/api/tutorial#slide1"
            )
            startActivity(intent)
        }
        db.close()


        // Without a locally stored user the login screen is opened.
        if (!UserController.shared().getUserFromLocal(this)) {
            startActivity(Intent(this, LoginActivity::class.java))
        }
        //检查更新
        checkUpdate()

        // Reuse fragments already known to the fragment manager, otherwise create them
        val fragment = supportFragmentManager.findFragmentByTag("1")
        // Looking fragments up by tag lets a recreated activity reuse the instances the fragment
        // manager restored instead of creating duplicates.
        if (fragment == null) {
            mainFragment = MainFragment()
            supportFragmentManager.beginTransaction().add(mainFragment, "1")
        } else {
            mainFragment = fragment as MainFragment
        }
        val fragmentTwo = supportFragmentManager.findFragmentByTag("2")
        if (fragmentTwo == null) {
            communityFragment = CommunityFragment()
            supportFragmentManager.beginTransaction().add(communityFragment, "2")
        } else {
            communityFragment = fragmentTwo as CommunityFragment
        }
        val fragmentThree = supportFragmentManager.findFragmentByTag("3")
        if (fragmentThree == null) {
            dataFragment = DataFragment()
            supportFragmentManager.beginTransaction().add(dataFragment, "3")
        } else {
            dataFragment = fragmentThree as DataFragment
        }
        val fragmentFour = supportFragmentManager.findFragmentByTag("4")
        if (fragmentFour == null) {
            accountFragment = AccountFragment()
            supportFragmentManager.beginTransaction().add(accountFragment, "4")
        } else {
            accountFragment = fragmentFour as AccountFragment
        }
        // Tabs 0 to 3 map to music, backup, friends and favor in the navigation listener.
        fragments = arrayOf(mainFragment, communityFragment, dataFragment, accountFragment)

        // 判断版本  打开引导
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        val version = packageInfo.versionName

        var versionDb = DBFactory.open(this)
        // Same missing-key pattern: with no stored launchVersion, or one that compareVersion ranks
        // below the current versionName, the current version is saved and TuneAppIntro opens.
        try {
            var launchVersion = versionDb.get("launchVersion")
            // The intro opens once for each newer versionName.
            if (StringUtil.compareVersion(launchVersion, version) < 0) {
                versionDb.put("launchVersion", version)
                startActivity(Intent(this, TuneAppIntro::class.java))
            }
        } catch (e: SnappydbException) {
            versionDb.put("launchVersion", version)
            startActivity(Intent(this, TuneAppIntro::class.java))
        }
        versionDb.close()


        rxPermissions = RxPermissions(this)

        // Both receivers are registered locally, so only broadcasts sent through
        // LocalBroadcastManager inside this app reach them; onDestroy unregisters them.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(loginReceiver, IntentFilter("showLogin"))
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(mainReceiver, IntentFilter("showMain"))
        loadingView = XPopup.Builder(this).asCustom(TuneLoadingView(this)) as TuneLoadingView
        navigationView = findViewById(R.id.navigationView)
        // The first tab is shown at start, matching currentItemIndex 0.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, mainFragment, "1").show(mainFragment).commit()
        // Returning true marks the tapped item as selected; each known item switches from the
        // current tab to its own index.
        navigationView.setOnNavigationItemSelectedListener {
            when (it.itemId) {
                R.id.i_music -> {
                    switchFragment(currentItemIndex, 0)
                }
                R.id.i_backup -> {
                    switchFragment(currentItemIndex, 1)
                }
                R.id.i_friends -> {
                    switchFragment(currentItemIndex, 2)
                }
                R.id.i_favor -> {
                    switchFragment(currentItemIndex, 3)
                }
                else -> {
                    print("1")
                }
            }
            true
        }

        startScan()
    }

    /**
     * The scan starts only when the combined permission result is true; a refusal leaves scanning
     * off with no further prompt here.
     */
    fun startScan() {
        rxPermissions.request(
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ).subscribe { t: Boolean ->
            if (t) {
                // 都同意
                ConnectManager.getInstance().startScan()
            }
        }
    }

    /**
     * From tab 0 to tab 2 this hides fragments[0], adds fragments[2] under tag "3" if not yet
     * added, shows it and sets currentItemIndex to 2; hide and show keep each fragment's view and
     * state alive between switches.
     */
    fun switchFragment(currentIndex: Int, index: Int) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.hide(fragments[currentIndex])
        if (!fragments[index].isAdded) {
            transaction.add(R.id.fragment_container, fragments[index], "${index + 1}")
        }
        transaction.show(fragments[index]).commitAllowingStateLoss()
        currentItemIndex = index
    }

    @Throws(JSONException::class)
    fun checkUpdate() {
        // Network failures are ignored, so a failed check shows nothing.
        NetworkManager.getAppVersion(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
            }

            override fun onResponse(call: Call, response: Response) {
                // An empty body, or one without a version, ends the update check silently.
                val data = response.body?.string() ?: return
                // The body must be a JSON object whose "version" is a string; with no such string
                // the check returns without a dialog.
                val map = Gson().fromJson(data, Map::class.java)
                val version = map["version"] as? String ?: return
                val packageInfo = packageManager.getPackageInfo(packageName, 0)
                val localVersion = packageInfo.versionName
                // An update is offered only when the server version is newer than the local one.
                if (StringUtil.compareVersion(version, localVersion) > 0) {
                    // 更新
                    val url = map["url"] as String
                    // The dialog cannot be dismissed by an outside tap; its positive button opens
                    // a second, progress-style dialog and starts the download from the server's
                    // "url".
                    MaterialDialog(this@MainActivity)
                        .title(text = resources.getString(R.string.updatetitle))
                        .message(text = resources.getString(R.string.updatemessage))
                        .cancelOnTouchOutside(false)
                        .positiveButton(text = resources.getString(R.string.goupdate)) {
                            var dialog = MaterialDialog(this@MainActivity).apply {
                                title(text = resources.getString(R.string.downloading))
                                cancelOnTouchOutside(false)
                            }
                            dialog.show()
                            downloadApk(url)
                        }
                        .show()
                }
            }
        })
    }

    /**
     * Download deletion, destination and install all use this one path in the app's external
     * Downloads directory, so they always refer to the same file.
     */
    private fun getInstallFilePath(): String {
        val cacheDir = this@MainActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        return "${cacheDir?.absolutePath}/BrainLinkTune.apk"
    }

    /**
     * Any leftover file is deleted first so the DownloadManager destination is free for a fresh
     * copy.
     */
    fun downloadApk(link: String) {
        val file = File(getInstallFilePath())
        // Redownload anyway.
        if (file.exists()) {
            file.delete()
        }
        val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val uri = Uri.parse(link)
        val request = DownloadManager.Request(uri)
        request.setDestinationUri(Uri.fromFile(file))
        val downloadId = dm.enqueue(request)
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // Download-complete broadcasts for other downloads are ignored by comparing ids; on the
        // matching one the receiver unregisters itself, so installation runs once per download.
        registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, -1L
                    ) == downloadId
                ) {
                    context?.unregisterReceiver(this)
                    installApp(getInstallFilePath())
                }
            }
        }, filter)
    }

    /**
     * Returns false when the archive cannot be parsed, has another package name, or either side
     * lacks signatures.
     */
    private fun hasOwnSignature(apkPath: String): Boolean {
        val archiveInfo = packageManager.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES)
            ?: return false
        if (archiveInfo.packageName != packageName) return false
        val archiveSignatures = archiveInfo.signatures ?: return false
        val ownSignatures = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            .signatures ?: return false
        // Set equality ignores order, and the emptiness check stops an empty archive list from
        // passing.
        return archiveSignatures.isNotEmpty() && archiveSignatures.toSet() == ownSignatures.toSet()
    }

    /**
     * A file that fails the signature check is deleted and nothing is installed; any exception is
     * printed and swallowed.
     */
    private fun installApp(apkPath: String) {
        try {
            if (!hasOwnSignature(apkPath)) {
                File(apkPath).delete()
                return
            }
            var intent = Intent(Intent.ACTION_VIEW)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // 7.0+以上版本
                val apkFile = File(apkPath)
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                val contentUri = FileProvider.getUriForFile(
                    this@MainActivity, "com.pelrinex.brainlinktune.fileprovider", apkFile
                )
                intent.setDataAndType(
                    contentUri,
                    "application/vnd.android.package-archive"
                );
            } else {
                intent.setDataAndType(
                    Uri.fromFile(File(apkPath)),
                    "application/vnd.android.package-archive"
                );
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK;
            }
            startActivity(intent)
            // The process is killed right after the installer is launched, so this app does not
            // keep running during the update.
            android.os.Process.killProcess(android.os.Process.myPid())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Removes the two local receivers registered in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mainReceiver)
    }
}
