/*
 * Drives the app under Robolectric from its launch intent and checks how it starts: the main tabs,
 * the first-start tutorial and per-version intro, the intro's agreement flow, the WeChat entry
 * activity, and that every manifest activity inflates. Before each test, setUp points the
 * networking singleton at the shared backend replacement and registers the Picasso provider. After
 * each test, TestSupport.reset clears the app's singletons. started() drains the application's
 * queue of started activities, so each call sees only the intents started since the previous call.
 * startMain builds MainActivity and idles the main looper once before a test reads its views.
 */
package com.pelrinex.brainlinktune

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.pelrinex.brainlinktune.wxapi.WXEntryActivity
import com.snappydb.DBFactory
import com.snappydb.SnappydbException
import com.squareup.picasso.PicassoProvider
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.security.Permission

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * The cast fails unless the manifest's application class is TuneApplication, so every test
     * depends on it.
     */
    private val app = RuntimeEnvironment.getApplication() as TuneApplication

    @Before
    fun setUp() {
        TestSupport.useBackend()
        // The manifest's Picasso provider (avatars), which the host doesn't start by itself.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.pelrinex.brainlinktune.com.squareup.picasso")
    }

    /**
     * Clears ConnectManager, UserController and LocalBroadcastManager, so a login or headband from
     * one test doesn't show up in the next.
     */
    @After
    fun tearDown() = TestSupport.reset()

    /** The activities started since the last call, oldest first (Robolectric hands out the newest first). */
    private fun started(): List<Intent> =
        generateSequence { shadowOf(app).nextStartedActivity }.toList().reversed()

    /**
     * Intents without an explicit component are dropped, so only class names are compared.
     */
    private fun names(intents: List<Intent>) = intents.mapNotNull { it.component?.className }

    /**
     * waitUntil { true } idles the main looper exactly once and then returns, so work posted
     * during setup has run by the time the caller reads views.
     */
    private fun startMain(): MainActivity {
        // The launcher's intent is used, so MainActivity starts with the same action and category
        // as it does on a device; the !! fails if no launcher activity is declared.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
            .also { TestSupport.waitUntil { true } }
    }

    // The launcher opens MainActivity; its four tabs switch, and a tab keeps its state.
    @Test
    fun mainActivityTabsSwitchAndKeepTheirState() {
        TestSupport.login(app, "tabs@example.com")
        val main = startMain()
        // Each tab click is followed by one looper idle, so the fragment transaction has been
        // committed before visibility is asserted.
        val tab = { id: Int -> main.findViewById<View>(id).performClick(); TestSupport.waitUntil { true } }
        assertTrue(main.mainFragment.isVisible)

        tab(R.id.i_friends)
        assertTrue(main.dataFragment.isVisible)
        assertFalse(main.mainFragment.isVisible)
        val date = main.findViewById<TextView>(R.id.date_text)
        val month = date.text.toString()
        // Stepping back one month changes the shown text; this gives the state that must survive
        // the later tab switches.
        main.findViewById<ImageButton>(R.id.pre_btn).performClick()
        val shown = date.text.toString()
        assertNotEquals(month, shown)

        tab(R.id.i_backup)
        assertTrue(main.communityFragment.isVisible)
        assertNotNull(main.communityFragment.view)
        assertFalse(main.dataFragment.isVisible)
        tab(R.id.i_favor)
        assertTrue(main.accountFragment.isVisible)
        assertFalse(main.communityFragment.isVisible)
        val homeView = main.mainFragment.view
        tab(R.id.i_music)
        assertTrue(main.mainFragment.isVisible)
        // The home fragment keeps the same view object after three other tabs were shown, so its
        // view was not recreated.
        assertSame(homeView, main.mainFragment.view)
        tab(R.id.i_friends)
        assertTrue(main.dataFragment.isVisible)
        // The data tab still shows the month chosen before the switches, not the month it opened
        // with.
        assertEquals(shown, main.findViewById<TextView>(R.id.date_text).text.toString())
    }

    // The tutorial opens on the first start only; the intro once per new versionName.
    @Test
    fun tutorialOnceAndIntroOncePerVersion() {
        TestSupport.login(app, "first@example.com")
        startMain()
        val first = started()
        val tutorial = first.single { it.component?.className == WebActivity::class.java.name }
        assertEquals(app.getString(R.string.tutorials), tutorial.getStringExtra("webTitle"))
        assertEquals(1, names(first).count { it == TuneAppIntro::class.java.name })

        startMain()
        val second = names(started())
        assertFalse(second.contains(WebActivity::class.java.name))
        assertFalse(second.contains(TuneAppIntro::class.java.name))

        // 1.10.0 is newer than 1.9.0.
        DBFactory.open(app).put("launchVersion", "1.9.0")
        // Changes the versionName that the package manager reports to the app, without rebuilding
        // anything.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.10.0"
        startMain()
        val third = names(started())
        assertFalse(third.contains(WebActivity::class.java.name))
        // As text, "1.10.0" sorts before "1.9.0" ('1' < '9' at the third character), so the intro
        // appearing here requires a comparison that is not plain string order.
        assertEquals(1, third.count { it == TuneAppIntro::class.java.name })
        assertEquals("1.10.0", DBFactory.open(app).get("launchVersion"))
    }

    // Four slides to done; agree closes the popup; its links open the web pages.
    @Test
    fun introSlidesAgreementAndLinks() {
        val intro = Robolectric.buildActivity(TuneAppIntro::class.java).setup().get()
        // The next button is found by its view tag rather than an id.
        val next = intro.window.decorView.findViewWithTag<TextView>("appintro_next")
        intro.findViewById<View>(R.id.agreement_check_btn).performClick()
        intro.findViewById<View>(R.id.privacy_check_btn).performClick()
        val pages = started()
        assertEquals(listOf(WebActivity::class.java.name, WebActivity::class.java.name), names(pages))
        assertEquals(listOf(app.getString(R.string.agreement), app.getString(R.string.privacy)),
            pages.map { it.getStringExtra("webTitle") })
        assertTrue(pages[0].getStringExtra("url")!!.endsWith("userAgreement"))
        assertTrue(pages[1].getStringExtra("url")!!.endsWith("privacyPolicy"))

        // After agree, the popup's button is no longer in the view tree.
        intro.findViewById<View>(R.id.agree_btn).performClick()
        assertNull(intro.findViewById<View>(R.id.agree_btn))
        // Three NEXT clicks followed by one DONE click make four slides; the activity must not
        // finish before the last click.
        for (i in 1..3) {
            assertEquals("NEXT", next.text.toString())
            next.performClick()
            assertFalse(intro.isFinishing)
        }
        assertEquals("DONE", next.text.toString())
        next.performClick()
        assertTrue(intro.isFinishing)
    }

    // Disagreeing deletes launchVersion and closes the app (its exit is caught here).
    @Test
    fun disagreeDeletesLaunchVersionAndExits() {
        DBFactory.open(app).put("launchVersion", "1.0.0")
        val intro = Robolectric.buildActivity(TuneAppIntro::class.java).setup().get()
        val exits = ArrayList<Int>()
        // checkPermission allows everything else, including the reset to null below. checkExit
        // records the status and throws, so System.exit cannot end the test JVM.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission?) {}
            override fun checkExit(status: Int) { exits.add(status); throw SecurityException("exit") }
        })
        try {
            intro.findViewById<View>(R.id.disagree_btn).performClick()
        } catch (e: SecurityException) {
        } finally {
            // Restored in finally, so later tests run without the interceptor even if the click
            // throws something else.
            System.setSecurityManager(null)
        }
        assertEquals(listOf(0), exits)
        assertTrue(intro.isFinishing)
        // SnappyDB's get throws for a missing key, so this exception shows that the key was
        // deleted.
        assertTrue(runCatching { DBFactory.open(app).get("launchVersion") }.exceptionOrNull() is SnappydbException)
    }

    // A share response (type 2) delivered the way the WeChat SDK sends it closes the entry activity.
    @Test
    fun weChatEntryClosesOnShareResponse() {
        // A share response with the user-cancel code; the entry activity must finish for this
        // response too.
        val resp = SendMessageToWX.Resp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL }
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            content = "weixin://sendresp"
            token = "com.tencent.mm.openapi.token"
            flags = MMessageActV2.Args.INVALID_FLAGS
            bundle = Bundle().also { resp.toBundle(it) }
        })
        // The intent is expected to be the only one started; the same token string given in Args
        // is added as an extra before the activity is built.
        val intent = started().single().putExtra("wx_token_key", "com.tencent.mm.openapi.token")
        assertEquals(WXEntryActivity::class.java.name, intent.component!!.className)
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java, intent).setup().get()
        assertTrue(entry.isFinishing)
    }

    // Every declared activity opens without a missing resource; the vivo receiver is declared too.
    @Test
    fun everyDeclaredActivityOpens() {
        TestSupport.login(app, "all@example.com")
        bluetoothOn(Headband("FFFFFFFF000000000000F001"))
        val info = app.packageManager.getPackageInfo(app.packageName,
            PackageManager.GET_ACTIVITIES or PackageManager.GET_RECEIVERS)
        // A lower bound, so adding activities doesn't break the test, but losing some declarations
        // does.
        assertTrue(info.activities!!.size >= 18)
        for (a in info.activities!!) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(a.name) as Class<Activity>
            // Each activity is launched with an explicit intent and no extras, so it must tolerate
            // a bare start.
            val activity = Robolectric.buildActivity(cls, Intent().setClassName(app, a.name)).setup().get()
            TestSupport.waitUntil { true }
            assertNotNull(a.name, activity.window.decorView.findViewById(android.R.id.content))
        }
        val receiver = info.receivers!!.single().name
        assertEquals("com.pelrinex.brainlinktune.vivo.PushMessageReceiverImpl", receiver)
        // The receiver is created through its no-argument constructor, which checks that it exists
        // and that the class really is a BroadcastReceiver.
        assertTrue(Class.forName(receiver).getDeclaredConstructor().newInstance() is BroadcastReceiver)
    }
}
