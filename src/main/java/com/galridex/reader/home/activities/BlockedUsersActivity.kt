/*
 * Shows the accounts the user has blocked. onCreate sets up the status bar, the localized texts
 * and the back button, shows a progress indicator and starts BlockedUsersTask on the thread-pool
 * executor. The task's callback, onBlockedUsersLoaded, hides the progress, fills the RecyclerView
 * and shows the empty view when the list is null or empty.
 */
package com.galridex.reader.home.activities

import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import app.adapters.BlockedUsersAdapter
import app.bindings.ActivityBlockedUsersBinding
import app.common.BlockedUsersTask
import app.common.CourseNavigator
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.models.BlockedUsersList
import com.spbmacademy.courses.R

class BlockedUsersActivity : BaseActivity() {

    lateinit var binding: ActivityBlockedUsersBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The light status bar flag draws the status bar icons dark over the colorPrimary99 color
        // set on the next line.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        window.statusBarColor = ContextCompat.getColor(this@BlockedUsersActivity,R.color.colorPrimary99)
        binding = ActivityBlockedUsersBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.emptyState.emptyMessage.text = ApplicationLevel.getInstance()
            .getLocalizedString(R.string.you_have_not_blocked_any_user_yet,"you_have_not_blocked_any_user_yet")
        binding.titleText.text = ApplicationLevel.getInstance().getLocalizedString(R.string.blocked_accounts,"blocked_accounts")
        binding.backButton.setOnClickListener {
            onBackClicked(it)
        }
        // The progress shown here is hidden only in onBlockedUsersLoaded, so it stays up until the
        // task reports back.
        CourseNavigator.showProgress(this)
        BlockedUsersTask(this) { blockedUsersList ->
            onBlockedUsersLoaded(blockedUsersList)
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }


    private fun onBlockedUsersLoaded(blockedUsersList: BlockedUsersList?) {
        CourseNavigator.hideProgress()
        // The adapter is set even for a null list. The empty view is only ever switched to VISIBLE
        // here and is never hidden again.
        binding.blockedUsersRecyclerView.adapter = BlockedUsersAdapter(this, blockedUsersList)
        if (blockedUsersList == null || blockedUsersList.isEmpty()) {
            binding.emptyState.emptyView.visibility = View.VISIBLE
        }

    }

    private fun onBackClicked(view: View) {
        finish()
    }

}
