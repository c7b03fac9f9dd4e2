/*
 * Drives the main screen: a sync panel that follows the device connection state, and a refreshable
 * list of recent training records. onActivityCreated looks up the views through the host activity,
 * then observes ConnectManager.liveData and restyles the icons, halo, message and background for
 * each ConnectState. Data loads in two steps: fetchRecentData fills recentModel and the summary
 * texts, then calls fetchData, which pages records by recentModel.syncNumber and page. Scrolling
 * the list folds or unfolds the header through offsetSum, folding and animatable. setBgNormal
 * chooses the syncHeight and refreshTop values that foldView and unfoldView animate from or back
 * to.
 */
package com.pelrinex.brainlinktune

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.google.gson.Gson
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.lcodecore.tkrefreshlayout.header.progresslayout.ProgressLayout
import com.lxj.xpopup.XPopup
import com.pelrinex.brainlinktune.adapter.MainRecyclerViewAdapter
import com.pelrinex.brainlinktune.custom.ProgressView
import com.pelrinex.brainlinktune.custom.TuneChartView
import com.pelrinex.brainlinktune.custom.TuneLoadingView
import com.pelrinex.brainlinktune.manager.ConnectManager
import com.pelrinex.brainlinktune.manager.ConnectState
import com.pelrinex.brainlinktune.model.RecentModel
import com.pelrinex.brainlinktune.model.UserController
import com.snappydb.DBFactory
import com.snappydb.SnappydbException

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class MainFragment : Fragment() {

    /**
     * Pulses its view from 100% to 110% around the view's center. onActivityCreated sets it to
     * 1000 ms, reversing and repeating without end, so the view grows and shrinks continuously
     * until the animation is cleared.
     */
    val syncAnimation = ScaleAnimation(
        1.0f,
        1.1f,
        1.0f,
        1.1f,
        Animation.RELATIVE_TO_SELF,
        0.5f,
        Animation.RELATIVE_TO_SELF,
        0.5f
    )

    /**
     * A separate instance with the same settings as syncAnimation, so the halo and the sync icon
     * each hold their own animation and can be started and cleared independently.
     */
    val haloAnimation = ScaleAnimation(
        1.0f,
        1.1f,
        1.0f,
        1.1f,
        Animation.RELATIVE_TO_SELF,
        0.5f,
        Animation.RELATIVE_TO_SELF,
        0.5f
    )

    lateinit var recyclerView: RecyclerView
    lateinit var connectManager: ConnectManager
    /**
     * Set to null each time page 1 is about to be loaded, on pull refresh and on the first load.
     */
    var adapter: MainRecyclerViewAdapter? = null
    lateinit var timeTextView: TextView
    lateinit var timeUnitTextView: TextView
    lateinit var timesTextView: TextView
    lateinit var curveBar: Toolbar
    lateinit var haloImageView: ImageView
    lateinit var syncImageView: ImageView
    lateinit var messageTextView: TextView
    lateinit var progressView: ProgressView
    lateinit var refreshLayout: TwinklingRefreshLayout
    lateinit var bgLayout: ConstraintLayout
    lateinit var failLayout: LinearLayout
    lateinit var lastDateTextView: TextView
    lateinit var trainLayout: LinearLayout
    lateinit var syncLayout: ConstraintLayout
    lateinit var loadingView: TuneLoadingView
    /**
     * The summary parsed in fetchRecentData. fetchData stops early until this holds a syncNumber.
     */
    var recentModel: RecentModel? = null
    /**
     * Page index for fetchData, starting at 1. onRefresh resets it to 1 and onLoadMore raises it
     * by one before each request.
     */
    var page = 1

    var lastDy = 0
    /**
     * Scroll distance summed in the current direction only; onScrolled resets it to 0 when the
     * direction flips and after each fold or unfold.
     */
    var offsetSum = 0
    /**
     * True while the header is collapsed, so onScrolled folds only when this is false and unfolds
     * only when it is true.
     */
    var folding = false
    /**
     * False while a fold or unfold AnimatorSet is running. The end listener on refreshAnimator
     * sets it back to true.
     */
    var animatable = true

    /**
     * Header height in dp for the normal layout. setBgNormal(false) raises it to 307 and raises
     * refreshTop to 387, and unfoldView animates back to whichever values are current. trainTop is
     * applied only by setBgNormal.
     */
    var syncHeight = 267f
    var trainTop = 230f
    var refreshTop = 347f


    /**
     * Built through the XPopup builder around a new TuneChartView and cast back to that type.
     */
    lateinit var chartView: TuneChartView

    /**
     * Registered for the local "refreshMain" action at the end of onActivityCreated and
     * unregistered in onDetach. Any such broadcast starts the refresh layout's refresh, the same
     * path a user pull takes.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            refreshLayout.startRefresh()
        }
    }

    /**
     * Only inflates the layout. attachToRoot is false because the fragment manager adds the
     * returned view to its container.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    /**
     * Every view is looked up on the activity, which searches the whole window, including this
     * fragment's view once it is attached. The view ids must therefore be unique in the activity's
     * layout.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Assumes the host is MainActivity. Any other host makes this cast throw.
        loadingView = (activity as MainActivity).loadingView
        recyclerView = requireActivity().findViewById(R.id.recycler_main)
        recyclerView.layoutManager = LinearLayoutManager(requireActivity())
        timeTextView = requireActivity().findViewById(R.id.train_time_text)
        timeUnitTextView = requireActivity().findViewById(R.id.time_unit_text)
        timesTextView = requireActivity().findViewById(R.id.train_times_text)
        curveBar = requireActivity().findViewById(R.id.curve_bar)
        chartView = XPopup.Builder(context).asCustom(
            TuneChartView(
                requireContext()
            )
        ) as TuneChartView
        // Both pulses are configured here and not where they are declared, because the animation
        // objects are created before the fragment has a view.
        syncAnimation.duration = 1000
        syncAnimation.repeatCount = Animation.INFINITE
        syncAnimation.repeatMode = Animation.REVERSE

        haloAnimation.duration = 1000
        haloAnimation.repeatCount = Animation.INFINITE
        haloAnimation.repeatMode = Animation.REVERSE

        // Folds the header after more than 150 px of continued downward scroll and unfolds it
        // after more than 150 px of continued upward scroll. For example, four scrolls of dy = 40
        // give offsetSum = 160, which is above 150 and starts foldView.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // A change of direction discards the distance built up so far. For example, with
                // offsetSum = 100 a scroll of dy = -20 gives -20 and not 80.
                if ((dy < 0 && offsetSum > 0) || (dy > 0 && offsetSum < 0)) {
                    offsetSum = 0
                }
                offsetSum += dy
                Log.e("offset", offsetSum.toString())
                // Lists whose scroll range is 120 px or less never fold. While a fold or unfold is
                // running, animatable stays false so no new one can start. Only the end listener
                // on refreshAnimator sets it back.
                if (recyclerView.computeVerticalScrollRange() > 120 && animatable) {
                    if (offsetSum > 150 && !folding) {
                        folding = true
                        animatable = false
                        offsetSum = 0
                        foldView()
                    } else if (offsetSum < -150 && folding) {
                        folding = false
                        animatable = false
                        offsetSum = 0
                        unfoldView()
                    }
                }
                lastDy = dy
            }
        })
        haloImageView = requireActivity().findViewById(R.id.halo_image)
        syncImageView = requireActivity().findViewById(R.id.sync_image)
        messageTextView = requireActivity().findViewById(R.id.message_text)
        progressView = requireActivity().findViewById(R.id.progress_view)
        refreshLayout = requireActivity().findViewById(R.id.refreshLayout)
        bgLayout = requireActivity().findViewById(R.id.bg_layout)
        failLayout = requireActivity().findViewById(R.id.fail_layout)
        lastDateTextView = requireActivity().findViewById(R.id.last_date_text)
        trainLayout = requireActivity().findViewById(R.id.train_sum_layout)
        syncLayout = requireActivity().findViewById(R.id.sync_layout)

        refreshLayout.setHeaderView(ProgressLayout(requireActivity()))
        // The last sync date is stored in SnappyDB under "lastDate". A missing key raises
        // SnappydbException, and the label is then left empty instead of showing the bare prefix.
        val db = DBFactory.open(requireActivity())
        try {
            lastDateTextView.text = resources.getString(R.string.lastsync) + db["lastDate"]
        } catch (e: SnappydbException) {
            lastDateTextView.text = ""
        }
        db.close()
        // The same shared ConnectManager instance is used by the retry button, the progress
        // callback and the state observer below.
        connectManager = ConnectManager.getInstance()
        requireActivity().findViewById<Button>(R.id.retry_btn).setOnClickListener {
            connectManager.retry()
        }
        requireActivity().findViewById<Button>(R.id.help_btn)
            .setOnClickListener { startActivity(Intent(requireActivity(), HelpActivity::class.java)) }
        // Both click listeners take this fragment, so they can reach its fields such as chartView
        // and connectManager.
        trainLayout.setOnClickListener(ChartViewClickListener(this))
        syncLayout.setOnClickListener(SyncClickListener(this))
        // The progress value is treated as a fraction: 0.456 moves the progress view and shows
        // 45%, since the percentage is truncated by toInt.
        connectManager.onSyncProgress = {
            progressView.setProgress(it)
            messageTextView.text = resources.getString(R.string.syncing) + (it * 100).toInt() + "%"
        }
        // Bound to viewLifecycleOwner, so updates stop once the view is destroyed. The icon pulse
        // runs only in CONNECTED, AUTHENTICATE, UPLOADDONE and NODATA. setBgNormal(false) and its
        // fail panel are used for AUTHENTICATEFAILED, SYNCFAILED, UPLOADFAILED and CONNECTFAILED.
        connectManager.liveData.observe(viewLifecycleOwner) {
            Log.e("blue", it.toString())
            when (it) {

                ConnectState.READY -> {
                    syncImageView.setImageResource(R.mipmap.tongbu1)
                    haloImageView.setImageResource(R.mipmap.gray)
                    stopSyncAnimation()
                    messageTextView.text = resources.getString(R.string.opentune)
                    progressView.reset()
                    setBgNormal(true)
                }
                ConnectState.CONNECTED -> {
                    syncImageView.setImageResource(R.mipmap.tongbu2)
                    haloImageView.setImageResource(R.mipmap.blue)
                    startSyncAnimation()
                    messageTextView.text = resources.getString(R.string.clicksync)
                    progressView.reset()
                    setBgNormal(true)
                }
                ConnectState.DISCONNECTED -> {
                    syncImageView.setImageResource(R.mipmap.tongbu1)
                    haloImageView.setImageResource(R.mipmap.gray)
                    stopSyncAnimation()
                    messageTextView.text = resources.getString(R.string.opentune)
                    progressView.reset()
                    setBgNormal(true)
                }
                ConnectState.AUTHENTICATE -> {
                    syncImageView.setImageResource(R.mipmap.tongbu2)
                    haloImageView.setImageResource(R.mipmap.blue)
                    startSyncAnimation()
                    messageTextView.text = resources.getString(R.string.syncing) + "0%"
                    progressView.reset()
                    setBgNormal(true)
                }
                ConnectState.SYNCDATA -> {
                    syncImageView.setImageResource(R.mipmap.tongbu3)
                    haloImageView.setImageResource(R.mipmap.green)
                    stopSyncAnimation()
                    messageTextView.text = resources.getString(R.string.syncing) + "0%"
                    progressView.reset()
                    setBgNormal(true)
                }
                // Unlike most branches, this one does not reset progressView, so the bar keeps its
                // last value.
                ConnectState.COMPLETE -> {
                    syncImageView.setImageResource(R.mipmap.tongbu3)
                    haloImageView.setImageResource(R.mipmap.green)
                    stopSyncAnimation()
                    messageTextView.text = resources.getString(R.string.syncdone)
                    setBgNormal(true)
                }
                ConnectState.AUTHENTICATEFAILED -> {
                    syncImageView.setImageResource(R.mipmap.tongbu4)
                    haloImageView.setImageResource(R.mipmap.red)
                    stopSyncAnimation()
                    messageTextView.text = resources.getString(R.string.syncfail)
                    setBgNormal(false)
                    // Only the authentication failure also opens a dialog. The other failure
                    // states show just the message and the fail panel.
                    MaterialDialog(requireActivity()).show {
                        title(text = resources.getString(R.string.syncfail))
                        message(text = resources.getString(R.string.syncfailbody))
                        negativeButton(text = "OK")
                    }
                }
                ConnectState.SYNCFAILED -> {
                    syncImageView.setImageResource(R.mipmap.tongbu4)
                    haloImageView.setImageResource(R.mipmap.red)
                    stopSyncAnimation()
                    messageTextView.text = resources.getString(R.string.syncfail)
                    progressView.reset()
                    setBgNormal(false)
                }
                // Shows the shared loading view. UPLOADFAILED dismisses it, and UPLOADDONE starts
                // a refresh whose fetch path dismisses it.
                ConnectState.UPLOADING -> {
                    syncImageView.setImageResource(R.mipmap.tongbu3)
                    haloImageView.setImageResource(R.mipmap.green)
                    stopSyncAnimation()
                    messageTextView.text = resources.getString(R.string.syncdone)
                    setBgNormal(true)
                    loadingView.show()
                }
                ConnectState.UPLOADFAILED -> {
                    syncImageView.setImageResource(R.mipmap.tongbu4)
                    haloImageView.setImageResource(R.mipmap.red)
                    stopSyncAnimation()
                    messageTextView.text = resources.getString(R.string.uploadfail)
                    setBgNormal(false)
                    loadingView.dismiss()
                }
                ConnectState.UPLOADDONE -> {
                    syncImageView.setImageResource(R.mipmap.tongbu2)
                    haloImageView.setImageResource(R.mipmap.blue)
                    startSyncAnimation()
                    messageTextView.text = resources.getString(R.string.clicksync)
                    progressView.reset()
                    setBgNormal(true)
                    // A finished upload reloads the list from page 1 through onRefresh.
                    refreshLayout.startRefresh()
                }
                ConnectState.NODATA -> {
                    syncImageView.setImageResource(R.mipmap.tongbu2)
                    haloImageView.setImageResource(R.mipmap.blue)
                    startSyncAnimation()
                    messageTextView.text = resources.getString(R.string.clicksync)
                    progressView.reset()
                    setBgNormal(true)
                    Toast.makeText(requireActivity(), resources.getString(R.string.nodata), Toast.LENGTH_SHORT).show()
                }
                // OFF and SYNCTIME leave progressView as it is.
                ConnectState.OFF -> {
                    syncImageView.setImageResource(R.mipmap.tongbu1)
                    haloImageView.setImageResource(R.mipmap.gray)
                    stopSyncAnimation()
                    messageTextView.text = resources.getString(R.string.openbluetooth)
                    setBgNormal(true)
                }
                ConnectState.CONNECTFAILED -> {
                    syncImageView.setImageResource(R.mipmap.tongbu4)
                    haloImageView.setImageResource(R.mipmap.red)
                    stopSyncAnimation()
                    messageTextView.text = resources.getString(R.string.connectfail)
                    setBgNormal(false)
                }
                ConnectState.SYNCTIME -> {
                    syncImageView.setImageResource(R.mipmap.tongbu1)
                    haloImageView.setImageResource(R.mipmap.gray)
                    stopSyncAnimation()
                    messageTextView.text = resources.getString(R.string.opentune)
                    setBgNormal(true)
                }
                else -> {}
            }
        }
        refreshLayout.setOnRefreshListener(object : RefreshListenerAdapter() {
            // A refresh restarts paging at page 1 and reloads the summary first, because fetchData
            // depends on recentModel.syncNumber.
            override fun onRefresh(refreshLayout: TwinklingRefreshLayout) {
                loadingView.show()
                adapter = null
                page = 1
                fetchRecentData()
            }

            // Pulling past the full header distance (fraction above 1) while the header is folded
            // unfolds it with the same flags that onScrolled sets.
            override fun onPullingDown(
                refreshLayout: TwinklingRefreshLayout?,
                fraction: Float
            ) {
                if (fraction > 1 && folding) {
                    folding = false
                    animatable = false
                    offsetSum = 0
                    unfoldView()
                }
            }

            // Load more keeps the current recentModel and asks for the next page.
            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout) {
                loadingView.show()
                page++
                fetchData()
            }
        })
        // On the first load the loading view is shown, and fetchRecentData or fetchData dismisses
        // it.
        loadingView.show()
        // Data is loaded only when a user with a session exists. fetchRecentData also ends the
        // loading view when there is no token.
        if (UserController.globalUser() != null) {
            adapter = null
            fetchRecentData()
        }
        // Registered last, after every view the receiver touches has been assigned.
        LocalBroadcastManager.getInstance(requireActivity())
            .registerReceiver(receiver, IntentFilter("refreshMain"))
    }

    /**
     * Collapses the header over 300 ms. The background height goes from syncHeight to 64 dp, the
     * list top margin from refreshTop to 64 dp, and the message top margin from 167 to 22 dp. At
     * density 3, syncHeight 267 gives 801 px and 64 dp gives 192 px.
     */
    fun foldView() {
        // These fades run on each view's own ViewPropertyAnimator, separately from the AnimatorSet
        // below and without its interpolator.
        trainLayout.animate().alpha(0f)
        syncLayout.animate().alpha(0f)
        lastDateTextView.animate().alpha(0f)
        val bgAnimator: ValueAnimator =
            ValueAnimator.ofInt(dipToPx(requireActivity(), syncHeight).toInt(), dipToPx(requireActivity(), 64f).toInt())
                .setDuration(300)
        bgAnimator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                // ofInt guarantees an Int value, so this cast cannot fail.
                val value = animation.animatedValue as Int // we know the value type
                // The existing params object is changed in place, so requestLayout is needed for
                // the new height to be measured.
                bgLayout.layoutParams.apply {
                    height = value
                }
                bgLayout.requestLayout()
            }
        })
        val refreshAnimator: ValueAnimator =
            ValueAnimator.ofInt(dipToPx(requireActivity(), refreshTop).toInt(), dipToPx(requireActivity(), 64f).toInt())
                .setDuration(300)
        refreshAnimator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                val value = animation.animatedValue as Int // we know the value type
                (refreshLayout.layoutParams as ConstraintLayout.LayoutParams).apply {
                    topMargin = value
                }
                refreshLayout.requestLayout()
            }
        })

        val messageAnimator: ValueAnimator =
            ValueAnimator.ofInt(dipToPx(requireActivity(), 167f).toInt(), dipToPx(requireActivity(), 22f).toInt())
                .setDuration(300)
        messageAnimator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                val value = animation.animatedValue as Int // we know the value type
                (messageTextView.layoutParams as ConstraintLayout.LayoutParams).apply {
                    topMargin = value
                }
                messageTextView.requestLayout()
            }
        })
        // All three animators run for 300 ms in one set, so the end of refreshAnimator also marks the
        // end of the fold. This is where scrolling is let to fold again.
        refreshAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
                animatable = true
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationRepeat(animation: Animator?) {
            }

        })
        val animatorSet = AnimatorSet()
        // An interpolator set on the AnimatorSet is passed to each child animator, so all three
        // move with the same easing.
        animatorSet.interpolator = AccelerateDecelerateInterpolator()
        animatorSet.play(bgAnimator).with(refreshAnimator).with(messageAnimator)
        animatorSet.start()
    }

    /**
     * Reverses foldView using the current syncHeight and refreshTop. If setBgNormal(false) ran
     * while the header was folded, the header opens to the larger failure layout.
     */
    fun unfoldView() {
        trainLayout.animate().alpha(1f)
        syncLayout.animate().alpha(1f)
        lastDateTextView.animate().alpha(1f)
        val bgAnimator: ValueAnimator =
            ValueAnimator.ofInt(dipToPx(requireActivity(), 64f).toInt(), dipToPx(requireActivity(), syncHeight).toInt())
                .setDuration(300)
        bgAnimator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                val value = animation.animatedValue as Int // we know the value type
                bgLayout.layoutParams.apply {
                    height = value
                }
                bgLayout.requestLayout()
            }
        })
        val refreshAnimator: ValueAnimator =
            ValueAnimator.ofInt(dipToPx(requireActivity(), 64f).toInt(), dipToPx(requireActivity(), refreshTop).toInt())
                .setDuration(300)
        refreshAnimator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                val value = animation.animatedValue as Int // we know the value type
                (refreshLayout.layoutParams as ConstraintLayout.LayoutParams).apply {
                    topMargin = value
                }
                refreshLayout.requestLayout()
            }
        })

        val messageAnimator: ValueAnimator =
            ValueAnimator.ofInt(dipToPx(requireActivity(), 22f).toInt(), dipToPx(requireActivity(), 167f).toInt())
                .setDuration(300)
        messageAnimator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                val value = animation.animatedValue as Int // we know the value type
                (messageTextView.layoutParams as ConstraintLayout.LayoutParams).apply {
                    topMargin = value
                }
                messageTextView.requestLayout()
            }
        })
        // Same as in foldView: the end of refreshAnimator sets animatable back to true for the whole
        // set.
        refreshAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
                animatable = true
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationRepeat(animation: Animator?) {
            }

        })
        val animatorSet = AnimatorSet()
        animatorSet.interpolator = AccelerateDecelerateInterpolator()
        animatorSet.play(bgAnimator).with(refreshAnimator).with(messageAnimator)
        animatorSet.start()
    }

    /**
     * The null checks keep repeated LiveData emissions from restarting the pulse, which would make
     * it jump back to its start.
     */
    fun startSyncAnimation() {
        if (syncImageView.animation == null) {
            syncImageView.startAnimation(syncAnimation)
        }
        if (haloImageView.animation == null) {
            haloImageView.startAnimation(haloAnimation)
        }
    }

    /**
     * Clears an animation only after it has started, so a state change that arrives before the
     * first frame leaves the pending pulse in place.
     */
    fun stopSyncAnimation() {
        if (syncImageView.animation != null) {
            if (syncImageView.animation.hasStarted()) {
                syncImageView.clearAnimation()
            }
        }
        if (haloImageView.animation != null) {
            if (haloImageView.animation.hasStarted()) {
                haloImageView.clearAnimation()
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Paired with the registerReceiver call at the end of onActivityCreated.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(receiver)
    }

    /**
     * Switches between the normal layout and the failure layout. The failure layout is 40 dp
     * taller in the background, toolbar and list top, and 41 dp lower in the train summary top,
     * which gives the fail panel room.
     */
    fun setBgNormal(normal: Boolean) {
        val bgParams = bgLayout.layoutParams
        val trainParams = trainLayout.layoutParams as ConstraintLayout.LayoutParams
        val refreshParams = refreshLayout.layoutParams as ConstraintLayout.LayoutParams
        val toolbarParams = curveBar.layoutParams
        if (normal) {
            syncHeight = 267f
            trainTop = 230f
            refreshTop = 347f
        } else {
            syncHeight = 307f
            trainTop = 271f
            refreshTop = 387f
        }
        // The background and the toolbar always get the same height.
        bgParams.height = dipToPx(requireActivity(), syncHeight).toInt()
        trainParams.apply { topMargin = dipToPx(requireActivity(), trainTop).toInt() }
        toolbarParams.height = dipToPx(requireActivity(), syncHeight).toInt()
        refreshParams.apply { topMargin = dipToPx(requireActivity(), refreshTop).toInt() }
        failLayout.visibility = if (!normal) View.VISIBLE else View.GONE
        // Assigning the params back calls setLayoutParams on each view, which requests a new
        // layout. Without it, the changed margins and heights would not be applied.
        curveBar.layoutParams = toolbarParams
        refreshLayout.layoutParams = refreshParams
        bgLayout.layoutParams = bgParams
        trainLayout.layoutParams = trainParams
    }

    /**
     * Without a token there is no request, so both the loading view and the pull refresh end here.
     */
    fun fetchRecentData() {
        val token = UserController.globalUser()?.token
        if (token == null) {
            loadingView.dismiss()
            refreshLayout.finishRefreshing()
            return
        }
        NetworkManager.fetchRecentData(
            token,
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    loadingView.dismiss()
                    Toast.makeText(requireActivity(), e.message, Toast.LENGTH_SHORT).show()
                }

                override fun onResponse(call: Call, response: Response) {
                    // body.string() reads and consumes the whole body, so it is read only once and
                    // parsed straight into RecentModel.
                    response.body?.let { body ->
                        recentModel = Gson().fromJson(body.string(), RecentModel::class.java)
                        trainLayout.visibility = View.VISIBLE
                        // times is in seconds and is shown in the largest fitting unit: 45 gives
                        // 45 seconds, 150 gives 2 minutes (integer division truncates), and 5400
                        // gives 1.5 hours.
                        recentModel?.times?.let { times ->
                            if (times < 60) {
                                timeTextView.text = times.toString()
                                timeUnitTextView.text = resources.getString(R.string.second)
                            } else if (times in 60..3599) {
                                timeTextView.text =
                                    String.format("%d", times / 60)
                                timeUnitTextView.text = resources.getString(R.string.minute)
                            } else if (times >= 3600) {
                                timeTextView.text =
                                    String.format("%.1f", times / 3600F)
                                timeUnitTextView.text = resources.getString(R.string.hour)
                            }
                        }
                        timesTextView.text = recentModel?.num.toString()
                        // Starts the first page of records for the summary just loaded, using the
                        // current page, which is 1 after a refresh.
                        fetchData()
                    }
                }
            })
    }

    fun fetchData() {
        // Without a syncNumber from the summary there is nothing to page, so both load-more and
        // refresh stop here, with the loading view and both indicators ended.
        if (recentModel?.syncNumber == null) {
            loadingView.dismiss()
            refreshLayout.finishRefreshing()
            refreshLayout.finishLoadmore()
            return
        }
        // Requests page `page` of the records for this syncNumber, 10 per page. The fragment is
        // passed to FetchDataCallback.
        if (UserController.globalUser()?.token != null) {
            NetworkManager.fetchDataWithNumber(
                recentModel?.syncNumber!!,
                page,
                10,
                UserController.globalUser()?.token!!,
                FetchDataCallback(this))
        }

    }

    /**
     * Converts dp to pixels. Adding 0.5 makes the callers' toInt round to the nearest pixel: 267
     * dp at density 2.625 is 700.875, plus 0.5 is 701.375, which becomes 701.
     */
    private fun dipToPx(context: Context, dpValue: Float): Float {
        val scale = context.resources.displayMetrics.density
        return dpValue * scale + 0.5f
    }
}
