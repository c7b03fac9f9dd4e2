/*
 * Runs a four-slide onboarding screen that first pops up an agreement dialog and can change its
 * language while it is open. Locale handling is delegated to the locale helper delegate, which
 * wraps the base context on attach, the AppCompat delegate and the application context, and which
 * is told about onCreate, onResume and onPause. A local "showMain" broadcast with a "language"
 * extra drives language changes. The receiver is registered in onCreate, moves the switch onto the
 * main thread and is unregistered in onDestroy.
 */
package com.pelrinex.brainlinktune

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.github.appintro.AppIntro2
import com.github.appintro.AppIntroCustomLayoutFragment
import com.lxj.xpopup.XPopup
import com.pelrinex.brainlinktune.custom.AgreementView
import com.zeugmasolutions.localehelper.LocaleHelper
import com.zeugmasolutions.localehelper.LocaleHelperActivityDelegate
import com.zeugmasolutions.localehelper.LocaleHelperActivityDelegateImpl
import java.util.Locale

class TuneAppIntro : AppIntro2() {

    /**
     * Assigned in onCreate and never read before it.
     */
    private lateinit var agreementView: AgreementView
    /**
     * Built as a field initializer so it exists when attachBaseContext runs, which happens before
     * onCreate.
     */
    private val localeDelegate: LocaleHelperActivityDelegate = LocaleHelperActivityDelegateImpl()

    // Switches the intro's locale when a "showMain" broadcast carries a language choice
    private val mainReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent or a missing extra gives null, which matches no branch, so nothing
            // changes; any tag other than the four listed is also ignored.
            val newLocale = intent?.getStringExtra("language")
            val handler = Handler(Looper.getMainLooper())
            // Posting to the main looper runs the locale change on the UI thread, whatever thread
            // delivered the broadcast.
            handler.post {
                when (newLocale) {
                    "EN" -> {
                        updateLocale(Locale.ENGLISH)
                    }
                    "繁" -> {
                        updateLocale(Locale.TRADITIONAL_CHINESE)
                    }
                    "简" -> {
                        updateLocale(Locale.SIMPLIFIED_CHINESE)
                    }
                    "JPN" -> {
                        updateLocale(Locale.JAPANESE)
                    }
                }
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        localeDelegate.onCreate(this)
        // The cast assumes asCustom hands back the same AgreementView it was given; the popup is
        // shown before any slide is added.
        agreementView = XPopup.Builder(this)
                .asCustom(AgreementView(this)) as AgreementView
        agreementView.show()

        isIndicatorEnabled = true
        setIndicatorColor(Color.parseColor("#4d9bc7"), Color.parseColor("#cee5ed"))

        // Slides appear in the order they are added, with page1 first, so the indicator shows four
        // positions.
        addSlide(AppIntroCustomLayoutFragment.newInstance(R.layout.fragment_page1))
        addSlide(AppIntroCustomLayoutFragment.newInstance(R.layout.fragment_page2))
        addSlide(AppIntroCustomLayoutFragment.newInstance(R.layout.fragment_page3))
        addSlide(AppIntroCustomLayoutFragment.newInstance(R.layout.fragment_page4))

        // Hide Skip button.
        isSkipButtonEnabled = false

        // Paired with unregisterReceiver in onDestroy so the receiver does not outlive the
        // activity.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mainReceiver, IntentFilter("showMain"))

    }

    override fun getDelegate(): AppCompatDelegate {
        // Wrapping AppCompat's delegate lets the locale helper apply the chosen locale to
        // AppCompat resources.
        return localeDelegate.getAppCompatDelegate(super.getDelegate())
    }

    override fun attachBaseContext(newBase: Context?) {
        // The !! throws if the framework passes a null context; the delegate returns a context
        // carrying its stored locale.
        super.attachBaseContext(localeDelegate.attachBaseContext(newBase!!))
    }

    override fun onResume() {
        super.onResume()
        localeDelegate.onResumed(this)
    }

    override fun onPause() {
        super.onPause()
        localeDelegate.onPaused()
    }

    override fun createConfigurationContext(overrideConfiguration: Configuration): Context {
        val context = super.createConfigurationContext(overrideConfiguration)
        // Contexts created for a configuration override also get the helper's locale, so they
        // don't fall back to the system language.
        return LocaleHelper.onAttach(context)
    }

    override fun getApplicationContext() =
            localeDelegate.getApplicationContext(super.getApplicationContext())

    fun updateLocale(locale: Locale) {
        // Called from the receiver on the main thread, so the delegate always changes the locale
        // on the UI thread.
        localeDelegate.setLocale(this, locale)
    }

    override fun onDonePressed(currentFragment: Fragment?) {
        super.onDonePressed(currentFragment)
        // Decide what to do when the user clicks on "Done"
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(mainReceiver)

    }
}
