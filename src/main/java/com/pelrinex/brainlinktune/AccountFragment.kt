/*
 * Shows the account screen: the signed-in user's avatar and nickname, the app version, and entries
 * that open editing, settings, in-app web pages or an external browser page. onActivityCreated
 * binds the views and wires the click handlers. It also registers a local broadcast receiver that
 * repaints avatar and nickname from UserController's global user, and onDestroyView unregisters
 * that receiver. onHiddenChanged rewrites the version line to add the firmware reported by
 * ConnectManager, so it depends on onActivityCreated having run first.
 */
package com.pelrinex.brainlinktune

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.github.siyamed.shapeimageview.CircularImageView
import com.pelrinex.brainlinktune.custom.TuneLoadingView
import com.pelrinex.brainlinktune.manager.ConnectManager
import com.pelrinex.brainlinktune.model.UserController
import com.squareup.picasso.Picasso

class AccountFragment : Fragment() {


    lateinit var loadingView: TuneLoadingView
    lateinit var avatarImageView : CircularImageView
    lateinit var nicknameTextView: TextView
    lateinit var versionTextView: TextView
    /**
     * Kept so onDestroyView can unregister the same instance; it stays null until
     * onActivityCreated registers one.
     */
    private var receiver: BroadcastReceiver? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_account, container, false)
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The host must be MainActivity; the cast throws ClassCastException otherwise.
        loadingView = (activity as MainActivity).loadingView
        // Views are looked up through the activity rather than through the fragment's own view, so
        // these IDs should be unique in the activity's whole view tree.
        avatarImageView = requireActivity().findViewById(R.id.avatar)
        nicknameTextView = requireActivity().findViewById(R.id.nickname)

        versionTextView = requireActivity().findViewById(R.id.version_text)

        // Flags 0 asks only for basic package info; the versionName comes from the app's own
        // manifest, so a version of 1.2 shows as V1.2.
        val info = requireActivity().packageManager.getPackageInfo(requireActivity().packageName, 0)
        val versionName = info.versionName

        versionTextView.text = "V" + versionName

        // Picasso loads the avatar asynchronously; a null user or a null avatar leaves whatever
        // image the view already has.
        val avatar = UserController.globalUser()?.avatar
        if (avatar != null) {
            val creator = Picasso.get().load(avatar)
            creator.into(avatarImageView)
        }

        // A null user or nickname keeps the text the view already shows.
        val nickname = UserController.globalUser()?.nickname
        if (nickname != null) {
            nicknameTextView.text = nickname
        }

        requireActivity().findViewById<Button>(R.id.edit_btn).setOnClickListener {
            startActivity(Intent(activity, EditActivity::class.java))
        }

        requireActivity().findViewById<LinearLayout>(R.id.setting_layout).setOnClickListener {
              startActivity(Intent(activity, SettingActivity::class.java))
        }

        // Feedback passes only a title; unlike the tutorial, privacy and agreement entries, it
        // sets no url extra for WebActivity.
        requireActivity().findViewById<LinearLayout>(R.id.report_layout).setOnClickListener {
            val intent = Intent(requireActivity(), WebActivity::class.java)
            intent.putExtra("webTitle", resources.getString(R.string.feedback))
            startActivity(intent)
        }

        requireActivity().findViewById<LinearLayout>(R.id.tutorial_layout).setOnClickListener {
            val intent = Intent(requireActivity(), WebActivity::class.java)
            intent.putExtra("webTitle", resources.getString(R.string.tutorials))
            intent.putExtra("url","https://api.vendor.example/api/tutorial")
            startActivity(intent)
        }

        // Opens the page in an external browser app rather than in WebActivity.
        requireActivity().findViewById<LinearLayout>(R.id.other_layout).setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.data = Uri.parse("http://www.vendor.example/web/appdownload.html")
            startActivity(intent)
        }

        requireActivity().findViewById<Button>(R.id.privacy_btn).setOnClickListener {
            val intent = Intent(requireActivity(), WebActivity::class.java)
            intent.putExtra("webTitle", resources.getString(R.string.privacy))
            intent.putExtra("url", "https://api.vendor.example/api/tune/privacyPolicy")
            startActivity(intent)
        }

        requireActivity().findViewById<Button>(R.id.agreement_btn).setOnClickListener {
            val intent = Intent(requireActivity(), WebActivity::class.java)
            intent.putExtra("webTitle", resources.getString(R.string.agreement))
            intent.putExtra("url", "https://api.vendor.example/api/tune/userAgreement")
            startActivity(intent)
        }

        // Any sender using LocalBroadcastManager with the action "refreshAvatar" makes this
        // re-read the global user. The action string must match the sender exactly. The receiver
        // is unregistered with the views it fills, in onDestroyView.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(object : BroadcastReceiver() {
            // LocalBroadcastManager delivers on the main thread, so the views can be updated here
            // directly; this repeats the initial fill done above.
            override fun onReceive(context: Context, intent: Intent) {

                val avatar = UserController.globalUser()?.avatar
                if (avatar != null) {
                    val creator = Picasso.get().load(avatar)
                    creator.into(avatarImageView)
                }

                val nickname = UserController.globalUser()?.nickname
                if (nickname != null) {
                    nicknameTextView.text = nickname
                }

            }
        }.also { receiver = it }, IntentFilter("refreshAvatar"))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The let skips unregistering when no receiver was ever registered.
        receiver?.let { LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(it) }
    }

    /**
     * Runs on both hide and show, because the hidden flag is not checked. A version of 1.2 with
     * firmware 3 gives V1.2 (Firmware V3). It touches the lateinit versionTextView, so it must not
     * run before onActivityCreated.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        val info = requireActivity().packageManager.getPackageInfo(requireActivity().packageName, 0)
        val versionName = info.versionName

        versionTextView.text = "V$versionName (Firmware V${ConnectManager.getInstance().firmware})"
    }


}
