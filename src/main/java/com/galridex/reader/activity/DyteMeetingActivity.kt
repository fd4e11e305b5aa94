/*
 * Runs a live class meeting in one screen. onCreate reads the auth token and the course and item
 * ids from the intent, builds the meeting client with its listeners, and starts
 * DyteMeetingViewModel. The view model's state LiveData then decides what fills the clContainer
 * frame: a loader or error view, a ChatFragment for GroupCall, or a webinar or active speaker
 * fragment for Webinar. Watch time starts when the room is joined. A Timer reports each full
 * minute, onStop or onDestroy reports the rest and stops it, and onStart restarts it. Dark mode
 * settings from room messages are passed on to one plugin, chosen by id.
 */
package com.galridex.reader.activity

import activespeaker.ActiveSpeakerFragment
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import dyte.io.uikit.screens.chat.ChatFragment
import app.meeting.MeetingClient
import com.galridex.applicationlevel.ApplicationLevel
import com.spbmacademy.courses.R
import dialog.DyteMeetingSettingsSheet
import dyte.io.uikit.screens.DyteMeetingViewModel
import dyte.io.uikit.view.DyteErrorView
import dyte.io.uikit.view.DyteLoaderView
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import listener.JoinListener
import listener.MeetingListenerAdapter
import listener.PluginEventsListener
import observability.DyteLogger
import participants.DyteMeetingInfo
import plugin.MeetingPlugin
import app.ui.helpers.ViewUtils
import uikit.Config
import uikit.DyteMeetingBuilder
import uikit.Option
import uikit.Ui
import uikit.UiKitInfo
import app.common.CourseNavigator
import common.AppUtils
import viewmodels.LiveClassViewModel
import webinar.DyteWebinarFragment
import java.util.Timer
import java.util.TimerTask

