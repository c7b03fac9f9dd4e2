package com.pelrinex.brainlinktune

import android.content.Context
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.clj.fastble.FakeHeadband
import com.google.gson.Gson
import com.pelrinex.brainlinktune.manager.ConnectManager
import com.pelrinex.brainlinktune.model.UserController
import org.robolectric.Shadows.shadowOf
import stubs.backend.TuneBackend

/** The backend replacement the tests share, and the waits and resets the app's singletons need. */
object TestSupport {
    val backend: TuneBackend by lazy { TuneBackend().also { it.start() } }

    /** Points the app at the backend replacement, as the start does. */
    fun useBackend(): TuneBackend {
        NetworkManager.instance.baseURLString = backend.baseUrl
        return backend
    }

    /** Points the app at a page that isn't the API: every call gets the backend's 404 text ("Not Found"). */
    fun useErrorPages() {
        NetworkManager.instance.baseURLString = backend.baseUrl + "/files/none"
    }

    /** Runs the main looper until [done] holds; the app's network replies arrive on other threads. */
    fun waitUntil(timeoutMs: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Logs [account] in the way LoginActivity's callback does: the user JSON the backend returns. */
    fun login(context: Context, account: String, password: String = "secret1"): TuneBackend.Account {
        val user = backend.account(account) ?: backend.createUser(account, password)
        val json = mapOf("nick_name" to user.nickname, "user_id" to user.userId, "avatar" to user.avatar,
            "token" to backend.issueToken(user))
        UserController.shared().setGlobalUser(context, Gson().toJson(json))
        return user
    }

    /** The app's singletons outlive a test in the same sandbox: each test starts from none. */
    fun reset() {
        FakeHeadband.reset()
        for ((cls, field) in listOf(ConnectManager::class.java to "sharedInstance", UserController::class.java to "INSTANCE",
                LocalBroadcastManager::class.java to "mInstance")) {
            cls.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
    }
}
