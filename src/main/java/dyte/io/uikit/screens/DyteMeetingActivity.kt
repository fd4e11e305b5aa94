/*
 * Hosts a meeting screen that switches between a loader, an error view, a wait-list panel and a
 * fragment container, driven by the state published by DyteMeetingViewModel. onCreate binds the
 * views and registers LiveData observers for state, progress visibility and dialog requests. It
 * also collects snackbar messages in the lifecycle scope, then calls viewModel.start(). Each state
 * maps to a show method that hides and shows views and, for fragment states, replaces the fragment
 * in R.id.fragmentContainer. On pause while finishing, and on destroy, every component registered
 * in UiKitState is destroyed and unregistered.
 */
package dyte.io.uikit.screens

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import dialogs.LeaveRoomDialog
import dialogs.MeetingDialog
import dyte.io.uikit.view.DyteErrorView
import dyte.io.uikit.view.DyteLoaderView
import groupcall.DyteGroupCallFragment
import app.ui.helpers.ViewHelpers
import app.ui.helpers.ViewUtils
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import meeting.MeetingFragment
import placeholder.PlaceholderFragment
import uikit.R
import uikit.UiKitState
import uikit.UiKitTheme
import webinar.DyteWebinarFragment

class DyteMeetingActivity : AppCompatActivity() {
    private lateinit var clLoader: DyteLoaderView
    private lateinit var clError: DyteErrorView
    private lateinit var flFragmentContainer: FrameLayout
    /**
     * clWaitListContainer is the outer panel, and clWaitingContainer and
     * clWaitingRejectedContainer are the two children inside it that showRejected and showWaitList
     * switch between.
     */
    private lateinit var clWaitListContainer: View
    private lateinit var clWaitingContainer: View
    private lateinit var clWaitingRejectedContainer: View
    private lateinit var btnExit: View
    private lateinit var meetingRoomProgressBar: ProgressBar

    private lateinit var viewModel: DyteMeetingViewModel

    private val fragmentManager by lazy { supportFragmentManager }

    private fun showWebinarFragment() {
        ViewHelpers.hide(clLoader)
        // replace swaps out whatever fragment the previous state left in the container, so
        // switching states never stacks fragments.
        fragmentManager.beginTransaction()
            .replace(
                R.id.fragmentContainer,
                DyteWebinarFragment(),
                "DyteWebinarFragment"
            ).commit()
        ViewHelpers.hide(clWaitListContainer)
        ViewHelpers.show(flFragmentContainer)
    }

    private fun showError(exception: Exception) {
        ViewHelpers.hide(flFragmentContainer)
        ViewHelpers.hide(clLoader)
        ViewHelpers.show(clError)
        // The lambda given to setError calls finish(), so that action of the error view closes the
        // activity.
        clError.setError(exception) { finish() }
    }

    private fun showMeetingFragment() {
        ViewHelpers.hide(clLoader)
        // replace removes whatever fragment is already in the container, so each Meeting state
        // leaves only one MeetingFragment there.
        fragmentManager.beginTransaction()
            .replace(
                R.id.fragmentContainer,
                MeetingFragment(),
                "DyteMeetingActivity"
            )
            .commit()
        // The wait-list panel is hidden here so that moving from a waiting state to a meeting
        // leaves only the fragment visible.
        ViewHelpers.hide(clWaitListContainer)
        ViewHelpers.show(flFragmentContainer)
    }

    private fun showLoader() {
        ViewHelpers.hide(flFragmentContainer)
        ViewHelpers.hide(clError)
        ViewHelpers.hide(clWaitListContainer)
        ViewHelpers.hide(clWaitingContainer)
        ViewHelpers.show(clLoader)
    }

    private fun showGroupCallFragment() {
        ViewHelpers.hide(clLoader)
        fragmentManager.beginTransaction()
            .replace(
                R.id.fragmentContainer,
                DyteGroupCallFragment(),
                "DyteGroupCallFragment",
            ).commit()
        ViewHelpers.hide(clWaitListContainer)
        ViewHelpers.show(flFragmentContainer)
    }

    private fun showPlaceholderFragment() {
        ViewHelpers.hide(clLoader)
        fragmentManager.beginTransaction()
            .replace(
                R.id.fragmentContainer,
                PlaceholderFragment(),
                "DyteMeetingActivity"
            )
            .commit()
        ViewHelpers.show(flFragmentContainer)
    }

    /**
     * This is reached for the WaitingRejected state. It shows the outer panel with the rejected
     * child visible and the waiting child hidden, and wires btnExit.
     */
    private fun showWaitList() {
        ViewHelpers.hide(clLoader)
        ViewHelpers.hide(clError)
        ViewHelpers.hide(flFragmentContainer)

        ViewHelpers.show(clWaitListContainer)
        ViewHelpers.hide(clWaitingContainer)
        ViewHelpers.show(clWaitingRejectedContainer)

        // setOnClickListener replaces any earlier listener, so running this more than once does
        // not stack handlers.
        btnExit.setOnClickListener { view ->
            onExitClicked(view)
        }
    }

    /**
     * leaveRoom is called before finish while the activity is still alive, and the view argument
     * is not used.
     */
    private fun onExitClicked(view: View) {
        viewModel.client().leaveRoom()
        finish()
    }

