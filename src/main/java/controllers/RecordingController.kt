/*
 * Turns recording broadcasts from the socket into the base controller's started, stopped and
 * paused hooks. Each listener decodes the payload as a RecordingEvent only to check it, throws the
 * result away and then calls the matching hook. A decode failure is logged and skips the hook,
 * while a null payload skips decoding and still fires it.
 */
package controllers

import app.network.ApiClient
import kotlinx.coroutines.CoroutineScope
import logging.SdkLogger as Logger
import recordingevents.RecordingEvent
import socket.MessageListener
import socket.SocketProtocol.SocketEvents
import socket.SocketService

class RecordingController(
    apiClient: ApiClient,
    isDebugMode: Boolean,
    private val socket: SocketService,
    scope: CoroutineScope,
) : BaseNodeController(apiClient, isDebugMode, scope) {

    /**
     * The listeners are fields declared below this method, so they must be initialised before it
     * runs.
     */
    override fun registerSocketListeners() {
        socket.addListener(SocketEvents.RECORDING_STARTED.id, recordingStartedListener)

        socket.addListener(SocketEvents.RECORDING_STOPPED.id, recordingStoppedListener)

        socket.addListener(SocketEvents.RECORDING_PAUSED.id, recordingPausedListener)
    }

    private val recordingStartedListener = object : MessageListener {
        override fun onMessage(event: Int, messageId: String?, payload: ByteArray?) {
            // Any Throwable from decode is caught and logged here, and onRecordingStarted is then
            // skipped.
            try{
                // A null payload skips decoding, so onRecordingStarted still fires without any
                // check of the event.
                payload?.let{
                    RecordingEvent.ADAPTER.decode(it)
                }
                onRecordingStarted()
            }catch(e: Throwable){
                Logger.error("RecordingController: Error in recording started broadcast $e")
            }
        }
    }

    private val recordingStoppedListener = object : MessageListener {
        override fun onMessage(event: Int, messageId: String?, payload: ByteArray?) {
            // Same flow as the started listener: a payload that decodes, or no payload at all,
            // triggers onRecordingStopped.
            try{
                payload?.let{
                    RecordingEvent.ADAPTER.decode(it)
                }
                onRecordingStopped()
            } catch (e: Throwable) {
                Logger.error("RecordingController: Error in recording stopped broadcast $e")
            }
        }
    }

    private val recordingPausedListener = object : MessageListener {
        override fun onMessage(event: Int, messageId: String?, payload: ByteArray?) {
            // Same flow again: a failed decode is logged and onRecordingPaused is not called.
            try{
                payload?.let {
                    RecordingEvent.ADAPTER.decode(it)
                }
                onRecordingPaused()
            } catch (e: Throwable) {
                Logger.error("RecordingController: Error in recording paused broadcast $e")
            }
        }
    }
}
