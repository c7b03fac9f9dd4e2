/*
 * Exercises training tags and headband presets through their activities against the shared backend
 * replacement, then checks what reached the backend's account records and the fake headband's
 * writes. Tests act on views directly and call looper.idle or TestSupport.waitUntil after each
 * step, because dialogs, fragments and RecyclerView rows appear only after main-looper work, and
 * network replies arrive on other threads. Backend state is read under synchronized(backend),
 * since the server's threads update it. Small helpers handle dialogs, rows and drags: answerDialog
 * fills and confirms the latest dialog, row scrolls a position into existence, and drag simulates
 * a long-press reorder.
 */
package com.pelrinex.brainlinktune

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.clj.fastble.FakeHeadband
import com.google.gson.JsonParser
import com.zhy.view.flowlayout.TagFlowLayout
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
import java.time.Duration

/** Tags of a training (EditTagActivity) and presets (PresetActivity). */
@RunWith(RobolectricTestRunner::class)
class TagsPresetsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The lazy property starts the server on first access, here at construction time.
     */
    private val backend = TestSupport.backend
    /**
     * A getter, so every use takes the shadow of the main looper as it is now.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun setUp() {
        TestSupport.useBackend()
    }

    @After
    fun tearDown() = TestSupport.reset()

    @Test
    fun tagsOfATrainingAreChosenEditedAndSavedWithTheRemark() {
        val user = TestSupport.login(app, "tags@example.com")
        val record = training(user)
        val activity = openTags(record.trainId)
        // The tags loaded by default give flowLayout1 the order Study, Work, Reading, as the
        // empty-name test asserts.
        activity.flowLayout1.getChildAt(0).performClick() // Study

        activity.findViewById<View>(R.id.add_btn2).performClick()
        answerDialog("Lo-fi")
        // The new tag shows up only after the backend round trip, so this waits instead of
        // asserting at once.
        TestSupport.waitUntil { "Lo-fi" in names(activity.flowLayout2) }

        activity.findViewById<View>(R.id.add_btn3).performClick()
        looper.idle()
        // requireView throws unless add_btn3 has attached the search fragment and the looper idle
        // has created its view.
        val search = activity.searchFragment.requireView()
        search.findViewById<EditText>(R.id.search_edit_text).setText("lena")
        search.findViewById<View>(R.id.search_btn).performClick()
        val singers = search.findViewById<RecyclerView>(R.id.singer_recycler_view)
        TestSupport.waitUntil { singers.findViewHolderForAdapterPosition(0) != null }
        singers.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.add_singer_btn).performClick()
        TestSupport.waitUntil { names(activity.flowLayout3) == listOf("Lena Vale") }
        // Adding a singer also removes the search fragment.
        assertFalse(activity.searchFragment.isAdded)

        activity.flowLayout4.getChildAt(2).performClick() // Sport, chosen after the last add
        activity.findViewById<View>(R.id.sub_btn5).performClick()
        // In edit mode, a click marks Calm and nothing is removed until save_btn5 is pressed.
        activity.flowLayout5.getChildAt(0).performClick() // Calm, queued for deletion
        activity.findViewById<View>(R.id.save_btn5).performClick()
        TestSupport.waitUntil { names(activity.flowLayout5) == listOf("Tired", "Anxious") }
        // The two chosen tags stay chosen through the reloads.
        assertEquals(setOf(0), activity.flowLayout1.selectedList)
        assertEquals(setOf(2), activity.flowLayout4.selectedList)

        activity.remarkEditText.setText("Quiet morning")
        activity.findViewById<View>(R.id.back_btn).performClick()
        assertTrue(activity.isFinishing)
        // The remark is uploaded only when back is pressed. The wait polls the record under the
        // backend lock until the server thread has stored it.
        TestSupport.waitUntil { synchronized(backend) { record.remark } == "Quiet morning" }
        synchronized(backend) {
            // Only Study and Sport are attached to the training; the custom tags that were added
            // were not selected.
            assertEquals(user.tags.filter { it.name == "Study" || it.name == "Sport" }.map { it.id }.toSet(), record.tagIds.toSet())
            assertEquals(listOf("Lo-fi", "Lena Vale"), user.tags.filter { it.isCustom == 1 }.map { it.name })
            assertFalse(user.tags.any { it.name == "Calm" })
        }
    }

    @Test
    fun anEmptyNewTagNameAddsNothing() {
        val activity = openTags(training(TestSupport.login(app, "emptytag@example.com")).trainId)
        activity.findViewById<View>(R.id.add_btn1).performClick()
        val dialog = answerDialog("")
        assertFalse(dialog.isShowing)
        // The loading view is attached only while a request runs, so an empty name never reaches
        // the backend.
        assertNull(activity.loadingView.parent) // no request was started
        assertEquals(listOf("Study", "Work", "Reading"), names(activity.flowLayout1))
    }

    @Test
    fun aSwitchAndADragChangeThePresetCodeAndTheUploadedConfig() {
        val user = TestSupport.login(app, "presets@example.com")
        synchronized(backend) {
            // Six entries in order; the fourth is 0, which shows up below as row 3's unchecked
            // switch.
            user.config = JsonParser.parseString("""[{"低功耗音乐":1},{"番茄钟":1},{"静默":1},{"走神检测":0},{"冥想":1},{"软件直连":1}]""")
        }
        bluetoothOn(Headband("00001234FFF5123400000001"))
        val activity = Robolectric.buildActivity(PresetActivity::class.java).setup().get()
        val list = activity.recyclerView
        // Rows exist only once the adapter is set and the first layout pass has run.
        TestSupport.waitUntil { list.adapter != null && list.findViewHolderForAdapterPosition(0) != null }
        assertEquals(app.getString(R.string.distractionpreset), row(list, 3).findViewById<TextView>(R.id.preset_type_text).text.toString())
        assertFalse(row(list, 3).findViewById<Switch>(R.id.preset_switch).isChecked)

        // This sets row 2's value from 1 to 0 before the reorder.
        row(list, 2).findViewById<Switch>(R.id.preset_switch).performClick() // silence off
        activity.findViewById<View>(R.id.preset_sort_btn).performClick()
        looper.idle()
        drag(list, 1, 2) // tomato below silence
        // Row 6 comes after the six preset rows and holds the save and upload buttons.
        row(list, 6).findViewById<View>(R.id.preset_save_btn).performClick()
        looper.idle()
        row(list, 6).findViewById<View>(R.id.upload_btn).performClick()
        TestSupport.waitUntil { activity.isFinishing }

        // Slot digits: tomato at index 2, silence and distraction off, meditation at index 4.
        val code = "00001234" + "FFF52FF4" + "00000001"
        // Only writes whose first four bytes read "B11:" are kept. Bytes 4 to 16 are 12 bytes,
        // giving 24 hex digits, and exactly two such writes are expected, both carrying the same
        // code.
        assertEquals(listOf(code, code), FakeHeadband.written.filter { String(it, 0, 4) == "B11:" }.map { hex(it.copyOfRange(4, 16)) })
        // Compared with the input, entries 1 and 2 have swapped places, and the moved entry now
        // carries 0.
        val expected = """[{"低功耗音乐":1},{"静默":0},{"番茄钟":1},{"走神检测":0},{"冥想":1},{"软件直连":1}]"""
        assertEquals(JsonParser.parseString(expected), synchronized(backend) { user.config })
    }

    @Test
    fun sortButtonDoesNothingWhileThePresetsFailedToLoad() {
        TestSupport.login(app, "presets-failed@example.com")
        // Every API call now gets the 404 body, so the preset list never loads and the toast shows
        // "Not Found".
        TestSupport.useErrorPages()
        val activity = Robolectric.buildActivity(PresetActivity::class.java).setup().get()
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == "Not Found" }
        activity.findViewById<View>(R.id.preset_sort_btn).performClick()
        // The click neither hides the sort button nor throws.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.preset_sort_btn).visibility)
    }

    private fun training(user: stubs.backend.TuneBackend.Account): stubs.backend.TuneBackend.Record {
        // One training session, synced for the account, so the backend creates exactly one record
        // and assigns its trainId.
        val json = """[{"year":2024,"month":5,"day":12,"week":0,"hour":9,"minute":30,"second":0,"mode":1,
            "attention":[60,75,80],"meditation":[50,55,72],"distracted":[],"encourage":[],"red":0,"yellow":0,"green":0,"undone":0}]"""
        backend.sync(user, JsonParser.parseString(json).asJsonArray)
        // single() fails if the account already had records, so each test uses a fresh account
        // name.
        return backend.recordsOf(user).single()
    }

    private fun openTags(trainId: Int): EditTagActivity {
        val intent = Intent(app, EditTagActivity::class.java).putExtra("trainId", trainId)
        val activity = Robolectric.buildActivity(EditTagActivity::class.java, intent).setup().get()
        // tagListModel is set once the tag lists have loaded from the backend, and only then are
        // the flow layouts filled.
        TestSupport.waitUntil { activity.tagListModel != null }
        return activity
    }

    /**
     * Every child is expected to be a TextView; any other view makes the cast throw.
     */
    private fun names(flow: TagFlowLayout) = (0 until flow.childCount).map { (flow.getChildAt(it) as TextView).text.toString() }

    private fun answerDialog(text: String): AlertDialog {
        // Idles first, because the click only posts the dialog's show.
        looper.idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog's layout has no id the test relies on, so the first EditText found in a
        // depth-first search is filled.
        firstEditText(dialog.window!!.decorView)!!.setText(text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        looper.idle()
        // The dialog is returned, so callers can check whether it closed.
        return dialog
    }

    private fun firstEditText(view: View): EditText? {
        if (view is EditText) return view
        // Children are searched in order, and the first match down any branch wins.
        if (view is ViewGroup) for (i in 0 until view.childCount) firstEditText(view.getChildAt(i))?.let { return it }
        return null
    }

    private fun row(list: RecyclerView, position: Int): View {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // the list scrolls and idles first; otherwise the !! throws.
        list.scrollToPosition(position)
        looper.idle()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** A long press on row [from], then a move down past the middle of row [to], then release. */
    private fun drag(list: RecyclerView, from: Int, to: Int) {
        val a = row(list, from)
        val b = row(list, to)
        val x = a.width / 2f
        val startY = (a.top + a.bottom) / 2f
        // The same down time is used for every event, so they form one gesture.
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, y: Float) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0))
            looper.idle()
        }
        send(MotionEvent.ACTION_DOWN, startY)
        // Waits 100 ms past the long-press timeout, so the press counts as a long press and can
        // start a drag.
        looper.idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100L))
        // Example: if the rows' tops are 100 px apart, the pointer moves 140 px from a's centre,
        // which is 40 px past b's centre when the two rows have the same height.
        val y = startY + (b.top - a.top) * 1.4f
        send(MotionEvent.ACTION_MOVE, y)
        send(MotionEvent.ACTION_MOVE, y)
        send(MotionEvent.ACTION_UP, y)
        // Runs one more second of main-looper work after the release, before the caller reads the
        // rows.
        looper.idleFor(Duration.ofSeconds(1))
    }

    /**
     * %02X prints a negative Byte as its unsigned value, so (byte)0xF5 gives "F5" and not a
     * sign-extended string.
     */
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { String.format("%02X", it) }
}