class DyteMeetingActivity : AppCompatActivity() {
    private lateinit var container: FrameLayout
    private lateinit var meetingRoomProgressBar: ProgressBar
    private lateinit var viewModel: DyteMeetingViewModel
    /**
     * Built in initMeeting and read later by the listeners, which use safe calls on it.
     */
    private var meeting: MeetingClient? = null
    /**
     * Joining the room is the only event that sets isJoined, and no timing is saved before it;
     * leaving the room finishes the activity, so onStop and onDestroy save the last partial span.
     */
    private val meetingListener = object : MeetingListenerAdapter {
        override fun onJoinedRoom() {
            super.onJoinedRoom()
            isJoined = true
            startTimer()
        }

        override fun onRoomLeft() {
            super.onRoomLeft()
            finishWithResult()
        }

    }
    /**
     * Enabled from the start, so system back never does its default action here and always goes
     * through handleViewState.
     */
    private val backPressCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            handleViewState()
        }
    }

    private fun finishWithResult() {
        setResult(RESULT_OK)
        finish()
    }

    private fun handleViewState() {
        // In the Webinar state back opens the settings sheet instead of leaving, and every other state
        // finishes with RESULT_OK.
        when (viewModel.state().value) {
            DyteMeetingViewModel.MeetingState.Webinar -> showSettingsSheet()
            DyteMeetingViewModel.MeetingState.GroupCall -> finishWithResult()
            else -> finishWithResult()
        }
    }

    /**
     * Called from onCreate after container and the progress bar are bound, because the observers
     * and showLoading write into them right away.
     */
    private fun observeViewModel() {
        viewModel.state().observe(this) {
            // States with no branch here are only logged, and the screen keeps whatever it showed
            // before.
            when {
                it is DyteMeetingViewModel.MeetingState.Error -> showError(it.exception)
                it == DyteMeetingViewModel.MeetingState.Loading -> showLoading()
                it == DyteMeetingViewModel.MeetingState.GroupCall -> showDefaultFragment()
                it == DyteMeetingViewModel.MeetingState.MeetingLeft -> finish()
                it == DyteMeetingViewModel.MeetingState.MeetingEnded -> finish()
                it == DyteMeetingViewModel.MeetingState.Webinar -> showWebinarFragment()
                else -> DyteLogger.error(
                    "DyteMeetingActivity::onCreate::" + "cant process state ${it.javaClass.simpleName}"
                )
            }
        }

        lifecycleScope.launch {
            // collectLatest cancels a snackbar call still running when a newer message arrives;
            // collection ends when the lifecycle scope is destroyed.
            viewModel.snackbarMessages().collectLatest {
                ViewUtils.showSnackbar(
                    context = this@DyteMeetingActivity,
                    view = container, message = it
                )
            }
        }

        viewModel.progressVisible().observe(this) { processing ->
            meetingRoomProgressBar.visibility = if (processing) View.VISIBLE else View.GONE
        }
        onBackPressedDispatcher.addCallback(backPressCallback)
    }

    private fun showError(e: Exception) {
        DyteLogger.error("DyteMeetingActivity::showError::")
        val view = DyteErrorView(this)
        container.removeAllViews()
        container.addView(view)
        // The error view's callback closes the activity, so the user cannot retry from here.
        view.setError(e) {
            finish()
        }
    }

    private fun showSettingsSheet() {
        val settingsSheet =
            DyteMeetingSettingsSheet(this, viewModel.client(), DyteMeetingBuilder.get().theme())
        settingsSheet.show()
        // The sheet is passed on with a size ratio of 0.9 on tablets and 0.6 on other devices.
        CourseNavigator.showSheet(
            settingsSheet, ratio = if (AppUtils.isTablet(this)){
                0.9f
            }else{
                0.6f
            }
        )
    }

    private fun showLoading() {
        DyteLogger.error("DyteMeetingActivity::showLoading::")
        // Any earlier view or loader in the container is cleared first, so only one loader shows
        // at a time.
        val view = DyteLoaderView(this)
        container.removeAllViews()
        container.addView(view)
    }

    private fun showDefaultFragment() {
        val fragments = supportFragmentManager.fragments

        // Returns when a ChatFragment is already the newest fragment, so repeated GroupCall emissions do
        // not recreate it.
        if (fragments.lastOrNull() is ChatFragment) return
        container.removeAllViews()
        // replace swaps out every fragment in clContainer, unlike showWebinarFragment, which adds
        // one on top.
        supportFragmentManager.beginTransaction().replace(R.id.clContainer, ChatFragment())
            .commit()
    }

    private fun showWebinarFragment() {
        DyteLogger.error("DyteMeetingActivity::showWebinarFragment::")
        val current = supportFragmentManager.fragments.lastOrNull()
        // Either webinar fragment counts as already shown, so repeated Webinar emissions add
        // nothing.
        if (current is DyteWebinarFragment || current is ActiveSpeakerFragment) return
        container.removeAllViews()
        supportFragmentManager.beginTransaction().add(
            R.id.clContainer,
            if (AppUtils.isTablet(this)) {
                DyteLogger.error("DyteMeetingActivity::showWebinarFragment::dyte")
                DyteWebinarFragment()
            } else {
                DyteLogger.error("DyteMeetingActivity::showWebinarFragment::activespeaker")
                ActiveSpeakerFragment()
            }
        ).commit()
    }



    private lateinit var applicationLevel: ApplicationLevel

    private lateinit var itemId: String
    private lateinit var courseId: String
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dyte_meeting)
        container = findViewById(R.id.clContainer)
        meetingRoomProgressBar = findViewById(R.id.progressbar_meeting_room)

        // The screen stays on for as long as the activity's window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        applicationLevel = ApplicationLevel.getInstance()
        // When analytics is enabled, the window gets FLAG_SECURE, which keeps its content out of
        // screenshots and non-secure displays.
        if (applicationLevel.isAnalyticsEnabled())
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )

        // A missing token extra throws here, so the activity cannot start without it.
        val authToken = intent.getStringExtra("DYTE_PARTICIPANT_AUTH_TOKEN")!!
        // toString on a missing extra gives the text "null", and that text is sent on with watch
        // time.
        itemId = intent.getStringExtra("ITEM_ID").toString()
        courseId = intent.getStringExtra("COURSE_ID").toString()

        dyteLiveClassViewModel = ViewModelProvider(this).get(LiveClassViewModel::class.java)

        // The client and its listeners are built before the view model is fetched and started, and
        // showLoading puts up the loader before start produces its first state.
        initMeeting(authToken)
        viewModel = ViewModelProvider(this)[DyteMeetingViewModel::class.java]
        observeViewModel()
        showLoading()
        viewModel.start()

    }

    override fun onDestroy() {
        super.onDestroy()
        saveSessionTime()
    }

    override fun onStart() {
        super.onStart()

        // Restarts timing after a trip through onStop, which cancelled the timer, but only once
        // the room has been joined.
        if (isJoined && !isTimerRunning) {
            startTimer()
        }
    }

    override fun onStop() {
        super.onStop()
        saveSessionTime()
    }

    private lateinit var dyteLiveClassViewModel: LiveClassViewModel
    /**
     * A new Timer is made on each start, because a cancelled java.util.Timer cannot schedule
     * again.
     */
    private var timer: Timer? = null
    private var isTimerRunning = false
    private var isJoined = false
    private var timerTask: TimerTask? = null
    /**
     * Start of the span not yet reported. Both startTimer and each minute tick reset it.
     */
    private var startTimeMillis: Long = System.currentTimeMillis()


    fun startTimer() {
        if (isTimerRunning) {
            // Timer task is already running, no need to start it again.
            return
        }

        timer = Timer()
        // Each tick resets the start time. For example, a stop 150 s after joining runs ticks at
        // 60 s and 120 s, each saving 60. saveSessionTime then saves (150000 - 120000) / 1000 =
        // 30.
        startTimeMillis = System.currentTimeMillis()
        isTimerRunning = true

        createTimerTask()
        timer?.schedule(timerTask, 60000, 60000) // Schedule the task to run after 60 sec and repeat every 60 sec.
    }
    fun saveSessionTime() {
        // Nothing is recorded before the room has been joined, nor again after onStop saved it.
        if (isJoined && isTimerRunning) {
            val endTimeMillis = System.currentTimeMillis()
            val sessionDuration =
                (endTimeMillis - startTimeMillis) / 1000
            // toInt keeps the value exact for any span shorter than about 68 years in seconds.
            dyteLiveClassViewModel.saveWatchTime(courseId, itemId, sessionDuration.toInt())

            // Reset the timer and set the flag to false.
            timer?.cancel()
            isTimerRunning = false
        }
    }

    fun setStartTime(toLong: Long) {
        startTimeMillis = toLong
    }

    fun createTimerTask() {
        // Each call replaces timerTask, so a task object made for an earlier timer fails the
        // identity check below.
        timerTask = object : TimerTask() {
            override fun run() {
                // The work is posted to the main thread, where the lifecycle methods also change
                // isTimerRunning and startTimeMillis.
                runOnUiThread {
                    // This is the TimerTask itself, because the lambda does not rebind it. So a
                    // tick queued just before saveSessionTime cancelled the timer saves nothing.
                    if (isTimerRunning && timerTask === this) {
                        setStartTime(System.currentTimeMillis())
                        // A fixed 60 is saved because ticks come every 60000 ms after the first
                        // 60000 ms delay.
                        dyteLiveClassViewModel.saveWatchTime(courseId, itemId, 60)
                    }
                }
            }
        }
    }
    private fun initMeeting(authToken: String) {
        val meetingInfo = DyteMeetingInfo(
            authToken, enableVideo = true, enableAudio = true
        )
        // Video and audio are both on, and all four UI options are created with disabled set to
        // false.
        meeting = DyteMeetingBuilder.build(
            UiKitInfo(
                this, meetingInfo, config = Config(
                    Ui(
                        Option(disabled = false),
                        Option(disabled = false),
                        Option(disabled = false),
                        Option(disabled = false)
                    )
                )
            )
        ).create()
        // The variable and map are captured by both listeners below, so the latest room message's
        // dark mode value is what the ready handler sends later.
        var darkMode = true
        val map = hashMapOf<String, Any>(
            "eventName" to "config",
            "darkMode" to darkMode
        )
        // Plugin that receives the config messages
        val pluginId = "ae79b269-24ca-4f8a-8112-f96084c8c19a"
        val config = object : JoinListener {
            override fun onRoomMessage(type: String, payload: Map<String, Any>) {
                // If a payload has no enabled key, the last value stays. A value that is not a
                // Boolean makes the cast throw.
                val enabled = payload["enabled"]
                if (enabled != null) {
                    darkMode = enabled as Boolean
                }
                map["eventName"] = "config"
                map["darkMode"] = darkMode
                // Only plugins already present in participants.plugins get the message; a plugin
                // added later gets its settings from the ready handler.
                meeting?.participants?.plugins?.forEach {
                    if (it.id == pluginId) {
                        it.send("config", map)
                    }
                }
            }
        }

        val pluginEventListener = object : PluginEventsListener {
            override fun onPluginMessage(plugin: MeetingPlugin, eventName: String, data: Any?) {
                super.onPluginMessage(plugin, eventName, data)
                if (plugin.id != pluginId) return
                // A participant named webinar_presenter is never sent this config.
                if (meeting?.self?.name == "webinar_presenter")
                    return
                // If no participant has that name, the id is null and the follow field below
                // becomes the text "null".
                val webinarPresenterId = meeting?.room?.participants?.filter { it.name == "webinar_presenter" }?.firstOrNull()?.id
                // Only the ready event is answered; any other event from this plugin is ignored.
                if (eventName == "ready") {
                    plugin.send("config", mapOf(
                        "eventName" to "config",
                        "follow" to "${webinarPresenterId}",
                        "role" to "viewer",
                        "autoScale" to true,
                        "zenMode" to true,
                        "darkMode" to map["darkMode"] as Boolean,
                        "infiniteCanvas" to false,
                    ))
                }
            }
        }

        // All three listeners are registered after the client exists, so any earlier callback
        // would find meeting already set.
        meeting?.addSelfListener(config)
        meeting?.addRoomListener(meetingListener)
        meeting?.addPluginListener(pluginEventListener)
    }
}
