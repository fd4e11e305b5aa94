/*
 * Runs a video or audio player screen inside ExoPlayerActivity and tracks how long the user
 * watches. onCreateView calls initFromIntent, which reads the item, course, caption and quality
 * settings from the activity intent and sets up the views. onStart or onResume (depending on API
 * level) then calls initPlayer, which builds an ExoPlayer with ad-aware media sources. While media
 * plays, a one-minute TimerTask saves progress, either locally or through the shared view model,
 * and a second timer moves the watermark text around. Choosing a caption or a URL-based quality
 * releases the player, rebuilds it and seeks back. Next and previous send an OPEN_COURSE_ITEM
 * local broadcast and finish the activity, and onStop saves progress and releases the player.
 */
package app.dialogs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.util.Log
import android.util.Pair
import android.view.Display
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.hardware.display.DisplayManagerCompat
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import com.google.android.exoplayer2.ext.ima.ImaServerSideAdInsertionMediaSource
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ads.AdsLoader
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.util.ErrorMessageProvider
import com.google.android.exoplayer2.util.EventLogger
import com.google.android.exoplayer2.util.Util

import com.google.firebase.analytics.FirebaseAnalytics
import com.galridex.reader.activity.CourseTocActivity2
import com.galridex.reader.activity.ExoPlayerActivity
import com.galridex.reader.customviews.GraphyStyledPlayerControlView
import com.galridex.reader.customviews.GraphyStyledPlayerView
import com.galridex.reader.entities.FiltersEntity
import com.galridex.reader.home.activities.HomeActivity
import com.galridex.reader.utility.CourseDecryptManager
import com.spbmacademy.courses.R

import app.fragments.BaseFragment
import app.bindings.PlayerBinding
import app.ui.menu.ResultCallback
import app.common.AppUtils
import app.common.CourseProgressTask
import app.common.DownloadUtils
import app.common.UserSession
import api.client.ApiClient
import app.player.DownloadTracker
import app.player.IntentUtil
import app.player.PlayerUtil
import app.viewmodel.ExoPlayerViewModel

import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.Random
import java.util.Timer
import java.util.TimerTask

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as the listener for the control bar, the captions, speed and quality dialogs and the
 * next/previous sheet. It also takes the ResultCallback from CourseProgressTask. The hosting
 * activity calls the public helpers (saveState, dispatchPlayerKey, onPermissionResult,
 * releaseAndReset) directly.
 */
