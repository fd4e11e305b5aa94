/*
 * Manages one participant's WebRTC media in a call: it builds a send and a receive transport from
 * ICE server data, publishes local mic, camera and screen tracks as producers, and turns remote
 * producers into consumers linked to joined participants. Producers live in `producers` under
 * their OutboundAudioStats name. Consumers live in `consumers` under their id, with
 * `consumerPeerIds` (producer id to consumer id) and `consumerParticipants` (consumer id to
 * participant) kept alongside. init must run before setupTransports because it creates the
 * transport factory, and a send transport must exist before any share call can create a producer.
 * Producer and consumer events are collected on a single-threaded scope; close events update the
 * maps and notify the participant controller, while socket requests tell the server about pauses,
 * resumes and closes.
 */
package media

import api.TransportParams
import callstats.CallStatsClient
import codecs.OpusCodec
import controllers.ControllerContainer
import controllers.ParticipantType
import controllers.PermissionType
import media.edge.CloseConsumerRequest
import media.edge.CloseProducerRequest
import media.edge.ConsumerToggleRequest
import media.edge.LeaveRoomRequest
import media.edge.ProducerToggleRequest
import events.ParticipantIdEvent
import app.hive.HiveSFUSocketHandler
import io.evbenor.core.network.models.IceServerData
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import logging.SdkLogger as AppLogger
import metrics.StatsEvent
import participants.MeetingType
import participants.Participant
import participants.RoomParticipants
import signaling.SessionDescriptionRequest
import signaling.TransportRole
import stats.ConsumerEvent
import stats.ProducerEvent
import stats.TransportEvent
import transport.ConnectionState
import transport.Consumer
import transport.ConsumerFailure
import transport.ConsumerPayload
import transport.JsTransportConfig
import transport.JsTransportFactory
import transport.JsTransportOptions
import transport.ZalteVio
import transport.Producer
import transport.StreamIds
import webrtc.AudioTrack
import webrtc.IceServer
import webrtc.MediaKind
import webrtc.MediaStreamTrack
import webrtc.SdpType
import webrtc.StreamInfo
import webrtc.VideoEncoding
import webrtc.VideoStreamTrack
import io.evbenor.webrtc.SessionDescription
import kotlinx.coroutines.flow.FlowCollector
import observability.DyteLogger
import sfu.ProducerEvent as SfuProducerEvent

/**
 * Media manager that drives producers, consumers and transports for a call.
 */