    /**
     * This is reached for the Waiting state. It shows the same outer panel as showWaitList, but
     * with the waiting child shown, and it does not set btnExit's listener.
     */
    private fun showRejected() {
        ViewHelpers.hide(clLoader)
        ViewHelpers.hide(clError)
        ViewHelpers.hide(flFragmentContainer)

        ViewHelpers.show(clWaitListContainer)
        ViewHelpers.show(clWaitingContainer)
        ViewHelpers.hide(clWaitingRejectedContainer)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_meeting_room)

        // The callback is tied to this activity's lifecycle, so the dispatcher uses it only while
        // the activity is at least started.
        onBackPressedDispatcher.addCallback(this, backPressCallback)

        clLoader = findViewById(R.id.clLoader)
        clError = findViewById(R.id.clError)
        flFragmentContainer = findViewById(R.id.fragmentContainer)
        clWaitListContainer = findViewById(R.id.clWaitListContainer)
        clWaitingContainer = findViewById(R.id.clWaitingContainer)
        clWaitingRejectedContainer = findViewById(R.id.clRejectedContainer)
        btnExit = findViewById(R.id.btnExit)
        meetingRoomProgressBar = findViewById(R.id.progressbar_meeting_room)

        meetingRoomProgressBar.indeterminateTintList =
            ColorStateList.valueOf(UiKitTheme.tokens().colors.brand.primary)

        // A ViewModelProvider scoped to the activity returns the same instance across
        // configuration changes, so state survives rotation.
        viewModel = ViewModelProvider(this).get(DyteMeetingViewModel::class.java)
        viewModel.state().observe(
            this
        ) { state: DyteMeetingViewModel.MeetingState? ->
            if (state is DyteMeetingViewModel.MeetingState.Error) showError(state.exception)
            else if (state == DyteMeetingViewModel.MeetingState.GroupCall || state == DyteMeetingViewModel.MeetingState.GroupCallJoined) showGroupCallFragment()
            else if (state == DyteMeetingViewModel.MeetingState.Meeting) showMeetingFragment()
            else if (state == DyteMeetingViewModel.MeetingState.Loading) showLoader()
            else if (state == DyteMeetingViewModel.MeetingState.Placeholder) showPlaceholderFragment()
            else if (state == DyteMeetingViewModel.MeetingState.Waiting) showRejected()
            else if (state == DyteMeetingViewModel.MeetingState.WaitingRejected) showWaitList()
            else if (state == DyteMeetingViewModel.MeetingState.MeetingEnded || state == DyteMeetingViewModel.MeetingState.MeetingLeft) finish()
            else if (state == DyteMeetingViewModel.MeetingState.Webinar) showWebinarFragment()
            else if (state == DyteMeetingViewModel.MeetingState.Idle) Unit
        }

        lifecycleScope.launch {
            // collectLatest drops the handling of an earlier message when a new one arrives, and
            // collection stops when lifecycleScope is cancelled on destroy.
            viewModel.snackbarMessages().collectLatest { message ->
                ViewUtils.showSnackbar(this@DyteMeetingActivity, flFragmentContainer, message)
            }
        }
        // GONE rather than INVISIBLE means the hidden bar takes no layout space.
        viewModel.progressVisible().observe(this) { visible -> meetingRoomProgressBar.visibility = if (visible) View.VISIBLE else View.GONE }

        viewModel.shouldShowDialog().observe(this) { show ->
            if (show) {
                val dialog = MeetingDialog(this)
                dialog.show()
                dialog.setClient(viewModel.client())
            }
        }

        // Started only after all observers are registered
        viewModel.start()
    }

    // During a group call back shows the leave room pop up; otherwise the screen is closed
    private val backPressCallback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            val state = viewModel.state().value
            // Only GroupCall opens the dialog. GroupCallJoined also shows the group call fragment,
            // but it falls into the else branch and closes the screen.
            if (state == DyteMeetingViewModel.MeetingState.GroupCall) {
                // show leave room pop up for group call
                val leaveRoomDialog = LeaveRoomDialog(this@DyteMeetingActivity, viewModel.client())
                leaveRoomDialog.show()
            } else {
                // Placeholder is the only state in which back releases the client before
                // finishing. Other states finish without calling leaveRoom or release.
                if (state == DyteMeetingViewModel.MeetingState.Placeholder) {
                    viewModel.client().release()
                }
                finish()
            }
        }
    }

    public override fun onDestroy() {
        super.onDestroy()
        // This runs the same teardown loop as onPause, and it also covers a destroy not preceded
        // by a finishing pause, such as a configuration change.
        for (component in UiKitState.current().components()) {
            component.onDestroy()
            UiKitState.current().unregister(component)
        }
    }

    public override fun onPause() {
        super.onPause()
        // isFinishing is true once finish() has been called, so components are torn down at the
        // pause that comes before destruction.
        if (isFinishing) {
            for (component in UiKitState.current().components()) {
                component.onDestroy()
                UiKitState.current().unregister(component)
            }
        }
    }

    public override fun onResume() {
        super.onResume()
    }
}
