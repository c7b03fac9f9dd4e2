/*
 * Drives the account screens through Robolectric against TestSupport's fake backend. Each test
 * builds real activities, types into their fields and clicks. It then polls with waitUntil until
 * the network callback has run, and only then asserts on backend state, UserController, the stored
 * token, toasts or the WebView's last URL. setUp switches TestSupport to the backend and tearDown
 * resets it, so accounts and the logged-in user don't carry over between tests.
 */
package com.pelrinex.brainlinktune

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.pelrinex.brainlinktune.model.UserController
import com.snappydb.DBFactory
import com.squareup.picasso.PicassoProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Log in, register, forgotten password, web pages (account tab entries, training detail). */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    /**
     * A getter, so each use reads the backend TestSupport currently holds.
     */
    private val backend get() = TestSupport.backend

    @Before
    fun setUp() {
        TestSupport.useBackend()
    }

    @After
    fun tearDown() = TestSupport.reset()

    /**
     * setText and performClick fire the same listeners that a user's typing and tap would.
     */
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    private fun login(activity: LoginActivity, user: String, password: String) {
        activity.type(R.id.username, user)
        activity.type(R.id.passwrod, password)
        activity.click(R.id.login_btn)
    }

    @Test
    fun logInWithRegisteredAccountStoresUserAndCloses() {
        val account = backend.createUser("acc-login@example.com", "secret1")
        // Counts "refreshMain" local broadcasts; exactly one is expected per login.
        var refreshed = 0
        val app = TuneApplication.instance()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { refreshed++ }
        }, IntentFilter("refreshMain"))
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

        login(activity, "acc-login@example.com", "secret1")
        // Login answers arrive asynchronously, so the test waits for the activity to finish
        // itself.
        TestSupport.waitUntil { activity.isFinishing }

        val user = UserController.globalUser()!!
        assertEquals(account.userId, user.userId)
        // backend.tokens maps each issued token to its account, so this proves the token came from
        // this login.
        assertEquals(account.userId, backend.tokens[user.token])
        // The token is also kept in SnappyDB under "token", which is what a restart reads back.
        assertEquals(user.token, DBFactory.open(app)["token"])
        assertEquals(1, refreshed)

        // An account without an avatar keeps its session through a restart too.
        val bare = backend.createUser("acc-bare@example.com", "secret1").apply { avatar = null }
        val second = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login(second, "acc-bare@example.com", "secret1")
        TestSupport.waitUntil { second.isFinishing }
        // Reloads the user from local storage, as a restart would. The token must still map to the
        // account, and the avatar must stay null.
        UserController.shared().getUserFromLocal(app)
        assertEquals(bare.userId, backend.tokens[UserController.globalUser()!!.token])
        assertNull(UserController.globalUser()!!.avatar)
    }

    @Test
    fun logInWithWrongPasswordStaysWithToast() {
        backend.createUser("acc-wrong@example.com", "secret1")
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

        login(activity, "acc-wrong@example.com", "secret2")
        // Waits for the failure toast.
        TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() != null }

        assertEquals("Wrong account or password", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // A failed login leaves no token behind.
        assertNull(UserController.globalUser()?.token)

        // An error page instead of the API's answer fails the same way, with its status.
        TestSupport.useErrorPages()
        login(activity, "acc-wrong@example.com", "secret1")
        TestSupport.waitUntil { ShadowToast.shownToastCount() == 2 }
        // The toast carries the error page's status text.
        assertEquals("Not Found", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun registerByEmailWithCodeAfterPasswordMismatch() {
        val email = "acc-new@example.com"
        val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        activity.type(R.id.user_edit, email)
        activity.click(R.id.verify_btn)
        // enabled turns false only once the verify answer has started the countdown.
        TestSupport.waitUntil { !activity.enabled }
        // One simulated second runs the first tick: 60 becomes 59.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("59s", activity.verifyBtn.text.toString())

        // The backend keeps the code it sent, so the test can read it as a user would from their
        // mail.
        activity.type(R.id.code_edit, backend.codeFor(email)!!)
        // RegisterPwdResetListener returns first when activity.checked is false, so this tap comes
        // before any submit.
        activity.click(R.id.check_btn)
        // The mistake: passwords that differ send nothing (no popup; a sent one would register "first1").
        activity.type(R.id.pwd_edit, "first1")
        activity.type(R.id.again_edit, "other1")
        activity.click(R.id.pwd_reset)
        // The loading popup is shown before any request, so no parent means none was sent.
        assertNull(activity.loadingView.parent)

        activity.type(R.id.pwd_edit, "secret1")
        activity.type(R.id.again_edit, "secret1")
        activity.click(R.id.pwd_reset)
        TestSupport.waitUntil { activity.isFinishing }

        // The backend holds the second password, not "first1".
        assertEquals("secret1", backend.account(email)!!.password)
        assertEquals(activity.getString(R.string.registersuccess), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun resetPasswordByPhoneFromLoginScreen() {
        // Passes checkPhone: the "159" prefix followed by eight more digits.
        val phone = "15967300412"
        backend.createUser(phone, "oldpass1")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.click(R.id.forget_btn)
        // The forget button starts ForgetActivity, and its intent is reused to build that screen.
        val next = shadowOf(login).nextStartedActivity
        assertEquals(ForgetActivity::class.java.name, next.component!!.className)

        val forget = Robolectric.buildActivity(ForgetActivity::class.java, next).setup().get()
        forget.type(R.id.user_edit, phone)
        forget.click(R.id.verify_btn)
        TestSupport.waitUntil { !forget.enabled }
        forget.type(R.id.code_edit, backend.codeFor(phone)!!)
        forget.type(R.id.pwd_edit, "newpass1")
        forget.click(R.id.pwd_reset)
        // resetCallback.onResponse finishes the screen once the backend has accepted the code and
        // password.
        TestSupport.waitUntil { forget.isFinishing }

        // The same login screen, still open, must accept the new password.
        login(login, phone, "newpass1")
        TestSupport.waitUntil { login.isFinishing }
        assertEquals(backend.account(phone)!!.userId, UserController.globalUser()!!.userId)
    }

    @Test
    fun accountTabOpensWebPages() {
        val app = TuneApplication.instance()
        // The manifest's Picasso provider (the account tab loads the avatar), which the host doesn't start by itself.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.pelrinex.brainlinktune.com.squareup.picasso")
        TestSupport.login(app, "acc-web@example.com")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = R.id.i_favor
        // Lets the tab switch and fragment setup run before the test clicks their views.
        shadowOf(Looper.getMainLooper()).idle()
        // Drops earlier starts, so the next started activity is the one from the click.
        shadowOf(main).clearNextStartedActivities()

        // Feedback passes no url: the backend's feedback page is loaded.
        main.click(R.id.report_layout)
        // The started intent carries the title and, for feedback, no url.
        var web = Robolectric.buildActivity(WebActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        assertEquals(app.getString(R.string.feedback), web.findViewById<TextView>(R.id.web_title).text.toString())
        // Without a url, WebActivity.pageUrl falls back to the backend's feedback path.
        assertEquals(backend.baseUrl + "/h5/feedback", shadowOf(web.webView).lastLoadedUrl)

        main.findViewById<Button>(R.id.privacy_btn).performClick()
        web = Robolectric.buildActivity(WebActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // Privacy passes its own url, which is loaded as given.
        assertEquals("https://api.vendor.example/api/tune/privacyPolicy", shadowOf(web.webView).lastLoadedUrl)
    }

    @Test
    fun trainingDetailPageIsAskedForWithTheUsersToken() {
        TestSupport.login(TuneApplication.instance(), "acc-detail@example.com")
        // trainId 7 and type 2 go into DetailWebActivity.pageUrl.
        val intent = Intent(TuneApplication.instance(), DetailWebActivity::class.java).putExtra("trainId", 7).putExtra("type", 2)
        val detail = Robolectric.buildActivity(DetailWebActivity::class.java, intent).setup().get()
        // Expected: the base URL, then "/h5/detail?trainId=7&type=2&token=", then the logged-in
        // token, in the same order pageUrl builds it.
        assertEquals(backend.baseUrl + "/h5/detail?trainId=7&type=2&token=" + UserController.globalUser()!!.token,
            shadowOf(detail.webView).lastLoadedUrl)
    }
}
