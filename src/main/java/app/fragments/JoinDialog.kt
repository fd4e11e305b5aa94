package app.fragments

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import app.api.ApiServiceProvider
import com.community.activities.MessageActivity
import com.galridex.applicationlevel.ApplicationLevel
import com.spbmacademy.courses.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Asks the user to join the organisation's community; source says from where they came. Joining
 * goes through the community server and opens the community chat.
 */
class JoinDialog : DialogFragment() {

    companion object Factory {
        fun create(source: String): JoinDialog = JoinDialog().apply { arguments = bundleOf("SOURCE" to source) }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val app = ApplicationLevel.getInstance()
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(app.getLocalizedString(R.string.join_the_community, "join_the_community"))
            .setMessage(app.getLocalizedString(R.string.join_community_message, "join_community_message"))
            .setPositiveButton(app.getLocalizedString(R.string.join_now, "join_now"), null)
            .setNegativeButton(app.getLocalizedString(R.string.cancel, "cancel"), null)
            .create()
        // the dialog stays up while the join is on its way, and after a failed one
        dialog.setOnShowListener { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { join() } }
        return dialog
    }

    private fun join() {
        val source = requireArguments().getString("SOURCE", "")
        lifecycleScope.launch {
            val joined = withContext(Dispatchers.IO) { runCatching { ApiServiceProvider.join(source) }.getOrDefault(false) }
            if (joined) {
                startActivity(Intent(requireContext(), MessageActivity::class.java))
                dismiss()
            } else {
                Toast.makeText(requireContext(), ApplicationLevel.getInstance().getLocalizedString(R.string.could_not_join, "could_not_join"), Toast.LENGTH_LONG).show()
            }
        }
    }
}
