/*
 * Drives the app's headband features end to end under Robolectric against the test backend, with a
 * Headband answering each frame the app writes. Each test logs in through TestSupport and brings
 * Bluetooth on with bluetoothOn, so the app links and reads the settings. It then clicks through
 * real activities and checks both the screens and the frames recorded in FakeHeadband.written.
 * Sync tests follow records to the backend, or into Room when the backend can't be reached.
 * Settings tests cover binding, reset, voice, light and presets. Upgrade tests change the
 * backend's first firmware entry, which tearDown puts back before TestSupport.reset.
 */
package com.pelrinex.brainlinktune

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.clj.fastble.FakeHeadband
import com.google.gson.JsonParser
import com.pelrinex.brainlinktune.manager.ConnectManager
import com.pelrinex.brainlinktune.manager.ConnectState
import com.pelrinex.brainlinktune.model.UserController
import com.pelrinex.brainlinktune.room.RecordRoomDatabase
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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
import java.io.File
import java.time.Duration

/** A record body: BCD time 2024-05-14 (Tuesday) 09:mm:30, mode, a spare byte, then the samples. */
private fun record(mode: Int, minute: Int, vararg samples: Int) = bytes(0x30, minute, 0x09, 2, 0x14, 0x05, 0x24, mode, 0, *samples)

@RunWith(RobolectricTestRunner::class)
class HeadbandTest {
    private val app = RuntimeEnvironment.getApplication()
    // Looked up on each use rather than held, so it always reads the current singleton.
    private val cm get() = ConnectManager.getInstance()
    private val others = "0000F001" // voice Chinese (char 4), light on (char 7)
    // Twelve bytes as 24 hex digits. Leading FFFFFFFF is what the Headband's reset writes, the
    // state in which no account owns the device.
    private val unbound = "FFFFFFFF00000000$others"
    // Bodies of 15 and 21 bytes: nine header bytes each, plus 6 and 12 sample bytes.
    private val twoRecords = listOf(record(2, 0x10, 40, 60, 50, 70, 60, 80),
        record(1, 0x20, 80, 20, 90, 30, 0, 3, 0, 1, 0, 2, 0, 0)) // red 3, yellow 1, green 2, undone 0

    @Before
    fun setUp() {
        TestSupport.useBackend()
    }

    @After
    fun tearDown() {
        // upgradeScreen changes this shared firmware entry, so it is restored before the next
        // test.
        TestSupport.backend.firmware[0].apply { version = "1.0.0"; bin = ByteArray(0); music = listOf() }
        TestSupport.reset()
    }

    private fun login(account: String): TuneBackend.Account {
        // An avatar, as real accounts have: the stored session is read back only when all its keys are set.
        (TestSupport.backend.account(account) ?: TestSupport.backend.createUser(account, "secret1")).avatar =
            "${TestSupport.backend.baseUrl}/files/none.png"
        return TestSupport.login(app, account)
    }

    // Writes the user id as eight decimal digits, which hex() then reads as hex. For userId 1234
    // that is "00001234", or the bytes 00 00 12 34 that the Headband compares on sync.
    private fun boundTo(user: TuneBackend.Account) = "%08d".format(user.userId.toInt()) + "00000000" + others

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // Throws ClassCastException if the newest dialog isn't a MaterialDialog.
    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog

    private fun dialogText(id: Int) = dialog().findViewById<TextView>(id).text.toString()

    // Newest written frame with this command prefix. It throws NoSuchElementException if none was
    // written.
    private fun lastFrame(command: String) = FakeHeadband.written.last { String(it, 0, 4) == command }

    private fun View.click(id: Int) = findViewById<View>(id).performClick()

    private fun stored(): Int {
        var n = -1
        // Runs the Room query on its own thread and joins it, so n is set before returning. It
        // stays -1 only if the query throws.
        Thread { n = RecordRoomDatabase.getDatabase(app).recordDao().fetchAll().size }.apply { start(); join() }
        return n
    }