class DyteHive(
  private val data: RoomParticipants,
  private var controllerContainer: ControllerContainer,
  private val socketHandler: HiveSFUSocketHandler,
  private val callStatsClient: CallStatsClient
) : MediaManager {

  /**
   * Set only by init. Both transport builders force-unwrap it inside their try, so building a
   * transport before init only logs an error and leaves the transport null.
   */
  private var jsTransportFactory: JsTransportFactory? = null
  /**
   * Every producer is created on this transport. It is null until createWebRtcTransportProd
   * succeeds and null again after cleanupTransport.
   */
  private var sendTransport: StreamIds? = null
  /**
   * Used by consumePeer and handleNewConsumer. The first throws when this is null or closed, and
   * the second silently returns.
   */
  private var recvTransport: StreamIds? = null

  /**
   * Set by init when permission, capability and media config all allow audio; refreshTracks and
   * unmuteSelfAudio can also fill it later.
   */
  private var audioTrack: AudioTrack? = null // for mic
  /**
   * Set by init under the same three-way check for video, or later by refreshTracks and
   * unmuteSelfVideo. shareCam copies this field, not its argument, onto the self participant.
   */
  private var videoTrack: VideoStreamTrack? = null // for cam
  /**
   * In the shown code this field is only ever cleared, by stopShareScreen.
   */
  private var screenShareTrack: VideoStreamTrack? = null
  /**
   * One dedicated thread, so work launched here (producer and consumer event collection, toggle
   * requests, producer closes) runs one piece at a time. The transport factory is also handed this
   * scope.
   */
  private val scope = CoroutineScope(newSingleThreadContext("DyteHive"))
  /**
   * Transport state events are forwarded on this separate default-dispatcher scope, so they don't
   * wait behind work on the single thread.
   */
  private val eventScope = CoroutineScope(Dispatchers.Default)
  /**
   * Keyed by consumer id. Entries are added in initConsumer and removed by handleCloseConsumer or
   * cleanupConsumersAll.
   */
  private val consumers = mutableMapOf<String, Consumer>()
  /**
   * Keyed by OutboundAudioStats name, for example MIC or CAM. At most one producer is tracked per
   * key; a new one overwrites the entry.
   */
  private val producers = mutableMapOf<String, Producer>()
  /**
   * Maps a remote producer id to the local consumer id. Callers reach it through getPeerIds, which
   * returns this same mutable map.
   */
  private val consumerPeerIds = mutableMapOf<String, String>()
  /**
   * Filled only when a consumer's peer id matches a joined participant. The pause, resume and
   * close handlers need an entry here and bail out without one.
   */
  private val consumerParticipants = hashMapOf<String, Participant>()
  /**
   * With no replay and no extra buffer, emit suspends until every current subscriber takes the
   * state, and states emitted with no subscriber are lost.
   */
  private val connectionStates: MutableSharedFlow<ConnectionState> = MutableSharedFlow(extraBufferCapacity = 0, replay = 0)
  /**
   * Locked by ProducerEventCollector around handleProducerClose, so two producer-close
   * renegotiations on this hive never overlap.
   */
  private val mutex = Mutex()

  override fun getSocketHandler(): HiveSFUSocketHandler {
    return socketHandler
  }

  /**
   * Returns the live map, so callers that change it change this object's state.
   */
  override fun getPeerIds(): MutableMap<String, String> {
    return consumerPeerIds
  }

  /**
   * First is the mic track and second the camera track; either is null when init did not create
   * it.
   */
  override fun getTracks(): Pair<AudioTrack?, VideoStreamTrack?> {
    return Pair(audioTrack, videoTrack)
  }

  /**
   * Returns the live map; resetVideoProducers removes from it directly.
   */
  private fun getProducersMap(): MutableMap<String, Producer> {
    return producers
  }

  /**
   * Publishing is refused before the room is joined. An on-stage participant in a webinar is
   * always allowed, whatever canEnableAudio says; anyone else falls back to canEnableAudio.
   * Example: joined, webinar, on stage, canEnableAudio false gives true.
   */
  private fun canPublishAudio(): Boolean {
    if (!controllerContainer.selfController.isRoomJoined()) {
      return false
    }
    if (
      controllerContainer.meetingInfo.meetingType == MeetingType.WEBINAR &&
      controllerContainer.selfController.selfParticipant.type == ParticipantType.ON_STAGE
    ) {
      return true
    }
    return controllerContainer.selfController.canEnableAudio
  }

  /**
   * Same rule as canPublishAudio, with canEnableVideo as the fallback.
   */
  private fun canPublishVideo(): Boolean {
    if (!controllerContainer.selfController.isRoomJoined()) {
      return false
    }
    if (
      controllerContainer.meetingInfo.meetingType == MeetingType.WEBINAR &&
      controllerContainer.selfController.selfParticipant.type == ParticipantType.ON_STAGE
    ) {
      return true
    }
    return controllerContainer.selfController.canEnableVideo
  }

  /**
   * Produces on the send transport and returns quietly when that transport is missing or closed.
   * Any exception from produce or the steps after it is only logged, so callers cannot tell
   * whether a producer was made. The onClose callback reaches handleProducer and runs when the
   * producer reports a close event.
   */
  private suspend fun createProducer(type: OutboundAudioStats, options: ZalteVio, onClose: () -> Unit) {
    AppLogger.info("DyteHive::createProducer::" + type.name)
    val transport = sendTransport
    if (transport == null) {
      AppLogger.info("DyteHive: cannot create producer, transport closed")
      return
    }
    if (transport.closed) {
      AppLogger.info("DyteHive: cannot create producer, transport closed")
      return
    }
    try {
      val producer = sendTransport!!.produce(options)
      AppLogger.info("DyteHive: got producer, " + producer.kind)

      // Launched rather than called, because handleProducer keeps collecting until the event flow
      // ends and would otherwise block this method.
      scope.launch {
        handleProducer(type, producer, onClose)
      }

      // Overwrites any entry under the same key. shareMic and shareCam first reuse an open
      // producer or remove a closed one before reaching here.
      producers[type.toString()] = producer
      callStatsClient.registerProducer(ProducerEvent(true, null, producer))
      // Only a Boolean true counts; a missing key or any other value skips the screen-share
      // notification.
      if (producer.appData["screenShare"] == true) {
        controllerContainer.participantController.onPeerScreenShareStarted(controllerContainer.selfController.selfParticipant)
      }
    } catch (e: Exception) {
      AppLogger.error("DyteHive: Create Producer Error for $type: $e")
    }
  }

  /**
   * Both map entries are dropped before the participant check, so a consumer without a participant
   * is still forgotten. Without the screenShare flag, a video close disables the peer's video and
   * any other close mutes the peer's audio. A screen-share video close clears the joined
   * participant's screen track, and a screen-share audio close notifies nothing.
   */
  private fun handleCloseConsumer(id: String) {
    val consumer = consumers[id]
    if (consumer == null) {
      AppLogger.warn("DyteHive::handleCloseConsumer::No consumer found for $id")
      return
    }
    val map = consumer.appData
    val participant = consumerParticipants[id]
    consumers.remove(consumer.id)
    consumerParticipants.remove(id)
    if (participant == null) {
      AppLogger.warn("DyteHive::handleCloseConsumer::No participant found for consumer id $id")
      return
    }
    // A null appData or a flag other than true is treated as camera or mic media.
    if (map == null || map["screenShare"] != true) {
      if (consumer.kind == MediaKind.Video) {
        controllerContainer.participantController.onPeerVideoDisabled(participant)
      } else {
        controllerContainer.participantController.onPeerAudioMuted(ParticipantIdEvent(participant.id))
      }
    } else if (consumer.kind == MediaKind.Video) {
      // When the participant is no longer joined, this returns; the consumer is already removed.
      val found = data.joined.firstOrNull { it.id == participant.id } ?: return
      found.screenShareTrack = null
      controllerContainer.participantController.onPeerScreenShareEnded(found)
    }
  }

  /**
   * Only events whose type is "close" are acted on. Collection runs on the single-threaded scope
   * until the consumer's event flow ends.
   */
  private fun handleConsumer(consumer: Consumer) {
    AppLogger.info("DyteHive::handleConsumer::" + consumer.kind.name)
    consumer.events.onEach { event ->
      if (event.type == "close") {
        handleCloseConsumer(consumer.id)
      }
    }.launchIn(scope)
  }

  /**
   * An event carrying an offer is renegotiated through handleProducerClose using the event's own
   * answer callback. Otherwise a "close" event runs onClose; the share methods pass lambdas that
   * block on a mute or stop call.
   */
  private suspend fun handleProducer(type: OutboundAudioStats, producer: Producer, onClose: () -> Unit) {
    producer.events.collect { event ->
      val offer = event.offer
      if (offer != null) {
        handleProducerClose(type, producer, offer, event.onAnswer)
      } else if (event.type == "close") {
        onClose()
      }
    }
  }

  /**
   * Sends the producer id with the publisher offer in a CloseProducerRequest and feeds the
   * server's description back as the answer. A null response, a null description or an SDP type
   * that parseSdpType rejects throws inside the try, so the error is logged and onAnswer is never
   * called.
   */
  private suspend fun handleProducerClose(
    type: OutboundAudioStats,
    producer: Producer,
    offer: StreamInfo,
    onAnswer: suspend (StreamInfo) -> Any?
  ) {
    val request = CloseProducerRequest(
      producer.id,
      SessionDescriptionRequest(TransportRole.PUBLISHER, offer.type.toString().lowercase(), offer.sdp)
    )
    try {
      val response = socketHandler.closeProducer(request)
      val description = response!!.description!!
      // Example: a description type of "ANSWER" lowercases to "answer" and becomes SdpType.Answer;
      // "bogus" gives null, and the force-unwrap throws.
      val answer = StreamInfo(parseSdpType(description.type)!!, description.sdp)
      onAnswer(answer)
    } catch (e: Exception) {
      AppLogger.error("DyteHive: Producer close error: $e")
    }
  }

  /**
   * Both transports feed the same connectionStates flow. launchIn returns at once, so this suspend
   * function does not wait on the transport.
   */
  private suspend fun observeTransport(transport: StreamIds, isRecvTransport: Boolean) {
    transport.events.onEach { event ->
      connectionStates.emit(event)
    }.launchIn(eventScope)
  }

  /**
   * A null consumer is ignored. The consumer is registered with call stats, watched for close,
   * stored, and its producer id is mapped to it. Retried consumers reach only this method, so they
   * get no consumerParticipants entry and no participant callbacks.
   */
  private fun initConsumer(consumer: Consumer?) {
    if (consumer == null) {
      return
    }
    AppLogger.info("DyteHive::initConsumer::" + consumer.kind.name)
    callStatsClient.registerConsumer(ConsumerEvent(true, null, consumer))
    handleConsumer(consumer)
    consumers[consumer.id] = consumer
    getPeerIds()[consumer.producerId] = consumer.id
  }

  /**
   * Builds an answer to the offer on the given transport, sends it to the server under the
   * subscriber role, and returns the same answer.
   */
  private suspend fun negotiate(transport: StreamIds, offer: StreamInfo): StreamInfo {
    val streamInfo = transport.createAnswer(offer)
    // Throws if the transport has no id yet.
    val transportId = transport.id!!
    socketHandler.renegotiateSessionDescription(
      SessionDescriptionRequest(TransportRole.SUBSCRIBER, streamInfo.type.toString().lowercase(), streamInfo.sdp)
    )
    return streamInfo
  }

  /**
   * The peer info is sent before ping stats start, so stats follow the identified peer.
   */
  private fun startCallStats() {
    callStatsClient.sendPeerInfo(StatsEvent(controllerContainer.meetingInfo.peerId()))
    callStatsClient.startPingStats(7000L)
  }

  /**
   * Matching is case-insensitive. Example: "PRANSWER" gives SdpType.Pranswer, while any text
   * outside the four names gives null.
   */
  private fun parseSdpType(type: String): SdpType? {
    return when (type.lowercase()) {
      "answer" -> SdpType.Answer
      "pranswer" -> SdpType.Pranswer
      "rollback" -> SdpType.Rollback
      "offer" -> SdpType.Offer
      else -> null
    }
  }

  /**
   * A null track is a no-op. An open mic producer keeps its sender: its track is swapped and it is
   * resumed. A closed one is removed and replaced by a new opus producer on the platform audio
   * stream, and that producer's close event mutes self audio.
   */
  override suspend fun shareMic(track: MediaStreamTrack?) {
    AppLogger.info("DyteHive: shareMic")
    if (track == null) {
      return
    }
    if (getProducersMap().containsKey(OutboundAudioStats.MIC.toString())) {
      AppLogger.info("DyteHive: Mic producer already exists")
      val producer = getProducersMap()[OutboundAudioStats.MIC.toString()]
      if (producer?.closed == false) {
        producer.replaceTrack(track)
        resumeMic()
        return
      } else {
        // The track is kept running. removeProducer leaves the map entry, and createProducer below
        // overwrites it.
        removeProducer(OutboundAudioStats.MIC.toString(), false)
      }
    }
    val codec = OpusCodec("opus", null)
    // A null audio stream throws here, and nothing in this method catches it.
    val stream = controllerContainer.platformUtilsProvider.mediaUtils.getAudioStream()!!
    val options = ZalteVio(track, stream, null, codec, false, null, null, null)
    AppLogger.info("DyteHive: creating mic producer")
    createProducer(OutboundAudioStats.MIC, options) {
      runBlocking { muteSelfAudio() }
    }
    AppLogger.info("DyteHive: Successfully created mic producer")
  }

  override suspend fun refreshTracks() {
    AppLogger.info("DyteHive::refreshTracks::")
    audioTrack = controllerContainer.platformUtilsProvider.mediaUtils.audioTrack
    videoTrack = controllerContainer.platformUtilsProvider.mediaUtils.videoTrack
  }

  /**
   * The cam producer is paused and the toggle reported only once the room is joined. The local
   * flag and listeners update either way. If pausing or the socket call throws, the method logs,
   * returns false and leaves the local state untouched.
   */
  override suspend fun muteSelfVideo(): Boolean {
    AppLogger.info("DyteHive::muteSelfVideo::")
    try {
      if (!controllerContainer.selfController.isRoomJoined()) {
        AppLogger.info("DyteHive: Room not joined, not pausing cam producer")
      } else {
        pauseCam()
        callStatsClient.sendVideoToggle(false)
      }
      controllerContainer.selfController.selfParticipant.videoEnabled = false
      controllerContainer.selfController.dispatchEvent { it.onVideoStateChanged(false) }
      return true
    } catch (e: Exception) {
      AppLogger.logException("DyteHive: Error on muting self video", e)
      return false
    }
  }

  /**
   * A null list triggers an API fetch. The send transport is built before the receive transport,
   * and the second starts only after the first call returns.
   */
  override suspend fun setupTransports(iceServers: List<IceServerData>?) {
    val servers = iceServers ?: controllerContainer.apiClient.getICEServers().iceServers
    createWebRtcTransportProd(null, servers)
    createWebRtcTransportRecv(null, servers)
  }

  /**
   * Returns at once when a connected send transport exists. ICE servers without a username, or
   * with a blank one, are dropped. Example: servers with usernames "u" and " " keep only the
   * first.
   */
  override suspend fun createWebRtcTransportProd(transportParams: TransportParams?, iceServers: List<IceServerData>) {
    val existing = sendTransport
    if (existing != null && existing.connected) {
      return
    }
    val iceList = ArrayList<IceServer>()
    val validServers = iceServers.filter { server ->
      val username = server.username
      username != null && !username.isBlank()
    }
    for (data in validServers) {
      // Each kept server must carry a credential; this line is outside the try, so a null one
      // throws to the caller.
      iceList.add(IceServer(listOf(data.url), data.username!!, data.credential!!))
    }
    try {
      val factory = jsTransportFactory!!
      // The steps run initialize, observe, connect, register; the field is assigned last, so if
      // any step throws it keeps its earlier value.
      val transport = factory.createSendTransport(JsTransportConfig(iceList))
      transport.initialize()
      observeTransport(transport, false)
      transport.connect()
      callStatsClient.registerSendTransport(TransportEvent(true, null, transport))
      sendTransport = transport
    } catch (e: Exception) {
      AppLogger.error("DyteHive: Error on creating send transport: $e")
    }
    AppLogger.info("DyteHive: Send transport created with ID = " + sendTransport?.id)
  }

  /**
   * Same construction as the send transport, but it creates a receive transport and registers it
   * as such.
   */
  override suspend fun createWebRtcTransportRecv(transportParams: TransportParams?, iceServers: List<IceServerData>) {
    val existing = recvTransport
    if (existing != null && existing.connected) {
      return
    }
    val iceList = ArrayList<IceServer>()
    val validServers = iceServers.filter { server ->
      val username = server.username
      username != null && !username.isBlank()
    }
    for (data in validServers) {
      iceList.add(IceServer(listOf(data.url), data.username!!, data.credential!!))
    }
    try {
      val factory = jsTransportFactory!!
      val transport = factory.createRecvTransport(JsTransportConfig(iceList))
      transport.initialize()
      observeTransport(transport, true)
      transport.connect()
      callStatsClient.registerRecvTransport(TransportEvent(true, null, transport))
      recvTransport = transport
      // Producer-to-consumer entries from any earlier receive transport are dropped once the new
      // one is in place.
      getPeerIds().clear()
    } catch (e: Exception) {
      AppLogger.error("DyteHive: Error on creating recv transport: $e")
    }
    AppLogger.info("DyteHive: Recv Transport created with ID = " + recvTransport?.id)
  }

  /**
   * An unknown type is logged and ignored. Only stopTrack == true stops the track; null and false
   * leave it running. The close is launched on the scope and not awaited, and the map entry is not
   * removed here.
   */
  override fun removeProducer(type: String, stopTrack: Boolean?) {
    AppLogger.info("DyteHive::removeProducer::$type::stopTrack? $stopTrack")
    val producer = producers[type]
    if (producer == null) {
      AppLogger.info("DyteHive: Producer type = $type not found")
      return
    }
    if (stopTrack == true) {
      producer.track.stop()
    }
    scope.launch { producer.close(null) }
  }

  /**
   * Mirrors shareMic: an open cam producer gets the new track and is resumed, and a closed one is
   * removed first. A new producer uses VP8 with a single active encoding at full resolution (scale
   * 1.0) and screenShare set to false.
   */
  override suspend fun shareCam(track: MediaStreamTrack?) {
    AppLogger.info("DyteHive::shareCam::")
    if (track == null) {
      return
    }
    if (getProducersMap().containsKey(OutboundAudioStats.CAM.toString())) {
      val producer = getProducersMap()[OutboundAudioStats.CAM.toString()]
      if (producer?.closed == false) {
        producer.replaceTrack(track)
        resumeCam()
        return
      } else {
        removeProducer(OutboundAudioStats.CAM.toString(), null)
      }
    }
    ArrayList<VideoEncoding>()
    val encoding = VideoEncoding()
    encoding.active = true
    encoding.scaleResolutionDownBy = 1.0
    val codec = OpusCodec("VP8", null)
    val map = mapOf("screenShare" to false)
    val encodings = listOf(encoding)
    val stream = controllerContainer.platformUtilsProvider.mediaUtils.getVideoStream()!!
    val options = ZalteVio(track, stream, encodings, codec, false, null, null, map)
    createProducer(OutboundAudioStats.CAM, options) {
      runBlocking { muteSelfVideo() }
    }
    // The self participant is marked video-enabled and listeners are told even when createProducer
    // returned early or caught an error.
    controllerContainer.selfController.selfParticipant.videoEnabled = true
    controllerContainer.selfController.selfParticipant.videoTrack = videoTrack
    controllerContainer.selfController.dispatchEvent { it.onVideoStateChanged(true) }
  }

  /**
   * Unknown ids are logged and skipped, and one request carries the rest, even when that list is
   * empty. Local closing happens when the server call succeeds, or after a failure only if force
   * is true. Example: ids [a, b] with only a known, a failing server and force null closes
   * nothing.
   */
  suspend fun closeConsumers(ids: List<String>, force: Boolean?) {
    AppLogger.info("DyteHive::closeConsumers::")
    val toClose = ArrayList<String>()
    for (id in ids) {
      if (consumers[id] == null) {
        AppLogger.info("DyteHive: CloseConsumer: Consumer Id = $id not found")
      } else {
        toClose.add(id)
      }
    }
    val lock = Mutex()
    val shouldClose = try {
      val request = CloseConsumerRequest(toClose)
      lock.withLock {
        socketHandler.closeConsumer(request)
      }
      true
    } catch (e: Exception) {
      AppLogger.info("DyteHive: Error on Closing Consumer: $e")
      force == true
    }
    if (!shouldClose) {
      return
    }
    for (id in toClose) {
      val consumer = getConsumers()[id]
      getPeerIds().remove(consumer?.producerId)
      // Closing fires the consumer's close event, and handleCloseConsumer then removes the map
      // entries and notifies the participant controller.
      consumer?.close("Manually closed")
    }
  }

  /**
   * Fills the camera track if it is missing. When publishing is allowed, it launches shareCam if
   * no cam producer exists and otherwise resumes the existing one. The true result can therefore
   * come back before the producer exists. Local state and listeners update even when publishing is
   * refused.
   */
  override suspend fun unmuteSelfVideo(): Boolean {
    AppLogger.info("DyteHive: unmuteSelfVideo")
    try {
      if (videoTrack == null) {
        videoTrack = controllerContainer.platformUtilsProvider.mediaUtils.videoTrack
      }
      if (!canPublishVideo()) {
        AppLogger.info("DyteHive: Not allowed to publish, skipping cam producer create/resume")
      } else {
        if (!producers.containsKey(OutboundAudioStats.CAM.toString())) {
          scope.launch { shareCam(videoTrack) }
        } else {
          resumeCam()
        }
        callStatsClient.sendVideoToggle(true)
      }
      controllerContainer.selfController.selfParticipant.videoEnabled = true
      controllerContainer.selfController.selfParticipant.videoTrack = videoTrack
      controllerContainer.selfController.dispatchEvent { it.onVideoStateChanged(true) }
      return true
    } catch (e: Exception) {
      AppLogger.logException("DyteHive: Error on unmuting self video", e)
      return false
    }
  }

  /**
   * Runs on the UI thread and needs both a consumer and its participant. The server toggle (paused
   * = true) and the local pause are both launched and not awaited, so the try only covers building
   * the request and launching. Audio consumers trigger no participant callback.
   */
  override fun handlePauseConsumer(id: String) {
    controllerContainer.platformUtilsProvider.platformUtils.runOnUiThread {
      val consumer = consumers[id]
      if (consumer == null) {
        AppLogger.warn("DyteHive::handlePauseConsumer::No consumer found for $id")
        return@runOnUiThread
      }
      val participant = consumerParticipants[id]
      if (participant == null) {
        AppLogger.warn("DyteHive::handlePauseConsumer::No participant found for consumer id $id")
        return@runOnUiThread
      }
      // Audio is decided by the track's class, not by consumer.kind.
      val isAudio = consumer.track is AudioTrack
      try {
        val request = ConsumerToggleRequest(id, true)
        scope.launch {
          socketHandler.toggleConsumer(request)
        }
      } catch (e: Exception) {
        AppLogger.error("DyteHive: Error on pausing consumer $id: $e")
      }
      scope.launch { consumer.pause() }
      if (!isAudio) {
        val map = consumer.appData
        if (map == null || map["screenShare"] != true) {
          controllerContainer.participantController.onPeerVideoDisabled(participant)
        } else {
          // If the participant has left the joined list, the screen-share end is not announced.
          val found = data.joined.firstOrNull { it.id == participant.id } ?: return@runOnUiThread
          controllerContainer.participantController.onPeerScreenShareEnded(found)
        }
      }
    }
  }

  /**
   * Mirror of handlePauseConsumer, sending paused = false. Only video tracks notify: a camera
   * track re-enables the peer's video with that track, and a screen-share track is stored on the
   * joined participant and announced as started.
   */
  override fun handleResumeConsumer(id: String) {
    AppLogger.info("DyteHive::handleResumeConsumer::$id")
    controllerContainer.platformUtilsProvider.platformUtils.runOnUiThread {
      val consumer = consumers[id]
      if (consumer == null) {
        AppLogger.warn("DyteHive::handleResumeConsumer::No consumer found for $id")
        return@runOnUiThread
      }
      val participant = consumerParticipants[id]
      if (participant == null) {
        AppLogger.warn("DyteHive::handleResumeConsumer::No participant found for consumer id $id")
        return@runOnUiThread
      }
      val isVideo = consumer.track is VideoStreamTrack
      try {
        val request = ConsumerToggleRequest(id, false)
        scope.launch {
          socketHandler.toggleConsumer(request)
        }
      } catch (e: Exception) {
        AppLogger.error("DyteHive: Error on resuming consumer $id: $e")
      }
      scope.launch { consumer.resume() }
      if (isVideo) {
        val map = consumer.appData
        if (map == null || map["screenShare"] != true) {
          AppLogger.info("DyteHive::handleResumeConsumer::camTrack")
          controllerContainer.participantController.onPeerVideoEnabled(participant, consumer.track as VideoStreamTrack)
        } else {
          AppLogger.info("DyteHive::handleResumeConsumer::screenShare")
          val found = data.joined.firstOrNull { it.id == participant.id } ?: return@runOnUiThread
          found.screenShareTrack = consumer.track as VideoStreamTrack
          controllerContainer.participantController.onPeerScreenShareStarted(found)
        }
      }
    }
  }

  /**
   * Passes a null stopTrack, so the camera track keeps running.
   */
  fun disableCam() {
    AppLogger.info("DyteHive::disableCam::")
    removeProducer(OutboundAudioStats.CAM.toString(), null)
  }

  /**
   * Passes a null stopTrack, so the mic track keeps running.
   */
  fun disableMic() {
    AppLogger.info("DyteHive::disableMic::")
    removeProducer(OutboundAudioStats.MIC.toString(), null)
  }

  /**
   * Closes the screen video producer first, then the screen audio producer; a missing one is only
   * logged.
   */
  fun disableScreenShare() {
    AppLogger.info("DyteHive::disableScreenShare::")
    removeProducer(OutboundAudioStats.SCREENSHARE_VIDEO.toString(), null)
    removeProducer(OutboundAudioStats.SCREENSHARE_AUDIO.toString(), null)
  }

  /**
   * Media utils are initialized and the transport factory is created on the single-threaded scope
   * before call stats start. A local track is created only when permission, controller capability
   * and meeting media config all allow it. Example: camera permission granted and canEnableVideo
   * true, but mediaConfig.videoEnabled false, gives no video track.
   */
  override fun init() {
    val listener = ParticipantMetadata()
    controllerContainer.platformUtilsProvider.mediaUtils.init()
    jsTransportFactory = JsTransportFactory(JsTransportOptions(), scope, listener)
    startCallStats()
    CoroutineScope(Dispatchers.Default).launch {
      ApiService.events.collect { }
    }
    val mediaConfig = controllerContainer.meetingInfo.mediaConfig
    if (
      controllerContainer.permissionController.hasPermission(PermissionType.CAMERA) &&
      controllerContainer.selfController.canEnableVideo &&
      mediaConfig.videoEnabled
    ) {
      AppLogger.info("DyteHive: init: creating video track")
      videoTrack = controllerContainer.platformUtilsProvider.mediaUtils.createVideoTrack()
      controllerContainer.selfController.selfParticipant.videoTrack = videoTrack
      controllerContainer.selfController.selfParticipant.videoEnabled = true
    } else {
      AppLogger.info("DyteHive: init with no camera")
    }
    if (
      controllerContainer.permissionController.hasPermission(PermissionType.MICROPHONE) &&
      controllerContainer.selfController.canEnableAudio &&
      mediaConfig.audioEnabled
    ) {
      AppLogger.info("DyteHive: init: creating audio track")
      audioTrack = controllerContainer.platformUtilsProvider.mediaUtils.createAudioTrack()
      controllerContainer.selfController.selfParticipant.audioEnabled = true
    } else {
      AppLogger.info("DyteHive: init with no microphone")
    }
  }

  /**
   * Closes both transports and nulls them, so the next build creates fresh ones. The producer and
   * consumer maps are left unchanged.
   */
  override suspend fun cleanupTransport() {
    sendTransport?.close()
    recvTransport?.close()
    sendTransport = null
    recvTransport = null
    AppLogger.info("DyteHive: Transports are closed")
  }

  /**
   * Throws an Error, not an Exception, when no open receive transport exists, so a caller catching
   * only Exception won't catch it. A failed consumePeer call is logged and leaves nothing to
   * await. Each deferred is awaited in order; ConsumerFailure results are collected for one retry,
   * and other errors are only logged.
   */
  override suspend fun consumePeer(peerId: String) {
    AppLogger.info("DyteHive::consumePeer::$peerId")
    if (recvTransport == null || recvTransport!!.closed) {
      throw Error("Receiving transport not connected")
    }
    val list = ArrayList<CompletableDeferred<Consumer>>()
    try {
      list.addAll(recvTransport!!.consumePeer(peerId, emptyMap()))
    } catch (e: Exception) {
      AppLogger.logException("DyteHive: Error on consuming peer", e)
    }
    val failed = ArrayList<ConsumerFailure>()
    for (deferred in list) {
      try {
        val consumer = deferred.await()
        // A consumer whose peer is not among the joined participants is still registered by
        // initConsumer, but without a participant entry.
        val participant = data.joined.firstOrNull { it.id == consumer.peerId }
        if (participant != null) {
          if (consumer.track.kind == MediaKind.Video) {
            val map = consumer.appData
            // A non-Boolean flag counts as not screen share.
            if ((map?.get("screenShare") as? Boolean) == true) {
              val found = data.joined.firstOrNull { it.id == participant.id }
              if (found != null) {
                found.screenShareTrack = consumer.track as VideoStreamTrack
                controllerContainer.participantController.onPeerScreenShareStarted(found)
              }
            } else {
              // The consumer's own paused flag decides the state here, while handleNewConsumer
              // reads the payload's flag.
              participant.videoEnabled = !consumer.paused
              participant.videoTrack = consumer.track as VideoStreamTrack
              if (participant.videoEnabled) {
                controllerContainer.participantController.onPeerVideoEnabled(participant, participant.videoTrack!!)
              } else {
                controllerContainer.participantController.onPeerVideoDisabled(participant)
              }
            }
          } else {
            // Screen-share audio consumers change no participant state.
            val map = consumer.appData
            if ((map?.get("screenShare") as? Boolean) != true) {
              participant.audioEnabled = !consumer.paused
              if (participant.audioEnabled) {
                controllerContainer.participantController.onPeerAudioUnmuted(ParticipantIdEvent(participant.id))
              } else {
                controllerContainer.participantController.onPeerAudioMuted(ParticipantIdEvent(participant.id))
              }
            }
          }
          consumerParticipants[consumer.id] = participant
        }
        initConsumer(consumer)
      } catch (e: Exception) {
        if (e is ConsumerFailure) {
          failed.add(e)
        } else {
          AppLogger.error("DyteHive: Unknown error on consume peer: $e")
        }
      }
    }
    // Retries all collected failures at once; the retry is called even when the list is empty.
    // Retried consumers go through initConsumer only.
    val retried = recvTransport!!.retryConsume(failed)
    for (deferred in retried) {
      try {
        initConsumer(deferred.await())
      } catch (e: Exception) {
        if (e is ConsumerFailure) {
          AppLogger.error("DyteHive: Consumer creation failed second time")
        } else {
          AppLogger.error("DyteHive: Unknown error on consume peer: $e")
        }
      }
    }
  }

  /**
   * Mutes audio and video first, while the room is still joined, so producers are paused and the
   * server told. Then the transports close, stats stop, and the leave request is sent last. A
   * missing or unsuccessful response is only logged, and the maps are not cleared here.
   */
  override suspend fun leaveCall() {
    AppLogger.info("DyteHive::leaveCall::")
    muteSelfAudio()
    muteSelfVideo()
    cleanupTransport()
    callStatsClient.stopPingStats()
    callStatsClient.sendDisconnect()
    val request = LeaveRoomRequest(false)
    try {
      val response = socketHandler.leaveRoom(request)
      if (response?.success != true) {
        AppLogger.warn("DyteHive: Weird state on peer closed, should not happen")
      }
    } catch (e: Exception) {
      AppLogger.error("DyteHive: Error on sending leave room request: $e")
    }
  }

  /**
   * Delegates with a one-element list, so force has the same meaning as in closeConsumers.
   */
  override suspend fun closeConsumer(id: String, force: Boolean?) {
    AppLogger.info("DyteHive::closeConsumer::$id")
    closeConsumers(listOf(id), force)
  }

  /**
   * A no-op when no mic producer exists or it is already paused. The producer is paused locally
   * before the server is told.
   */
  override suspend fun pauseMic() {
    AppLogger.info("DyteHive::pauseMic::")
    val producer = getProducersMap()[OutboundAudioStats.MIC.toString()]
    if (producer == null) {
      AppLogger.info("DyteHive: PauseMic: could not find mic producer")
      return
    }
    if (producer.paused) {
      AppLogger.info("DyteHive: PauseMic: mic producer already paused")
      return
    }
    producer.pause()
    socketHandler.toggleProducer(ProducerToggleRequest(producer.id, true))
  }

  /**
   * Unlike pauseMic, there is no already-paused check, so the server toggle is sent on every call.
   */
  suspend fun pauseCam() {
    AppLogger.info("DyteHive::pauseCam::")
    val producer = getProducersMap()[OutboundAudioStats.CAM.toString()]
    if (producer == null) {
      AppLogger.info("DyteHive: PauseCam: could not find cam producer")
      return
    }
    producer.pause()
    socketHandler.toggleProducer(ProducerToggleRequest(producer.id, true))
  }

  /**
   * Same flow as muteSelfVideo, and it also pushes a participant update for self.
   */
  override suspend fun muteSelfAudio(): Boolean {
    AppLogger.info("DyteHive::muteSelfAudio::")
    try {
      if (!controllerContainer.selfController.isRoomJoined()) {
        AppLogger.info("DyteHive: Room not joined, not pausing mic producer")
      } else {
        pauseMic()
        callStatsClient.sendAudioToggle(false)
      }
      controllerContainer.selfController.selfParticipant.audioEnabled = false
      controllerContainer.selfController.dispatchEvent { it.onAudioStateChanged(false) }
      controllerContainer.participantController.notifyParticipantUpdate(controllerContainer.selfController.selfParticipant)
      return true
    } catch (e: Exception) {
      AppLogger.logException("DyteHive: Error on muting self audio", e)
      return false
    }
  }

  /**
   * Like pauseCam, there is no state check; the resume and the server toggle are sent on every
   * call.
   */
  suspend fun resumeCam() {
    AppLogger.info("DyteHive::resumeCam::")
    val producer = getProducersMap()[OutboundAudioStats.CAM.toString()]
    if (producer == null) {
      AppLogger.info("DyteHive: ResumeCam: could not find cam producer")
      return
    }
    producer.resume()
    socketHandler.toggleProducer(ProducerToggleRequest(producer.id, false))
  }

  /**
   * Returns silently when no open receive transport exists. State comes from the payload's appData
   * and paused flag, not from the consumer's. A ConsumerFailure gets one retry, and the retried
   * consumer is only registered. Example: payload.paused null gives videoEnabled true.
   */
  override suspend fun handleNewConsumer(payload: ConsumerPayload) {
    if (recvTransport == null || recvTransport!!.closed) {
      return
    }
    AppLogger.info("DyteHive::handleNewConsumer::")
    try {
      val consumer = recvTransport!!.consume(payload).await()
      val participant = data.joined.firstOrNull { it.id == consumer.peerId }
      if (participant != null) {
        if (consumer.track.kind == MediaKind.Video) {
          val map = payload.appData
          if ((map?.get("screenShare") as? Boolean) == true) {
            val found = data.joined.firstOrNull { it.id == participant.id }
            if (found != null) {
              found.screenShareTrack = consumer.track as VideoStreamTrack
              controllerContainer.participantController.onPeerScreenShareStarted(found)
            }
          } else {
            participant.videoEnabled = payload.paused != true
            participant.videoTrack = consumer.track as VideoStreamTrack
            if (participant.videoEnabled) {
              controllerContainer.participantController.onPeerVideoEnabled(participant, participant.videoTrack!!)
            } else {
              controllerContainer.participantController.onPeerVideoDisabled(participant)
            }
          }
        } else {
          val map = payload.appData
          if ((map?.get("screenShare") as? Boolean) != true) {
            participant.audioEnabled = payload.paused != true
            if (participant.audioEnabled) {
              controllerContainer.participantController.onPeerAudioUnmuted(ParticipantIdEvent(participant.id))
            } else {
              controllerContainer.participantController.onPeerAudioMuted(ParticipantIdEvent(participant.id))
            }
          }
        }
        consumerParticipants[consumer.id] = participant
      }
      initConsumer(consumer)
    } catch (e: Exception) {
      if (e !is ConsumerFailure) {
        AppLogger.error("DyteHive: Unknown error on creating consumer: $e")
        return
      }
      val retried = recvTransport!!.retryConsume(listOf(e)).first()
      try {
        initConsumer(retried.await())
      } catch (retryError: Exception) {
        if (retryError is ConsumerFailure) {
          AppLogger.error("DyteHive: Failed to complete consumer creation task again")
        } else {
          AppLogger.error("DyteHive: Unknown error on creating consumer: $retryError")
        }
      }
    }
  }

  /**
   * A no-op when no mic producer exists or it is not paused, so it never sends a redundant resume.
   */
  suspend fun resumeMic() {
    AppLogger.info("DyteHive: ResumeMic")
    val producer = getProducersMap()[OutboundAudioStats.MIC.toString()]
    if (producer == null) {
      AppLogger.info("DyteHive: ResumeMic: could not find mic producer")
      return
    }
    if (!producer.paused) {
      AppLogger.info("DyteHive: ResumeMic: mic producer already resumed")
      return
    }
    producer.resume()
    socketHandler.toggleProducer(ProducerToggleRequest(producer.id, false))
  }

  /**
   * A null peerId selects every consumer. The ids are collected before closing so the map is not
   * walked while it changes, and force is true, so local closes happen even if the server request
   * fails.
   */
  override suspend fun cleanupConsumers(peerId: String?) {
    AppLogger.info("DyteHive::cleanupConsumers::$peerId")
    val list = ArrayList<String>()
    for (consumer in consumers.values) {
      if (peerId == null || consumer.peerId == peerId) {
        list.add(consumer.id)
      }
    }
    closeConsumers(list, true)
  }

  /**
   * Without a video track nothing is shared. The video producer uses VP8 with no encodings, and
   * its close event stops the screen share. The audio producer is created only when an audio track
   * is given, using opus with one encoding of bitrate priority 4.0, and its close callback does
   * nothing. Each call overwrites the screen-share entries.
   */
  suspend fun shareScreen(screenVideoTrack: MediaStreamTrack?, screenAudioTrack: MediaStreamTrack?) {
    AppLogger.info("DyteHive: shareScreen")
    if (screenVideoTrack == null) {
      return
    }
    val codec = OpusCodec("VP8", null)
    val map = mapOf("screenShare" to true)
    val stream = controllerContainer.platformUtilsProvider.mediaUtils.getVideoStream()!!
    val options = ZalteVio(screenVideoTrack, stream, null, codec, false, null, null, map)
    createProducer(OutboundAudioStats.SCREENSHARE_VIDEO, options) {
      runBlocking { stopShareScreen() }
    }
    if (screenAudioTrack == null) {
      return
    }
    val encoding = VideoEncoding()
    encoding.bitratePriority = 4.0
    val audioCodec = OpusCodec("opus", null)
    val audioMap = mapOf("screenShare" to true)
    val encodings = listOf(encoding)
    val audioStream = controllerContainer.platformUtilsProvider.mediaUtils.getAudioStream()!!
    val audioOptions = ZalteVio(screenAudioTrack, audioStream, encodings, audioCodec, false, null, null, audioMap)
    createProducer(OutboundAudioStats.SCREENSHARE_AUDIO, audioOptions) {
    }
  }

  /**
   * Mirror of unmuteSelfVideo for the mic; unlike muteSelfAudio, it sends no participant update.
   */
  override suspend fun unmuteSelfAudio(): Boolean {
    AppLogger.info("DyteHive: unmuteSelfAudio")
    try {
      if (audioTrack == null) {
        audioTrack = controllerContainer.platformUtilsProvider.mediaUtils.audioTrack
      }
      if (!canPublishAudio()) {
        AppLogger.info("DyteHive: Not allowed to publish, skipping mic producer create/resume")
      } else {
        if (!producers.containsKey(OutboundAudioStats.MIC.toString())) {
          scope.launch { shareMic(audioTrack) }
        } else {
          resumeMic()
        }
        callStatsClient.sendAudioToggle(true)
      }
      controllerContainer.selfController.selfParticipant.audioEnabled = true
      controllerContainer.selfController.dispatchEvent { it.onAudioStateChanged(true) }
      return true
    } catch (e: Exception) {
      AppLogger.logException("DyteHive: Error on unmuting self audio", e)
      return false
    }
  }

  /**
   * Closes the screen video producer and waits for it, unlike removeProducer, which only launches
   * the close. The screen audio producer is not touched. The platform screen share is cleared and
   * an end is announced for self.
   */
  suspend fun stopShareScreen() {
    screenShareTrack = null
    controllerContainer.selfController.selfParticipant.screenShareTrack = null
    val producer = producers[OutboundAudioStats.SCREENSHARE_VIDEO.toString()]
    producer?.close(null)
    controllerContainer.platformUtilsProvider.mediaUtils.clearScreenshare()
    controllerContainer.participantController.onPeerScreenShareEnded(controllerContainer.selfController.selfParticipant)
  }

  /**
   * Walks a copy, because close events feed handleCloseConsumer, which removes from consumers. All
   * three consumer maps are then cleared, so no stale lookups remain.
   */
  override suspend fun cleanupConsumersAll() {
    AppLogger.info("DyteHive::cleanupConsumers::")
    for (consumer in ArrayList(consumers.values)) {
      if (!consumer.closed) {
        consumer.close("disconnection cleanup")
      }
    }
    consumers.clear()
    consumerParticipants.clear()
    getPeerIds().clear()
    AppLogger.info("DyteHive::cleanupConsumers")
  }

  /**
   * Uses the given reason, or a default text when it is null. Producers already closed are
   * skipped, and the map is cleared afterwards.
   */
  override suspend fun cleanupProducers(reason: String?) {
    AppLogger.info("DyteHive::cleanupProducers::")
    for (producer in ArrayList(producers.values)) {
      if (!producer.closed) {
        if (reason != null) {
          producer.close(reason)
        } else {
          producer.close("disconnection cleanup")
        }
      }
    }
    producers.clear()
    AppLogger.info("DyteHive::cleanupProducers")
  }

  /**
   * The old cam entry is removed and its producer closed and awaited before shareCam runs, so
   * shareCam finds no entry and builds a new producer. The screen producer is removed without
   * stopping its track and replaced with a video-only share.
   */
  override suspend fun resetVideoProducers(camTrack: MediaStreamTrack?, screenTrack: MediaStreamTrack?) {
    AppLogger.info("DyteHive::resetVideoProducers::")
    if (camTrack != null) {
      getProducersMap().remove(OutboundAudioStats.CAM.toString())?.close(null)
      shareCam(camTrack)
    }
    if (screenTrack == null) {
      return
    }
    removeProducer(OutboundAudioStats.SCREENSHARE_VIDEO.toString(), false)
    shareScreen(screenTrack, null)
  }

  /**
   * runBlocking holds the calling thread until the producer finishes switching; a missing cam
   * producer is only logged.
   */
  override fun switchCamera() {
    AppLogger.info("DyteHive::switchCamera::")
    val producer = getProducersMap()[OutboundAudioStats.CAM.toString()]
    if (producer == null) {
      AppLogger.info("DyteHive: SwitchCam: could not find cam producer")
      return
    }
    runBlocking { producer.switchCamera() }
  }

  /**
   * Returns the live map keyed by consumer id.
   */
  override fun getConsumers(): MutableMap<String, Consumer> {
    return consumers
  }

  /**
   * Returns the single shared flow; only subscribers active at emit time receive a state.
   */
  override fun getConnectionStates(): MutableSharedFlow<ConnectionState> {
    return connectionStates
  }


    /**
     * A callback that does nothing when invoked.
     */
    object NoOpAction : () -> Unit {
        override fun invoke() {}
    }

    /**
     * A suspend function object that closes its producer with a null reason and ignores the scope
     * argument.
     */
    private class RemoveProducerCoroutine constructor(
        private val producer: Producer
    ) : suspend (CoroutineScope) -> Unit {

        override suspend operator fun invoke(scope: CoroutineScope) {
            producer.close(null)
        }
    }

    /**
     * The track is cast to VideoStreamTrack, so using it with an audio producer throws a
     * ClassCastException.
     */
    class SwitchCameraCoroutine constructor(
        private val producer: Producer
    ) : suspend (CoroutineScope) -> Unit {

        override suspend operator fun invoke(scope: CoroutineScope) {
            (producer.track as VideoStreamTrack).switchCamera()
        }
    }

    /**
     * Calls stopResumed on its consumer and ignores the scope argument.
     */
    private class ResumeConsumerStopCoroutine constructor(
        private val consumer: Consumer
    ) : suspend (CoroutineScope) -> Unit {

        override suspend operator fun invoke(scope: CoroutineScope) {
            consumer.stopResumed()
        }
    }

    /**
     * Calls stopPaused on its consumer and ignores the scope argument.
     */
    private class PauseConsumerStopCoroutine constructor(
        private val consumer: Consumer
    ) : suspend (CoroutineScope) -> Unit {

        override suspend operator fun invoke(scope: CoroutineScope) {
            consumer.stopPaused()
        }
    }

    /**
     * Runs disableMic on the given hive, which keeps the mic track running.
     */
    private class ShareMicDisconnectCoroutine constructor(
        private val hive: DyteHive
    ) : suspend (CoroutineScope) -> Unit {

        override suspend operator fun invoke(scope: CoroutineScope) {
            hive.disableMic()
        }
    }

    /**
     * Runs disableCam on the given hive, which keeps the camera track running.
     */
    private class ShareCamDisconnectCoroutine constructor(
        private val hive: DyteHive
    ) : suspend (CoroutineScope) -> Unit {

        override suspend operator fun invoke(scope: CoroutineScope) {
            hive.disableCam()
        }
    }

    /**
     * Runs disableScreenShare on the given hive, closing the screen video and audio producers.
     */
    private class ShareScreenDisconnectCoroutine constructor(
        private val hive: DyteHive
    ) : suspend (CoroutineScope) -> Unit {

        override suspend operator fun invoke(scope: CoroutineScope) {
            hive.disableScreenShare()
        }
    }

    /**
     * Runs the same handleProducer collection that createProducer launches, with the given type
     * and callback.
     */
    private class CreateProducerCoroutine constructor(
        private val hive: DyteHive,
        private val type: OutboundAudioStats,
        private val producer: Producer,
        private val callback: () -> Unit
    ) : suspend (CoroutineScope) -> Unit {

        override suspend operator fun invoke(scope: CoroutineScope) {
            hive.handleProducer(type, producer, callback)
        }
    }

    /**
     * Sends the prepared toggle request; whether it pauses depends on the flag the request was
     * built with.
     */
    private class PauseConsumerCoroutine constructor(
        private val hive: DyteHive,
        private val request: ConsumerToggleRequest
    ) : suspend (CoroutineScope) -> Unit {

        override suspend operator fun invoke(scope: CoroutineScope) {
            hive.socketHandler.toggleConsumer(request)
        }
    }

    /**
     * Same body as PauseConsumerCoroutine; the request's flag alone decides the direction.
     */
    private class ResumeConsumerCoroutine constructor(
        private val hive: DyteHive,
        private val request: ConsumerToggleRequest
    ) : suspend (CoroutineScope) -> Unit {

        override suspend operator fun invoke(scope: CoroutineScope) {
            hive.socketHandler.toggleConsumer(request)
        }
    }

    /**
     * A collector for SFU producer events; every emitted value goes to handleEvent. Close events
     * remove the producer's entry under its type name and run the callback.
     */
    private class ProducerEventCollector constructor(
        private val producer: Producer,
        private val hive: DyteHive,
        private val type: OutboundAudioStats,
        private val callback: () -> Unit
    ) : FlowCollector<SfuProducerEvent> {

        suspend fun handleEvent(event: SfuProducerEvent) {
            // Events other than "close" and "trackended" are ignored.
            when (event.name) {
                "close" -> {
                    // A close with no payload skips renegotiation and only forgets the producer
                    // and runs the callback.
                    if (event.payload == null) {
                        hive.producers.remove(type.toString())
                        callback()
                        return
                    }

                    // The payload must be a map holding "offerSdp" and "callback" of the cast
                    // types; otherwise a cast fails with an exception and the entry is not
                    // removed.
                    val recordTelemetry =
                        event.payload as Map<*, *>

                    val offerSdp = recordTelemetry.get(
                        "offerSdp"
                    ) as SessionDescription
                    @Suppress("UNCHECKED_CAST") val createOffer =
                        recordTelemetry.get("callback") as (
                        suspend (answer: SessionDescription) -> (
                            Any
                            )
                        )
                    // A missing or non-String reason falls back to a fixed text.
                    val reason = recordTelemetry.get(
                        "reason"
                    ) as? String ?: "Reason not provided peepoSad"
                    DyteLogger.info(
                        "DyteHive: Producer Id = ${producer.id} " +
                            "closed with reason: $reason"
                    )

                    // Holding the hive's mutex means a second close waits until this renegotiation
                    // has finished.
                    hive.mutex.withLock {
                        hive.handleProducerClose(
                            type,
                            producer,
                            offerSdp,
                            createOffer
                        )
                    }

                    // The entry is removed only after the renegotiation attempt returns;
                    // handleProducerClose logs its own failures, so removal still happens after a
                    // failed attempt.
                    hive.producers.remove(type.toString())
                    callback()
                }
                "trackended" -> {
                    DyteLogger.info(
                        "DyteHive: Producer Trackended for $type"
                    )
                    // A track ending on CAM or MIC is only logged. Other types, such as the
                    // screen-share producers, run the callback.
                    when (type) {
                        OutboundAudioStats.CAM -> {
                            return
                        }
                        OutboundAudioStats.MIC -> {
                            return
                        }
                        else -> {
                            callback()
                        }
                    }
                }
            }
        }

        /**
         * Each emitted event is handled in turn, because handleEvent is awaited before emit
         * returns.
         */
        override suspend fun emit(value: SfuProducerEvent) {
            handleEvent(value)
        }
    }
}
