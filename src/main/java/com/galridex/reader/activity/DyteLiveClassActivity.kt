/*
 * Holds a learner on a waiting screen until a live class starts, then opens the meeting screen
 * with the participant token. onCreate builds a LiveClassResponse from intent extras, which saved
 * state overrides after recreation, and passes it to updateViewState. That method picks one of
 * four cases: ended, countdown, live or waiting. The waiting case, and the live case while no
 * token exists, call fetchLiveClass after 5 seconds. The view model's response observer then
 * copies timeToLive into the field and calls updateViewState again, so polling loops through these
 * methods until a case stops it. The shared timeToLive field is in seconds, and a RESULT_OK from
 * the meeting screen closes this one.
 */
package com.galridex.reader.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import api.client.ApiClient
import app.bindings.DyteLiveClassBinding
import com.bumptech.glide.Glide
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.models.LiveClassResource
import com.galridex.reader.models.LiveClassResponse
import com.spbmacademy.courses.R
import viewmodels.LiveClassViewModel
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import java.util.Timer

class DyteLiveClassActivity : AppCompatActivity() {

    private lateinit var binding: DyteLiveClassBinding
    private lateinit var viewmodel: LiveClassViewModel
    private lateinit var applicationLevel: ApplicationLevel
    private lateinit var courseId: String
    private lateinit var itemId: String
    private lateinit var startDate: String
    /**
     * Seconds until the class starts. It is set from the intent and then replaced by saved state
     * and by every server response. Each countdown tick lowers it by one.
     */
    private var timeToLive: Long = 0

    private var timer: Timer? = null
    private var countdownTimer: CountDownTimer? = null

