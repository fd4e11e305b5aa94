/*
 * Lists the user's courses as cards with progress, a live badge, a membership label and the
 * publisher, reading membership state from a SessionUtility fetched once in init. Tapping a card
 * routes it: packages open their course list, courses not available on Android show a toast,
 * expired courses show a toast or a store dialog, and everything else opens the course table of
 * contents through openCourseToc. New rows are appended with submitList.
 */
package torvobex.adapters

import android.app.AlertDialog
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import app.bindings.ContinueItemBinding
import app.common.AppUtils
import app.common.ImageLoader
import app.common.SessionUtility
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.activity.CourseTocActivity2
import com.galridex.reader.activity.MyPackageCoursesActivity
import com.galridex.reader.entities.BookEntity
import com.galridex.reader.home.activities.BaseActivity
import com.spbmacademy.courses.R

class TorvoBexLessonAdapter(private val activity: BaseActivity, list: ArrayList<BookEntity>) :
    RecyclerView.Adapter<TorvoBexLessonAdapter.LessonViewHolder>() {
    /**
     * Shares the list given to the constructor, so submitList also grows the caller's list.
     */
    private val items = list
    private var preferences: SessionUtility
    private val TAG = "TorvoBexLessonConAdapter"


    init {
        preferences = SessionUtility.getInstance(activity)
    }

    class LessonViewHolder(val binding: ContinueItemBinding) :
        RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LessonViewHolder {
        val binding = ContinueItemBinding.inflate(LayoutInflater.from(activity), parent, false)
        return LessonViewHolder(binding)

    }

    fun submitList(newGraphyList: List<BookEntity>) {
        items.addAll(newGraphyList)
        notifyItemRangeInserted(items.size - newGraphyList.size, newGraphyList.size)
    }

    override fun onBindViewHolder(holder: LessonViewHolder, position: Int) {
        val item = items[position]
        // This singleton supplies the strings used in the click handlers, while the bound text
        // uses activity.applicationLevel.
        val applicationLevel = ApplicationLevel.getInstance()
        // Progress is shown only above 0 on a 0 to 100 scale; for 45 the text is 45 followed
        // directly by the localized completed suffix, with no space added.
        if(item.courseProgress > 0){
            holder.binding.progressBar.max = 100F
            holder.binding.progressBar.progress = (item.courseProgress.toFloat())
            holder.binding.progressText.text = "${item.courseProgress.toString()}"+activity.applicationLevel.getLocalizedString(R.string.percent_completed,"percent_completed")
            holder.binding.watchingLayout.visibility = View.VISIBLE
        }else{
            holder.binding.watchingLayout.visibility = View.GONE
        }

        holder.binding.liveStatusText.text =
            activity.applicationLevel.getLocalizedString(R.string.live_course_status, "live_course_status")
        // Hidden first so a recycled card doesn't keep the badge, then shown if the course has any
        // live class or live test.
        holder.binding.liveStatusText.visibility = View.GONE
        if (item.liveClassCount > 0) holder.binding.liveStatusText.visibility = View.VISIBLE
        if (item.liveTestCount > 0) holder.binding.liveStatusText.visibility = View.VISIBLE
        ImageLoader.loadImage(
            holder.binding.coverImage, item.thumbnailUrl, isCircle = true
        )
        holder.binding.membershipLabel.text =
            activity.applicationLevel.getLocalizedString(R.string.included_in_membership, "included_in_membership")
        // Since && binds tighter than ||, this reads as available for membership and either
        // membership enabled or membership active.
        if (item.isAvailableForMembership && preferences.isMembershipEnabled() || item.isAvailableForMembership && preferences.isMembershipActive()) {
            holder.binding.membershipLayout.visibility = View.VISIBLE
        } else {
            holder.binding.membershipLayout.visibility = View.GONE
        }
        holder.binding.heading.text = item.title

        // A null or empty publisher clears and hides the line; otherwise it reads as the localized
        // by-word followed by the publisher.
        if (item.publisher.isNullOrEmpty()) {
            holder.binding.subHeadingText.text = ""
            holder.binding.subHeadingText.visibility = View.GONE
        } else {
            holder.binding.subHeadingText.text =
                "${activity.applicationLevel.getLocalizedString(R.string.by_text, "by_text")} ${item.publisher}"
            holder.binding.subHeadingText.visibility = View.VISIBLE
        }
        holder.binding.rootContainer.setOnClickListener {
            // Packages are matched case-insensitively and return before the Android and expiry
            // checks, so those checks never apply to them.
            if (item.courseType.equals("package", true)) {
                val intent = Intent(activity, MyPackageCoursesActivity::class.java)
                intent.putExtra("PACKAGE_ID", item.bookId)
                intent.putExtra("PACKAGE_TITLE", item.title)
                activity.startActivity(intent)
                return@setOnClickListener
            }

            // Checked before expiry, so a course missing on Android gets this toast even when it
            // has also expired.
            if (!item.isAvailableOnAndroid) {
                Toast.makeText(
                    activity,
                    applicationLevel.getLocalizedString(
                        R.string.course_not_available_on_device_alert,
                        "course_not_available_on_device_alert"
                    ),
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }

            if (item.isExpired) {
                //Course has expired
                if (!item.isAvailableForMarket) {
                    Toast.makeText(
                        activity,
                        applicationLevel.getLocalizedString(
                            R.string.course_expired_msg,
                            "course_expired_msg"
                        ),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    AlertDialog.Builder(activity).setTitle(item.title).setMessage(
                        applicationLevel.getLocalizedString(
                            R.string.course_validity_expired_msg,
                            "course_validity_expired_msg"
                        )
                    ).setCancelable(true).setNegativeButton(
                        applicationLevel.getLocalizedString(
                            us.zoom.core.R.string.cancel,
                            "cancel"
                        )
                    ) { dialog, i -> dialog.dismiss() }.setPositiveButton(
                        applicationLevel.getLocalizedString(
                            R.string.gotostore, "gotostore"
                        )
                    ) { dialog, i ->
                        dialog.dismiss()
                        // The store is opened with the course's web URL id only when that id is
                        // non-empty; otherwise a generic error toast appears.
                        if (item.webUrlId.isNotEmpty()) {
                            val intent = AppUtils.getStoreIntent(activity)
                            intent.putExtra("COURSE_WEB_URL", item.webUrlId)
                            activity.startActivity(intent)
                        } else {
                            Toast.makeText(
                                activity,
                                applicationLevel.getLocalizedString(
                                    R.string.somethingwentwrong,
                                    "somethingwentwrong"
                                ),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }.show()
                }
                return@setOnClickListener
            }

            // Reached only by courses that are not packages, are available on Android and have not
            // expired.
            openCourseToc(item, false)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Passes the course id, title, type, validity type and offline flag to the table-of-contents
     * screen; IS_SAMPLE is always false, and isDownloaded is false from its one caller here.
     */
    private fun openCourseToc(entity: BookEntity, isDownloaded: Boolean) {
        val intent = Intent(activity, CourseTocActivity2::class.java)
        intent.putExtra("IS_DOWNLOADED", isDownloaded)
        intent.putExtra("IS_ITEM_DOWNLOADABLE", entity.isAllowOffLine)
        intent.putExtra("TITLE", entity.title)
        intent.putExtra("COURSE_ID", entity.bookId)
        intent.putExtra("COURSE_TYPE", entity.courseType)
        intent.putExtra("IS_SAMPLE", false)
        intent.putExtra("VALIDITY_TYPE", entity.validityType)
        activity.startActivity(intent)
    }
}
