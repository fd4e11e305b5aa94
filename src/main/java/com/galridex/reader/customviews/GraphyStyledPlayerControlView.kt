package com.galridex.reader.customviews

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar
import androidx.fragment.app.FragmentActivity
import app.bindings.MediaPlayerBinding
import app.bindings.MediaPlayerBindingImpl
import app.dialogs.PlayerOptionsDialog
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.util.Util
import com.spbmacademy.courses.R
import common.AppUtils
import java.util.Formatter

/**
 * The controls GraphyStyledPlayerView shows over the video (media_player_controls): back or close,
 * the title (video info), the speed, the options sheet, mute; previous / play / next and a
 * 10-second skip; retry after an error; the time bar with full screen; and the previous / next item
 * buttons. Taps on them go to the PlayerControlListener.
 */
class GraphyStyledPlayerControlView(context: Context) : FrameLayout(context), Player.Listener {

    interface PlayerControlListener {
        fun showPlaybackSpeedDialog()
        fun showVideoInfoDialog(firstFlag: Boolean, secondFlag: Boolean)
        fun onBackClicked()
        fun next()
        fun previous()
        fun onCloseClicked()
        fun toggleOrientation()
        fun onStart2()
        fun showCaptionDialog()
        fun showNoInternetMessage()
    }

    val binding: MediaPlayerBinding = MediaPlayerBindingImpl.inflate(LayoutInflater.from(context), this)
    var listener: PlayerControlListener? = null
    var isPortrait = true
    var hasNext = false
    var isAudio = false
    var captions = false
    var hasQuality = false
    var bottomBarHidden = false
    var navigationHidden = false
    var previousHidden = false
    var nextHidden = false
    private var started = false
    private val timeText = StringBuilder()
    private val timeFormatter = Formatter(timeText)
    private val progressUpdate = Runnable { updateProgress() }

    var player: Player? = null
        set(value) {
            field?.removeListener(this)
            field = value
            value?.addListener(this)
            updatePlayPause()
            updateProgress()
        }

    init {
        binding.closeIcon.setOnClickListener { if (isPortrait) listener?.onCloseClicked() else listener?.onBackClicked() }
        binding.titleText.setOnClickListener { listener?.showVideoInfoDialog(captions, hasQuality) }
        binding.timeText.setOnClickListener { listener?.showPlaybackSpeedDialog() }
        binding.infoCard.setOnClickListener {
            PlayerOptionsDialog.newInstance(captions, hasQuality).show((context as FragmentActivity).supportFragmentManager, null)
        }
        binding.muteIcon.setOnClickListener { player?.let { it.volume = if (it.volume > 0f) 0f else 1f } }
        binding.previousIcon.setOnClickListener { listener?.previous() }
        binding.nextIcon.setOnClickListener { listener?.next() }
        binding.secondaryButton.setOnClickListener { listener?.previous() }
        binding.primaryButton.setOnClickListener { listener?.next() }
        binding.playIcon.setOnClickListener { onPlayClicked() }
        binding.skipButton.setOnClickListener { player?.seekForward() }
        binding.retryButton.setOnClickListener { player?.prepare() }
        binding.fullscreenIcon.setOnClickListener { listener?.toggleOrientation() }
        binding.seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) player?.seekTo(progress * 1000L)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    /** Play while offline is refused for media that streams. */
    private fun onPlayClicked() {
        val player = player ?: return
        if (player.isPlaying) {
            player.pause()
            return
        }
        val scheme = player.currentMediaItem?.localConfiguration?.uri?.scheme
        if ((scheme == "http" || scheme == "https") && !AppUtils.isNetworkAvailable(context)) {
            listener?.showNoInternetMessage()
            return
        }
        if (!started) {
            started = true
            listener?.onStart2()
        }
        if (player.playbackState == Player.STATE_ENDED) player.seekToDefaultPosition()
        player.play()
    }

    /** Which buttons show: next / previous on the video for downloaded items, else as the buttons under it (portrait). */
    fun updateNavigation() {
        fun shown(hidden: Boolean) = if (!hidden && !navigationHidden) View.VISIBLE else View.GONE
        binding.previousIcon.visibility = if (hasNext) shown(previousHidden) else View.GONE
        binding.nextIcon.visibility = if (hasNext) shown(nextHidden) else View.GONE
        binding.secondaryButton.visibility = shown(previousHidden)
        binding.primaryButton.visibility = shown(nextHidden)
        binding.bottomCard.visibility = if (!hasNext && isPortrait && !bottomBarHidden && !navigationHidden) View.VISIBLE else View.GONE
        binding.fullscreenIcon.visibility = if (isAudio) View.GONE else View.VISIBLE
        binding.fullscreenIcon.setImageResource(if (isPortrait) R.drawable.exo_icon_fullscreen_enter else R.drawable.exo_icon_fullscreen_exit)
    }

    private fun updatePlayPause() {
        binding.playIcon.setImageResource(if (player?.isPlaying == true) R.drawable.exo_icon_pause else R.drawable.exo_icon_play)
        binding.retryButton.visibility = if (player?.playerError != null) View.VISIBLE else View.GONE
        binding.timeText.text = "${player?.playbackParameters?.speed ?: 1f}x"
    }

    private fun updateProgress() {
        removeCallbacks(progressUpdate)
        val player = player ?: return
        val duration = if (player.duration == C.TIME_UNSET) 0 else player.duration
        binding.seekBar.max = (duration / 1000).toInt()
        binding.seekBar.progress = (player.currentPosition / 1000).toInt()
        binding.currentTimeText.text = Util.getStringForTime(timeText, timeFormatter, player.currentPosition)
        binding.totalTimeText.text = Util.getStringForTime(timeText, timeFormatter, duration)
        if (player.isPlaying) postDelayed(progressUpdate, 1000)
    }

    override fun onEvents(player: Player, events: Player.Events) {
        updatePlayPause()
        updateProgress()
    }
}
