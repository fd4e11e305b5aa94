/*
 * Wraps one Controller and forwards every call to it. The lifecycle calls init, joinRoom,
 * leaveRoom and release are launched as coroutines on a private single-thread dispatcher, so each
 * returns at once and the calls are queued on that thread in call order. Listener registration and
 * the module getters call the controller directly on the caller's thread. Chat, poll and recording
 * listeners are wrapped with MainThreadRelay when added and looked up again through
 * MainThreadRelay.release when removed; room listeners go to two event sources. release closes the
 * dispatcher once its own job finishes, so it should be the last lifecycle call.
 */
package app.meeting

import listeners.ChatEventsListener
import listeners.LiveStreamEventsListener
import listeners.MainThreadRelay
import listeners.MeetingOptionsSink
import listeners.ParticipantEventsListener
import listeners.PluginEventsListener
import listeners.PollEventsListener
import listeners.RecordingEventsListener
import listeners.RoomEventListener
import listeners.StageEventsListener
import listeners.WaitlistEventsListener
import controllers.Controller
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.withContext
import media2.PlatformUtilsProvider
import participants.DyteMeetingInfo
import observability.DyteLogger

open class MeetingClient(dytePlatformUtilsProvider: PlatformUtilsProvider) {
    /**
     * Every public method on this class delegates to this single controller.
     */
    private var sdk: Controller = Controller(dytePlatformUtilsProvider)
    /**
     * The lifecycle coroutines all run on this one thread. A call that suspends can let the next
     * queued call start before it completes.
     */
    private val dispatcher = newSingleThreadContext("DyteMobileClient")
    private val scope = CoroutineScope(dispatcher)

    /**
     * This returns before initialisation has run. A joinRoom called right after it is queued
     * behind it on the same thread.
     */
    open fun init(dyteMeetingInfo: DyteMeetingInfo) {
        scope.launch {
            sdk.init(dyteMeetingInfo)
        }
    }

    /**
     * Only an exception thrown by the controller's joinRoom reaches the catch block. Any other
     * success or failure is reported through the callbacks that are handed to the controller.
     */
    open fun joinRoom(onSuccess: () -> Unit, onFailed: () -> Unit) {
        scope.launch {
            try {
                sdk.joinRoom(onSuccess, onFailed)
            } catch(e: Exception) {
                // Report the failure on the main thread before logging it
                withContext(Dispatchers.Main) {
                    onFailed.invoke()
                }

                e.printStackTrace()

                // The exception's message is appended after the join_room_error tag, and the
                // exception itself is passed along for its trace.
                DyteLogger.instance.logException("DyteMeeting::join_room_error ${e.message}", e)
            }

        }
    }

    /**
     * This is queued behind any pending init or join on the client thread.
     */
    open fun leaveRoom() {
        scope.launch {
            sdk.leaveRoom()
        }
    }

    /**
     * invokeOnCompletion runs whether the release job finishes normally, throws or is cancelled.
     * After that the dispatcher is closed, so no later init, join or leave should be launched on
     * this client.
     */
    open fun release() {
        scope.launch {
            sdk.release()
        }.invokeOnCompletion { dispatcher.close() }
    }

    /** Listeners for meeting events */
    open fun addPluginListener(pluginEventsListener: PluginEventsListener) {
        // The listener is registered as given, without the MainThreadRelay wrapping that chat,
        // poll and recording listeners get.
        sdk.pluginEvents().addListener(pluginEventsListener)
    }

    open fun addChatListener(chatEventsListener: ChatEventsListener) {
        // The wrapper is built from the listener and its interface type. Remove it by passing the
        // same original listener to removeChatListener, which resolves the wrapper through
        // MainThreadRelay.release.
        sdk.chatEvents().addListener(MainThreadRelay.of(chatEventsListener, ChatEventsListener::class.java))
    }

    open fun addRoomListener(roomEventListener: RoomEventListener) {
        // A room listener is registered on two sources, roomEvents and meetingEvents.
        // removeRoomListener takes it off both.
        sdk.roomEvents().addListener(roomEventListener)
        sdk.meetingEvents().addRoomListener(roomEventListener)
    }

    open fun addParticipantListener(participantEventsListener: ParticipantEventsListener) {
        sdk.participantEvents().addListener(participantEventsListener)
    }

    /** A view's roster listener, heard on the main thread. */
    open fun addParticipantListener(participantListener: listeners.ParticipantListener) = addParticipantListener(participantListener.relay())

