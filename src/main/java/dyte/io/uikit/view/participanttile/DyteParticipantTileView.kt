package dyte.io.uikit.view.participanttile

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import participants.Participant
import ui.theme.Style

/** A participant's tile: their video (the renderer's view) with their name over it. */
open class DyteParticipantTileView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val name = TextView(context)

    fun bindParticipant(participant: Participant, video: View = participant.videoView) {
        removeAllViews()
        (video.parent as? ViewGroup)?.removeView(video)
        addView(video, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        name.text = participant.name
        addView(name)
    }

    fun applyStyle(style: Style) {
        setBackgroundColor(style.colors.background.elevated)
        name.setTextColor(style.colors.text.onBackground.color1)
    }
}
