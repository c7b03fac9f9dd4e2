/*
 * Exercises the main screen's three tabs, the profile editor, the in-app update and session expiry
 * under Robolectric against the test backend. Trainings are pushed straight to the backend by
 * records, built as the app's own RecordModel JSON, so the home and data tabs page and mark real
 * data. Views and private fields of the app and its libraries are reached by reflection where no
 * accessor exists. The main looper is idled or advanced by hand wherever work is posted or
 * delayed. setUp starts the Picasso provider and empties FileProvider's path cache, and tearDown
 * resets TestSupport and restores the default locale captured at construction.
 */
package com.pelrinex.brainlinktune

import android.app.Activity
import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.haibin.calendarview.MonthView
import com.pelrinex.brainlinktune.model.UserController
import com.pelrinex.brainlinktune.room.BrainModel
import com.pelrinex.brainlinktune.room.RecordModel
import com.squareup.picasso.PicassoProvider
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.time.Duration
import java.util.Calendar
import java.util.Locale
import java.util.Random
import javax.imageio.ImageIO

/** Home tab, data tab, account tab, edit profile, app update, session expiry. */
@RunWith(RobolectricTestRunner::class)
class HomeDataProfileTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val backend get() = TestSupport.backend
    /**
     * Captured when the test instance is built, so tearDown can put it back whatever a test sets.
     */
    private val locale = Locale.getDefault()

    @Before
    fun setUp() {
        TestSupport.useBackend()
        // The manifest's Picasso provider, which the host doesn't start by itself.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.pelrinex.brainlinktune.com.squareup.picasso")
        // FileProvider keeps the folders of the first test that used it.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    @After
    fun tearDown() {
        TestSupport.reset()
        Locale.setDefault(locale)
    }

    @Test
    fun homeTabShowsRecentSummaryLoadsNextPageAndRefreshes() {
        val user = login("13900000601")
        val home = launchMain().mainFragment
        // No trainings yet: the summary's syncNumber 0 still pages the list, which comes back empty.
        TestSupport.waitUntil { home.adapter?.itemCount == 0 }
        // Twelve trainings starting at 08:00 three days ago go to the backend directly. The
        // refresh then has to fetch them.
        backend.sync(user, records(daysAgo(3), 12))
        home.refreshLayout.startRefresh()
        TestSupport.waitUntil { home.adapter?.itemCount == 11 }
        // 12 trainings of 90 s each: 1080 s shown as 18 minutes.
        assertEquals("12", home.timesTextView.text.toString())
        assertEquals("18", home.timeTextView.text.toString())
        assertEquals(app.getString(R.string.minute), home.timeUnitTextView.text.toString())
        // The summary opens the chart popup over the screen.
        home.trainLayout.performClick()
        // Waits until the popup is attached to a window, which means it is showing.
        TestSupport.waitUntil { home.chartView.isAttachedToWindow }
        home.chartView.dismiss()

        home.refreshLayout.startLoadMore()
        TestSupport.waitUntil { home.adapter?.itemCount == 13 }
        // Scrolling folds the header to 64 dp and unfolds it to 267 dp (mdpi).
        for ((dy, height) in listOf(400 to 64, -400 to 267)) {
            home.recyclerView.scrollBy(0, dy)
            // Lets 400 ms of posted work run before the header height is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
            assertEquals(height, home.bgLayout.layoutParams.height)
        }
        // A row of the second page opens its training, its add-tag button the training's tags.
        val oldest = backend.recordsOf(user).minByOrNull { it.startTime }!!.trainId
        home.recyclerView.scrollToPosition(12)
        TestSupport.waitUntil { home.recyclerView.findViewHolderForAdapterPosition(12) != null }
        val row = home.recyclerView.findViewHolderForAdapterPosition(12)!!.itemView
        row.performClick()
        // next skips any other activities started first, such as a tutorial, before trainId is
        // checked.
        assertEquals(oldest, next(DetailWebActivity::class.java).getIntExtra("trainId", 0))
        row.findViewById<View>(R.id.add_tag_btn).performClick()
        assertEquals(oldest, next(EditTagActivity::class.java).getIntExtra("trainId", 0))

        // Two more trainings from yesterday. The summary then reflects this newest sync.
        backend.sync(user, records(daysAgo(1), 2))
        home.refreshLayout.startRefresh()
        // The summary counts only the latest sync: 2 trainings × 90 s = 180 s, shown as 3 minutes.
        TestSupport.waitUntil { home.timesTextView.text.toString() == "2" && home.adapter?.itemCount == 11 }
        assertEquals("3", home.timeTextView.text.toString())
        // Newest training first.
        assertEquals(backend.recordsOf(user).maxByOrNull { it.startTime }!!.trainId, home.adapter!!.list[0].trainId)
    }

    @Test
    fun homeTabWithoutASummaryEndsItsLoadMore() {
        login("13900000609")
        // From here the backend answers with error pages, so no summary arrives.
        TestSupport.useErrorPages()
        val home = launchMain().mainFragment
        // Waits until the first load gives up and detaches its loading view.
        TestSupport.waitUntil { home.loadingView.parent == null }
        home.refreshLayout.startLoadMore()
        shadowOf(Looper.getMainLooper()).idle()
        // A load-more with no summary must not leave the loading view attached.
        assertNull(home.loadingView.parent)
    }

    @Test
    fun dataTabMarksDaysListsChosenDayAndPagesToPreviousMonth() {
        val user = login("13900000602")
        val today = Calendar.getInstance()
        // A second day of this month that is never today: the 2nd when today is the 1st, otherwise
        // the 1st.
        val other = if (today[Calendar.DAY_OF_MONTH] == 1) 2 else 1
        // The 1st of the previous month. Setting the day before subtracting a month stops a 31st
        // from rolling over: March 31 becomes March 1, then February 1.
        val prev = (today.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, -1) }
        val json = JsonArray()
        // One training today, two on the other day, one on the previous month's 1st and three on
        // its 15th.
        listOf(records(today, 1), records(day(today, other), 2), records(prev, 1), records(day(prev, 15), 3)).forEach { json.addAll(it) }
        backend.sync(user, json)
        val main = launchMain()
        main.navigationView.selectedItemId = R.id.i_friends
        val data = main.dataFragment
        // Starts on today, which has one training.
        TestSupport.waitUntil { data.isResumed && data.recyclerView.adapter?.itemCount == 1 }
        // Only this month's two days are marked, not those of the previous month.
        assertEquals(listOf(key(today), key(day(today, other))).sorted(), marked(data))

        tapDay(data, today, other)
        TestSupport.waitUntil { data.recyclerView.adapter?.itemCount == 2 }
        TestSupport.waitUntil { data.recyclerView.findViewHolderForAdapterPosition(0) != null }
        // The records are mode 1, which the row titles as tomato.
        assertEquals(app.getString(R.string.tomato), data.recyclerView.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.type_title).text.toString())

        main.findViewById<View>(R.id.pre_btn).performClick()
        // After paging back, the 1st and 15th are marked and the 1st's single training is listed.
        TestSupport.waitUntil { marked(data) == listOf(key(prev), key(day(prev, 15))) && data.recyclerView.adapter?.itemCount == 1 }
        // Year and unpadded month joined by a dot, such as 2024.4.
        assertEquals("${prev[Calendar.YEAR]}.${prev[Calendar.MONTH] + 1}", data.dateTextView.text.toString())
    }

    @Test
    fun accountTabShowsNicknameAvatarAndVersionAndOpensSettings() {
        val user = login("13900000603")
        // The controller is kept so the activity can be destroyed later.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        main.navigationView.selectedItemId = R.id.i_favor
        val account = main.accountFragment
        // The session's avatar (the backend's default, 1 px wide; the layout's is 96 px).
        avatarWidth(account, 1)
        assertEquals(user.nickname, account.nicknameTextView.text.toString())
        assertEquals("V1.0.0", account.versionTextView.text.toString())
        main.findViewById<View>(R.id.setting_layout).performClick()
        next(SettingActivity::class.java)
        // The tab's "refreshAvatar" receiver goes with it.
        controller.pause().stop().destroy()
        // LocalBroadcastManager's private map from action to receivers, read by reflection.
        val actions = LocalBroadcastManager::class.java.getDeclaredField("mActions").apply { isAccessible = true }
        assertFalse((actions.get(LocalBroadcastManager.getInstance(app)) as Map<*, *>).containsKey("refreshAvatar"))
    }

    @Test
    fun editProfileChangesNicknameSexPhoneAndEmailOnTheBackend() {
        val user = login("13900000604")
        val main = launchMain()
        val edit = openEdit(main)
        TestSupport.waitUntil { edit.nicknameTextView.text.toString() == user.nickname }

        edit.findViewById<View>(R.id.woman_btn).performClick()
        // The woman button stores sex 2 on the backend.
        TestSupport.waitUntil { user.sex == 2 }

        edit.findViewById<View>(R.id.edit_nickname).performClick()
        val nick = open<EditNicknameActivity>()
        // An empty nickname sends nothing and the screen stays.
        nick.nickname.text = ""
        nick.findViewById<Button>(R.id.save).performClick()
        assertNull(nick.loadingView.parent)
        assertFalse(nick.isFinishing)
        nick.nickname.text = "Kite"
        nick.findViewById<Button>(R.id.save).performClick()
        // A non-empty nickname is saved and the screen closes once the backend answers.
        TestSupport.waitUntil { nick.isFinishing }
        assertEquals("Kite", user.nickname)
        // The account tab already shows the new nickname.
        assertEquals("Kite", main.accountFragment.nicknameTextView.text.toString())

        // Phone and email use the same screen and fields. Each asks the backend for a code, enters
        // it and confirms.
        for ((row, value) in listOf(R.id.edit_phone to "13900000614", R.id.edit_email to "kite@example.com")) {
            edit.findViewById<View>(row).performClick()
            val screen = open<EditPhoneEmailActivity>()
            screen.phone.text = value
            screen.codeBtn.performClick()
            // The backend keeps the code it issued for this phone or address.
            TestSupport.waitUntil { backend.codeFor(value) != null }
            screen.code.text = backend.codeFor(value)
            screen.findViewById<Button>(R.id.comfirm).performClick()
            TestSupport.waitUntil { screen.isFinishing }
        }
        assertEquals(listOf("13900000614", "kite@example.com"), listOf(user.phone, user.mailbox))
        // The next start reads the new nickname back from the stored session.
        assertTrue(UserController.shared().getUserFromLocal(app))
        assertEquals("Kite", UserController.globalUser()!!.nickname)
    }

    @Test
    fun pickedOrTakenAvatarIsCompressedAndUploaded() {
        val user = login("13900000605")
        val main = launchMain()
        val edit = openEdit(main)
        // Opens the avatar bottom sheet and clicks the button with this id.
        val sheet = { id: Int -> edit.avatarImageView.performClick(); (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<Button>(id)!!.performClick() }
        sheet(R.id.album)
        val pick = shadowOf(edit).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // 700 × 700 random pixels barely compress, so the PNG exceeds 400 KiB and the app must
        // shrink it.
        val picked = png(700, 700)
        val uri = Uri.parse("content://media/external/images/media/7")
        // The picked image's content URI now returns this PNG's bytes.
        shadowOf(app.contentResolver).registerInputStream(uri, picked.inputStream())
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        val before = user.avatar
        TestSupport.waitUntil { user.avatar != before }
        val uploaded = URL(user.avatar).readBytes()
        assertTrue(user.avatar!!.endsWith(".jpg"))
        // The uploaded JPEG is at most 400 KiB although the source PNG was larger.
        assertTrue(uploaded.isNotEmpty() && uploaded.size <= 400 * 1024 && picked.length() > 400 * 1024)
        avatarWidth(main.accountFragment, 700) // "refreshAvatar"

        // The camera asks for its permission, then writes its photo behind the FileProvider's URI.
        sheet(R.id.camera)
        // Grants the permission the camera button asked for, handing back the request's own code
        // and permissions.
        shadowOf(edit).lastRequestedPermission.let { edit.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)) }
        val capture = shadowOf(edit).nextStartedActivityForResult.intent
        // Writes a 60 × 40 PNG into the external cache under the output URI's last path segment,
        // where the camera would have put its photo.
        png(60, 40).copyTo(File(edit.externalCacheDir, capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment!!))
        val album = user.avatar
        shadowOf(edit).receiveResult(capture, Activity.RESULT_OK, null)
        // The camera photo causes another upload, which changes the avatar again.
        TestSupport.waitUntil { user.avatar != album }
    }

    @Test
    fun languageButtonsSwitchTheAppToJapaneseAndBack() {
        login("13900000606")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        openEdit(controller.get()).findViewById<Button>(R.id.japanese_btn).performClick()
        // The activity's strings switch to Japanese.
        TestSupport.waitUntil { controller.get().getString(R.string.feedback) == "フィードバック" }
        openEdit(controller.get()).findViewById<Button>(R.id.english_btn).performClick()
        TestSupport.waitUntil { controller.get().getString(R.string.feedback) == "Feedback" }
    }

    @Test
    fun appUpdateIsDownloadedCheckedAndInstalled() {
        login("13900000607")
        // The backend's 1.10.0 is newer than 1.9.0 only when the parts are compared as numbers: as
        // text, 1.10.0 sorts before 1.9.0.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.9.0"
        backend.appVersion = "1.10.0"
        try {
            val main = launchMain()
            TestSupport.waitUntil { ShadowDialog.getLatestDialog() is MaterialDialog }
            (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
            // The download the positive button enqueued.
            val request = shadowOf(shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).getRequest(0))
            assertEquals("${backend.baseUrl}/files/app.apk", request.uri.toString())
            val apk = File(request.destination.path!!)
            // The download of the enqueued id (the host counts from 0) ends.
            val done = { id: Long ->
                apk.writeBytes(byteArrayOf(7))
                app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
                shadowOf(Looper.getMainLooper()).idle()
            }
            // An archive that isn't this app signed as it is is deleted.
            done(0)
            // The first download, with no matching signature, is deleted.
            assertFalse(apk.exists())
            // One that is goes to the installer through the FileProvider.
            main.downloadApk(request.uri.toString())
            val own = arrayOf(Signature("01"))
            val pm = shadowOf(app.packageManager)
            pm.getInternalMutablePackageInfo(app.packageName).signatures = own
            // Both the installed app and the downloaded archive now report the same package and
            // signature.
            pm.setPackageArchiveInfo(apk.path, PackageInfo().apply { packageName = app.packageName; signatures = own })
            done(1)
            val install = shadowOf(app).nextStartedActivity
            assertEquals("application/vnd.android.package-archive", install.type)
            // The installer reads the downloaded file through the content URI: its single byte is
            // 7.
            assertEquals(7, app.contentResolver.openInputStream(install.data!!)!!.read())
        } finally {
            // Restored even on failure, because the backend is shared.
            backend.appVersion = "0.0.0"
        }
    }

    @Test
    fun expiredSessionLogsOutAndOpensLogin() {
        val user = login("13900000608")
        // One training two days ago gives the home tab something to load.
        backend.sync(user, records(daysAgo(2), 1))
        val home = launchMain().mainFragment
        TestSupport.waitUntil { home.adapter != null }
        // 40001 once the token is gone, then 40005 (signed in elsewhere) from a server answering only that.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
        // Answers every path with HTTP 200 and code 40005.
        server.createContext("/") { """{"code":40005,"msg":"Signed in elsewhere"}""".toByteArray().let { b -> it.sendResponseHeaders(200, b.size.toLong()); it.responseBody.use { o -> o.write(b) } } }
        for (message in listOf("Login expired, please log in again", "Signed in elsewhere")) {
            // In the second round the app already talks to the local server, so expiring tokens
            // there has no effect.
            backend.expireAllTokens()
            home.refreshLayout.startRefresh()
            TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == message }
            assertNull(UserController.globalUser())
            // The stored session is removed as well, so the next start can't log in from it.
            assertFalse(UserController.shared().getUserFromLocal(app))
            next(LoginActivity::class.java)
            login("13900000608")
            // Points the app at the local server after re-login, so only the second round is
            // answered by it.
            NetworkManager.instance.baseURLString = "http://127.0.0.1:${server.address.port}"
        }
        server.stop(0)
    }

    private fun login(account: String) = TestSupport.login(app, account)

    /** Picasso hands decoded pictures over in 200 ms batches: the clock is let run. */
    private fun avatarWidth(account: AccountFragment, width: Int) = TestSupport.waitUntil {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        (account.avatarImageView.drawable as? BitmapDrawable)?.bitmap?.width == width
    }

    private fun launchMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** The next started activity of [cls], skipping the others (tutorial, intro). */
    private fun next(cls: Class<*>): Intent {
        // Drains the started-activity queue until an activity of cls turns up.
        while (true) {
            // The queue ran out without cls being started.
            val intent = shadowOf(app).nextStartedActivity ?: throw AssertionError("${cls.simpleName} not started")
            if (intent.component?.className == cls.name) return intent
        }
    }

    /** The next started [T], created. */
    private inline fun <reified T : Activity> open(): T = Robolectric.buildActivity(T::class.java, next(T::class.java)).setup().get()

    /** Account tab -> edit button -> EditActivity. */
    private fun openEdit(main: MainActivity): EditActivity {
        main.navigationView.selectedItemId = R.id.i_favor
        TestSupport.waitUntil { main.accountFragment.isResumed }
        main.findViewById<Button>(R.id.edit_btn).performClick()
        return open()
    }

    /**
     * The other fields keep the current time. Only the day and the hour change.
     */
    private fun daysAgo(n: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -n); set(Calendar.HOUR_OF_DAY, 8) }

    private fun day(month: Calendar, d: Int) = (month.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, d) }

    /** [count] tomato-timer records of 90 s, an hour apart from 08:00 of [start]'s day, as the headband's records are sent. */
    private fun records(start: Calendar, count: Int): JsonArray {
        val array = JsonArray()
        for (i in 0 until count) {
            val r = RecordModel()
            // The year is stored as an offset from 2000 and the month counts from 1.
            r.year = start[Calendar.YEAR] - 2000; r.month = start[Calendar.MONTH] + 1; r.day = start[Calendar.DAY_OF_MONTH]
            // i from 0 to 11 gives 08:00 to 19:00 at minute 0. i = 12 wraps to 08:01.
            r.hour = 8 + i % 12; r.minute = i / 12; r.mode = 1
            // 90 samples per training, counted as 90 s. Attention is 60 plus i mod 30.
            r.brains = ArrayList(List(90) { BrainModel(60 + i % 30, 40) })
            array.add(JsonParser.parseString(r.toJSONObject().toString()))
        }
        return array
    }

    /**
     * Locale.US keeps the digits ASCII, so 9 May 2024 becomes "20240509".
     */
    private fun key(c: Calendar) = String.format(Locale.US, "%d%02d%02d", c[Calendar.YEAR], c[Calendar.MONTH] + 1, c[Calendar.DAY_OF_MONTH])

    /** The days the calendar's month view draws marked. */
    @Suppress("UNCHECKED_CAST")
    private fun marked(data: DataFragment): List<String> {
        // The month view's private map of marked days, keyed like key().
        val field = MonthView::class.java.getDeclaredField("schemes").apply { isAccessible = true }
        return (field.get(data.calendarView.getChildAt(0)) as Map<String, *>).keys.sorted()
    }

    /** A tap on day [d] of [month]'s grid (weeks from Sunday, 56 dp rows). */
    private fun tapDay(data: DataFragment, month: Calendar, d: Int) {
        val view = data.calendarView.getChildAt(0)
        TestSupport.waitUntil { view.width > 0 }
        // The first day's offset from Sunday plus d - 1. A month starting on Wednesday has offset
        // 3, so day 15 gives index 17: column 3, row 2.
        val index = day(month, 1)[Calendar.DAY_OF_WEEK] - Calendar.SUNDAY + d - 1
        // The cell width uses integer division, and the tap lands in the middle of the column.
        val x = (index % 7 + 0.5f) * (view.width / 7)
        // The row height is 56 dp converted to whole pixels, and the tap lands mid-row.
        val y = (index / 7 + 0.5f) * (56 * view.resources.displayMetrics.density).toInt()
        // A single ACTION_UP at the computed point, with no ACTION_DOWN before it.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))
    }

    /** A real PNG file of random pixels. */
    private fun png(w: Int, h: Int): File {
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        // Seeded with the width, so each size gives the same pixels on every run.
        val random = Random(w.toLong())
        for (x in 0 until w) for (y in 0 until h) image.setRGB(x, y, random.nextInt())
        // Removed when the JVM exits.
        return File.createTempFile("pick", ".png").also { ImageIO.write(image, "png", it); it.deleteOnExit() }
    }
}
