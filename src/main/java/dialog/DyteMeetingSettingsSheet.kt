package dialog

import android.app.Activity
import android.widget.Button
import android.widget.LinearLayout
import app.meeting.MeetingClient
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.spbmacademy.courses.R
import ui.theme.Style

/** The live class's sheet on back: leave the class. */
class DyteMeetingSettingsSheet(activity: Activity, client: MeetingClient, style: Style) : BottomSheetDialog(activity) {
    init {
        setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(style.colors.background.elevated)
            addView(Button(activity).apply {
                setText(R.string.dyte_leave)
                setOnClickListener { dismiss(); client.leaveRoom() }
            })
        })
    }
}
