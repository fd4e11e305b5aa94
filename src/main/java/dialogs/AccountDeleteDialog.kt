package dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.home.activities.SettingsActivity
import com.spbmacademy.courses.R
import common.AppUtils

/**
 * The settings' delete-account dialog. It first asks to confirm, and Delete has the settings
 * screen delete the account (SettingsActivity.deleteAccount); shown again once the server has
 * answered, it tells that the account is gone, and OK ends the session on this device.
 */
class AccountDeleteDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val app = ApplicationLevel.getInstance()
        val builder = AlertDialog.Builder(requireActivity())
        if (deletionRequested) {
            isCancelable = false
            return builder.setMessage(app.getLocalizedString(R.string.account_deleted_msg, "account_deleted_msg"))
                .setPositiveButton(app.getLocalizedString(R.string.ok, "ok")) { _, _ ->
                    deletionRequested = false
                    AppUtils.logout(requireActivity())
                }.create()
        }
        return builder.setTitle(app.getLocalizedString(R.string.delete_account_text, "delete_account_text"))
            .setMessage(app.getLocalizedString(R.string.delete_account_alert, "delete_account_alert"))
            .setPositiveButton(app.getLocalizedString(R.string.delete, "delete")) { _, _ ->
                deletionRequested = true
                (requireActivity() as SettingsActivity).deleteAccount()
            }
            .setNegativeButton(app.getLocalizedString(R.string.cancel, "cancel"), null)
            .create()
    }

    companion object {
        /** Delete was tapped: the next dialog is the answer's. */
        var deletionRequested = false
    }
}

/** The same dialog, under the name the settings give it when no account is logged in. */
typealias DeleteTagDialog = AccountDeleteDialog
