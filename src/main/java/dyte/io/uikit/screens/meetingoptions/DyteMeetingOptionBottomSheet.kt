/*
 * Builds the meeting options bottom sheet, a list of rows (participants, polls, chat, settings,
 * plugins, recording, mute all). onViewCreated rounds the top corners, looks up each row, shows or
 * hides it based on the local participant's permissions, and wires clicks to companion handlers
 * that open child sheets. Red "new" dots for chat, polls and participants follow flags in the
 * shared UiKit.state(). Listeners turn a dot on as events arrive, and an observer on each child
 * sheet clears the flag when that sheet is destroyed. The recording row's label and action are
 * rebuilt from the recording module's state whenever it reports a change. All lateinit views are
 * assigned in onViewCreated, so the update methods and listener callbacks must not run before it.
 */
package dyte.io.uikit.screens.meetingoptions

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.ui.helpers.ViewHelpers
import app.ui.helpers.ViewUtils
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import controllers.RecordingState
import dyte.io.uikit.screens.chat.ChatBottomSheet
import dyte.resources.Layouts
import dyte.resources.SettingsTheme
import dyte.resources.UiKit
import dyte.resources.ViewIds
import dyte.resources.DyteDesign
import listeners.ChatEventListener
import listeners.PollEventListener
import listeners.RecordingEventListener
import participants.MeetingType
import participants.ParticipantsBottomSheet
import plugins.ConsumerPeerInfo
import polls.PollsBottomSheet
import ui.settings.SettingsDialogFragment
import ui.theme.BorderRadius
import waitlist.ChatMessage
import waitlist.Poll

class DyteMeetingOptionBottomSheet : BottomSheetDialogFragment() {
    companion object {
        /**
         * The dot is hidden at once. When the participants sheet reaches ON_DESTROY, the shared
         * new-participant flag is cleared and the dot is re-evaluated, so it stays off until new
         * participants are flagged again.
         */
        private fun onParticipantsClicked(sheet: DyteMeetingOptionBottomSheet, v: View) {
            ViewHelpers.hideView(sheet.viewNewParticipant)
            val participantsSheet = ParticipantsBottomSheet()
            participantsSheet.lifecycle.addObserver(
                object : LifecycleEventObserver {
                    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                        if (event.name == "ON_DESTROY") {
                            UiKit.state().clearNewParticipants()
                            refreshParticipantView(sheet)
                        }
                    }
                }
            )
            // Shown through childFragmentManager, so the participants sheet belongs to this
            // sheet's fragment manager rather than the activity's.
            participantsSheet.show(sheet.childFragmentManager, "DyteMeetingOptionBottomSheet")
        }

