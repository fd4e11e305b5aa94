package com.galridex.reader.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.spbmacademy.courses.R

/**
 * The course player's view: ExoPlayer's StyledPlayerView (video, subtitles, error message, ad
 * overlay) with GraphyStyledPlayerControlView in place of its own controller. A tap shows or hides
 * the controls; hideControls keeps them hidden.
 */
class GraphyStyledPlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    StyledPlayerView(context, attrs) {

    // null while StyledPlayerView's constructor runs (it hides its controller)
    private var controls: GraphyStyledPlayerControlView? = null
    private var controllerEnabled = true

    init {
        super.setUseController(false)
        controls = GraphyStyledPlayerControlView(context).also { overlayFrameLayout?.addView(it) }
    }

    /** The frame the picture is drawn in (pinch zoom scales it). */
    val contentFrame: FrameLayout?
        get() = findViewById(R.id.exo_content_frame)

    fun setPlayerEventsListener(
        listener: GraphyStyledPlayerControlView.PlayerControlListener, isPortrait: Boolean, hasNext: Boolean,
        isLink: Boolean, title: String?, isAudio: Boolean, captions: Boolean, hasQuality: Boolean
    ) {
        controls?.let {
            it.listener = listener
            it.isPortrait = isPortrait
            it.hasNext = hasNext
            it.isAudio = isAudio
            it.captions = captions
            it.hasQuality = hasQuality
            it.binding.titleText.text = title
            it.updateNavigation()
        }
    }

    fun setOrientation(isPortrait: Boolean) {
        controls?.let {
            it.isPortrait = isPortrait
            it.updateNavigation()
        }
    }

    fun setNextPrevButtonLabel(next: String, previous: String) {
        controls?.binding?.primaryButton?.text = next
        controls?.binding?.secondaryButton?.text = previous
    }

    fun hidePrevious() {
        controls?.let {
            it.previousHidden = true
            it.updateNavigation()
        }
    }

    fun hideNext() {
        controls?.let {
            it.nextHidden = true
            it.updateNavigation()
        }
    }

    fun hideNavigation() {
        controls?.let {
            it.navigationHidden = true
            it.updateNavigation()
        }
    }

    fun hideBottomBar() {
        controls?.let {
            it.bottomBarHidden = true
            it.updateNavigation()
        }
    }

    fun hideControls() {
        controllerEnabled = false
        controls?.visibility = View.GONE
    }

    fun setControllerViewForPortrait() = setOrientation(true)

    fun setControllerViewForLandscape() = setOrientation(false)

    /** Whether the options sheet offers captions. */
    fun setCaptionsEnabled(enabled: Boolean) {
        controls?.captions = enabled
    }

    override fun setPlayer(player: Player?) {
        super.setPlayer(player)
        controls?.player = player
    }

    override fun setUseController(useController: Boolean) {
        controllerEnabled = useController
        if (!useController) hideController()
    }

    override fun getUseController(): Boolean = controllerEnabled

    override fun showController() {
        if (controllerEnabled) controls?.visibility = View.VISIBLE
    }

    override fun hideController() {
        controls?.visibility = View.GONE
    }

    override fun isControllerFullyVisible(): Boolean = controls?.visibility == View.VISIBLE

    override fun performClick(): Boolean {
        if (isControllerFullyVisible) hideController() else showController()
        return super.performClick()
    }
}
