/*
 * Keeps the local participant's state for a meeting and turns local requests and server socket
 * events into media changes and listener notifications. One DyteSelfParticipant is built from the
 * preset info, and init subscribes to room-node socket events (mute, unmute, producer closed,
 * mute-all, disable, room message, kicked) and, for guests only, to kick events on a second
 * socket. Audio and video toggles check the meeting type's capabilities, the current state and the
 * preset permission for self.type, then act through the optional SFU handler and report through
 * dispatchEvent. The roomJoined flag, set from outside through setRoomJoined, decides whether an
 * audio change is applied locally or requested from the server.
 */
package controllers

import io.evbenor.core.VideoView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import events.ControllerLifecycle
import events.EventEmitter
import zaltevio.JoinRoomModel
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import utils.MeetingCapabilities
import utils.ValueConverter
import socket.MessageListener
import socket.SocketEvents.PeerEvent as SocketEvents
import socket.SocketService
import app.chat.network.ChannelHandler
import app.chat.network.RoomNodeSocketService
import events.InboundSocketEvent
import events.OutboundSocketEvent
import envelope.SocketEnvelope
import inbound.WebSocketPeerMuteModel
import inbound.WebSocketProducerClosedModel
import inbound.WebSocketRoomMessage
import observability.DyteLogger
import media.MediaBackend
import media.SfuUtils
import participants.AudioDevice
import participants.CameraFacing
import participants.DyteSelfParticipant
import participants.DyteVideoDevice
import participants.WaitlistStatus
import preset.ParticipantInfo
import preset.SelfPermissions
import media2.MediaUtils
import media2.VideoUtils
import host.HostController
import waitlist.ParticipantFlags
import listeners.MeetingOptionsSink

/**
 * mediaUtils and videoUtils may be null; the device-list and preview getters throw in that case,
 * while the selected-device getters return null.
 */