    /** A logged-in home screen and a linked headband with these [settings] holding [records]. */
    private fun readyToSync(account: String, settings: (TuneBackend.Account) -> String, records: List<ByteArray> = twoRecords): Pair<TuneBackend.Account, MainActivity> {
        val user = login(account)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Records are queued after the link. The Headband only reads them when the app asks for an
        // upload.
        bluetoothOn(Headband(settings(user)))!!.records += records
        return user to activity
    }

    @Test
    fun syncOfAnUnboundHeadbandBindsItUploadsTheRecordsAndListsThem() {
        // An unbound headband makes the sync offer binding first.
        val (user, activity) = readyToSync("hb-sync@test.example", { unbound })
        activity.window.decorView.click(R.id.sync_layout)
        dialog().getActionButton(WhichButton.POSITIVE).performClick() // bind: the headband then only syncs for this id
        idle()
        dialog().getActionButton(WhichButton.NEGATIVE).performClick() // "I know": the sync starts
        idle()
        // Both records are in: the bar is full and the upload runs.
        val bar = activity.findViewById<View>(R.id.progress_view)
        // Reads the bar's private progress field by reflection. 1f means both records arrived.
        assertEquals(1f, bar.javaClass.getDeclaredField("progress").apply { isAccessible = true }.getFloat(bar))
        assertEquals(app.getString(R.string.syncdone), activity.findViewById<TextView>(R.id.message_text).text.toString())
        // Lets 500 ms of main-looper time run between checks, so delayed upload steps can proceed.
        TestSupport.waitUntil {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            cm.liveData.value == ConnectState.UPLOADDONE
        }
        val records = TestSupport.backend.recordsOf(user).sortedBy { it.type }
        // Sorted by type, the mode-1 record comes first and the mode-2 record second.
        assertEquals(listOf(1, 2), records.map { it.type })
        // The mode-1 samples 80, 20, 90, 30 give attention 80 and 90. The following pairs 0 3, 0
        // 1, 0 2, 0 0 carry the counts, with red read as 3.
        assertEquals(listOf(80, 90), records[0].attention)
        assertEquals(3, records[0].json.get("red").asInt)
        // The mode-2 samples 40 60, 50 70, 60 80 give meditation 60, 70, 80.
        assertEquals(listOf(60, 70, 80), records[1].meditation)
        // Read from the BCD bytes 0x24, 0x05, 0x14, 0x09, 0x10, 0x30 of the mode-2 body.
        assertEquals(listOf(2024, 5, 14, 9, 10, 30), listOf("year", "month", "day", "hour", "minute", "second").map { records[1].json.get(it).asInt })
        TestSupport.waitUntil { activity.findViewById<RecyclerView>(R.id.recycler_main).adapter?.itemCount == 3 }
        // The last sync's date is kept: the next start shows it too.
        val date = activity.findViewById<TextView>(R.id.last_date_text).text.toString()
        assertTrue(date.startsWith(app.getString(R.string.lastsync)) && date.length > app.getString(R.string.lastsync).length)
        // A fresh activity has to read the date back from storage rather than from the first one.
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(date, next.findViewById<TextView>(R.id.last_date_text).text.toString())
    }

    @Test
    fun failedUploadStaysInRoomAndIsSentAtTheNextStart() {
        // The second record has month 13: kept, and its bytes go to the log file.
        val (user, activity) = readyToSync("hb-offline@test.example", ::boundTo, listOf(twoRecords[0], record(2, 0x30, 40, 60).apply { this[5] = 0x13 }))
        // The backend can't be reached (a stopped server).
        NetworkManager.instance.baseURLString = TuneBackend().apply { start(); stop() }.baseUrl
        activity.findViewById<View>(R.id.sync_layout).performClick()
        TestSupport.waitUntil { cm.liveData.value == ConnectState.UPLOADFAILED }
        assertEquals(app.getString(R.string.uploadfail), activity.findViewById<TextView>(R.id.message_text).text.toString())
        // The log line is the record's frame: CC CC 00 00 00 0B, the 11-byte length, then the nine
        // header bytes and the samples 40 and 60 as 28 and 3C.
        assertTrue(File(app.getExternalFilesDir(null), "tuneLog.log").readText().endsWith("  CC CC 00 00 00 0B 30 30 09 02 14 13 24 02 00 28 3C"))
        // Both records are in Room even though the upload failed.
        TestSupport.waitUntil { stored() == 2 }
        // Retry: the headband, never told the upload ended, sends the same trainings again.
        activity.findViewById<View>(R.id.retry_btn).performClick()
        // The Headband never got the closing B08 frame, so it resends both records and Room then
        // holds 4.
        TestSupport.waitUntil { stored() == 4 }

        // The next start, with the backend back.
        TestSupport.useBackend()
        // The Headband and the app state from before are reset, so only Room carries the records
        // into the new start.
        TestSupport.reset()
        app.onCreate()
        TestSupport.waitUntil { stored() == 0 }
        // Room is empty after the upload, while the backend holds 2 trainings for this user.
        assertEquals(2, TestSupport.backend.recordsOf(user).size)
    }