        /**
         * Uses the same pattern as participants: hide the dot now, then clear the new-poll flag
         * and refresh the dot once the polls sheet is destroyed.
         */
        private fun onPollClicked(sheet: DyteMeetingOptionBottomSheet, v: View) {
            ViewHelpers.hideView(sheet.viewNewPoll)
            val pollSheet = PollsBottomSheet()
            pollSheet.lifecycle.addObserver(
                object : LifecycleEventObserver {
                    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                        if (event.name == "ON_DESTROY") {
                            UiKit.state().clearNewPolls()
                            refreshPollView(sheet)
                        }
                    }
                }
            )
            pollSheet.show(sheet.childFragmentManager, "DytePollsBottomSheet")
        }

        /**
         * Settings and plugins track no "new" flag, so no lifecycle observer is attached to them.
         */
        private fun onSettingsClicked(sheet: DyteMeetingOptionBottomSheet, v: View) {
            val settingsSheet = SettingsDialogFragment()

            settingsSheet.show(sheet.childFragmentManager, "DyteMeetingOptionBottomSheet")
        }

        private fun onPluginsClicked(sheet: DyteMeetingOptionBottomSheet, v: View) {
            val pluginsSheet = ConsumerPeerInfo()
            pluginsSheet.show(sheet.childFragmentManager, "DyteMeetingOptionBottomSheet")
        }

        private fun refreshPollView(sheet: DyteMeetingOptionBottomSheet) {
            sheet.updatePollView()
        }

        private fun refreshParticipantView(sheet: DyteMeetingOptionBottomSheet) {
            sheet.updateParticipantView()
        }

        private fun refreshChatView(sheet: DyteMeetingOptionBottomSheet) {
            sheet.updateChatView()
        }

        private fun refreshRecordingView(sheet: DyteMeetingOptionBottomSheet) {
            sheet.updateRecordingView()
        }

        /**
         * Uses the same pattern for chat: when the chat sheet is destroyed, the new-message flag
         * is cleared and updateChatView hides the dot.
         */
        private fun onChatClicked(sheet: DyteMeetingOptionBottomSheet, v: View) {
            ViewHelpers.hideView(sheet.viewNewChat)
            val chatSheet = ChatBottomSheet()
            chatSheet.lifecycle.addObserver(
                object : LifecycleEventObserver {
                    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                        if (event.name == "ON_DESTROY") {
                            UiKit.state().clearNewChatMessages()
                            refreshChatView(sheet)
                        }
                    }
                }
            )
            chatSheet.show(sheet.childFragmentManager, "DyteMeetingOptionBottomSheet")
        }

        /**
         * Disables audio for all participants and closes the options sheet. The recording handlers
         * leave the sheet open; its label changes when the recording listener reports the new
         * state.
         */
        private fun onMuteAllClicked(sheet: DyteMeetingOptionBottomSheet, v: View) {
            sheet.viewModel.getParticipantsModule().disableAllAudio()
            sheet.dismiss()
        }

        private fun onStartRecordingClicked(sheet: DyteMeetingOptionBottomSheet, v: View) {
            sheet.viewModel.getRecordingModule().startRecording()
        }

        private fun onStopRecordingClicked(sheet: DyteMeetingOptionBottomSheet, v: View) {
            sheet.viewModel.getRecordingModule().stopRecording()
        }

        /**
         * These are no-op handlers used while recording is starting, stopping or paused, so taps
         * during a transition do nothing.
         */
        private fun onStartingClicked(v: View) {}

        private fun onStoppingClicked(v: View) {}
    }

    /**
     * Resolved on first access, which happens in onViewCreated, so the meeting from the shared
     * state must be available by then.
     */
    private val viewModel by lazy {
        UiKit.state().meeting()
    }

    /**
     * Assigned in onViewCreated. Any access before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewParticipants: View
    private lateinit var viewChat: View
    private lateinit var viewPlugins: View
    private lateinit var viewSettings: View
    private lateinit var viewRecording: View
    private lateinit var tvRecording: TextView
    private lateinit var viewMuteAll: View

    /**
     * Dot indicators. Listeners show them, and the update methods set them from the shared flags.
     */
    private lateinit var viewNewChat: View
    private lateinit var viewNewParticipant: View
    private lateinit var viewNewPoll: View

    /**
     * The dot mirrors the shared flag. For example, after the polls sheet closes, clearNewPolls
     * makes hasNewPolls false, so this hides the dot.
     */
    private fun updatePollView() {
        if (UiKit.state().hasNewPolls()) {
            ViewHelpers.showView(viewNewPoll)
        } else {
            ViewHelpers.hideView(viewNewPoll)
        }
    }

    private fun updateChatView() {
        if (UiKit.state().hasNewChatMessages()) {
            ViewHelpers.showView(viewNewChat)
        } else {
            ViewHelpers.hideView(viewNewChat)
        }
    }

    private fun updateParticipantView() {
        if (UiKit.state().hasNewParticipants()) {
            ViewHelpers.showView(viewNewParticipant)
        } else {
            ViewHelpers.hideView(viewNewParticipant)
        }
    }

    // Label and click action follow the current recording state.
    private fun updateRecordingView() {
        // PAUSED and STOPPING both show "Stopping" and ignore taps. STARTING shows "Starting" and
        // also ignores taps. Only IDLE and RECORDING connect real start or stop actions. Each call
        // replaces the previous click listener.
        when (viewModel.getRecordingModule().currentState()) {
            RecordingState.PAUSED -> {
                tvRecording.text = "Stopping"
                viewRecording.setOnClickListener {
                    onStoppingClicked(it)
                }
            }
            RecordingState.IDLE -> {
                tvRecording.text = "Start recording"
                viewRecording.setOnClickListener {
                    onStartRecordingClicked(this, it)
                }
            }
            RecordingState.RECORDING -> {
                tvRecording.text = "Stop recording"
                viewRecording.setOnClickListener {
                    onStopRecordingClicked(this, it)
                }
            }
            RecordingState.STOPPING -> {
                tvRecording.text = "Stopping"
                viewRecording.setOnClickListener {
                    onStoppingClicked(it)
                }
            }
            RecordingState.STARTING -> {
                tvRecording.text = "Starting"
                viewRecording.setOnClickListener {
                    onStartingClicked(it)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // setStyle must run before the dialog is created so the bottom sheet theme takes effect.
        setStyle(DialogFragment.STYLE_NORMAL, SettingsTheme.AppBottomSheetDialogTheme)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment framework adds the returned view itself.
        return inflater.inflate(Layouts.meeting_option, container, false)
    }

    /**
     * Removes the listeners added in onViewCreated so later events do not write to views from a
     * destroyed view hierarchy.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        viewModel.removeRecordingListener(recordingListener)
        viewModel.removeChatListener(messageListener)
        viewModel.removePollListener(pollListener)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(ViewIds.rlMeetingOptions).apply {
            // The fill color comes from the design tokens' elevated background color.
            val shape = GradientDrawable()
            shape.setColor(
                DyteDesign.getTokens().colors.background.elevated
            )

            val borderRadiusTwo = DyteDesign.getTokens().borderRadius.let { borderRadii ->
                val density = requireContext().resources.displayMetrics.density
                borderRadii.resolve(BorderRadius.Size.TWO, density)
            }

            // The eight values are x/y radius pairs for top-left, top-right, bottom-right and
            // bottom-left. Only the two top corners are rounded, using size TWO resolved with the
            // screen density.
            shape.cornerRadii =
                floatArrayOf(
                    borderRadiusTwo,
                    borderRadiusTwo,
                    borderRadiusTwo,
                    borderRadiusTwo,
                    0F,
                    0F,
                    0F,
                    0F
                )

            background = shape
        }

        view.apply {
            viewParticipants = findViewById(ViewIds.rlParticipant)
            viewNewParticipant = findViewById(ViewIds.newParticipant)
            viewParticipants.setOnClickListener {
                onParticipantsClicked(this@DyteMeetingOptionBottomSheet, it)
            }
            // Visibility is decided by permission only in LIVESTREAM meetings. In other meeting
            // types the row keeps its layout default, and the click listener is set in every case.
            val mode = viewModel.getMeetingModule().getMeetingType()
            if (mode == MeetingType.LIVESTREAM) {
                if (viewModel.self.participantData.host.canViewParticipants()) {
                    ViewHelpers.showView(viewParticipants)
                } else {
                    ViewHelpers.hideView(viewParticipants)
                }
            }

            val pollsView = findViewById<RelativeLayout>(ViewIds.rlPoll)
            viewNewPoll = findViewById(ViewIds.newPoll)

            // The row is hidden only when the user can neither create nor view polls. Either
            // permission shows it. A click listener is attached only when the row is shown.
            if (!viewModel.self.participantData.polls.canCreate &&
                !viewModel.self.participantData.polls.canView
            ) {
                ViewHelpers.hideView(pollsView)
            } else {
                ViewHelpers.showView(pollsView)
                pollsView.setOnClickListener {
                    onPollClicked(this@DyteMeetingOptionBottomSheet, it)
                }
            }

            viewSettings = findViewById(ViewIds.rlSettings)
            viewSettings.setOnClickListener {
                onSettingsClicked(this@DyteMeetingOptionBottomSheet, it)
            }

            viewPlugins = findViewById(ViewIds.rlPlugins)
            // Plugins get a click handler only when the participant may start plugins.
            if (viewModel.self.participantData.plugins.canStart) {
                ViewHelpers.showView(viewPlugins)
                viewPlugins.setOnClickListener {
                    onPluginsClicked(this@DyteMeetingOptionBottomSheet, it)
                }
            } else {
                ViewHelpers.hideView(viewPlugins)
            }

            viewRecording = findViewById<View>(ViewIds.rlRecording)
            tvRecording = findViewById<TextView>(ViewIds.tvRecording)
            // The label is set from the current state before the listener is added, so the row is
            // correct even if no event follows.
            if (viewModel.self.participantData.host.canRecord()) {
                ViewHelpers.showView(viewRecording)
                updateRecordingView()
                viewModel.addRecordingListener(recordingListener)
            } else {
                ViewHelpers.hideView(viewRecording)
            }

            viewChat = findViewById<View>(ViewIds.rlChat)
            viewNewChat = findViewById(ViewIds.newChat)
            viewChat.setOnClickListener {
                onChatClicked(this@DyteMeetingOptionBottomSheet, it)
            }

            viewMuteAll = findViewById<View>(ViewIds.rlMuteAll)
            // Mute all is shown and wired only for hosts allowed to mute everyone.
            if (viewModel.self.participantData.host.canMuteAll()) {
                ViewHelpers.showView(viewMuteAll)
                viewMuteAll.setOnClickListener {
                    onMuteAllClicked(this@DyteMeetingOptionBottomSheet, it)
                }
            } else {
                ViewHelpers.hideView(viewMuteAll)
            }
            // Listeners are registered first. The three update calls then set each dot from the
            // flags already stored in the shared state.
            viewModel.addChatListener(messageListener)
            viewModel.addPollListener(pollListener)
            updateChatView()
            updatePollView()
            updateParticipantView()
        }
    }

    /**
     * Created when the fragment is constructed. onChatUpdates shows the chat dot on every batch
     * without checking the shared flag. onNewChatMessage adds nothing beyond the default.
     */
    private val messageListener =
        object : ChatEventListener {
            override fun onChatUpdates(messages: List<ChatMessage>) {
                super.onChatUpdates(messages)
                ViewHelpers.showView(viewNewChat)
            }

            override fun onNewChatMessage(message: ChatMessage) {
                super.onNewChatMessage(message)
            }
        }

    /**
     * Only onNewPoll shows the poll dot. onPollUpdates leaves it as it is.
     */
    private val pollListener =
        object : PollEventListener {
            override fun onNewPoll(poll: Poll) {
                super.onNewPoll(poll)
                ViewHelpers.showView(viewNewPoll)
            }

            override fun onPollUpdates(polls: MutableList<Poll>) {
                super.onPollUpdates(polls)
            }
        }

    /**
     * Each callback returns early when the fragment is no longer added, so views, requireContext
     * and requireView are not touched after detach. Otherwise it rebuilds the recording row from
     * the module's current state.
     */
    private val recordingListener =
        object : RecordingEventListener {
            override fun onRecordingStarted() {
                super.onRecordingStarted()
                if (!isAdded) {
                    return
                }
                refreshRecordingView(this@DyteMeetingOptionBottomSheet)
            }

            // State updates refresh the label too, so STARTING and STOPPING show at once.
            override fun onRecordingStateUpdated(recordingState: RecordingState) {
                super.onRecordingStateUpdated(recordingState)
                if (!isAdded) {
                    return
                }
                refreshRecordingView(this@DyteMeetingOptionBottomSheet)
            }

            override fun onRecordingEnded() {
                super.onRecordingEnded()
                if (!isAdded) {
                    return
                }
                refreshRecordingView(this@DyteMeetingOptionBottomSheet)
            }

            // On a stop error, a snackbar is shown on this sheet's view, and then the label is
            // re-read so it matches whatever state the module now reports.
            override fun onRecordingStopError(e: Exception) {
                super.onRecordingStopError(e)
                if (!isAdded) {
                    return
                }
                ViewUtils.showSnackbar(
                    requireContext(),
                    requireView(),
                    "Failed to stop recording, Please try again later"
                )
                refreshRecordingView(this@DyteMeetingOptionBottomSheet)
            }
        }
}