    open fun addPollListener(pollEventsListener: PollEventsListener) {
        // This is wrapped like the chat listener, and removePollListener resolves it the same way.
        sdk.pollEvents().addListener(MainThreadRelay.of(pollEventsListener, PollEventsListener::class.java))
    }

    open fun addRecordingListener(recordingEventsListener: RecordingEventsListener) {
        // This is wrapped like the chat listener, and removeRecordingListener resolves it the same
        // way.
        sdk.recordingEvents().addListener(MainThreadRelay.of(recordingEventsListener, RecordingEventsListener::class.java))
    }

    open fun addLiveStreamListener(liveStreamEventsListener: LiveStreamEventsListener) {
        // Live-stream listeners are kept by meetingEvents, not by their own event source.
        sdk.meetingEvents().addLiveStreamListener(liveStreamEventsListener)
    }

    open fun addSelfListener(selfEventsListener: MeetingOptionsSink) {
        sdk.selfEvents().addListener(selfEventsListener)
    }

    open fun addStageListener(stageEventsListener: StageEventsListener) {
        sdk.stageEvents().addListener(stageEventsListener)
    }

    open fun addWaitlistListener(waitlistEventsListener: WaitlistEventsListener) {
        sdk.waitlistEvents().addListener(waitlistEventsListener)
    }

    open fun removePluginListener(pluginEventsListener: PluginEventsListener) {
        sdk.pluginEvents().removeListener(pluginEventsListener)
    }

    open fun removePollListener(pollEventsListener: PollEventsListener) {
        // Pass the same original listener that was added, not the relay.
        sdk.pollEvents().removeListener(MainThreadRelay.release(pollEventsListener))
    }

    open fun removeChatListener(chatEventsListener: ChatEventsListener) {
        sdk.chatEvents().removeListener(MainThreadRelay.release(chatEventsListener))
    }

    open fun removeLiveStreamListener(liveStreamEventsListener: LiveStreamEventsListener) {
        sdk.meetingEvents().removeLiveStreamListener(liveStreamEventsListener)
    }

    open fun removeRoomListener(roomEventListener: RoomEventListener) {
        // Both registrations made by addRoomListener are undone, in the same order.
        sdk.roomEvents().removeListener(roomEventListener)
        sdk.meetingEvents().removeRoomListener(roomEventListener)
    }

    open fun removeParticipantListener(participantEventsListener: ParticipantEventsListener) {
        sdk.participantEvents().removeListener(participantEventsListener)
    }

    open fun removeRecordingListener(recordingEventsListener: RecordingEventsListener) {
        sdk.recordingEvents().removeListener(MainThreadRelay.release(recordingEventsListener))
    }

    open fun removeSelfListener(selfEventsListener: MeetingOptionsSink) {
        sdk.selfEvents().removeListener(selfEventsListener)
    }

    open fun removeStageListener(stageEventsListener: StageEventsListener) {
        sdk.stageEvents().removeListener(stageEventsListener)
    }

    open fun removeWaitlistListener(waitlistEventsListener: WaitlistEventsListener) {
        sdk.waitlistEvents().removeListener(waitlistEventsListener)
    }

    /**
     * These getters ask the controller on every call. Only the participants module is cached.
     */
    open fun getAudioModule() = sdk.audioModule()

    open fun getVideoModule() = sdk.videoModule()

    open fun getScreenShareModule() = sdk.screenShareModule()

    /**
     * This stays null until the first getParticipantsModule call, which stores the controller's
     * module here and returns it on every later call.
     */
    private var participantsModule: participants.RoomParticipants? = null

    /** One module for the meeting (each holds its own thread). */
    open fun getParticipantsModule() = participantsModule ?: sdk.participantsModule().also { participantsModule = it }

    open fun getPollsModule() = sdk.pollsModule()

    open fun getRecordingModule() = sdk.recordingModule()

    open fun getChatModule() = sdk.chatModule()

    open fun getWaitlistModule() = sdk.waitlistModule()

    open fun getStageModule() = sdk.stageModule()

    open fun getMeetingModule() = sdk.meetingModule()

    /** The room as the live-class screen reads it: who joined, and the plugins open in it. */
    val participants get() = MeetingRoom(getParticipantsModule().joined)
    /**
     * room is the same getter as participants. Each read builds a new MeetingRoom from the
     * module's current joined list, with an empty plugins list.
     */
    val room get() = participants
    /**
     * This is fetched from the controller on every read.
     */
    val self get() = sdk.selfModule()

    /**
     * plugins defaults to an empty list, and the participants getter never fills it.
     */
    class MeetingRoom(val participants: List<participants.Participant>, val plugins: List<waitlist.Plugin> = emptyList())
}