class ExoPlayerFragment : BaseFragment(), GraphyStyledPlayerControlView.PlayerControlListener,
    CaptionsDialog.Listener, PlaybackSpeedDialog.Listener, NextPrevBottomSheet.NavigationListener,
    ResultCallback, QualityDialog.Listener {

    private var playerView: GraphyStyledPlayerView? = null
    private var playerContainer: FrameLayout? = null
    /**
     * Passed to the control view and sent as videoTitle by sendVideoSession, which unwraps it with
     * !!.
     */
    private var itemTitle: String? = ""
    /**
     * Set only when the intent has no COURSE_ID; the value "fromReader" makes startWatchTimer and
     * stopWatchTimer skip all timer work.
     */
    private var itemType: String? = ""
    private var watermarkView: TextView? = null

    /**
     * Null between releasePlayer and the next initPlayer; the timer tasks read it through
     * getPlayer and stop when it is null.
     */
    private var player: ExoPlayer? = null

    private var dataSourceFactory: DataSource.Factory? = null
    /**
     * Built once per new player from the activity intent and set to an empty list in
     * releasePlayer, so initPlayer must rebuild the player before reusing it.
     */
    private var mediaItems: List<MediaItem>? = null

    private var trackSelector: DefaultTrackSelector? = null
    /**
     * Captured from the live player before every release and applied to the next player;
     * initPlayer unwraps it with !!, so initFromIntent must have set it first.
     */
    private var trackParameters: DefaultTrackSelector.Parameters? = null
    /**
     * Last Tracks object seen; reset to Tracks.EMPTY for each new player and compared by identity
     * in onTracksChanged so the unsupported-track warnings are not shown twice for the same
     * object.
     */
    private var tracksInfo: Tracks? = null

    private var autoPlay = true

    /**
     * Media item index to seek to; C.INDEX_UNSET means initPlayer starts at the default position
     * instead of seeking.
     */
    private var resumeWindow = 0
    /**
     * In milliseconds; SEEK_TO arrives in seconds and is multiplied by 1000 in initFromIntent.
     */
    private var resumePosition: Long = 0
    /**
     * Portrait player height: width × 9 / 16, but never below 200 pixels.
     */
    private var playerHeight: Int = 200
    private var playbackSpeed = 1f

    lateinit var binding: PlayerBinding
    private var courseId: String = ""
    private var isLiveSession: Boolean = false
    private var isDownloaded: Boolean = false

    private lateinit var viewModel: ExoPlayerViewModel

    private var downloadTask: CourseProgressTask? = null
    /**
     * Seconds watched since the last save, sent with each progress save; the minute task sets it
     * to 60 and saveWatchProgress sets it to the measured gap.
     */
    private var elapsedSeconds: Int = 0
    private var itemId: String = ""
    /**
     * Completion state handed in by the intent; it decides the next-button label and whether
     * onNext skips the completion request. isCompleted below is set only during this session.
     */
    private var itemCompleted: Boolean = false
    /**
     * When present and non-empty, this id replaces itemId for progress saves, results, broadcasts
     * and completion marks.
     */
    private var liveClassItemId: String? = null
    private var watchTimerTask: TimerTask? = null
    private var watermarkTimerTask: TimerTask? = null
    private var watchTimer: Timer? = null
    private var watermarkTimer: Timer? = null

    /**
     * Count loaded from session storage in onResume. Offline saves subtract elapsedSeconds from
     * it, and a value of zero or below triggers the expiry check; a non-null elapsed value from
     * the view model overwrites it.
     */
    private var savedPosition: Int? = null
    /**
     * True from onResume, when a stored value exists, until checkCourseExpired or onStop clears
     * it; while false, elapsed updates are ignored.
     */
    private var hasSavedPosition = false
    private var itemIndex: String? = null
    /**
     * Milliseconds the watermark stays visible; watermarkPeriod below adds the configured gap, so
     * the defaults give 10 s shown within a 20 s cycle.
     */
    private var watermarkDuration: Int = 0
    private var watermarkPeriod: Int = 0
    lateinit var exoPlayerActivity: ExoPlayerActivity
    private var isItemDownloaded: Boolean = false
    private var isAudio: Boolean = false
    private var isItemDownloadable: Boolean = false
    private var courseType: String? = null
    /**
     * Guards startWatchTimer against scheduling a second pair of timers; cleared first thing in
     * stopWatchTimer.
     */
    private var watchTimerActive: Boolean = false
    private var isSample: Boolean = false
    private var hasCourseId: Boolean = false
    private var allowDiscussion: Boolean = true
    /**
     * Set in onAttach and set to null in onDetach, so the many context?.let calls do nothing after
     * detach.
     */
    private var context: Context? = null
    private var videoDuration: Int = 0
    private var forceCompletion: Boolean = false
    private var fromNotification: Boolean = false
    /**
     * Once checkExternalDisplay sets it, onStart and onResume return before touching the player.
     */
    private var isCasting: Boolean = false
    private var selectedCaption: String? = null
    /**
     * URL of the chosen caption track; initPlayer copies it into the intent subtitle extras only
     * while captions are enabled and it is non-empty.
     */
    private var subtitleUri: String = ""
    /**
     * Label of the current quality choice; empty until the user picks one or hasCaptions derives
     * it from the playing bitrate.
     */
    private var selectedQuality: String = ""
    private var allowWatermark: Boolean = true
    private var isCompleted: Boolean = false
    private var captionsEnabled: Boolean = false
    private var speedChanged: Boolean = false
    private var adsLoader: AdsLoader? = null
    /**
     * Server-side ad insertion loader created with each media source factory; releasing it returns
     * the state kept in adsLoaderState for the next build or for saveState.
     */
    private var mediaSourceHolder: ImaServerSideAdInsertionMediaSource.AdsLoader? = null
    private var adsLoaderState: ImaServerSideAdInsertionMediaSource.AdsLoader.State? = null
    private var hasError: Boolean = false
    /**
     * Set when the intent carries VIDEO_FILES. In that case quality entries are URLs,
     * onQualitySelected swaps the stream, and buildQualityOptions does nothing.
     */
    private var hasResumeTracking: Boolean = false
    /**
     * Set after buildQualityOptions has added entries, so the track-based options are built at
     * most once per fragment.
     */
    private var qualityOptionsBuilt: Boolean = false
    private var captionList: ArrayList<FiltersEntity>? = null
    private var qualityList: ArrayList<FiltersEntity>? = null
    /**
     * Distinct video formats' bitrates, sorted ascending; an index into this list matches the
     * label index used by getQualityLabel.
     */
    private var bitrateList: ArrayList<Int> = ArrayList()

    private var scaleDetector: ScaleGestureDetector? = null
    /**
     * Reused map for the per-minute time update of non-course videos; videoId and time are
     * overwritten on every tick.
     */
    private var sessionParams = HashMap<String, String>()

    /**
     * Start of the current watch interval in milliseconds; reset on each timer tick, on timer
     * start and when onNext sends the completion request.
     */
    private var lastWatchTime: Long = System.currentTimeMillis()

    /**
     * Maps a position in the ascending bitrate list to a label; for example, three bitrates give
     * low, medium and high. Indices from 4 upward get a null label.
     */
    private fun getQualityLabel(index: Int): String? = when (index) {
        0 -> appLevel().getLocalizedString(R.string.low, "low")
        1 -> appLevel().getLocalizedString(R.string.medium, "medium")
        2 -> appLevel().getLocalizedString(R.string.high, "high")
        3 -> appLevel().getLocalizedString(R.string.hd, "hd")
        else -> null
    }

    /**
     * Only builds the task; startWatchTimer schedules it. The task runs on the Timer thread, so it
     * moves to the UI thread before showing the view.
     */
    private fun createWatermarkTimer() {
        watermarkTimerTask = object : TimerTask() {
            override fun run() {
                try {
                    // Skips the work once the activity is finishing, so views are not touched
                    // during teardown.
                    if (exoPlayerActivity.isFinishing) return
                    exoPlayerActivity.runOnUiThread { showWatermark() }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Goes through LocalBroadcastManager, so only receivers registered in this process see
     * OPEN_COURSE_ITEM. Nothing is sent once context has been cleared in onDetach.
     */
    private fun broadcastCourseItem(currentItemId: String, action: String, enableNext: Boolean) {
        val intent = Intent("OPEN_COURSE_ITEM").apply {
            putExtra("CURRENT_ITEM_ID", currentItemId)
            putExtra("ACTION", action)
            putExtra("ENABLE_NEXT_ITEM", enableNext)
        }
        context?.let { LocalBroadcastManager.getInstance(it).sendBroadcast(intent) }
    }

    /**
     * Counts as casting any display that is on and whose name is not one of the built-in, pen or
     * screencap names. This check runs only when more than one display exists. Each match sets
     * screenName to a leading comma plus the name, and substring(1) drops the comma; for example,
     * ",TV" becomes "TV". A match shows a dialog that finishes the activity, and the method
     * returns true.
     */
    private fun checkExternalDisplay(): Boolean {
        if (context?.let { DisplayManagerCompat.getInstance(it).displays.size }!! > 1) {
            var screenName = ""
            val displays = DisplayManagerCompat.getInstance(context!!).displays
            displays.forEach {
                if (it.state == Display.STATE_ON && !it.name.startsWith("Built-in")
                    && !it.name.equals("Digital Pen off-screen display", ignoreCase = true)
                    && !it.name.equals("screencap", ignoreCase = true)
                ) {
                    // Stays true for the fragment's lifetime, so later onStart and onResume calls
                    // skip player setup.
                    isCasting = true
                    screenName = "," + it.name
                }
            }
            if (isCasting) {
                showErrorDialog(getString(R.string.screen_cast_alert, screenName.substring(1)))
                return true
            }
        }
        return false
    }

    /**
     * Both observers use the activity-scoped view model from onViewCreated, so values posted by
     * other screens sharing it also arrive here.
     */
    private fun observeViewModel() {
        viewModel.progress.observe(this) { progress ->
            if (progress >= viewModel.progressThreshold.value!! && viewModel.progressThreshold.value!! > 0) {
                player?.pause()
                stopWatchTimer()
                binding.watchLimitLayout.visibility = View.VISIBLE
            }
        }

        // A non-null value replaces the local count and persists it before the expiry check. A
        // null value subtracts the locally counted elapsedSeconds instead, for example 300 − 60 =
        // 240. Both happen only while hasSavedPosition is true.
        viewModel.elapsed.observe(this) { position ->
            if (hasSavedPosition) {
                if (position != null) {
                    savedPosition = position
                    sessionUtility().saveCourseTime(courseId, savedPosition ?: 0, false)
                    exoPlayerActivity.runOnUiThread { checkCourseExpired() }
                } else {
                    savedPosition = (savedPosition ?: 0) - elapsedSeconds
                }
            }
        }
    }

    /**
     * Requires savedPosition to be loaded, since it is unwrapped with !!. When the course is not
     * expired, clearing hasSavedPosition stops later elapsed updates from checking again.
     */
    private fun checkCourseExpired() {
        if (AppUtils.isCourseExpired(context, courseId, savedPosition!!)) {
            Toast.makeText(context, getString(R.string.course_expired_msg), Toast.LENGTH_SHORT)
                .show()
            val homeIntent = Intent(context, HomeActivity::class.java).apply {
                // CLEAR_TASK together with NEW_TASK removes the whole back stack, so the home
                // screen opens on the library tab as the only task.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra("GO_TO_TAB", "LIBRARY")
            }
            startActivity(homeIntent)
            exoPlayerActivity.finish()
        } else {
            hasSavedPosition = false
        }
    }

    /**
     * Returns to the course contents only when online, for a course item, and when not a sample;
     * in every case the player activity finishes.
     */
    private fun finishPlayback() {
        if (AppUtils.isNetworkAvailable(context) && courseId.isNotEmpty() && !isSample) {
            openCourseToc()
        }
        exoPlayerActivity.finish()
    }

    /**
     * Releases the client-side ads loader created lazily by getAdsLoader and clears any ad views
     * it added to the player view.
     */
    private fun releaseAdsLoader() {
        if (adsLoader != null) {
            adsLoader!!.release()
            adsLoader = null
            playerView!!.adViewGroup?.removeAllViews()
        }
    }

    /**
     * Reads everything from the activity intent and sets up the views; it runs from onCreateView,
     * so binding and exoPlayerActivity must already be assigned. It returns early when the intent
     * carries an error message or when an external display is found.
     */
    private fun initFromIntent() {
        // Settings are stored in seconds and converted to milliseconds; with both defaults of 10,
        // the duration is 10000 and the period is 20000.
        watermarkDuration = sessionUtility().getInt("videoWatermarkDuration", 10) * 1000
        watermarkPeriod =
            watermarkDuration + sessionUtility().getInt("videoWatermarkTimeInterval", 10) * 1000

        val isLink: Boolean
        val intent = exoPlayerActivity.intent
        if (intent.hasExtra("COURSE_ID")) {
            hasCourseId = true
            isLiveSession = intent.getBooleanExtra("is_live_session", false)
            itemId = intent.getStringExtra("ITEM_ID") ?: ""
            itemIndex = intent.getStringExtra("INDEX")
            courseId = intent.getStringExtra("COURSE_ID") ?: ""
            courseType = intent.getStringExtra("COURSE_TYPE")
            itemTitle = intent.getStringExtra("ITEM_TITLE")
            resumePosition = intent.getLongExtra("SEEK_TO", 0L) * 1000
            isDownloaded = intent.getBooleanExtra("IS_DOWNLOADED", false)

            if (intent.hasExtra("LIVE_CLASS_ITEM_ID")) {
                liveClassItemId = intent.getStringExtra("LIVE_CLASS_ITEM_ID")
            }
            isLink = if (intent.hasExtra("IS_LINK")) {
                intent.getBooleanExtra("IS_LINK", false)
            } else {
                false
            }

            // Shows the message, sets hasError so initPlayer refuses to build a player, and skips
            // the rest of setup; OK goes back.
            if (intent.hasExtra("ERROR_MESSAGE")) {
                hasError = true
                context?.let {
                    AlertDialog.Builder(it)
                        .setMessage(intent.getStringExtra("ERROR_MESSAGE"))
                        .setCancelable(true)
                        .setPositiveButton(getString(us.zoom.core.R.string.ok)) { dialog, _ ->
                            dialog.dismiss()
                            exoPlayerActivity.onBackPressed()
                        }
                        .show()
                }
                return
            }

            // The list starts with an "off" entry whose key is empty, so choosing it empties
            // subtitleUri and initPlayer drops the subtitle extras. Each JSON entry needs a label
            // and a file.path. The caption URL is BASE_URL + "publicapis/videos/" + itemId +
            // "/caption/get/" + path. If several entries are marked default, the last one wins; a
            // JSON error keeps the entries added so far.
            if (intent.hasExtra("CAPTIONS")) {
                captionList = ArrayList()
                try {
                    val arr = JSONArray(intent.getStringExtra("CAPTIONS"))
                    if (arr.length() > 0) {
                        captionsEnabled = true
                        // First entry switches captions off
                        val offCaption = FiltersEntity()
                        offCaption.languageKey = ""
                        offCaption.label =
                            appLevel().getLocalizedString(R.string.turn_off_captions, "turn_off_captions")
                        offCaption.setChecked(false)
                        captionList?.add(offCaption)

                        for (i in 0 until arr.length()) {
                            val o = arr.getJSONObject(i)
                            val caption = FiltersEntity()
                            val label = o.getString("label")
                            val baseUrl =
                                ApiClient.BASE_URL + "publicapis/videos/"
                            val languageKey = baseUrl + itemId + "/caption/get/" +
                                    o.getJSONObject("file").getString("path")
                            caption.languageKey = languageKey
                            caption.label = label
                            caption.setChecked(o.optBoolean("default"))
                            if (o.optBoolean("default")) {
                                subtitleUri = languageKey
                                selectedCaption = label
                            }
                            captionList?.add(caption)
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            // Always non-null for course items, which lets hasCaptions and buildQualityOptions add
            // to it later.
            qualityList = ArrayList()
            // VIDEO_FILES is a JSON object mapping a quality label to a stream URL. Empty URLs and
            // the literal text "null" are skipped, and the KEY extra marks which label is checked.
            // A bad value skips only that key.
            if (intent.hasExtra("VIDEO_FILES")) {
                var videoFile = intent.getStringExtra("KEY")
                if (videoFile == null) videoFile = ""
                hasResumeTracking = true
                try {
                    val videoFiles = JSONObject(intent.getStringExtra("VIDEO_FILES"))
                    val iterator: Iterator<String> = videoFiles.keys()
                    while (iterator.hasNext()) {
                        val key = iterator.next()
                        try {
                            val url = videoFiles.getString(key)
                            if (url.isNotEmpty() && !url.equals("null", ignoreCase = true)) {
                                val entityFilter = FiltersEntity()
                                entityFilter.label = key
                                entityFilter.languageKey = url
                                entityFilter.setChecked(key == videoFile)
                                qualityList?.add(entityFilter)
                            }
                        } catch (e: JSONException) {
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            // Initializes the decrypt manager only when none exists yet, using the download
            // directory, then the user id, then the course id as the path.
            if (intent.hasExtra("FROM_NOTIFICATION") && CourseDecryptManager.instance == null) {
                val key123 = DownloadUtils.getDownloadDirectory(context) + File.separator +
                        appLevel().getUserId() + File.separator + courseId
                CourseDecryptManager.initialize(courseId, key123)
                fromNotification = true
            }

            if (intent.hasExtra("IS_ITEM_DOWNLOADED")) {
                isItemDownloaded = intent.getBooleanExtra("IS_ITEM_DOWNLOADED", false)
            }
            if (intent.hasExtra("IS_AUDIO")) {
                isAudio = intent.getBooleanExtra("IS_AUDIO", false)
            }
            if (intent.hasExtra("IS_ITEM_DOWNLOADABLE")) {
                isItemDownloadable = intent.getBooleanExtra("IS_ITEM_DOWNLOADABLE", false)
            }
            if (intent.hasExtra("ALLOW_DISCUSSION")) {
                allowDiscussion = intent.getBooleanExtra("ALLOW_DISCUSSION", true)
            }

            itemCompleted = intent.getBooleanExtra("IS_COMPLETED", false)
            forceCompletion = intent.getBooleanExtra("FORCE_VIDEO_COMPLETION", false)
            isSample = intent.getBooleanExtra("IS_SAMPLE", false)
            allowWatermark = intent.getBooleanExtra("ALLOW_WATER_MARK", true)
            videoDuration = intent.getIntExtra("VIDEO_DURATION", 0)
        } else {
            resumePosition = 0
            hasCourseId = false
            itemId = intent.getStringExtra("ITEM_ID") ?: ""
            itemType = intent.getStringExtra("ITEM_TYPE")
            itemTitle = intent.getStringExtra("ITEM_TITLE")
            isLink = false
        }

        dataSourceFactory = PlayerUtil.getDataSourceFactory(context)

        // Example: a 1080-pixel-wide screen gives 607; a 300-pixel width gives 168, which is
        // raised to 200.
        playerHeight = resources.displayMetrics.widthPixels * 9 / 16
        if (playerHeight < 200) playerHeight = 200

        playerContainer = binding.playerContainer
        watermarkView = binding.watermarkText
        playerView = binding.playerView

        playerView!!.setErrorMessageProvider(PlayerErrorMessageProvider())
        playerView!!.requestFocus()

        // FLAG_SECURE keeps the window out of screenshots and recordings. When another display is
        // found, the rest of the setup is skipped while the error dialog finishes the activity.
        if (appLevel().isAnalyticsEnabled) {
            exoPlayerActivity.window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
            if (checkExternalDisplay()) return
        }

        applyOrientationLayout()

        // With a phone number, the watermark shows phone and user name on two lines through HTML;
        // sample items keep the layout's default text.
        if (!isSample) {
            val phoneNo = sessionUtility().getPhone()
            if (phoneNo.isEmpty()) {
                watermarkView!!.text = sessionUtility().getUserName()
            } else {
                val phone = "<p>" + phoneNo + "<br>" + sessionUtility().getUserName() + "</p>"
                watermarkView!!.text = Html.fromHtml(phone)
            }
        }

        val isPortrait = resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE
        // Next/previous controls are passed only for non-live course items that are downloaded or
        // belong to a sample-type course.
        val hasNextControls =
            hasCourseId && !isLiveSession && (isDownloaded || isItemDownloaded || AppUtils.isCourseTypeSample(
                courseType
            ))

        // "Next item" is shown when there is nothing to complete; otherwise the button completes
        // the item before moving on.
        val finalNextText: String = if (itemCompleted || isSample || AppUtils.isCourseTypeSample(courseType)) {
            appLevel().getLocalizedString(R.string.next_item, "next_item")
        } else {
            appLevel().getLocalizedString(R.string.complete_and_continue, "complete_and_continue")
        }

        playerView!!.setPlayerEventsListener(
            this,
            isPortrait,
            hasNextControls,
            isLink,
            itemTitle,
            isAudio,
            captionsEnabled,
            (qualityList?.size ?: 0) > 0
        )

        playerView!!.setOrientation(isPortrait)
        playerView!!.setNextPrevButtonLabel(
            finalNextText,
            appLevel().getLocalizedString(R.string.prev_item, "prev_item")
        )
        // itemIndex "first" hides previous, "last" hides next, and "disable" hides both; any other
        // value hides navigation only for samples.
        if (courseId.isNotEmpty()) {
            if (itemIndex == "first") {
                playerView!!.hidePrevious()
            } else if (itemIndex == "last") {
                playerView!!.hideNext()
            } else if (itemIndex == "disable") {
                playerView!!.hidePrevious()
                playerView!!.hideNext()
            } else {
                if (isSample) playerView!!.hideNavigation()
            }
        } else {
            playerView!!.hideNavigation()
        }
        // Non-course items, and course items with discussion off and no mobile number, are forced
        // to landscape without the bottom bar.
        if (!hasCourseId || (!allowDiscussion && UserSession.getInstance().isMobileEmpty)) {
            exoPlayerActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            playerView!!.hideBottomBar()
        }

        // The bundle uses the same keys that saveState writes, so a restored screen continues with
        // the same tracks, ads state and position. Without it, default track parameters are built
        // from the context.
        exoPlayerActivity.intentExtras?.let { savedInstanceState ->
            val bundle = savedInstanceState.getBundle("track_selection_parameters")
            trackParameters = if (bundle != null) {
                DefaultTrackSelector.Parameters.CREATOR.fromBundle(bundle)
            } else {
                null
            }
            autoPlay = savedInstanceState.getBoolean("auto_play")
            resumeWindow = savedInstanceState.getInt("item_index")
            resumePosition = savedInstanceState.getLong("position")
            val loaderBundle = savedInstanceState.getBundle("server_side_ads_loader_state")
            if (loaderBundle != null) {
                adsLoaderState =
                    ImaServerSideAdInsertionMediaSource.AdsLoader.State.CREATOR.fromBundle(loaderBundle)
            }
        } ?: run {
            trackParameters = context?.let { DefaultTrackSelector.ParametersBuilder(it).build() }
        }

        // A zero position becomes "unset", so initPlayer does not seek. Otherwise resumeWindow
        // keeps its initial 0; for example, SEEK_TO 90 makes initPlayer seek to 90000 ms in the
        // first item.
        if (resumePosition == 0L) {
            this.resetPlaybackState()
        }
        // Playback always starts automatically, whatever auto_play value was restored above.
        this.autoPlay = true

        val analytics = context?.let { FirebaseAnalytics.getInstance(it) }
        val params = Bundle().apply {
            putString("item_name", "Video Player Screen")
            putString("item_id", sessionUtility().getUserName())
        }
        analytics?.logEvent("view_item", params)
        scaleDetector = context?.let { ScaleGestureDetector(it, ScaleListener(this)) }
        // Feeds every touch to the pinch detector but returns false, so the player view still
        // handles taps and shows its controls.
        binding.playerView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                event?.let { getScaleDetector()!!.onTouchEvent(it) }
                return false
            }
        })
    }

    /**
     * Not cancelable; the only way out is OK, which finishes the activity.
     */
    private fun showErrorDialog(message: String) {
        context?.let {
            AlertDialog.Builder(it)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(us.zoom.core.R.string.ok)) { dialog, _ ->
                    dialog.dismiss()
                    exoPlayerActivity.finish()
                }
                .show()
        }
    }

    /**
     * Runs only when qualities are not URL-based, a player exists and nothing has been built yet.
     * It collects every format with a known bitrate across all track groups, sorts the bitrates
     * and labels them by position. For example, 800k, 300k and 1500k become low=300k, medium=800k
     * and high=1500k.
     */
    private fun buildQualityOptions() {
        if (!hasResumeTracking && player != null && bitrateList.size <= 0 && !qualityOptionsBuilt) {
            val trackGroups = player!!.currentTrackGroups
            val formats = ArrayList<Format>()
            for (groupIndex in 0 until trackGroups.length) {
                val trackGroup = trackGroups.get(groupIndex)
                for (trackIndex in 0 until trackGroup.length) {
                    val format = trackGroup.getFormat(trackIndex)
                    if (format.bitrate != -1) {
                        formats.add(format)
                    }
                }
            }
            // With one or no formats it returns without setting qualityOptionsBuilt, so a later
            // call can try again once more tracks are known.
            if (formats.size <= 1) {
                return
            }
            for (format in formats) {
                bitrateList.add(format.bitrate)
            }
            if (bitrateList.size > 1) {
                Collections.sort(bitrateList)
                for (index in 0 until bitrateList.size) {
                    val entity = FiltersEntity()
                    entity.label = getQualityLabel(index)
                    entity.setChecked(false)
                    qualityList!!.add(entity)
                }
            }
            qualityOptionsBuilt = true
        }
    }

    private fun showToast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Wraps the default factory for server-side inserted ads, restoring a saved loader state if
     * there is one. Client-side ads tags get their loader lazily through getAdsLoader.
     * dataSourceFactory must have been set by initFromIntent.
     */
    private fun buildMediaSourceFactory(): MediaSource.Factory {
        val adsLoaderBuilder = context?.let {
            ImaServerSideAdInsertionMediaSource.AdsLoader.Builder(it, playerView!!)
        }
        val state = adsLoaderState
        if (state != null && adsLoaderBuilder != null) {
            adsLoaderBuilder.setAdsLoaderState(state)
        }
        mediaSourceHolder = adsLoaderBuilder?.build()
        val serverSideAdInsertionMediaSourceFactory = ImaServerSideAdInsertionMediaSource.Factory(
            mediaSourceHolder!!,
            DefaultMediaSourceFactory(dataSourceFactory!!)
        )
        return DefaultMediaSourceFactory(dataSourceFactory!!)
            .setAdsLoaderProvider { adsConfiguration -> getAdsLoader(adsConfiguration) }
            .setAdViewProvider(playerView)
            .setServerSideAdInsertionMediaSourceFactory(serverSideAdInsertionMediaSourceFactory)
    }

    /**
     * Posts one session record for a non-course video on a background thread; network failures are
     * only logged.
     */
    private fun sendVideoSession() {
        object : AsyncTask<Void?, Void?, Void?>() {
            override fun doInBackground(vararg params: Void?): Void? {
                val map = HashMap<String, String>()
                map["videoId"] = getVideoId()
                map["videoTitle"] = getItemTitle()!!
                map["videoType"] = getItemType()!!
                map["pubId"] = ""
                try {
                    ApiClient.post("users/videoSession/create", map)
                } catch (e1: IllegalStateException) {
                    e1.printStackTrace()
                } catch (e1: IOException) {
                    e1.printStackTrace()
                }
                return null
            }
        }.execute(null, null, null)
    }

    /**
     * Called off the main thread by the timer task and saveWatchProgress. Offline, it stores the
     * position and elapsed seconds locally, adds watch time for non-samples, and subtracts from
     * the saved count, checking expiry on the UI thread at zero or below. Online, it sends both
     * values as strings through the view model.
     */
    private fun saveProgress(seekTime: Long) {
        if (courseId.isEmpty()) return
        try {
            val currentItemId: String =
                if (!liveClassItemId.isNullOrEmpty()) liveClassItemId!! else itemId
            if (!AppUtils.isNetworkAvailable(context)) {
                sessionUtility().saveProgressLocal(courseId, currentItemId, seekTime, elapsedSeconds)
                if (!isSample) {
                    sessionUtility().updateCourseWatchTime(courseId, elapsedSeconds)
                }
                if (hasSavedPosition) {
                    savedPosition = (savedPosition ?: 0) - elapsedSeconds
                    sessionUtility().saveCourseTime(courseId, savedPosition ?: 0, false)
                    val remaining = savedPosition
                    if (remaining != null && remaining <= 0) {
                        exoPlayerActivity.runOnUiThread { checkCourseExpired() }
                    }
                }
            } else {
                viewModel.updateWatchTime(
                    courseId,
                    currentItemId,
                    elapsedSeconds.toString(),
                    seekTime.toString()
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Creates one IMA loader on first use and reuses it, binding the current player on every call
     * because the player is recreated after each release.
     */
    private fun getAdsLoader(adsConfiguration: MediaItem.AdsConfiguration): AdsLoader? {
        if (adsLoader == null) {
            adsLoader = context?.let { ImaAdsLoader.Builder(it).build() }
        }
        adsLoader!!.setPlayer(player)
        return adsLoader
    }

    /**
     * Assumes the player's parameters are DefaultTrackSelector.Parameters, which holds because
     * initPlayer always installs a DefaultTrackSelector.
     */
    private fun captureTrackParameters() {
        player?.let {
            trackParameters = it.trackSelectionParameters as DefaultTrackSelector.Parameters
        }
    }

    /**
     * Receives the outcome of the CourseProgressTask started in onNext. Results for other items,
     * compared without case, are ignored. When started from a notification, it only opens the
     * course contents; otherwise it marks the item done and asks for the next one.
     */
    override fun onResult(result: String?, itemId: String) {
        val currentItemId: String =
            if (!liveClassItemId.isNullOrEmpty()) liveClassItemId!! else this.itemId
        if (!itemId.equals(currentItemId, ignoreCase = true)) {
            return
        }
        isCompleted = true
        stopWatchTimer()
        if (fromNotification) {
            if (AppUtils.isNetworkAvailable(context)) openCourseToc()
        } else {
            releasePlayer()
            sessionUtility().markItemDone(courseId, currentItemId)
            broadcastCourseItem(currentItemId, "next", true)
        }
        exoPlayerActivity.finish()
    }

    fun getScaleDetector(): ScaleGestureDetector? = scaleDetector
    fun getPlayerView(): GraphyStyledPlayerView? = playerView

    /**
     * For completed items, samples and sample-type courses, it moves on without recording
     * completion. Otherwise it measures the seconds since the last timer tick and, when online,
     * hands completion to CourseProgressTask, whose result comes back through onResult.
     */
    override fun onNext() {
        val currentItemId: String =
            if (!liveClassItemId.isNullOrEmpty()) liveClassItemId!! else itemId

        if (itemCompleted || isSample || AppUtils.isCourseTypeSample(courseType)) {
            if (fromNotification) {
                finishPlayback()
                return
            }
            broadcastCourseItem(currentItemId, "next", false)
            stopWatchTimer()
            releasePlayer()
        } else {
            val sessionSeconds =
                if (watchTimerActive) (System.currentTimeMillis() - lastWatchTime) / 1000 else 0L

            if (AppUtils.isNetworkAvailable(context)) {
                lastWatchTime = System.currentTimeMillis()
                downloadTask?.cancel(true)
                downloadTask = CourseProgressTask(this, context, courseId, currentItemId, sessionSeconds)
                downloadTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                return
            }

            // Offline with forced completion, it needs 86 percent, using integer division and
            // capped at 100. Example: a 600 s video with 400 stored and 100 new seconds gives 500
            // × 100 / 600 = 83, so a toast is shown and playback stays; 520 seconds gives 86 and
            // passes.
            if (forceCompletion && videoDuration > 0) {
                val watchedSeconds = sessionUtility().getCompletionSeconds(courseId, currentItemId)
                val totalSeconds = watchedSeconds + sessionSeconds.toInt()
                val percentWatched =
                    if (totalSeconds <= videoDuration) totalSeconds * 100 / videoDuration else 100
                if (percentWatched < 86) {
                    showToast(getString(R.string.fore_video_completion_message))
                    return
                }
            }
            isCompleted = true
            // Saves the unreported part of the session before marking the item done, so local
            // totals include it.
            if (sessionSeconds > 0) {
                player?.let {
                    val totalSeekTime = it.currentPosition / 1000
                    sessionUtility().saveProgressLocal(
                        courseId,
                        currentItemId,
                        totalSeekTime,
                        sessionSeconds.toInt()
                    )
                }
            }

            stopWatchTimer()
            releasePlayer()
            sessionUtility().markProgressDone(courseId, currentItemId, sessionSeconds.toInt(), true)
            broadcastCourseItem(currentItemId, "next", true)
        }
        exoPlayerActivity.finish()
    }

    fun hideNextHint() {
        binding.audioLayout.visibility = View.GONE
    }

    /**
     * Opens the speed dialog at the current speed; the choice returns through
     * onPlaybackSpeedChanged.
     */
    override fun showPlaybackSpeedDialog() {
        val dialog = PlaybackSpeedDialog()
        dialog.setListener(this)
        dialog.setSpeed(playbackSpeed)
        dialog.show(childFragmentManager, dialog.tag)
    }

    /**
     * Used before showing the next/previous sheet: shows the audio layout for audio items and
     * turns the player controls off until restoreControls.
     */
    fun showControls() {
        showAudioLayout()
        playerView?.hideControls()
        playerView?.useController = false
    }

    /**
     * Returns false when an intent error was shown or no media items could be built. An existing
     * player is reused, with only its items and start position reset.
     */
    fun initPlayer(): Boolean {
        if (hasError) return false

        val bool = captionList != null && captionsEnabled
        if (player == null) {
            val intent = requireActivity().intent
            // Subtitle choices travel as intent extras so that buildMediaItems, which reads the
            // same intent, includes the chosen track; old extras are removed when captions are
            // off.
            if (bool && subtitleUri.isNotEmpty()) {
                intent.putExtra("subtitle_uri", subtitleUri)
                intent.putExtra("subtitle_mime_type", "text/vtt")
                intent.putExtra("subtitle_language", "en")
            } else if (intent.hasExtra("subtitle_uri")) {
                intent.removeExtra("subtitle_uri")
                intent.removeExtra("subtitle_mime_type")
                intent.removeExtra("subtitle_language")
            }

            mediaItems = this.buildMediaItems(intent)
            // An empty list also covers a pending storage permission; onPermissionResult calls
            // initPlayer again later.
            if (mediaItems!!.isEmpty()) return false

            val preferExtensionDecoders = intent.getBooleanExtra("prefer_extension_decoders", false)
            val renderersFactory = PlayerUtil.buildRenderersFactory(context, preferExtensionDecoders)

            trackSelector = context?.let { DefaultTrackSelector(it) }
            tracksInfo = Tracks.EMPTY

            player = context?.let {
                ExoPlayer.Builder(it)
                    .setRenderersFactory(renderersFactory)
                    .setMediaSourceFactory(buildMediaSourceFactory())
                    .setTrackSelector(trackSelector!!)
                    .setSeekForwardIncrementMs(10000L)
                    .setSeekBackIncrementMs(10000L)
                    .build()
            }
            // The restored or captured track parameters must exist here, since they are unwrapped
            // with !!.
            player!!.trackSelectionParameters = trackParameters!!
            player!!.addListener(PlayerEventListener())
            player!!.addAnalyticsListener(EventLogger(trackSelector))
            player!!.setAudioAttributes(AudioAttributes.DEFAULT, true)
            player!!.playWhenReady = autoPlay
            playerView!!.player = player
            if (mediaSourceHolder != null && player != null) {
                mediaSourceHolder!!.setPlayer(player!!)
            }
        }

        // With a start position, the player seeks first and setMediaItems keeps that position
        // because resetPosition is false. Otherwise resetPosition is true and playback starts at
        // the default position.
        val haveStartPosition = resumeWindow != C.INDEX_UNSET
        if (haveStartPosition) {
            player!!.seekTo(resumeWindow, resumePosition)
        }
        player!!.setMediaItems(mediaItems!!, !haveStartPosition)
        player!!.prepare()
        updatePipState()
        return true
    }

    /**
     * Each tick runs every 60 s on the Timer thread. The fixed 60 matches the schedule period set
     * in startWatchTimer.
     */
    fun createProgressTask() {
        watchTimerTask = object : TimerTask() {
            override fun run() {
                try {
                    if (exoPlayerActivity.isFinishing || getPlayer() == null) return
                    exoPlayerActivity.runOnUiThread {
                        // The position is read on the player's thread; the save then runs off it.
                        val seekTime = getPlayer()?.currentPosition?.div(1000)
                        setLastWatchTime(System.currentTimeMillis())
                        if (isCourseItem() && seekTime != null) {
                            elapsedSeconds = 60
                            Thread { saveProgress(seekTime) }.start()
                        }
                    }
                    // This part stays on the Timer thread, so the network post for non-course
                    // videos does not block the UI.
                    if (!isCourseItem()) {
                        getSessionParams()["videoId"] = getVideoId()
                        getSessionParams()["time"] = "60"
                        try {
                            ApiClient.post("users/videoSession/time/update", getSessionParams())
                        } catch (e1: IllegalStateException) {
                            e1.printStackTrace()
                        } catch (e1: IOException) {
                            e1.printStackTrace()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    fun isCourseItem(): Boolean = hasCourseId
    fun isLiveSession(): Boolean = isLiveSession
    override fun showVideoInfoDialog(firstFlag: Boolean, secondFlag: Boolean) {
        val newInstance = VideoInfoDialog.newInstance(firstFlag, secondFlag)
        newInstance.show(childFragmentManager, newInstance.tag)
    }

    override fun onPrevious() = previous()
    override fun onBackClicked() = exoPlayerActivity.onBackPressedCompat()

    /**
     * Frees the player and the client-side ad loader. A zero resume position is turned into
     * "unset" so the next build starts from the default position.
     */
    fun releaseAndReset() {
        releasePlayer()
        releaseAdsLoader()
        if (resumePosition == 0L) {
            resetPlaybackState()
        }
    }

    /**
     * Only the first result is read. A grant retries initPlayer, whose earlier attempt returned an
     * empty list while waiting; a denial finishes the activity.
     */
    fun onPermissionResult(grantResults: IntArray) {
        if (grantResults.isEmpty()) {
            return
        }
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            initPlayer()
        } else {
            showErrorMessage(R.string.storage_permission_denied)
            exoPlayerActivity.finish()
        }
    }

    /**
     * Track parameters and position must be captured before release so the next initPlayer or
     * saveState can restore them. The server-side ad loader's release returns its state. Without a
     * client ad loader, ad views are cleared directly.
     */
    fun releasePlayer() {
        player?.let {
            captureTrackParameters()
            saveSessionState()
            if (mediaSourceHolder != null) {
                adsLoaderState = mediaSourceHolder?.release()
            }
            mediaSourceHolder = null
            it.release()
            player = null
            playerView!!.player = null
            mediaItems = emptyList()
        }
        if (adsLoader != null) {
            adsLoader?.setPlayer(null)
        } else {
            playerView?.adViewGroup?.removeAllViews()
        }
    }

    /**
     * Portrait uses the 16:9 height from initFromIntent; landscape fills the parent and hides the
     * system UI through the activity.
     */
    fun applyOrientationLayout() {
        val params: LinearLayout.LayoutParams
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            exoPlayerActivity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
            params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, playerHeight)
            playerContainer!!.layoutParams = params
            playerView!!.setOrientation(true)
            playerView!!.setControllerViewForPortrait()
        } else {
            params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            playerContainer!!.layoutParams = params
            playerView!!.setOrientation(false)
            playerView!!.setControllerViewForLandscape()
            exoPlayerActivity.hideSystemUi()
        }
    }

    /**
     * Writes the keys that initFromIntent reads back from intentExtras; trackParameters must be
     * set, since it is unwrapped with !!.
     */
    fun saveState(outState: Bundle) {
        captureTrackParameters()
        saveSessionState()
        outState.putBundle("track_selection_parameters", trackParameters!!.toBundle())
        outState.putBoolean("auto_play", autoPlay)
        outState.putInt("item_index", resumeWindow)
        outState.putLong("position", resumePosition)
        adsLoaderState?.let {
            outState.putBundle("server_side_ads_loader_state", it.toBundle())
        }
    }

    /**
     * Reports whether any quality options exist. The first time, with no choice yet, it builds
     * them from the player's tracks and checks the one matching the playing bitrate. For example,
     * with 300k, 800k and 1500k playing at 800k, index 1 (medium) is checked. The list and
     * qualityList are the same object, so entries added by buildQualityOptions show up here.
     */
    fun hasCaptions(): Boolean {
        val list = qualityList ?: return false

        if (list.isEmpty() && selectedQuality.isEmpty() && player != null) {
            buildQualityOptions()
            val bitrate = player?.videoFormat?.bitrate
            val index = if (bitrate != null) bitrateList.indexOf(bitrate) else -1
            if (index >= 0 && list.size >= index) {
                selectedQuality = list[index].label
                list[index].setChecked(true)
            }
        }
        return list.size > 0
    }

    fun setLastWatchTime(time: Long) {
        lastWatchTime = time
    }

    fun showAudioLayout() {
        if (isAudio) {
            binding.audioLayout.visibility = View.VISIBLE
        }
    }

    /**
     * Downloaded items and repeated choices (compared without case) are ignored. The position is
     * read before release because the new player starts over. The player is then rebuilt so the
     * new subtitle extras take effect, and the old position is restored.
     */
    override fun onCaptionSelected(caption: FiltersEntity, enabled: Boolean) {
        if (isDownloaded || isItemDownloaded) return
        if (player == null || captionList == null) return

        val label = caption.label
        if (selectedCaption.equals(label, ignoreCase = true)) return

        selectedCaption = label
        subtitleUri = caption.languageKey
        val position = player!!.currentPosition
        releasePlayer()
        captionsEnabled = enabled
        playerView!!.setCaptionsEnabled(captionsEnabled)
        initPlayer()
        player!!.seekTo(position)
    }

    /** At the end (or a failure) of a course item the next / previous sheet offers where to go, the controls hidden meanwhile. */
    fun onPlaybackEndedPlaceholder() {
        // Only non-sample course items with the fragment still attached get the sheet.
        if (courseId.isEmpty() || isSample || !isAdded) return
        showControls()
        val sheet = NextPrevBottomSheet()
        sheet.arguments = Bundle().apply {
            // Samples already returned above, so only completion and sample course type choose the
            // "next item" label here.
            putString("NEXT_LABEL", if (itemCompleted || AppUtils.isCourseTypeSample(courseType))
                appLevel().getLocalizedString(R.string.next_item, "next_item")
            else appLevel().getLocalizedString(R.string.complete_and_continue, "complete_and_continue"))
            putString("PREV_LABEL", appLevel().getLocalizedString(R.string.prev_item, "prev_item"))
        }
        sheet.setListener(this)
        sheet.show(childFragmentManager, null)
    }

    /**
     * Closing the sheet hides the audio hint and turns the player controls back on.
     */
    override fun onDismissed() = restoreControls()

    /**
     * URL-based qualities swap the activity intent data and rebuild the player at the same
     * position. Track-based qualities change bitrate limits instead, with the first matching
     * branch winning.
     */
    override fun onQualitySelected(item: FiltersEntity) {
        if (isDownloaded || isItemDownloaded) return
        val quality = item.label
        if (selectedQuality.equals(quality, ignoreCase = true) || player == null) return
        selectedQuality = quality

        if (hasResumeTracking) {
            val position = player!!.currentPosition
            releasePlayer()
            val videoUri = Uri.parse(item.languageKey)
            exoPlayerActivity.intent.data = videoUri
            initPlayer()
            player!!.seekTo(position)
            return
        }

        val currentParams = when {
            quality.equals(
                appLevel().getLocalizedString(R.string.low, "low"),
                ignoreCase = true
            ) -> player!!.trackSelectionParameters
                .buildUpon()
                .setForceLowestBitrate(true)
                .build()

            // Matches "high" only when the list does not hold exactly three bitrates. For example,
            // with 300k, 800k, 1500k and 3000k, high caps at 1500k and hd forces the highest. With
            // exactly three, high falls through to the highest-bitrate branch below.
            quality.equals(
                appLevel().getLocalizedString(R.string.high, "high"),
                ignoreCase = true
            ) && bitrateList.size != 3 -> player!!.trackSelectionParameters
                .buildUpon()
                .setForceLowestBitrate(false)
                .setMaxVideoBitrate(bitrateList[2])
                .build()

            quality.equals(
                appLevel().getLocalizedString(R.string.medium, "medium"),
                ignoreCase = true
            ) -> player!!.trackSelectionParameters
                .buildUpon()
                .setForceLowestBitrate(false)
                .setMaxVideoBitrate(bitrateList[1])
                .build()

            quality.equals(
                appLevel().getLocalizedString(R.string.high, "high"),
                ignoreCase = true
            ) || quality.equals(
                appLevel().getLocalizedString(R.string.hd, "hd"),
                ignoreCase = true
            ) -> player!!.trackSelectionParameters
                .buildUpon()
                .setForceLowestBitrate(false)
                .setForceHighestSupportedBitrate(true)
                .build()

            else -> null
        }
        // A label that matches no branch leaves the current parameters unchanged.
        currentParams?.let { player!!.trackSelectionParameters = it }
    }

    fun restoreControls() {
        hideNextHint()
        playerView?.useController = (true)
        playerView?.showController()
    }

    /**
     * Keeps pitch at 1.0. speedChanged makes onResume apply the stored speed to the rebuilt player
     * again; with no player, the call is ignored.
     */
    override fun onPlaybackSpeedChanged(speed: Float) {
        player?.let {
            playbackSpeed = speed
            it.playbackParameters = PlaybackParameters(speed, 1.0f)
            speedChanged = true
        }
    }

    /**
     * Skipped when the fragment is detached or the activity is finishing; the list is passed by
     * serialization together with the current label.
     */
    fun showQualityDialog() {
        if (!isAdded || requireActivity().isFinishing) return
        try {
            val dialog = QualityDialog()
            val args = Bundle().apply {
                putString("QUALITY", selectedQuality)
                putSerializable("QUALITY_URLS", qualityList)
            }
            dialog.arguments = args
            dialog.setListener(this)
            dialog.show(childFragmentManager, dialog.tag)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun showErrorMessage(messageId: Int) = showToast(getString(messageId))

    /**
     * Called when there is no position to resume; initPlayer then skips seeking and auto-plays.
     */
    fun resetPlaybackState() {
        autoPlay = true
        resumeWindow = C.INDEX_UNSET
        resumePosition = C.TIME_UNSET
    }

    /**
     * Accepts only the two VIEW actions. It checks every item for cleartext permission, storage
     * permission below API 33, and DRM support. Any error shows a toast and finishes the activity;
     * a pending permission request returns an empty list without finishing.
     */
    fun buildMediaItems(intent: Intent): List<MediaItem>? {
        val action = intent.action
        if ("com.google.android.exoplayer.demo.action.VIEW_LIST" == action
            || "com.google.android.exoplayer.demo.action.VIEW" == action
        ) {
            val downloadTracker = PlayerUtil.getDownloadTracker(context)
            val mediaItems = buildMediaItemsWithDownloads(intent, downloadTracker) ?: return null
            var errorStringId: Int? = null
            for (mediaItem in mediaItems) {
                if (!Util.checkCleartextTrafficPermitted(mediaItem)) {
                    errorStringId = R.string.error_cleartext_not_permitted
                    break
                }
                if (Build.VERSION.SDK_INT < 33 && Util.maybeRequestReadExternalStoragePermission(
                        exoPlayerActivity,
                        mediaItem
                    )
                ) {
                    // Returns without finishing because the permission result later calls
                    // initPlayer through onPermissionResult.
                    return emptyList()
                }

                val drmConfiguration = mediaItem.localConfiguration!!.drmConfiguration
                if (drmConfiguration != null) {
                    if (Util.SDK_INT < 18) {
                        errorStringId = R.string.error_drm_unsupported_before_api_18
                        break
                    }
                    if (!FrameworkMediaDrm.isCryptoSchemeSupported(drmConfiguration.scheme)) {
                        errorStringId = R.string.error_drm_unsupported_scheme
                        break
                    }
                }
            }
            if (errorStringId == null) {
                return mediaItems
            }
            showErrorMessage(errorStringId)
        } else {
            showToast(getString(R.string.unexpected_intent_action, action))
        }
        exoPlayerActivity.finish()
        return emptyList()
    }

    /**
     * Places the watermark at a random left offset in [0, width/2). In portrait the top offset is
     * 0–159; in landscape it is height/2 − 200 plus 0–349. For example, a 1080-pixel-high
     * landscape screen gives 340–689. A negative offset becomes 10. The Handler is created on the
     * UI thread, so hiding after watermarkDuration also runs there.
     */
    fun showWatermark() {
        val random = Random()
        val displayMetrics = resources.displayMetrics
        val dx = random.nextInt(displayMetrics.widthPixels / 2)
        val dy = if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            random.nextInt(160)
        } else {
            displayMetrics.heightPixels / 2 - 200 + random.nextInt(350)
        }
        val finalDy = if (dy < 0)
            10
        else
            dy
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            setMargins(dx, finalDy, 0, 0)
        }
        watermarkView!!.layoutParams = params
        watermarkView!!.visibility = View.VISIBLE
        Handler().postDelayed({
            watermarkView!!.visibility = View.INVISIBLE
        }, watermarkDuration.toLong())
    }

    /**
     * Replaces each item that has a download request with the downloaded version, so it plays from
     * local storage. For DRM content, it also attaches the stored licence key set.
     */
    fun buildMediaItemsWithDownloads(intent: Intent, downloadTracker: DownloadTracker): List<MediaItem>? {
        val mediaItems: MutableList<MediaItem> = ArrayList()
        for (item in IntentUtil.createMediaItemsFromIntent(intent)) {
            val request = downloadTracker.getDownloadRequest(
                item.localConfiguration!!.uri
            )
            val mediaItem = if (request != null) {
                val builder = item.buildUpon()
                builder
                    .setMediaId(request.id)
                    .setUri(request.uri)
                    .setCustomCacheKey(request.customCacheKey)
                    .setMimeType(request.mimeType)
                    .setStreamKeys(request.streamKeys)
                val drmConfiguration = item.localConfiguration!!.drmConfiguration
                if (drmConfiguration != null) {
                    builder.setDrmConfiguration(
                        drmConfiguration
                            .buildUpon()
                            .setKeySetId(request.keySetId)
                            .build()
                    )
                }
                builder.build()
            } else {
                item
            }
            mediaItems.add(mediaItem)
        }
        return mediaItems
    }

    override fun next() = onNext()
    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)
    }

    /**
     * Stores the attaching activity as the context used throughout; onDetach clears it.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        this.context = activity
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        arguments
    }

    /**
     * The binding and the activity cast must come before initFromIntent, which uses both. The host
     * must be an ExoPlayerActivity.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        viewGroup: ViewGroup?,
        bundle: Bundle?
    ): View {
        binding = PlayerBinding.inflate(inflater, viewGroup, false)
        exoPlayerActivity = activity as ExoPlayerActivity
        initFromIntent()
        return binding.rootLayout
    }

    /**
     * Also cancels both timers in case onStop did not, for example for live sessions, where onStop
     * skips stopWatchTimer.
     */
    override fun onDestroy() {
        super.onDestroy()
        releaseAdsLoader()
        stopWatchTimer()
    }

    override fun onDetach() {
        super.onDetach()
        context = null
    }

    override fun onError(message: String?) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * An external display found here stops playback instead of starting it. Up to API 23, the
     * player is built here rather than in onStart. For non-live items, it loads the stored count,
     * reapplies a changed speed and starts the timers.
     */
    override fun onResume() {
        super.onResume()
        if (isCasting) return
        if (appLevel().isAnalyticsEnabled && checkExternalDisplay()) {
            player?.stop()
            return
        }

        if (Util.SDK_INT <= 23 || player == null) {
            initPlayer()
            playerView?.onResume()
        }
        if (!isLiveSession) {
            if (hasCourseId) {
                savedPosition = sessionUtility().getSavedPosition(courseId)
                if (savedPosition != null) hasSavedPosition = true
                if (speedChanged) onPlaybackSpeedChanged(playbackSpeed)
            }
            startWatchTimer()
        }
    }

    /**
     * From API 24 the player is built when the fragment becomes visible, so it keeps playing in
     * multi-window while not focused.
     */
    override fun onStart() {
        super.onStart()
        if (isCasting) return
        if (Util.SDK_INT > 23) {
            initPlayer()
            playerView?.onResume()
        }
    }

    /**
     * Progress is saved first, while the player still exists, and then the player is released. An
     * expired course is persisted and flagged on CallStats. Keep-screen-on is cleared last.
     */
    override fun onStop() {
        super.onStop()
        saveWatchProgress()
        val sdkInt = Util.SDK_INT
        if (sdkInt <= 23) {
            playerView?.onPause()
            releasePlayer()
        }
        if (!isLiveSession) {
            if (hasCourseId && hasSavedPosition) {
                val position = savedPosition
                if (position != null) {
                    hasSavedPosition = false
                    if (AppUtils.isCourseExpired(context, courseId, position)) {
                        sessionUtility().saveCourseTime(courseId, position, false)
                        CallStats.isCourseExpired = true
                    }
                }
            }
            stopWatchTimer()
        }
        if (sdkInt > 23) {
            playerView?.onPause()
            releasePlayer()
        }
        exoPlayerActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * The view model is scoped to the activity, so observers registered here share data with it.
     */
    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        viewModel = ViewModelProvider(requireActivity()).get(ExoPlayerViewModel::class.java)
        observeViewModel()
    }

    /**
     * Reapplies the layout for the current orientation when the control view reports it has
     * finished.
     */
    override fun onFinish() = applyOrientationLayout()

    /**
     * Samples, reader items and already running timers are skipped. The progress task first fires
     * after 60 s and then every 60 s. With default settings, the watermark appears at 15 s, 35 s,
     * 55 s and so on, each time for 10 s.
     */
    fun startWatchTimer() {
        if (!isSample && !watchTimerActive && !itemType.equals("fromReader", ignoreCase = true)) {
            if (!hasCourseId && !isLiveSession) {
                sendVideoSession()
            }
            watchTimerActive = true
            watchTimer = Timer()
            lastWatchTime = System.currentTimeMillis()
            createProgressTask()
            watchTimer!!.schedule(watchTimerTask, 60000L, 60000L)
            if (allowWatermark) {
                watermarkTimer = Timer()
                createWatermarkTimer()
                watermarkTimer!!.schedule(
                    watermarkTimerTask,
                    15000L,
                    watermarkPeriod.toLong()
                )
            }
        }
    }

    /**
     * From a notification it just leaves to the course contents; otherwise it asks for the
     * previous item by broadcast and closes.
     */
    override fun previous() {
        if (fromNotification) {
            finishPlayback()
        } else {
            val currentItemId: String =
                if (!liveClassItemId.isNullOrEmpty()) liveClassItemId!! else itemId
            broadcastCourseItem(currentItemId, "prev", false)
            stopWatchTimer()
            releasePlayer()
            exoPlayerActivity.finish()
        }
    }

    override fun onCloseClicked() = finishPlayback()

    /**
     * The active flag is cleared even when returning early. Cancelled Timers cannot be reused, so
     * startWatchTimer always creates new ones.
     */
    fun stopWatchTimer() {
        watchTimerActive = false
        if (isSample || itemType.equals("fromReader", ignoreCase = true)) return
        watchTimer?.let {
            it.cancel()
            watchTimer = null
        }
        if (watermarkTimer != null) {
            watermarkTimer?.cancel()
            watermarkTimer = null
        }
    }

    /**
     * Portrait switches to sensor landscape; any other orientation is locked to portrait.
     */
    override fun toggleOrientation() {
        exoPlayerActivity.requestedOrientation =
            if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            else
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    fun dispatchPlayerKey(event: KeyEvent): Boolean = playerView?.dispatchKeyEvent(event) ?: false

    /**
     * In picture-in-picture, the controls are hidden because they cannot be used in the small
     * window.
     */
    fun updatePipState() {
        if (Build.VERSION.SDK_INT > 24 && exoPlayerActivity.isInPictureInPictureMode) {
            playerView?.hideController()
        }
    }

    override fun onStart2() {}

    /**
     * Opens the caption dialog with the current label and the full list, including the off entry;
     * the choice returns through onCaptionSelected.
     */
    override fun showCaptionDialog() {
        val newInstance = CaptionsDialog()
        val args = Bundle().apply {
            putString("CAPTION", selectedCaption)
            putSerializable("CAPTIONS", captionList)
        }
        newInstance.arguments = args
        newInstance.setListener(this)
        newInstance.show(childFragmentManager, newInstance.tag)
    }

    /**
     * Negative content positions, such as unset times, are clamped to zero.
     */
    fun saveSessionState() {
        player?.let {
            autoPlay = it.playWhenReady
            resumeWindow = it.currentMediaItemIndex
            resumePosition = Math.max(0L, it.contentPosition)
        }
    }

    override fun showNoInternetMessage() {
        Toast.makeText(
            context,
            appLevel().getLocalizedString(R.string.no_internet_connection2, "no_internet_connection2"),
            Toast.LENGTH_SHORT
        ).show()
    }

    fun getSessionParams(): HashMap<String, String> = sessionParams

    fun getVideoId(): String = itemId

    /**
     * Skipped when not timing, for samples, after completion, without a player or without a
     * course. The position and elapsed seconds are read on the calling thread; for example, a tick
     * 25 s ago gives elapsedSeconds 25. The save itself runs on the thread pool.
     */
    fun saveWatchProgress() {
        if (!watchTimerActive || isSample || isCompleted || player == null || courseId.isEmpty()) return
        val seekTime: Long = player!!.currentPosition / 1000
        elapsedSeconds = ((System.currentTimeMillis() - lastWatchTime) / 1000).toInt()

        object : AsyncTask<Void?, Void?, Void?>() {
            override fun doInBackground(vararg voids: Void?): Void? {
                saveProgress(seekTime)
                return null
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null)
    }

    /**
     * Sends download flags, course id and type to the contents screen, always as non-sample, and
     * finishes this activity.
     */
    private fun openCourseToc() {
        val intent = Intent(context, CourseTocActivity2::class.java)
        intent.putExtra("IS_DOWNLOADED", isDownloaded)
        intent.putExtra("IS_ITEM_DOWNLOADABLE", isItemDownloadable)
        intent.putExtra("TITLE", "")
        intent.putExtra("COURSE_ID", courseId)
        intent.putExtra("COURSE_TYPE", courseType)
        intent.putExtra("IS_SAMPLE", false)
        startActivity(intent)
        exoPlayerActivity.finish()
    }

    fun getItemTitle(): String? = itemTitle
    fun getItemType(): String? = itemType

    fun getPlayer(): ExoPlayer? = player

    /**
     * Creates the fragment with an empty arguments bundle; all settings come from the activity
     * intent.
     */
    companion object {
        @JvmStatic
        fun create(): ExoPlayerFragment = ExoPlayerFragment().apply { arguments = Bundle() }
    }

    /**
     * Keeps a running zoom factor from pinch gestures and applies it to the player's content
     * frame, showing it as a percentage. For example, starting at 1.0, a scale factor of 1.1 gives
     * 1.1, shown as 110%.
     */
    class ScaleListener(private val fragment: ExoPlayerFragment) :
        ScaleGestureDetector.SimpleOnScaleGestureListener() {
        private var scale = 1f
        private var scaleDelta = 0f
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            Log.d("TAG", "onScale: ")
            scaleDelta = detector.scaleFactor - 1
            scale += scaleDelta
            // At either bound the scale is clamped and returned without updating the view, so the
            // frame keeps its last applied zoom.
            if (scale < 0.5) {
                scale = 0.5f
                return true
            }
            if (scale > 2.5) {
                scale = 2.5f
                return true
            }
            Log.d("onScale", "onScale: $scale : ${detector.scaleFactor}")
            fragment.binding.playerView.contentFrame?.scaleX = scale
            fragment.binding.playerView.contentFrame?.scaleY = scale
            fragment.binding.zoomText.text = "${(scale * 100).toInt()}%"
            return true
        }

        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            Log.d("TAG", "onScaleBegin: ")
            fragment.binding.zoomText.visibility = View.VISIBLE
            fragment.getPlayerView()?.hideController()
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            fragment.binding.zoomText.visibility = View.GONE
            fragment.getPlayerView()?.showController()
        }
    }

    /**
     * Chooses a message from the decoder failure type, falling back to the generic error. The
     * first value of the pair is always 0.
     */
    inner class PlayerErrorMessageProvider : ErrorMessageProvider<PlaybackException> {
        override fun getErrorMessage(e: PlaybackException): Pair<Int, String> {
            var errorString = getString(R.string.error_generic)
            val cause = e.cause
            if (cause is MediaCodecRenderer.DecoderInitializationException) {
                val decoderException = cause
                errorString = if (decoderException.codecInfo == null) {
                    if (decoderException.cause is MediaCodecUtil.DecoderQueryException) {
                        getString(R.string.error_querying_decoders)
                    } else if (decoderException.secureDecoderRequired) {
                        getString(R.string.error_no_secure_decoder, decoderException.mimeType)
                    } else {
                        getString(R.string.error_no_decoder, decoderException.mimeType)
                    }
                } else {
                    getString(R.string.error_instantiating_decoder, decoderException.codecInfo!!.name)
                }
            }
            return Pair.create(0, errorString)
        }
    }

    inner class PlayerEventListener : Player.Listener {
        /**
         * Timing follows actual playback, so pauses and buffering stop counting watch time.
         */
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) {
                startWatchTimer()
                return
            }
            stopWatchTimer()
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // STATE_ENDED (4) offers the next/previous sheet and hides the controls; STATE_READY
            // (3) starts or stops timing for non-live items based on autoPlay.
            if (playbackState == 4) {
                onPlaybackEndedPlaceholder()
                getPlayerView()?.hideController()
            }
            if (playbackState == 3 && !isLiveSession()) {
                if (autoPlay) {
                    startWatchTimer()
                } else {
                    saveWatchProgress()
                    stopWatchTimer()
                }
            }
            // At the end of playback, the last partial minute is saved before the timers stop.
            if (playbackState == 4 && watchTimerActive && !isLiveSession()) {
                saveWatchProgress()
                stopWatchTimer()
            }
            updatePipState()
        }

        override fun onPlayerError(playbackException: PlaybackException) {
            // Falling behind the live window rejoins at the live edge; any other error offers the
            // navigation sheet.
            if (playbackException.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                if (getPlayer() != null) {
                    getPlayer()?.seekToDefaultPosition()
                    getPlayer()?.prepare()
                }
            } else {
                updatePipState()
                onPlaybackEndedPlaceholder()
            }
        }

        /**
         * Warns once per new Tracks object when video or audio tracks exist but none can be
         * played.
         */
        override fun onTracksChanged(tracksInfo: Tracks) {
            updatePipState()
            if (tracksInfo === this@ExoPlayerFragment.tracksInfo) {
                return
            }
            if (!tracksInfo.isTypeSupportedOrEmpty(C.TRACK_TYPE_VIDEO, true)) {
                showErrorMessage(R.string.error_unsupported_video)
            }
            if (!tracksInfo.isTypeSupportedOrEmpty(C.TRACK_TYPE_AUDIO, true)) {
                showErrorMessage(R.string.error_unsupported_audio)
            }
            this@ExoPlayerFragment.tracksInfo = tracksInfo
        }
    }
}
