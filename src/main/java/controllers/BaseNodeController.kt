package controllers

import app.network.ApiClient
import events.EventEmitter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import listeners.RecordingEventsListener
import logging.SdkLogger
import preset.StreamIds

/**
 * The meeting's recording: its state, told by the server's broadcasts or by the REST calls that
 * start and stop it, reaches the recording listeners.
 */
abstract class BaseNodeController(
    private val apiClient: ApiClient,
    protected val isDebugMode: Boolean,
    protected val scope: CoroutineScope,
) {
    var events: EventEmitter<RecordingEventsListener>? = null
    var recordingState = RecordingState.IDLE
        private set
    private var streamIds: StreamIds? = null

    open fun registerSocketListeners() {}

    open fun setupEvents() {}

    open fun onRoomJoined(webSocketJoinRoomModel: zaltevio.JoinRoomModel) {}

    fun currentState() = recordingState

    private fun update(state: RecordingState) {
        recordingState = state
        events?.emit { onRecordingStateUpdated(state) }
    }

    protected fun onRecordingStarted() {
        update(RecordingState.RECORDING)
        events?.emit { onRecordingStarted() }
    }

    protected fun onRecordingStopped() {
        update(RecordingState.IDLE)
        events?.emit { onRecordingEnded() }
    }

    protected fun onRecordingPaused() = update(RecordingState.PAUSED)

    /** Follows a recording that another client starts or stops, as the edge socket tells the room (the room node tells none). */
    fun followBroadcasts(edge: socket.SocketApi) = mapOf(socket.SocketProtocol.SocketEvents.RECORDING_STARTED.id to RecordingState.RECORDING,
        socket.SocketProtocol.SocketEvents.RECORDING_STOPPED.id to RecordingState.IDLE).forEach { (event, state) ->
        edge.addListener(event, object : socket.MessageListener {
            override fun onMessage(event: Int, messageId: String?, payload: ByteArray?) {
                if (recordingState != state) if (state == RecordingState.RECORDING) onRecordingStarted() else onRecordingStopped()
            }
        })
    }

    fun startRecording() {
        update(RecordingState.STARTING)
        scope.launch {
            try {
                streamIds = apiClient.startRecording()
                if (recordingState == RecordingState.STARTING) onRecordingStarted()
            } catch (e: Exception) {
                SdkLogger.error("Recording::start failed $e")
                update(RecordingState.IDLE)
            }
        }
    }

    fun stopRecording() {
        update(RecordingState.STOPPING)
        scope.launch {
            try {
                apiClient.stopRecording(streamIds ?: apiClient.getActiveRecording())
                if (recordingState == RecordingState.STOPPING) onRecordingStopped()
            } catch (e: Exception) {
                SdkLogger.error("Recording::stop failed $e")
                update(RecordingState.RECORDING)
                events?.emit { onRecordingStopError(e) }
            }
        }
    }
}
