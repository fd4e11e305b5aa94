package dialogs

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AlertDialog
import app.meeting.MeetingClient
import com.spbmacademy.courses.R

/** Tells the meeting's title over the meeting screen. */
class MeetingDialog(context: Context) {
    private val dialog = AlertDialog.Builder(context).setPositiveButton(R.string.dyte_close, null).create()

    fun show() = dialog.show()

    fun setClient(client: MeetingClient) = dialog.setTitle(client.getMeetingModule().getTitle())
}

/** Asks before leaving a group call; leaving closes the screen. */
class LeaveRoomDialog(private val activity: Activity, private val client: MeetingClient) {
    fun show() {
        AlertDialog.Builder(activity)
            .setMessage(R.string.dyte_leave_question)
            .setPositiveButton(R.string.dyte_leave) { _, _ ->
                client.leaveRoom()
                activity.finish()
            }
            .setNegativeButton(R.string.dyte_cancel, null)
            .show()
    }
}
