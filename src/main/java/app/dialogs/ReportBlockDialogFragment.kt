/*
 * Shows a full-screen dialog in one of three modes chosen from its arguments: a report-success
 * notice, a block confirmation or an unblock confirmation. onViewCreated reads the flags, name and
 * user id, fills the icon and texts for the first matching mode, and wires the two buttons. The
 * action button starts a UserExistsTask for block or unblock, shows a toast, notifies the
 * UserBlockListener and dismisses. Both buttons can also finish the host activity unless it is a
 * HomeActivity or CommentDetailActivity. The listener comes through newInstance or setListener
 * rather than through the arguments.
 */
package app.dialogs

import android.app.Dialog
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import app.bindings.ReportBlockBinding
import app.common.UserExistsTask
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.activity.CommentDetailActivity
import com.galridex.reader.home.activities.HomeActivity
import com.spbmacademy.courses.R

class ReportBlockDialogFragment : DialogFragment() {
    interface UserBlockListener {
        /**
         * Called with the user id, and true after blocking or false after unblocking.
         */
        fun onBlockStateChanged(userId: String, isBlocked: Boolean)
    }

    private lateinit var binding: ReportBlockBinding
    private var commentReported: Boolean = false
    private var postReported: Boolean = false
    private var userReported: Boolean = false
    private var unblockUser: Boolean = false
    private var blockUser: Boolean = false
    private var userName: String? = null
    private var userId: String? = null
    /**
     * Held in a field rather than in the arguments Bundle, so a fragment recreated by the system
     * has no listener until setListener is called again.
     */
    private var listener: UserBlockListener? = null
    private val appLevel: ApplicationLevel = ApplicationLevel.getInstance()

    companion object {
        fun newInstance(listener: UserBlockListener): ReportBlockDialogFragment {
            return ReportBlockDialogFragment().apply {
                setListener(listener)
            }
        }
    }

    /**
     * Checks blockUser before unblockUser. In report-success mode neither flag is set, so the
     * button only dismisses and possibly finishes the host.
     */
    private fun onBlockClicked(view: View) {
        if (blockUser) {
            val userExistsTask = UserExistsTask(requireActivity())
            // The task runs on the thread pool with the id and an action word. The toast and
            // listener call follow at once, without waiting for the task's result.
            userExistsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userId, "block")
            Toast.makeText(requireActivity(), appLevel.getLocalizedString(R.string.blocked_success, "blocked_success"), Toast.LENGTH_LONG).show()
            // Skipped when no userID argument was given.
            userId?.let { listener?.onBlockStateChanged(it, true) }
        } else if (unblockUser) {
            val userExistsTask = UserExistsTask(requireActivity())
            userExistsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userId, "unblock")
            Toast.makeText(requireActivity(), appLevel.getLocalizedString(R.string.unblocked_success, "unblocked_success"), Toast.LENGTH_LONG).show()
            userId?.let { listener?.onBlockStateChanged(it, false) }
        }
        dismiss()
        // Any host other than the home and comment detail screens is closed along with the dialog.
        if (requireActivity() !is HomeActivity && requireActivity() !is CommentDetailActivity) {
            requireActivity().finish()
        }
    }

    private fun onCloseClicked(view: View) {
        // The block flag is read before dismissing. In block mode closing only dismisses, while in
        // unblock mode the host may also be finished.
        val isBlockCase = blockUser
        dismiss()
        if (isBlockCase) return
        if (requireActivity() !is HomeActivity && requireActivity() !is CommentDetailActivity) {
            requireActivity().finish()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Removes the title bar before the dialog's content is set.
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.dialog_report_block, container, false)
        dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Taps outside the dialog do not dismiss it, so one of the two buttons must be used.
        dialog!!.setCanceledOnTouchOutside(false)
        return binding.root
    }

    override fun onStart() {
        super.onStart()
        dialog?.apply {
            // A full-size window with a transparent background, so only the inflated layout is
            // visible.
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each missing flag reads as false; a missing NAME or userID stays null.
        commentReported = arguments?.getBoolean("IS_COMMENT_REPORTED_SUCCESS") ?: false
        postReported = arguments?.getBoolean("IS_POST_REPORTED_SUCCESS") ?: false
        userReported = arguments?.getBoolean("IS_USER_REPORTED_SUCCESS") ?: false
        blockUser = arguments?.getBoolean("IS_BLOCK_USER") ?: false
        unblockUser = arguments?.getBoolean("IS_UNBLOCK_USER") ?: false
        userName = arguments?.getString("NAME")
        userId = arguments?.getString("userID")

        // Modes are checked in the order report, block, unblock, and if none is set the layout
        // keeps its default texts. Only report mode hides the close button.
        if (userReported || postReported || commentReported) {
            binding.iconImage.setImageResource(R.drawable.ic_block_success)
            binding.iconImage.setColorFilter(ContextCompat.getColor(requireActivity(), R.color.colorCheckGreen), PorterDuff.Mode.SRC_IN)
            binding.closeButton.visibility = View.GONE
            binding.actionButton.text = appLevel.getLocalizedString(R.string.got_it, "got_it")
            binding.messageText.text = appLevel.getLocalizedString(R.string.report_success_msg, "report_success_msg")
            // When several report flags are true, post wins over comment and comment wins over
            // member.
            when {
                postReported -> binding.titleText.text = appLevel.getLocalizedString(R.string.post_reported_success, "post_reported_success")
                commentReported -> binding.titleText.text = appLevel.getLocalizedString(R.string.comment_reported_successfully, "comment_reported_successfully")
                userReported -> binding.titleText.text = appLevel.getLocalizedString(R.string.member_reported_success, "member_reported_success")
            }
        } else if (blockUser) {
            binding.iconImage.setImageResource(R.drawable.ic_block_new)
            // Takes the first word of the name, so "first last" gives "first"; a null name gives
            // an empty string.
            val firstName = userName?.split(" ")?.get(0) ?: ""
            binding.messageText.text = appLevel.getLocalizedFormat(R.string.block_user_message, "block_user_message", firstName)
            // The title uses the full name, while the button uses only the first word.
            binding.titleText.text = appLevel.getLocalizedFormat(R.string.block_user_, "block_user_", userName)
            binding.actionButton.text = appLevel.getLocalizedFormat(R.string.block_user_, "block_user_", firstName)
        } else if (unblockUser) {
            binding.iconImage.setImageResource(R.drawable.ic_unblock_new)
            binding.actionButton.text = appLevel.getLocalizedString(R.string.yes_unblock_them, "yes_unblock_them")
            binding.messageText.text = appLevel.getLocalizedString(R.string.unblock_user_message, "unblock_user_message")
            binding.titleText.text = appLevel.getLocalizedFormat(R.string.un_block_user_, "un_block_user_", userName)
            val firstName = userName?.split(" ")?.get(0) ?: ""
            // Replaces the button text set above, so the unblock button shows the un-block format
            // with the first name.
            binding.actionButton.text = appLevel.getLocalizedFormat(R.string.un_block_user_, "un_block_user_", firstName)
        }


        // Handlers are attached after the mode fields are read, since both handlers branch on
        // them.
        binding.actionButton.setOnClickListener { onBlockClicked(it) }
        binding.closeButton.setOnClickListener { onCloseClicked(it) }
    }

    fun setListener(listener: UserBlockListener?) {
        this.listener = listener
    }
}