class SelfController(
    private val permissionController: PermissionRequester,
    private val internalEventsEmitter: EventEmitter<ControllerLifecycle>,
    meetingUserPeerId: String,
    val isGuest: Boolean,
    private val mediaConfig: ProducerStats?,
    private val roomNodeSocket: RoomNodeSocketService,
    private val mediaUtils: MediaUtils?,
    private val participantInfo: ParticipantInfo,
    private val participantController: ParticipantController,
    private val metaController: MetaController,
    hostController: HostController,
    private val ixtarixSocketService: SocketService,
    private val scope: CoroutineScope,
    private val videoUtils: VideoUtils?

) : EventEmitter<MeetingOptionsSink>(),
    ControllerLifecycle {
    /**
     * The meeting type is read once at construction, so every capability check in this class uses
     * this value even if the meta controller later reports another type.
     */
    private val meetingType = metaController.getMeetingType()

    /**
     * Identity comes from the preset's participant info, with customParticipantId preferred and id
     * used only when it is null; passing this gives the participant a route back into this
     * controller.
     */
    private val self: DyteSelfParticipant = DyteSelfParticipant(
        meetingUserPeerId,
        participantInfo.customParticipantId ?: participantInfo.id,
        participantInfo.name,
        participantInfo.picture,
        false,
        participantInfo.metadata,
        ParticipantFlags(false, false, false),
        participantInfo.presetInfo.name,
        this,
        participantInfo,
        participantController,
        metaController,
        hostController,
        permissionController
    )
    /**
     * Stays null until setMediaHandler runs; every media call goes through ?., so toggles made
     * before that change only the local flags and events.
     */
    private var mediaHandler: SfuUtils? = null
    /**
     * Read by enableAudio and disableAudio to choose between a local-only change and a server
     * request; it changes only through setRoomJoined.
     */
    private var roomJoined = false

    /**
     * onMessage is not suspending, so each message is handed to a coroutine in scope before
     * reaching handleSocketEvent; the body bytes are passed on but not read there.
     */
    private val ixtarixListener = object : MessageListener {
        override fun onMessage(eventType: Int, socketTag: String?, body: ByteArray?) {
            scope.launch {
                handleSocketEvent(eventType, body)
            }
        }
    }

    /**
     * Stage status is set to ON_STAGE only when the preset marks the participant both stage
     * capable and stage allowed; otherwise it keeps whatever DyteSelfParticipant starts with.
     */
    init {
        // start on stage when the preset's stage settings allow it
        if (participantInfo.presetInfo.permissions.miscellaneous.stageSettings.isStageCapable
            && participantInfo.presetInfo.permissions.miscellaneous.stageSettings.isStageAllowed
        ) {
            self.setStageStatus(ParticipantType.ON_STAGE)
        }

        roomNodeSocket.subscribe(
            InboundSocketEvent.WEB_SOCKET_PEER_MUTED,
            object : ChannelHandler {
                override suspend fun handle(envelope: SocketEnvelope) {
                    val payload = envelope.payload as WebSocketPeerMuteModel
                    // Mute events for other peers are ignored; only a match on this participant's
                    // peer id flips the local audio flag.
                    if (payload.peerId == self.getPeerId()) {
                        self.setAudioEnabled(false)
                        dispatchEvent { it -> it.onAudioStateChanged(false) }
                        participantController.notifyParticipantUpdate(self)
                    }
                }


            })

        roomNodeSocket.subscribe(
            InboundSocketEvent.WEB_SOCKET_PEER_UNMUTED, object : ChannelHandler {
                override suspend fun handle(envelope: SocketEnvelope) {
                    val payload = envelope.payload as WebSocketPeerMuteModel
                    // After the room is joined, enableAudio does not set the audio flag itself, so
                    // this handler is where it becomes true once the server echoes the unmute for
                    // this peer id.
                    if (payload.peerId == self.getPeerId()) {
                        self.setAudioEnabled(true)
                        dispatchEvent { it -> it.onAudioStateChanged(true) }
                        participantController.notifyParticipantUpdate(self)
                    }
                }
            })

        roomNodeSocket.subscribe(
            InboundSocketEvent.WEB_SOCKET_PRODUCER_CLOSED,
            object : ChannelHandler {

                override suspend fun handle(envelope: SocketEnvelope) {
                    // Copied into a local because a smart cast to MediaBackend is not allowed on a
                    // mutable property; any other handler type, or null, ignores the event.
                    val handler = mediaHandler
                    if (handler is MediaBackend) {
                        val payload = envelope.payload as WebSocketProducerClosedModel
                        handler.handleCloseProducer(payload.producerId)
                    }
                }

            })
        // The mute-all and disable events for each kind share one path, and disableVideo and
        // disableAudio return early when that medium is already off or unsupported, so repeated
        // events do nothing.
        roomNodeSocket.subscribe(
            InboundSocketEvent.WEB_SOCKET_MUTE_ALL_VIDEO,
            object : ChannelHandler {
                override suspend fun handle(envelope: SocketEnvelope) {
                    disableVideo()
                }
            })
        roomNodeSocket.subscribe(
            InboundSocketEvent.WEB_SOCKET_DISABLE_VIDEO,
            object : ChannelHandler {
                override suspend fun handle(envelope: SocketEnvelope) {
                    disableVideo()
                }

            })
        roomNodeSocket.subscribe(
            InboundSocketEvent.WEB_SOCKET_MUTE_ALL_AUDIO,
            object : ChannelHandler {
                override suspend fun handle(envelope: SocketEnvelope) {
                    disableAudio()
                }

            })
        roomNodeSocket.subscribe(
            InboundSocketEvent.WEB_SOCKET_DISABLE_AUDIO,
            object : ChannelHandler {
                override suspend fun handle(envelope: SocketEnvelope) {
                    disableAudio()
                }
            })
        roomNodeSocket.subscribe(
            InboundSocketEvent.WEB_SOCKET_ROOM_MESSAGE,
            object : ChannelHandler {
                override suspend fun handle(envelope: SocketEnvelope) {
                    val payload = envelope.payload as WebSocketRoomMessage
                    // jsonObject throws when the value is not a JSON object. If there is no
                    // "payload" key, no event is dispatched at all.
                    val message = payload.payload.jsonObject
                    // A missing "type" key gives the text "null".
                    val type = (message["type"] as? JsonPrimitive)?.content ?: "null"
                    val messageDataRaw = message["payload"]
                    if (messageDataRaw != null) {
                        val data = messageDataRaw.jsonObject
                        val typedData = HashMap<String, Any>()
                        // Non-primitive values, such as nested objects or arrays, and primitives
                        // for which ValueConverter returns null are dropped. For example,
                        // {"a":1,"b":{}} keeps only "a", holding whatever the converter gives for
                        // 1.
                        for ((key, value) in data) {
                            val converted =
                                ValueConverter.convert(value as? JsonPrimitive ?: continue)
                                    ?: continue
                            typedData[key] = converted
                        }
                        dispatchEvent {
                            it.onRoomMessage(type, typedData)
                        }
                    }
                }
            }
        )

        roomNodeSocket.subscribe(
            InboundSocketEvent.WEB_SOCKET_KICKED,
            object : ChannelHandler {
                override suspend fun handle(envelope: SocketEnvelope) {
                    DyteLogger.info("SelfController::onMessageEvent::kicked")
                    removeFromMeeting()
                }
            })



        // Only guests listen on this socket; KICK and KICK_ALL both go to the same listener and
        // end in removeFromMeeting.
        if (isGuest) {
            ixtarixSocketService.addListener(
                SocketEvents.KICK.id,
                ixtarixListener
            )
            ixtarixSocketService.addListener(
                SocketEvents.KICK_ALL.id,
                ixtarixListener
            )
        }
    }

    /**
     * Any event id other than the two kick ids falls through without effect.
     */
    private suspend fun handleSocketEvent(eventType: Int, body: ByteArray?) {
        when (eventType) {
            SocketEvents.KICK.id -> {
                removeFromMeeting()
            }

            SocketEvents.KICK_ALL.id -> {
                removeFromMeeting()
            }
        }

    }

    override fun onInitialize() {
        super.onInitialize()
    }

    /**
     * The internal emitter hears onMeetingEnded before the room-node socket is disconnected. The
     * other socket is cleared in a launched coroutine, so that clear may finish after
     * onRemovedFromMeeting reaches the listeners.
     */
    internal fun removeFromMeeting() {
        DyteLogger.info("self::removed from meeting")
        internalEventsEmitter.dispatchEvent {
            it.onMeetingEnded()
        }
        roomNodeSocket.disconnect()
        scope.launch {
            ixtarixSocketService.clear()
        }
        dispatchEvent { it -> it.onRemovedFromMeeting() }
    }

    /**
     * Unlike disableAudio, this always updates the local flag and events itself, whether or not
     * the room is joined, and also clears the selected video device.
     */
    internal suspend fun disableVideo() {
        DyteLogger.info("DyteSelf.disableVideo")

        if (!MeetingCapabilities.isVideoSupported(meetingType)) {
            DyteLogger.info("DyteSelf::disableVideo::cannot disable video in a $meetingType")
            return
        }

        if (!self.isVideoEnabled()) {
            DyteLogger.info("DyteSelf::disableVideo::video is already disabled")
            return
        }

        mediaHandler?.muteSelfVideo()
        this.self.setVideoEnabled(false)
        this.self.setVideoDevice(null)
        dispatchEvent { it -> it.onVideoStateChanged(false) }
        participantController.refreshParticipant(self)

    }

    /**
     * The checks run in order: capability, already enabled, then preset permission for the current
     * self.type. The first one that fails only logs and returns.
     */
    internal suspend fun enableAudio() {
        DyteLogger.info("DyteSelf.enableAudio")

        if (!MeetingCapabilities.isAudioSupported(meetingType)) {
            DyteLogger.info("SelfController::enableAudio::cannot enable audio in a $meetingType")
            return
        }

        if (self.isAudioEnabled()) {
            DyteLogger.info("DyteSelf.enableAudio::already enabled")
            return
        }

        if (!canEnableAudio) {
            DyteLogger.info("DyteSelf.enableAudio::audio not allowed")
            return
        }

        DyteLogger.info("DyteSelf::enableAudio::room joined ? $roomJoined")
        // Before joining there is no server to ask, so the flag is set and announced here; after
        // joining, this method does not change the flag itself.
        if (!roomJoined) {
            self.setAudioEnabled(true)
            dispatchEvent { it -> it.onAudioStateChanged(true) }
            participantController.notifyParticipantUpdate(self)
            return
        }

        // Guests unmute the SFU handler but send no server request.
        mediaHandler?.unmuteSelfAudio()
        if (!isGuest)
            roomNodeSocket.sendRequest(OutboundSocketEvent.UN_MUTE_SELF_AUDIO, null)

    }

    /**
     * The flag is set before the handler unmutes and mediaUtils resumes video; both media calls
     * are skipped when their object is null.
     */
    internal suspend fun enableVideo() {
        DyteLogger.info("DyteSelf.enableVideo")

        if (!MeetingCapabilities.isVideoSupported(meetingType)) {
            DyteLogger.info("DyteSelf::enableVideo::cannot enable video in a $meetingType")
            return
        }

        if (self.isVideoEnabled()) {
            DyteLogger.info("DyteSelf.enableVideo::already enabled")
            return
        }

        if (!canEnableVideo) {
            DyteLogger.info("DyteSelf.enableVideo::not permitted")
            return
        }

        this.self.setVideoEnabled(true)
        mediaHandler?.unmuteSelfVideo()
        mediaUtils?.resumeVideo()
        dispatchEvent { it -> it.onVideoStateChanged(true) }
        participantController.refreshParticipant(self)
    }

    /**
     * Throws IllegalStateException both for meetings without audio and when mediaUtils is null; it
     * never returns an empty list for those cases.
     */
    internal fun getAudioDevices(): List<AudioDevice> {
        if (!MeetingCapabilities.isAudioSupported(meetingType)) {
            DyteLogger.warn("DyteSelf::getAudioDevices::audio devices not available in a $meetingType meeting")
            throw IllegalStateException("AudioDevices not available in a $meetingType meeting")
        }

        return mediaUtils?.getAudioDevices() ?: run {
            DyteLogger.debug("DyteSelf::getAudioDevices::mediaUtils is null")
            throw IllegalStateException("Failed to get AudioDevices")
        }
    }

    /**
     * Returns null instead of throwing when audio is unsupported or mediaUtils is null.
     */
    internal fun getSelectedAudioDevice(): AudioDevice? {
        if (!MeetingCapabilities.isAudioSupported(meetingType)) {
            DyteLogger.warn("DyteSelf::getSelectedAudioDevice::audio devices not available in a $meetingType meeting")
            return null
        }
        return mediaUtils?.getCurrentAudioDevice()
    }

    internal fun getSelectedVideoDevice(): DyteVideoDevice? {

        if (!MeetingCapabilities.isVideoSupported(meetingType)) {
            DyteLogger.warn("DyteSelf::getSelectedVideoDevice::video devices not available in a $meetingType meeting")
            return null
        }

        return mediaUtils?.getCurrentVideoDevice()
    }


    override fun onMeetingEnded() {
        super.onMeetingEnded()
    }

    /**
     * The property and the two getters below all return the same single DyteSelfParticipant
     * instance.
     */
    val selfParticipant: DyteSelfParticipant
        get() = self

    internal fun getSelfParticipant(): DyteSelfParticipant {
        return self
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    internal fun getSelfParticipantNode(): DyteSelfParticipant {
        return self
    }

    internal fun getParticipantSettings(): SelfPermissions {
        return participantInfo.presetInfo.permissions
    }

    override fun onRoomJoined() {
        super.onRoomJoined()
    }

    /**
     * Each denial event is sent only for a medium the meeting type supports, so an audio-only
     * meeting never reports a missing camera permission.
     */
    override fun onJoinRoom(webSocketJoinRoomModel: JoinRoomModel) {
        super.onJoinRoom(webSocketJoinRoomModel)
        if (MeetingCapabilities.isVideoSupported(meetingType) && !permissionController.hasPermission(
                PermissionType.CAMERA
            )
        ) {
            dispatchEvent { it.onCameraPermissionDenied() }
        }
        if (MeetingCapabilities.isAudioSupported(meetingType) && !permissionController.hasPermission(
                PermissionType.MICROPHONE
            )
        ) {
            dispatchEvent { it.onMicPermissionDenied() }
        }
    }

    /**
     * Throws when video is unsupported or when videoUtils is null or gives no view.
     */
    internal fun getSelfPreview(): VideoView {
        if (!MeetingCapabilities.isVideoSupported(meetingType)) {
            DyteLogger.warn("SelfController::getSelfPreview::cannot create selfPreview in a $meetingType meeting")
            throw IllegalStateException("SelfPreview not available in a $meetingType meeting")
        }
        return videoUtils?.getSelfVideoView() ?: run {
            DyteLogger.debug("SelfController::getSelfPreview::videoUtils is null")
            throw IllegalStateException("Failed to get SelfPreview")
        }
    }

    /**
     * Every event this class sends is followed by onSelfParticipantUpdated, so a single call such
     * as dispatchEvent for onAudioStateChanged reaches each listener twice.
     */
    override fun dispatchEvent(event: (MeetingOptionsSink) -> Unit) {
        super.dispatchEvent(event)
        super.dispatchEvent { it -> it.onSelfParticipantUpdated(getSelfParticipantNode()) }
    }

    /** Leaving the stage: self is off it, and media the preset no longer allows stops. */
    internal fun onStoppedPresenting() {
        // canEnableAudio and canEnableVideo read self.type, so this change alters what
        // refreshMediaState will allow; this method itself does not stop any media.
        self.setParticipantType(ParticipantType.OFF_STAGE)
        self.setStageStatus(ParticipantType.OFF_STAGE)
        dispatchEvent { it.onStageStatusUpdated(ParticipantType.OFF_STAGE) }
    }

    /**
     * Turns off whatever the preset no longer permits for the current self.type; each disable call
     * returns early when that medium is already off.
     */
    internal suspend fun refreshMediaState() {
        if (!canEnableAudio) disableAudio()
        if (!canEnableVideo) disableVideo()
    }

    fun audioPermissionGranted() = permissionController.hasPermission(PermissionType.MICROPHONE)

    fun videoPermissionGranted() = permissionController.hasPermission(PermissionType.CAMERA)

    internal fun getMediaHandler(): SfuUtils? {
        return mediaHandler
    }

    internal fun getVideoDevices(): List<DyteVideoDevice> {
        if (!MeetingCapabilities.isVideoSupported(meetingType)) {
            DyteLogger.debug("DyteSelf::getVideoDevices::video devices not available in a $meetingType meeting")
            throw IllegalStateException("Video devices not available in a $meetingType meeting")
        }
        return mediaUtils?.getVideoDevices() ?: run {
            DyteLogger.debug("DyteSelf::getVideoDevices::mediaUtils is null")
            throw IllegalStateException("Failed to get Video devices")
        }
    }

    /**
     * Accepted and rejected waitlist entries only notify listeners; no local flag or media changes
     * here.
     */
    override fun onWaitlistEntryAccepted() {
        DyteLogger.info("DyteSelf::onWaitlistEntryAccepted::")

        dispatchEvent { it.onWaitlistStatusChanged(WaitlistStatus.ACCEPTED) }
    }

    override fun onMeetingReconnected() {
        super.onMeetingReconnected()
    }

    internal fun isRoomJoined(): Boolean {
        return roomJoined
    }

    override fun onMeetingLeft() {
        super.onMeetingLeft()
    }

    /**
     * Unlike setVideoDevice, no permission or capability check runs here, and no listener event is
     * dispatched after the change.
     */
    internal fun setAudioDevice(dyteAudioDevice: AudioDevice) {

        DyteLogger.info("DyteSelf.setDevice.audio." + dyteAudioDevice.info.label)
        mediaUtils?.setAudioDevice(dyteAudioDevice)
    }

    /**
     * The selected device is read back from mediaUtils after the change; when that gives null,
     * listeners get a device built with CameraFacing.UNKNOWN.
     */
    internal fun setVideoDevice(dyteVideoDevice: DyteVideoDevice) {
        if (!canEnableVideo) {
            DyteLogger.info("DyteSelf.setDevice::not permitted")
            return
        }
        DyteLogger.info("DyteSelf.setDevice.video." + dyteVideoDevice.id)
        mediaUtils?.setVideoDevice(dyteVideoDevice)
        dispatchEvent {
            it.onVideoDeviceChanged(
                getSelectedVideoDevice() ?: DyteVideoDevice(
                    "",
                    CameraFacing.UNKNOWN
                )
            )
        }
    }

    override fun onWaitlistEntryRejected() {
        DyteLogger.info("DyteSelf::onWaitlistEntryRejected::")

        dispatchEvent { it.onWaitlistStatusChanged(WaitlistStatus.REJECTED) }
    }

    /**
     * Computed on every read from the preset and self.type, so a change of participant type
     * changes both answers at once.
     */
    val canEnableAudio: Boolean
        get() = getParticipantSettings().canProduceAudio(self.type)

    val canEnableVideo: Boolean
        get() = getParticipantSettings().canProduceVideo(self.type)

    internal fun setMediaHandler(sfuUtils: SfuUtils?) {
        this.mediaHandler = sfuUtils
    }

    /**
     * Returns quietly when audio is already off, and unlike the other toggles logs nothing in that
     * case.
     */
    internal suspend fun disableAudio() {
        DyteLogger.info("DyteSelf.disableAudio")

        if (!MeetingCapabilities.isAudioSupported(meetingType)) {
            DyteLogger.info("SelfController::disableAudio::cannot disable audio in a $meetingType")
            return
        }



        if (!self.isAudioEnabled()) {
            return
        }

        // The handler is muted before the roomJoined check, so both branches below start with
        // local media already muted.
        mediaHandler?.muteSelfAudio()

        // Before joining, the flag is cleared here; after joining, the PEER_MUTED handler clears
        // it once the server echoes the request.
        if (!roomJoined) {
            self.setAudioEnabled(false)
            dispatchEvent { it -> it.onAudioStateChanged(false) }
            participantController.notifyParticipantUpdate(self)
            return
        }

        // Guests send no server request, so after joining their audio flag is not cleared by this
        // method.
        if (isGuest) return

        roomNodeSocket.sendRequest(OutboundSocketEvent.MUTE_SELF_AUDIO, null)

    }

    /**
     * Set from outside this class; it affects only the audio paths, since the video toggles ignore
     * it.
     */
    internal fun setRoomJoined(roomJoined: Boolean) {
        this.roomJoined = roomJoined
    }
}