    @Test
    fun settingsBindThenAnotherAccountIsRefusedResetsAndLogsOut() {
        val owner = login("hb-owner@test.example")
        // Kept so the same device, with its settings changed by the reset, can be linked again
        // later.
        val headband = bluetoothOn(Headband(unbound))
        val activity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        val screen = activity.window.decorView
        screen.click(R.id.bind_layout)
        dialog().getActionButton(WhichButton.POSITIVE).performClick()
        idle()
        // The B11 frame is the prefix, the 12 owner-bound settings bytes and a closing ';'.
        assertArrayEquals("B11:".toByteArray() + hex(boundTo(owner)) + ";".toByteArray(), lastFrame("B11:"))
        assertEquals(app.getString(R.string.bindsuccess), dialogText(com.afollestad.materialdialogs.R.id.md_text_title))
        screen.click(R.id.bind_layout)
        // Binding again to the account that already owns the headband only shows a toast.
        assertEquals(app.getString(R.string.thisaccount), ShadowToast.getTextOfLatestToast())

        // Another account on this phone: the headband refuses its sync, bind says so, the reset warning names the owner.
        login("hb-guest@test.example")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.window.decorView.click(R.id.sync_layout)
        idle()
        // The guest's id differs from the stored owner, so the Headband answers the upload with EE
        // EE and the sync fails.
        assertEquals(app.getString(R.string.syncfail), main.findViewById<TextView>(R.id.message_text).text.toString())
        assertEquals(app.getString(R.string.syncfailbody), dialogText(com.afollestad.materialdialogs.R.id.md_text_message))
        screen.click(R.id.bind_layout)
        assertEquals(app.getString(R.string.otheraccount), ShadowToast.getTextOfLatestToast())
        screen.click(R.id.reset_layout)
        // Waits because the owner's nickname in the warning arrives asynchronously.
        TestSupport.waitUntil { dialogText(com.afollestad.materialdialogs.R.id.md_text_message).contains("“${owner.nickname}”") }
        dialog().getActionButton(WhichButton.POSITIVE).performClick()
        idle()
        // The reset is a bare command with no payload.
        assertArrayEquals("B10:;".toByteArray(), FakeHeadband.written.last())
        // The success toast only appears after five seconds of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(app.getString(R.string.resetdone), ShadowToast.getTextOfLatestToast())
        // Linked again, the reset headband reads unbound: the warning names no owner.
        bluetoothOn(headband)
        screen.click(R.id.reset_layout)
        assertEquals(app.getString(R.string.resetbody), dialogText(com.afollestad.materialdialogs.R.id.md_text_message))

        screen.click(R.id.logout_btn)
        idle()
        assertNull(UserController.globalUser())
        // Logging out closes the settings screen and the next start goes to LoginActivity.
        assertTrue(activity.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun settingsEntriesRefuseWhileNoHeadbandIsConnected() {
        login("hb-none@test.example")
        bluetoothOn(null)
        val activity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        // Every one of the six entries must refuse with the same toast, open nothing and show no
        // dialog.
        for (id in listOf(R.id.bind_layout, R.id.preset_layout, R.id.audio_layout, R.id.light_layout, R.id.upgrade_layout, R.id.reset_layout)) {
            ShadowToast.reset()
            activity.findViewById<View>(id).performClick()
            assertEquals(app.getString(R.string.connecttune), ShadowToast.getTextOfLatestToast())
        }
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
        // A headband links; its settings are read only 3 s later, and until then voice and light refuse.
        Headband(unbound)
        FakeHeadband.putInRange(cm.deviceName, "C0:FF:EE:00:00:01")
        // Idles only the immediate work, so the link happens but the settings read, due 3 s later,
        // has not yet run.
        idle()
        for (id in listOf(R.id.audio_layout, R.id.light_layout)) {
            ShadowToast.reset()
            activity.findViewById<View>(id).performClick()
            assertEquals(app.getString(R.string.connecttune), ShadowToast.getTextOfLatestToast())
        }
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun voiceLanguageAndLightAreSentAndConfirmed() {
        bluetoothOn(Headband(unbound))
        val audio = Robolectric.buildActivity(AudioActivity::class.java).setup().get()
        // The voice digit in "0000F001" is F, the state the app shows as Chinese.
        assertEquals(View.VISIBLE, audio.findViewById<View>(R.id.zh_image).visibility)
        audio.window.decorView.findViewWithTag<View>("2").performClick() // English
        idle()
        // Choosing English turns the F into 0, giving "...0000" + "0001" after the owner bytes.
        assertArrayEquals("B11:".toByteArray() + hex("FFFFFFFF000000000000" + "0001") + ";".toByteArray(), lastFrame("B11:"))
        assertEquals("Set up successfully", ShadowToast.getTextOfLatestToast())

        val light = Robolectric.buildActivity(LightActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, light.findViewById<View>(R.id.on_image).visibility)
        light.window.decorView.findViewWithTag<View>("1").performClick() // off
        idle()
        // The Headband kept the English change, so only the light digit goes from 1 to 0.
        assertArrayEquals("B11:".toByteArray() + hex("FFFFFFFF000000000000" + "0000") + ";".toByteArray(), lastFrame("B11:"))
        assertEquals(app.getString(R.string.lightoff), ShadowToast.getTextOfLatestToast())
    }

    /** A newer firmware for the "st" chip, its upgrade screen opened from the settings once the files are in. */
    private fun upgradeScreen(bin: ByteArray, music: List<ByteArray>, filesIn: Boolean = true): UpgradeActivity {
        // The backend offers 1.0.10 while the Headband reports 1.0.9, newer only when the parts
        // are compared as numbers.
        TestSupport.backend.firmware[0].apply { version = "1.0.10"; this.bin = bin; this.music = music }
        bluetoothOn(Headband(unbound))
        val settings = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.upgrade_layout).performClick()
        // Starts the upgrade screen with the intent the settings screen fired, as the system
        // would.
        val activity = Robolectric.buildActivity(UpgradeActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        // The install controls show only after the firmware files have downloaded, so a failing
        // download skips this wait.
        if (filesIn) TestSupport.waitUntil { activity.findViewById<View>(R.id.upgrade_layout).visibility == View.VISIBLE }
        return activity
    }

    @Test
    fun firmwareThatCantBeDownloadedFailsTheUpgradeScreen() {
        val backend = TestSupport.backend
        val real = backend.baseUrl
        // Every firmware link now points under a path the backend doesn't serve.
        backend.baseUrl = "$real/files/none" // the firmware's links lead to a 404
        try {
            val activity = upgradeScreen(ByteArray(300), listOf(), filesIn = false)
            TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.upgradefail) }
            // The screen closes itself within three seconds of the failure toast.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            assertTrue(activity.isFinishing)
        } finally {
            // Restored even if an assertion fails, because the backend is shared across tests.
            backend.baseUrl = real
        }
    }

    @Test
    fun firmwareUpgradeWithMusicFromNewerVersionToSuccess() {
        val bin = ByteArray(300) { it.toByte() }
        // 130 + 5 + 300 bytes in 128-byte packets: 130 takes two packets (128 + 2), 5 takes one,
        // and 300 takes three (128 + 128 + 44), six in all.
        val music = listOf(ByteArray(130) { (it + 7).toByte() }, ByteArray(5) { 9 })
        val activity = upgradeScreen(bin, music)
        assertEquals(app.getString(R.string.precurrent) + "V1.0.9", activity.findViewById<TextView>(R.id.old_version_text).text.toString())
        assertEquals(app.getString(R.string.prenew) + "V1.0.10", activity.findViewById<TextView>(R.id.new_version_text).text.toString())

        activity.findViewById<View>(R.id.install_btn).performClick()
        idle()
        assertEquals("100%", activity.findViewById<TextView>(R.id.progress_text).text.toString())
        assertEquals(app.getString(R.string.upgradesuccess), ShadowToast.getTextOfLatestToast())
        // The device got the music files, then the whole firmware, 128 bytes a packet.
        val packets = FakeHeadband.written.filter { String(it, 0, 4) == "B22:" }
        assertEquals(6, packets.size)
        // Each B22 payload lies between six leading bytes and the trailing ';'. Joined in order,
        // the payloads must equal the music files followed by the firmware.
        assertArrayEquals(music[0] + music[1] + bin, packets.fold(ByteArray(0)) { all, f -> all + f.copyOfRange(6, f.size - 1) })
    }

    @Test
    fun upgradeCancelledWhileSendingTellsTheHeadbandAndCloses() {
        val activity = upgradeScreen(ByteArray(300), listOf())
        // With no answers the sending stalls, leaving the upgrade in progress when cancel is
        // pressed.
        FakeHeadband.onWrite = null // the headband stops answering
        activity.findViewById<View>(R.id.install_btn).performClick()
        idle()
        activity.findViewById<View>(R.id.cancel_button).performClick()
        idle()
        // Cancelling sends B24 as the last frame.
        assertArrayEquals("B24:;".toByteArray(), FakeHeadband.written.last())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun refusedUpgradeFailsAndTheHeadbandLinksAgainWithItsClockSet() {
        val activity = upgradeScreen(ByteArray(300), listOf())
        val answer = FakeHeadband.onWrite
        // Only B21 is refused with EE EE. Every other frame still gets the Headband's normal
        // answer.
        FakeHeadband.onWrite = { if (String(it, 0, 4) == "B21:") FakeHeadband.deliver(bytes(0xEE, 0xEE)) else answer!!(it) }
        activity.findViewById<View>(R.id.install_btn).performClick()
        idle()
        assertEquals(app.getString(R.string.upgradefail), ShadowToast.getTextOfLatestToast())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // After the refusal the app relinks within three seconds and is CONNECTED again.
        assertEquals(ConnectState.CONNECTED, cm.liveData.value)
    }

    @Test
    fun presetTutorialLinkAndResetToTheDefaultPresets() {
        val user = login("hb-preset@test.example")
        // Synchronised on the backend, which serves requests on other threads, while the user's
        // preset config changes.
        synchronized(TestSupport.backend) { user.config = JsonParser.parseString("""[{"冥想":0}]""") }
        bluetoothOn(Headband(unbound))
        val activity = Robolectric.buildActivity(PresetActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.video_btn).performClick()
        val web = shadowOf(activity).nextStartedActivity
        assertEquals(WebActivity::class.java.name, web.component?.className)
        assertEquals(app.getString(R.string.tutorials), web.getStringExtra("webTitle"))

        // The list shows 2 items built from the backend config before sorting.
        TestSupport.waitUntil { activity.recyclerView.adapter?.itemCount == 2 }
        activity.findViewById<View>(R.id.preset_sort_btn).performClick()
        idle()
        activity.recyclerView.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.preset_reset_btn).performClick()
        idle()
        // Resetting leaves 7 items in the list.
        assertEquals(7, activity.recyclerView.adapter?.itemCount)
        // The reset writes a B11 frame whose middle four bytes are FFF51234, while the owner bytes
        // and others stay as they were.
        assertArrayEquals("B11:".toByteArray() + hex("FFFFFFFF" + "FFF51234" + others) + ";".toByteArray(), lastFrame("B11:"))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.preset_sort_btn).visibility)
    }
}
