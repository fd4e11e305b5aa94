package dyte.io.uikit.screens

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.meeting.MeetingClient
import dyte.resources.SdkHolder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import listeners.MeetingOptionsSink
import listeners.RoomEventListener
import participants.MeetingType
import participants.WaitlistStatus

/** The meeting screen's state: joins the meeting the UI kit was built for and follows it. */
class DyteMeetingViewModel : ViewModel() {

    sealed class MeetingState {
        class Error(val exception: Exception) : MeetingState()
        object GroupCall : MeetingState()
        object GroupCallJoined : MeetingState()
        object Meeting : MeetingState()
        object Loading : MeetingState()
        object Placeholder : MeetingState()
        object Waiting : MeetingState()
        object WaitingRejected : MeetingState()
        object MeetingEnded : MeetingState()
        object MeetingLeft : MeetingState()
        object Webinar : MeetingState()
        object Idle : MeetingState()
    }

    private val client = SdkHolder.getMeetingClient()
    private val state = MutableLiveData<MeetingState>(MeetingState.Idle)
    private val progress = MutableLiveData(false)
    private val dialog = MutableLiveData(false)
    private val messages = MutableSharedFlow<String>(extraBufferCapacity = 8)

    private val events = object : RoomEventListener, MeetingOptionsSink {
        override fun onMeetingInitFailed(exception: Exception) = state.postValue(MeetingState.Error(exception))
        override fun onMeetingRoomJoinFailed(exception: Exception) = state.postValue(MeetingState.Error(exception))
        override fun onMeetingRoomLeft() = state.postValue(MeetingState.MeetingLeft)
        override fun onMeetingEnded() = state.postValue(MeetingState.MeetingEnded)
        override fun onBroadcastMessage(type: String, payload: Map<String, Any>) {}
        override fun onWaitlistStatusChanged(status: WaitlistStatus) {
            when (status) {
                WaitlistStatus.WAITING -> state.postValue(MeetingState.Waiting)
                WaitlistStatus.REJECTED -> state.postValue(MeetingState.WaitingRejected)
                else -> Unit
            }
        }
    }

    fun state(): LiveData<MeetingState> = state
    fun client(): MeetingClient = client
    fun snackbarMessages(): Flow<String> = messages
    fun progressVisible(): LiveData<Boolean> = progress
    fun shouldShowDialog(): LiveData<Boolean> = dialog

    /** Joins with the audio and video the app asked for; the state follows the meeting's type. */
    fun start() {
        state.value = MeetingState.Loading
        progress.value = true
        client.addRoomListener(events)
        client.addSelfListener(events)
        client.init(SdkHolder.getInfo().meetingInfo)
        client.joinRoom({
            progress.postValue(false)
            state.postValue(
                when (client.getMeetingModule().getMeetingType()) {
                    MeetingType.WEBINAR -> MeetingState.Webinar
                    MeetingType.GROUP_CALL -> MeetingState.GroupCall
                    MeetingType.CHAT -> MeetingState.Placeholder
                    else -> MeetingState.Meeting
                }
            )
        }, {
            progress.postValue(false)
            state.postValue(MeetingState.Error(IllegalStateException("Could not join the meeting")))
        })
    }

    /** The screen is gone for good (a group call closes on back): its meeting is left, so nothing of it stays connected. */
    override fun onCleared() {
        client.removeRoomListener(events)
        client.removeSelfListener(events)
        client.release()
    }
}
