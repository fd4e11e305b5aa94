package dyte.io.uikit.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.spbmacademy.courses.R

/** Shows why the meeting could not go on, with a button that closes it. */
class DyteErrorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val message = TextView(context)
    private val close = Button(context).apply { setText(R.string.dyte_close) }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        addView(TextView(context).apply { setText(R.string.dyte_error_title) })
        addView(message)
        addView(close)
    }

    fun setError(exception: Exception, onClose: () -> Unit) {
        message.text = exception.message
        close.setOnClickListener { onClose() }
    }
}

/** Shown while the meeting is being joined. */
class DyteLoaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        addView(ProgressBar(context))
        addView(TextView(context).apply { setText(R.string.dyte_joining) })
    }
}

/** The meeting UI's image button. */
class DyteImageButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    androidx.appcompat.widget.AppCompatImageButton(context, attrs)

/** The meeting UI's text field. */
class DyteInputField @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    androidx.appcompat.widget.AppCompatEditText(context, attrs)

/** The meeting UI's label. */
class DyteLabel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    androidx.appcompat.widget.AppCompatTextView(context, attrs)

/** The meeting UI's image. */
class DyteImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    androidx.appcompat.widget.AppCompatImageView(context, attrs)

/** The grid's main place: a participant's camera, or with screenShare the screen they share. */
class DyteVideoPeer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    dyte.io.uikit.view.participanttile.DyteParticipantTileView(context, attrs) {
    fun setParticipant(participant: participants.Participant, screenShare: Boolean = false) = bindParticipant(
        participant, if (screenShare) participant.participantController.getScreenShareView(participant) else participant.videoView
    )
}

/** A tag of the grid's tag bar, which picks what the main place shows; the picked one stands out. */
open class DyteTagTextView(context: Context) : androidx.appcompat.widget.AppCompatTextView(context) {
    init {
        setPadding(16, 8, 16, 8)
        setUnSelected()
    }

    fun setSelected() {
        isSelected = true
        setBackgroundResource(R.color.colorPrimary)
        setTextColor(context.getColor(R.color.dyte_text))
    }

    fun setUnSelected() {
        isSelected = false
        setBackgroundResource(R.color.dyte_background_muted)
        setTextColor(context.getColor(R.color.dyte_text_muted))
    }
}

/** The tag of a plugin. */
class DytePluginTagTextView(context: Context) : DyteTagTextView(context)

/** The tag of a participant's screen share. */
class DyteScreenShareTagTextView(context: Context) : DyteTagTextView(context)