    /**
     * Taken when the activity object is created; saveWatchTimeAndStop measures watch time from
     * this value.
     */
    private var startTime: Long = System.currentTimeMillis()
    private var timerRunning = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Keep the screen on while this screen is shown
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        
        // Block screenshots and screen recording when the app requires it
        applicationLevel = ApplicationLevel.getInstance()
        if (applicationLevel.isVideoScreenRecordingEnabled()) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }

        // A local response is filled from the extras so the first screen can be drawn without
        // waiting for a network call.
        val liveClassResponse = LiveClassResponse()
        liveClassResponse.resource = LiveClassResource()


        binding = DataBindingUtil.setContentView(this, R.layout.activity_dyte_live_class)
        viewmodel = ViewModelProvider(this).get(LiveClassViewModel::class.java)
        binding.viewmodel = viewmodel
        // Built with a string template, so a missing extra becomes the text "null" rather than
        // throwing; itemId works the same way.
        courseId = "${intent.getStringExtra("COURSE_ID")}"

        itemId = "${intent.getStringExtra("ITEM_ID")}"
        var postLiveMessage: String? = intent.getStringExtra("POST_LIVE_MESSAGE")
        if (postLiveMessage != null) {
            liveClassResponse.resource!!.postClassMessage = postLiveMessage
        }

        var preLiveMessage: String? = intent.getStringExtra("PRE_LIVE_MESSAGE")
        if (preLiveMessage != null) {
            liveClassResponse.resource!!.preClassMessage = preLiveMessage
        }

        var dyteParticipantModelDetails: String? = intent.getStringExtra("DYTE_PARTICIPANT_AUTH_TOKEN")
        if (dyteParticipantModelDetails != null) {
            liveClassResponse.mobileParticipantAuthToken = dyteParticipantModelDetails
        }

        // START_DATE is required, since !! throws if the extra is missing; it is only shown in the
        // label for classes more than a day away.
        startDate = intent.getStringExtra("START_DATE")!!

        liveClassResponse.resource!!.isLive = intent.getBooleanExtra("IS_LIVE",false)
        // Read as seconds, since startCountdown multiplies it by 1000 and updateViewState compares
        // it with 86,400.
        timeToLive = intent.getLongExtra("TIME_TO_LIVE",0)
        liveClassResponse.resource!!.streamEnded = intent.getBooleanExtra("IS_STREAM_ENDED",false)
        // Observers are registered before updateViewState runs, because that call may already
        // schedule a fetch whose result they must handle.
        observeViewModel()

        loadCover(itemId)

        // After recreation the saved live flag, remaining seconds and ended flag replace the
        // intent's values, so the countdown resumes from the saved time rather than the original
        // extra.
        if(savedInstanceState != null)
        {
            liveClassResponse.resource!!.isLive = savedInstanceState.getBoolean("is_live")
            timeToLive = savedInstanceState.getLong("time_to_live")
            liveClassResponse.resource!!.streamEnded = savedInstanceState.getBoolean("is_stream_ended")
        }

        updateViewState(liveClassResponse)
    }

    /**
     * Redraws the countdown label once per interval and keeps timeToLive in step with the
     * remaining seconds.
     */
    private inner class LiveCountdownTimer(
        millisInFuture: Long,
        countDownInterval: Long
    ) :
        CountDownTimer(millisInFuture, countDownInterval) {

        override fun onTick(millisUntilFinished: Long) {

            // Splits the remaining milliseconds into two-digit fields. For 3,725,000 ms, seconds
            // are 3725 % 60 = 5, minutes 62 % 60 = 2 and hours 1, giving "01h:02m:05s".
            var second: Int = (millisUntilFinished / 1000).toInt() % 60
            var secondStr = "" + second

            var minute: Int = (millisUntilFinished / (1000 * 60) % 60).toInt()
            var minStr = "" + minute

            var hour: Int = (millisUntilFinished / (1000 * 60 * 60) % 24).toInt()
            var hourStr = "" + hour

            if (second < 10) {
                secondStr = "0$second"
            }
            if (minute < 10) {
                minStr = "0$minute"
            }
            if (hour == 0) {
                hourStr = "00"
            } else if (hour < 10) {
                hourStr = "0$hour"
            }

            // Ticks are one second apart, so one second is taken off the field each time.
            timeToLive = timeToLive - 1

            binding.countdownText.text = "${hourStr}h:${minStr}m:${secondStr}s"
        }

        /**
         * When the countdown ends, sets the refresh flag on CourseTocActivity2 and swaps the
         * labels for the description. It then polls the server, whose answer decides whether the
         * class is now live.
         */
        override fun onFinish() {
            CourseTocActivity2.shouldRefresh = true
            binding.statusText.visibility = View.GONE
            binding.countdownText.visibility = View.GONE
            binding.descriptionText.visibility = View.VISIBLE
            fetchLiveClass()
        }
    }

    /**
     * Branch order matters: an ended stream wins over everything, and a positive timeToLive shows
     * the countdown even if isLive is also true. streamEnded, isLive and, for ended streams,
     * postClassMessage must be non-null, since !! throws on null.
     */
    private fun updateViewState(response: LiveClassResponse) {

        response.resource?.let {

            if (it.streamEnded!!) {
                binding.contentLayout.visibility = View.VISIBLE
                binding.countdownText.visibility = View.GONE

                // An empty post-class message falls back to the localized default in the status
                // line; otherwise the custom message goes into the description.
                if(response.resource!!.postClassMessage!!.isEmpty())
                {
                    binding.statusText.text = applicationLevel.getLocalizedString(R.string.post_live_class_message, "post_live_class_message")
                    binding.statusText.visibility = View.VISIBLE
                }
                else
                {
                    binding.descriptionText.text = response.resource!!.postClassMessage
                }

            } else if (timeToLive > 0) {
                // 86,400 seconds is one day. A value of 90,000 shows the start-date label with no
                // countdown, while 3,600 starts a one-hour countdown.
                binding.contentLayout.visibility = View.VISIBLE

                // More than a day away: show the start date instead of a countdown
                if (timeToLive > (60 * 60 * 24)) {
                    binding.statusText.text = applicationLevel.getLocalizedFormat(R.string.live_class_timer_label, "live_class_timer_label", startDate)
                    binding.countdownText.visibility = View.GONE
                } else {
                    binding.statusText.text = applicationLevel.getLocalizedString(R.string.time_to_go_live, "time_to_go_live")
                    binding.countdownText.visibility = View.VISIBLE
                    // startCountdown replaces any running timer, so each poll response that lands
                    // here restarts the countdown from the server's value.
                    startCountdown(timeToLive)
                }
                binding.descriptionText.text = it.preClassMessage
            } else if (it.isLive!!) {
                // Poll again until the participant token is available
                if ((response.mobileParticipantAuthToken == null) || (response.mobileParticipantAuthToken!!.isEmpty())) {
                    // Handler() binds to the current thread's looper, here the main thread, so the
                    // fetch runs there after 5,000 ms.
                    android.os.Handler().postDelayed({
                        fetchLiveClass()
                    }, 5000)
                    // Returning here keeps launchMeeting from being called without a token.
                    return
                }
                launchMeeting(response.mobileParticipantAuthToken!!)
            } else {
                // Reached when the class is neither ended, pending nor live and timeToLive is zero
                // or negative. Both arms show the pre-class message and poll again in 5 seconds.
                if (timeToLive == 0L) {
                    binding.contentLayout.visibility = View.VISIBLE
                    binding.countdownText.visibility = View.GONE
                    binding.statusText.text = applicationLevel.getLocalizedString(R.string.pre_live_class_message, "pre_live_class_message")
                    binding.statusText.visibility = View.VISIBLE
                    binding.descriptionText.text = it.preClassMessage
                    android.os.Handler().postDelayed({
                        fetchLiveClass()
                    }, 5000)
                } else {
                    binding.contentLayout.visibility = View.VISIBLE
                    binding.countdownText.visibility = View.GONE
                    binding.statusText.text = applicationLevel.getLocalizedString(R.string.pre_live_class_message, "pre_live_class_message")
                    binding.statusText.visibility = View.VISIBLE
                    binding.descriptionText.text = it.preClassMessage

                    android.os.Handler().postDelayed({
                        fetchLiveClass()
                    }, 5000)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    private fun fetchLiveClass() {
        // Loads only when ensureLoggedIn returns true; otherwise no response arrives and the
        // polling chain stops.
        if (ApiClient.ensureLoggedIn()) {
            viewmodel.loadLiveClass(courseId, itemId)
        }
    }

    private fun loadCover(itemId: String) {
        // For itemId "42" the URL is BASE_URL followed by "videos/42/cover". The course cover
        // placeholder shows until the image loads, then cross-fades.
        val imageUrl = ApiClient.BASE_URL + "videos/" + itemId + "/cover"
        Glide.with(this)
            .load(imageUrl)
            .placeholder(R.drawable.bg_course_cover)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(binding.coverImage)
    }

    private fun startCountdown(seconds: Long) {
        // Cancelling first keeps repeated calls from stacking timers that would each decrement
        // timeToLive and call fetchLiveClass when they finish.
        countdownTimer?.cancel()
        countdownTimer = LiveCountdownTimer((seconds * 1000), 1000).start()
    }

    private fun launchMeeting(dyteMobileParticipantAuthToken: String) {
        val intent = Intent(this, DyteMeetingActivity::class.java)
        intent.putExtra("COURSE_ID", courseId)
        intent.putExtra("ITEM_ID", itemId)
        intent.putExtra("DYTE_PARTICIPANT_AUTH_TOKEN", dyteMobileParticipantAuthToken)
        // Request code 1 is what onActivityResult checks to recognize the meeting screen's result.
        startActivityForResult(intent, 1)
    }

    private fun observeViewModel() {
        viewmodel.response.observe(this, {

            it?.let {
                // timeToLive must be present in every response, since !! throws otherwise. It is
                // copied to the field before updateViewState so the case choice uses the server's
                // value.
                it.timeToLive!!.also {
                    timeToLive = it
                }
                updateViewState(it)
            }
        })

        viewmodel.errorFlag.observe(this, {
            // A toast appears only when the flag is true.
            if (it) {
                Toast.makeText(this, applicationLevel.getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong"), Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        when (requestCode) {
            1 -> {
                // Handle result from DyteMeetingActivity
                if (resultCode == Activity.RESULT_OK) {
                    // A successful meeting closes this screen too; any other result leaves it
                    // open.
                    finish()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops onFinish from touching the binding and fetching after the screen is
        // gone.
        countdownTimer?.cancel()
        // Save watch time when activity is destroyed
        saveWatchTimeAndStop()
    }

    /**
     * Reports whole seconds since startTime, and only when timerRunning is true; for example,
     * 125,400 ms elapsed sends 125.
     */
    fun saveWatchTimeAndStop()
    {
        if (timerRunning) {
            val endTime = System.currentTimeMillis()
            val timeSpentInSecond = ((endTime - startTime) / 1000).toInt()
            viewmodel.saveWatchTime(courseId, itemId, timeSpentInSecond)
            timer?.cancel()
        }
    }
}
