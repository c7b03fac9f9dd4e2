package com.pelrinex.brainlinktune

import android.app.Activity
import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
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
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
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
import stubs.backend.TuneBackend
import java.awt.image.BufferedImage
import java.io.File
import java.io.IOException
import java.net.URL
import java.time.Duration
import java.util.Calendar
import java.util.Locale
import java.util.Random
import javax.imageio.ImageIO

/** J6 home tab, J9 data tab, J10 account tab, J11 edit profile, J17 app update, J18 session expiry. */
@RunWith(RobolectricTestRunner::class)
class HomeDataProfileTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val backend get() = TestSupport.backend
    private val locale = Locale.getDefault()

    @Before
    fun setUp() {
        TestSupport.useBackend()
        // The manifest's Picasso provider, which the host doesn't start by itself.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.pelrinex.brainlinktune.com.squareup.picasso")
    }

    @After
    fun tearDown() {
        TestSupport.reset()
        Locale.setDefault(locale)
    }

    @Test
    fun homeTabShowsRecentSummaryLoadsNextPageAndRefreshes() {
        val user = login("13900000601")
        backend.sync(user, records(daysAgo(3), 12))
        val home = launchMain().fragment1
        TestSupport.waitUntil { home.adapter?.itemCount == 11 }
        // 12 trainings of 90 s each: 1080 s shown as 18 minutes.
        assertEquals("12", home.timesTextView.text.toString())
        assertEquals("18", home.timeTextView.text.toString())
        assertEquals(app.getString(R.string.minute), home.timeUnitTextView.text.toString())
        // The summary opens the chart popup over the screen.
        home.trainLayout.performClick()
        TestSupport.waitUntil { home.chartView.isAttachedToWindow }
        home.chartView.dismiss()

        home.refreshLayout.startLoadMore()
        TestSupport.waitUntil { home.adapter?.itemCount == 13 }
        // A row of the second page opens its own training.
        val oldest = backend.recordsOf(user).minByOrNull { it.startTime }!!
        home.recyclerView.scrollToPosition(12)
        TestSupport.waitUntil { home.recyclerView.findViewHolderForAdapterPosition(12) != null }
        home.recyclerView.findViewHolderForAdapterPosition(12)!!.itemView.performClick()
        val detail = next(DetailWebActivity::class.java)
        assertEquals(oldest.trainId, detail.getIntExtra("trainId", 0))

        backend.sync(user, records(daysAgo(1), 2))
        home.refreshLayout.startRefresh()
        TestSupport.waitUntil { home.timesTextView.text.toString() == "2" && home.adapter?.itemCount == 11 }
        assertEquals("3", home.timeTextView.text.toString())
        assertEquals(backend.recordsOf(user).maxByOrNull { it.startTime }!!.trainId, home.adapter!!.list[0].trainId)
    }

    @Test
    fun dataTabMarksDaysListsChosenDayAndPagesToPreviousMonth() {
        val user = login("13900000602")
        val today = Calendar.getInstance()
        val other = if (today[Calendar.DAY_OF_MONTH] == 1) 2 else 1
        val prev = (today.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, -1) }
        val json = JsonArray()
        listOf(records(today, 1), records(day(today, other), 2), records(prev, 1), records(day(prev, 15), 3)).forEach { json.addAll(it) }
        backend.sync(user, json)
        val main = launchMain()
        main.navigationView.selectedItemId = R.id.i_friends
        val data = main.fragment3
        TestSupport.waitUntil { data.isResumed && data.recyclerView.adapter?.itemCount == 1 }
        assertEquals(listOf(key(today), key(day(today, other))).sorted(), marked(data))

        tapDay(data, today, other)
        TestSupport.waitUntil { data.recyclerView.adapter?.itemCount == 2 }
        assertEquals(app.getString(R.string.tomato), rowTitle(data))

        main.findViewById<View>(R.id.pre_btn).performClick()
        TestSupport.waitUntil { marked(data) == listOf(key(prev), key(day(prev, 15))) && data.recyclerView.adapter?.itemCount == 1 }
        assertEquals("${prev[Calendar.YEAR]}.${prev[Calendar.MONTH] + 1}", data.dateTextView.text.toString())
    }

    @Test
    fun accountTabShowsNicknameAvatarAndVersionAndOpensSettings() {
        val user = login("13900000603")
        val defaultAvatar = user.avatar
        // A 37x23 picture uploaded as the avatar, then the session that carries its URL.
        NetworkManager.uploadAvatar(png(37, 23), UserController.globalUser()!!.token!!, object : Callback {
            override fun onFailure(call: Call, e: IOException) {}
            override fun onResponse(call: Call, response: Response) {}
        })
        TestSupport.waitUntil { user.avatar != defaultAvatar }
        login("13900000603")
        val main = launchMain()
        main.navigationView.selectedItemId = R.id.i_favor
        val account = main.fragment4
        // Picasso hands decoded pictures over in 200 ms batches: the clock is let run.
        TestSupport.waitUntil {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            (account.avatarImageView.drawable as? BitmapDrawable)?.bitmap?.width == 37
        }
        assertEquals(user.nickname, account.nicknameTextView.text.toString())
        assertEquals("V1.0.0", account.versionTextView.text.toString())
        main.findViewById<View>(R.id.setting_layout).performClick()
        next(SettingActivity::class.java)
    }

    @Test
    fun editProfileChangesNicknameSexAndPhoneOnTheBackend() {
        val user = login("13900000604")
        val main = launchMain()
        val edit = openEdit(main)
        TestSupport.waitUntil { edit.nicknameTextView.text.toString() == user.nickname }

        edit.findViewById<View>(R.id.woman_btn).performClick()
        TestSupport.waitUntil { user.sex == 2 }

        edit.findViewById<View>(R.id.edit_nickname).performClick()
        val nick = start(next(EditNicknameActivity::class.java), EditNicknameActivity::class.java)
        // An empty nickname sends nothing and the screen stays.
        nick.nickname.text = ""
        nick.findViewById<Button>(R.id.save).performClick()
        assertNull(nick.loadingView.parent)
        assertFalse(nick.isFinishing)
        nick.nickname.text = "Kite"
        nick.findViewById<Button>(R.id.save).performClick()
        TestSupport.waitUntil { nick.isFinishing }
        assertEquals("Kite", user.nickname)
        assertEquals("Kite", main.fragment4.nicknameTextView.text.toString())

        edit.findViewById<View>(R.id.edit_phone).performClick()
        val phone = start(next(EditPhoneEmailActivity::class.java), EditPhoneEmailActivity::class.java)
        phone.phone.text = "13900000614"
        phone.codeBtn.performClick()
        TestSupport.waitUntil { backend.codeFor("13900000614") != null }
        phone.code.text = backend.codeFor("13900000614")
        phone.findViewById<Button>(R.id.comfirm).performClick()
        TestSupport.waitUntil { phone.isFinishing }
        assertEquals("13900000614", user.phone)
    }

    @Test
    fun pickedAvatarIsCompressedAndUploaded() {
        val user = login("13900000605")
        val edit = openEdit(launchMain())
        edit.avatarImageView.performClick()
        (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<Button>(R.id.album)!!.performClick()
        val pick = shadowOf(edit).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        val picked = png(700, 700)
        val uri = Uri.parse("content://media/external/images/media/7")
        shadowOf(app.contentResolver).registerInputStream(uri, picked.inputStream())
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        val before = user.avatar
        TestSupport.waitUntil { user.avatar != before }
        val uploaded = URL(user.avatar).readBytes()
        assertTrue(user.avatar!!.endsWith(".jpg"))
        assertTrue(uploaded.isNotEmpty() && uploaded.size <= 400 * 1024 && picked.length() > 400 * 1024)
    }

    @Test
    fun languageButtonsSwitchTheAppToJapaneseAndBack() {
        login("13900000606")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        openEdit(controller.get()).findViewById<Button>(R.id.japanese_btn).performClick()
        TestSupport.waitUntil { controller.get().getString(R.string.feedback) == "フィードバック" }
        openEdit(controller.get()).findViewById<Button>(R.id.english_btn).performClick()
        TestSupport.waitUntil { controller.get().getString(R.string.feedback) == "Feedback" }
    }

    @Test
    fun appUpdateOfferedByTheServerReachesTheDownloadManager() {
        login("13900000607")
        backend.appVersion = "9.9.9"
        try {
            launchMain()
            TestSupport.waitUntil { ShadowDialog.getLatestDialog() is MaterialDialog }
            (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
            val dm = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            assertEquals(1, shadowOf(dm).requestCount)
            val request = shadowOf(shadowOf(dm).getRequest(0))
            assertEquals("${backend.baseUrl}/files/app.apk", request.uri.toString())
            assertTrue(request.destination.path!!.endsWith("BrainLinkTune.apk"))
        } finally {
            backend.appVersion = "0.0.0"
        }
    }

    @Test
    fun expiredSessionLogsOutAndOpensLogin() {
        val user = login("13900000608")
        backend.sync(user, records(daysAgo(2), 1))
        val home = launchMain().fragment1
        TestSupport.waitUntil { home.adapter != null }
        while (shadowOf(app).nextStartedActivity != null) Unit
        backend.expireAllTokens()
        home.refreshLayout.startRefresh()
        TestSupport.waitUntil { UserController.globalUser() == null && shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertEquals("Login expired, please log in again", ShadowToast.getTextOfLatestToast())
        assertFalse(UserController.shared().getUserFromLocal(app))
    }

    /** Logs [account] in; it has an avatar, as real accounts have (a stored session is read back only with all its keys). */
    private fun login(account: String): TuneBackend.Account {
        (backend.account(account) ?: backend.createUser(account, "secret1")).apply { avatar = avatar ?: "${backend.baseUrl}/files/none.png" }
        return TestSupport.login(app, account)
    }

    private fun launchMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** The next started activity of [cls], skipping the others (tutorial, intro). */
    private fun next(cls: Class<*>): Intent {
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: throw AssertionError("${cls.simpleName} not started")
            if (intent.component?.className == cls.name) return intent
        }
    }

    private fun <T : Activity> start(intent: Intent, cls: Class<T>): T = Robolectric.buildActivity(cls, intent).setup().get()

    /** Account tab -> edit button -> EditActivity. */
    private fun openEdit(main: MainActivity): EditActivity {
        main.navigationView.selectedItemId = R.id.i_favor
        TestSupport.waitUntil { main.fragment4.isResumed }
        main.findViewById<Button>(R.id.edit_btn).performClick()
        return start(next(EditActivity::class.java), EditActivity::class.java)
    }

    private fun daysAgo(n: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -n); set(Calendar.HOUR_OF_DAY, 8) }

    private fun day(month: Calendar, d: Int) = (month.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, d) }

    /** [count] tomato-timer records of 90 s, an hour apart from 08:00 of [start]'s day, as the headband's records are sent. */
    private fun records(start: Calendar, count: Int): JsonArray {
        val array = JsonArray()
        for (i in 0 until count) {
            val r = RecordModel()
            r.year = start[Calendar.YEAR] - 2000; r.month = start[Calendar.MONTH] + 1; r.day = start[Calendar.DAY_OF_MONTH]
            r.hour = 8 + i % 12; r.minute = i / 12; r.mode = 1
            r.brains = ArrayList(List(90) { BrainModel(60 + i % 30, 40) })
            array.add(JsonParser.parseString(r.toJSONObject().toString()))
        }
        return array
    }

    private fun key(c: Calendar) = String.format(Locale.US, "%d%02d%02d", c[Calendar.YEAR], c[Calendar.MONTH] + 1, c[Calendar.DAY_OF_MONTH])

    /** The days the calendar's month view draws marked. */
    @Suppress("UNCHECKED_CAST")
    private fun marked(data: DataFragment): List<String> {
        val field = MonthView::class.java.getDeclaredField("schemes").apply { isAccessible = true }
        return (field.get(data.calendarView.getChildAt(0)) as Map<String, *>).keys.sorted()
    }

    /** A tap on day [d] of [month]'s grid (weeks from Sunday, 56 dp rows). */
    private fun tapDay(data: DataFragment, month: Calendar, d: Int) {
        val view = data.calendarView.getChildAt(0)
        TestSupport.waitUntil { view.width > 0 }
        val index = day(month, 1)[Calendar.DAY_OF_WEEK] - Calendar.SUNDAY + d - 1
        val x = (index % 7 + 0.5f) * (view.width / 7)
        val y = (index / 7 + 0.5f) * (56 * view.resources.displayMetrics.density).toInt()
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))
    }

    private fun rowTitle(data: DataFragment): String {
        TestSupport.waitUntil { data.recyclerView.findViewHolderForAdapterPosition(0) != null }
        return data.recyclerView.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.type_title).text.toString()
    }

    /** A real PNG file of random pixels. */
    private fun png(w: Int, h: Int): File {
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val random = Random(w.toLong())
        for (x in 0 until w) for (y in 0 until h) image.setRGB(x, y, random.nextInt())
        return File.createTempFile("pick", ".png").also { ImageIO.write(image, "png", it); it.deleteOnExit() }
    }
}
