/*
 * Lets the user report a post, a comment or another member by choosing a reason from a list and
 * submitting it. onCreate reads three boolean extras and checks them in the order post, comment,
 * user. It sets up the texts and submit button for the first one that is true, and if none is true
 * the button gets no click handler. Each handler reads the adapter's selected reason at click time
 * and shows a toast when none is chosen; otherwise it starts a background task with the target's
 * id from the intent. The adapter is attached after the handlers, which works because they look it
 * up only when clicked.
 */
package com.galridex.reader.activity

import android.os.AsyncTask
import android.os.Bundle
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.adapters.ReportReasonAdapter
import app.bindings.ReportBlockBinding2
import app.common.ReportCommentTask
import app.common.ReportPostTask
import app.common.UserReportTask
import com.galridex.reader.home.activities.BaseActivity
import com.spbmacademy.courses.R

class ReportBlockActivity : BaseActivity() {

    lateinit var binding: ReportBlockBinding2
    private var adapter: ReportReasonAdapter? = null
    /**
     * Only one of these flags takes effect; when several are true, the order of the if-chain
     * decides which.
     */
    private var isReportPost: Boolean = false
    private var isReportComment: Boolean = false
    private var isReportUser: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ReportBlockBinding2.inflate(layoutInflater)
        setContentView(binding.root)
        isReportPost = intent.getBooleanExtra("IS_REPORT_POST", false)
        isReportComment = intent.getBooleanExtra("IS_REPORT_COMMENT", false)
        isReportUser = intent.getBooleanExtra("IS_REPORT_USER", false)

        binding.backButton.setOnClickListener {
            finish()
        }
        if (isReportPost) {
            binding.messageText.text = applicationLevel.getLocalizedString(R.string.report_post, "report_post")
            binding.titleText.text = applicationLevel.getLocalizedString(R.string.report_post_description, "report_post_description")
            binding.closeButton.text = applicationLevel.getLocalizedString(R.string.report_post, "report_post")
            binding.closeButton.setOnClickListener {
                // A null adapter and an empty selection both count as no reason chosen and only
                // raise a toast.
                val reportReason: String? = adapter?.selectedReason
                if((reportReason == null) || (reportReason.isEmpty()))
                {
                    Toast.makeText(this,getString(R.string.please_select_reason),Toast.LENGTH_LONG).show()
                }
                else
                {
                    // A missing or empty FEED_ID makes the click do nothing; COURSE_ID may be null
                    // and is passed on as it is.
                    val feedId = intent.getStringExtra("FEED_ID")
                    feedId?.let {
                        if(it.isNotEmpty()) {
                            val courseId = intent.getStringExtra("COURSE_ID")
                            submitPostReport(it, courseId, reportReason)
                        }
                    }
                }
            }
        } else if (isReportComment) {
            binding.messageText.text = getString(R.string.report_comment)
            binding.titleText.text = getString(R.string.report_comment_description)
            binding.closeButton.text = applicationLevel.getLocalizedString(R.string.report_comment, "report_comment")
            binding.closeButton.setOnClickListener {

                val reportReason: String? = adapter?.selectedReason
                if((reportReason == null) || (reportReason.isEmpty()))
                {
                    Toast.makeText(this,getString(R.string.please_select_reason),Toast.LENGTH_LONG).show()
                }
                else
                {
                    val commentId = intent.getStringExtra("COMMENT_ID")
                    // The comment report needs a non-empty COMMENT_ID; FEED_ID is read here but
                    // may be null.
                    commentId?.let {
                        if(it.isNotEmpty()) {
                            val feedId = intent.getStringExtra("FEED_ID")
                            submitCommentReport(feedId, commentId, reportReason)
                        }
                    }
                }
            }
        }
        else if (isReportUser) {
            binding.messageText.text = applicationLevel.getLocalizedString(R.string.report_an_issue, "report_an_issue")
            binding.titleText.text = applicationLevel.getLocalizedString(R.string.report_member_reason, "report_member_reason")
            binding.closeButton.text = applicationLevel.getLocalizedString(R.string.report_member, "report_member")
            binding.closeButton.setOnClickListener {
                val reportReason: String? = adapter?.selectedReason
                if((reportReason == null) || (reportReason.isEmpty()))
                {
                    Toast.makeText(this,applicationLevel.getLocalizedString(R.string.please_select_reason, "please_select_reason"),Toast.LENGTH_LONG).show()
                }
                else
                {
                    // The member's id comes from the "userID" extra, and a missing or empty one
                    // ends the click without any message.
                    val userID = intent.getStringExtra("userID")
                    userID?.let {
                        if(it.isNotEmpty()) {
                            val courseId = intent.getStringExtra("COURSE_ID")
                            submitUserReport(it,courseId,reportReason)
                        }
                    }
                }
            }
        }

        // Reasons come from the report_reasons string array, and the adapter holds the selection
        // that the click handlers read.
        adapter = ReportReasonAdapter(this, resources.getStringArray(R.array.report_reasons))
        binding.blockList.adapter = adapter
    }

    private fun submitPostReport(postID: String?, courseId: String?, reason: String) {
        // Tasks run on the shared thread pool executor, so several reports may run at once. The
        // task receives the post id, the course id and the reason, in that order.
        ReportPostTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, postID, courseId, reason)
    }

    private fun submitCommentReport(postID: String?, commentId: String?, reason: String) {
        // The task receives the comment id first, then the post id, then the reason, which
        // reverses this method's own parameter order.
        ReportCommentTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, commentId, postID, reason)
    }

    private fun submitUserReport(userId: String?, courseID: String?, reason: String) {
        UserReportTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userId, courseID, reason)
    }

    /**
     * Enables or disables the submit button and tints it to match: the primary colour when
     * enabled, the disabled colour otherwise.
     */
    fun setSubmitEnabled(enabled: Boolean) {
        binding.closeButton.isEnabled = enabled
        binding.closeButton.backgroundTintList = ContextCompat.getColorStateList(this,
            if (enabled) us.zoom.videomeetings.R.color.colorPrimary else R.color.colorDisabled)
    }
}
