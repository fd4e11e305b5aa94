package dialogs

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

/** The app's alert dialog builder: a message and two buttons. */
class AppAlertDialogBuilder(context: Context) {
    private val builder = AlertDialog.Builder(context)

    fun setMessage(message: String?): AppAlertDialogBuilder = apply { builder.setMessage(message) }

    fun setPositiveButton(text: String?, listener: (DialogInterface, Int) -> Unit): AppAlertDialogBuilder =
            apply { builder.setPositiveButton(text) { d, w -> listener(d, w) } }

    fun setNegativeButton(text: String?, listener: (DialogInterface, Int) -> Unit): AppAlertDialogBuilder =
            apply { builder.setNegativeButton(text) { d, w -> listener(d, w) } }

    fun show(): AlertDialog = builder.show()
}
