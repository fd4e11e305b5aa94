package app.meeting

import android.app.Activity
import listeners.MeetingController
import listeners.MeetingOptionsSink
import listeners.RoomEventListener
import controllers.PermissionType
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertNotEquals
import org.junit.Assert.fail
import listeners.ParticipantEventsListener
import listeners.WaitlistListener
import participants.DyteMeetingInfo
import participants.Participant
import participants.WaitlistStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import controllers.UiState
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import support.Meeting
import media2.AndroidUtilsProvider
import waitlist.WaitlistedParticipant
import java.util.concurrent.CopyOnWriteArrayList

/** A meeting over the room node, from MeetingClient, against the meeting server stand-in. */
@RunWith(RobolectricTestRunner::class)
class MeetingClientTest {

    private val platforms = HashMap<MeetingClient, AndroidUtilsProvider>()

    /** Every client of a test leaves, so the next test's room starts empty. */
    @org.junit.After
    fun leave() {
        platforms.keys.forEach { it.release() }
        Meeting.waitFor("everyone to leave") { Meeting.server.connectedPeers() == 0 }
    }

    private fun client(): MeetingClient {
        val platform = AndroidUtilsProvider(Robolectric.buildActivity(Activity::class.java).setup().get())
        return MeetingClient(platform).also { platforms[it] = platform }
    }

    /** Records what a participant's app hears. */
    class Heard : MeetingOptionsSink, ParticipantEventsListener, WaitlistListener, RoomEventListener, listeners.RecordingEventsListener {
        val said = CopyOnWriteArrayList<String>()
        val waiting = CopyOnWriteArrayList<WaitlistedParticipant>()
        override fun onWaitlistStatusChanged(status: WaitlistStatus) { said += "waitlist $status" }
        override fun onAudioStateChanged(enabled: Boolean) { said += "audio $enabled" }
        override fun onRemovedFromMeeting() { said += "removed" }
        override fun onRoomMessage(type: String, payload: Map<String, Any>) { said += "message $type $payload" }
        override fun onParticipantJoin(participant: Participant) { said += "joined ${participant.name}" }
        override fun onParticipantLeave(participant: Participant) { said += "left ${participant.name}" }
        override fun onParticipantPinned(participant: Participant) { said += "pinned ${participant.name}" }
        override fun onActiveSpeakerChanged(participant: Participant) { said += "speaking ${participant.name}" }
        override fun onPeerAdded(participant: WaitlistedParticipant) { waiting += participant }
        override fun onMicPermissionDenied() { said += "mic denied" }
        override fun onCameraPermissionDenied() { said += "camera denied" }
        override fun onActiveParticipantsChanged(active: List<Participant>) { said += "grid ${active.map { it.name }.sorted()}" }
        override fun onMeetingRoomJoinFailed(exception: Exception) { said += "join failed" }
        override fun onMeetingRoomJoinCompleted() { said += "room joined" }
        override fun onMeetingInitFailed(exception: Exception) { said += "init failed" }
        override fun onBroadcastMessage(type: String, payload: Map<String, Any>) { said += "broadcast $type $payload" }
        override fun onAllParticipantsUpdated(participants: List<models.ChatParticipant>) { said += "members ${participants.map { it.name }}" }
        override fun onRecordingStarted() { said += "recording started" }
        override fun onRecordingEnded() { said += "recording ended" }
    }

    private fun listen(client: MeetingClient) = Heard().also {
        client.addSelfListener(it); client.addParticipantListener(it); client.addWaitlistListener(it); client.addRoomListener(it)
        client.addRecordingListener(it)
    }

    @Test
    fun overTheRoomNodeWithoutAWaitingRoomAStudentsMicrophoneIsSentButAListenersIsNot() {
        grantMedia()
        Meeting.server
        val (meena, kiran, ravi) = listOf("p-meena-rev", "p-kiran-rev", "p-ravi-rev").map { id ->
            client().also { c -> val joined = join(c, id); Meeting.waitFor("$id's join") { joined[0] } }
        }
        val raviId = ravi.getAudioModule().id
        Meeting.waitFor("his microphone sent") { seen("roomnode produce $raviId") == 1 }
        Meeting.waitFor("his microphone on at her end") { ravi.getAudioModule().audioEnabled && roster(meena).first { it.id == raviId }.audioEnabled }
        // the listener's preset may send nothing: he is not told to present and sends nothing
        val kiranId = kiran.getAudioModule().id
        assertEquals(listOf(1, 0), listOf(seen("roomnode createWebRtcTransport $kiranId"), seen("roomnode produce $kiranId")))
    }

    @Test
    fun aListenerWhoJoinsWithHisMicrophoneOffIsNotToldItIsOn() {
        val kiran = client(); val joined = join(kiran, "p-kiran-rev")
        Meeting.waitFor("his join") { joined[0] && kiran.getAudioModule().roomJoined }
        assertFalse(kiran.getAudioModule().isAudioOn)
    }

    /** The teacher joins the chemistry room, then lets the student in. */
    private fun classroom(): List<Pair<MeetingClient, Heard>> {
        Meeting.server
        val meena = client(); val meenaHeard = listen(meena)
        val meenaJoined = join(meena, "p-meena")
        Meeting.waitFor("the host's join") { meenaJoined[0] }
        val ravi = client(); val raviHeard = listen(ravi)
        val raviJoined = join(ravi, "p-ravi2")
        Meeting.waitFor("the waiting request") { meenaHeard.waiting.isNotEmpty() }
        meenaHeard.waiting.last().acceptWaitListedRequest()
        Meeting.waitFor("the student let in") { raviJoined[0] }
        Meeting.waitFor("the student in the roster") { meenaHeard.said.contains("joined Ravi Kumar") }
        Meeting.waitFor("his room join told") { raviHeard.said.contains("room joined") }
        return listOf(meena to meenaHeard, ravi to raviHeard)
    }

    private fun roster(client: MeetingClient) = client.getParticipantsModule().joined

    private fun join(client: MeetingClient, participant: String): BooleanArray {
        val joined = BooleanArray(2)
        client.init(DyteMeetingInfo(Meeting.token(participant)))
        client.joinRoom({ joined[0] = true }, { joined[1] = true })
        return joined
    }

    @Test
    fun theHostLetsAWaitingStudentInAndSeesHimJoin() {
        Meeting.server
        val meena = client()
        val roster = CopyOnWriteArrayList<String>()
        meena.addParticipantListener(object : ParticipantEventsListener {
            override fun onParticipantJoin(participant: Participant) { roster += participant.name }
        })
        val waiting = CopyOnWriteArrayList<WaitlistedParticipant>()
        meena.addWaitlistListener(object : WaitlistListener {
            override fun onPeerAdded(participant: WaitlistedParticipant) { waiting += participant }
        })
        val meenaJoined = join(meena, "p-meena")
        Meeting.waitFor("the host's join") { meenaJoined[0] }

        val ravi = client()
        val statuses = CopyOnWriteArrayList<WaitlistStatus>()
        ravi.addSelfListener(object : MeetingOptionsSink {
            override fun onWaitlistStatusChanged(status: WaitlistStatus) { statuses += status }
        })
        val raviJoined = join(ravi, "p-ravi2")
        Meeting.waitFor("the waiting request") { waiting.isNotEmpty() }
        assertEquals("Ravi Kumar", waiting[0].name)
        assertTrue(!raviJoined[0])

        waiting[0].acceptWaitListedRequest()
        Meeting.waitFor("the student let in") { raviJoined[0] }
        Meeting.waitFor("his acceptance told") { statuses.isNotEmpty() }
        assertEquals(listOf(WaitlistStatus.ACCEPTED), statuses)
        Meeting.waitFor("the student in the host's roster") { roster.contains("Ravi Kumar") }
    }

    @Test
    fun aRejectedStudentIsToldAndStaysOut() {
        Meeting.server
        val meena = client(); val meenaHeard = listen(meena)
        val meenaJoined = join(meena, "p-meena")
        Meeting.waitFor("the host's join") { meenaJoined[0] }
        val ravi = client(); val raviHeard = listen(ravi)
        val raviJoined = join(ravi, "p-ravi2")
        Meeting.waitFor("the waiting request") { meenaHeard.waiting.isNotEmpty() }
        meenaHeard.waiting[0].rejectWaitListedRequest()
        Meeting.waitFor("the refusal") { raviHeard.said.contains("waitlist REJECTED") }
        assertTrue(!raviJoined[0] && !raviJoined[1])
        assertTrue(roster(meena).none { it.name == "Ravi Kumar" })
    }

    @Test
    fun theHostMutesTheStudentAndHeUnmutesAgain() {
        val (meena, ravi) = classroom()
        assertTrue(meena.first.getAudioModule().canDoParticipantHostControls())
        assertFalse(ravi.first.getAudioModule().canDoParticipantHostControls())
        // Let in, his microphone went on as his preset allows.
        Meeting.waitFor("his microphone") { ravi.second.said.contains("audio true") }
        val student = roster(meena.first).first { it.name == "Ravi Kumar" }
        val updates = CopyOnWriteArrayList<Boolean>()
        student.participantController.addParticipantUpdateListener(student, object : listener.ParticipantUpdateListener {
            override fun onAudioUpdate(participant: waitlist.BaseParticipant) { updates += (participant as Participant).audioEnabled }
        })
        runBlocking { student.hostController.muteAudio(student.id) }
        Meeting.waitFor("the server's mute") { ravi.second.said.contains("audio false") }
        Meeting.waitFor("the host's view of him") { updates.contains(false) }
        ravi.first.getAudioModule().enableAudio()
        Meeting.waitFor("his microphone again") { ravi.second.said.count { it == "audio true" } == 2 }
        Meeting.waitFor("the host hearing him again") { updates.lastOrNull() == true && student.audioEnabled }
    }

    @Test
    fun theHostPinsTheStudentThenRemovesHim() {
        val (meena, ravi) = classroom()
        val student = roster(meena.first).first { it.name == "Ravi Kumar" }
        runBlocking { student.hostController.pinPeer(student.id) }
        Meeting.waitFor("the pin") { ravi.second.said.contains("pinned Ravi Kumar") && meena.second.said.contains("pinned Ravi Kumar") }
        runBlocking { student.hostController.unpinPeer() }
        Meeting.waitFor("no pin at either end") { meena.first.getParticipantsModule().pinned == null && ravi.first.getParticipantsModule().pinned == null }
        runBlocking { student.hostController.kickPeer(student.id) }
        Meeting.waitFor("the removal") { ravi.second.said.contains("removed") }
        Meeting.waitFor("the leave") { meena.second.said.contains("left Ravi Kumar") }
    }

    @Test
    fun speakersSpotlightAndRoomMessagesReachEveryone() {
        val (meena, ravi) = classroom()
        val studentId = ravi.first.getAudioModule().id
        runBlocking {
            Meeting.server.roomNode.pushToRoom("chemistry-doubts", "activeSpeaker", Json.parseToJsonElement("""{"peerId":"$studentId","volume":80}"""))
            Meeting.server.roomNode.pushToRoom("chemistry-doubts", "roomMessage", Json.parseToJsonElement(
                """{"payload":{"roomMessageType":"spotlight","currentTab":{"id":"$studentId","type":"screenshare"}}}"""))
            Meeting.server.roomNode.pushToRoom("chemistry-doubts", "roomMessage", Json.parseToJsonElement(
                """{"payload":{"type":"handRaise","payload":{"raised":true,"count":2,"nested":{"a":1}}}}"""))
        }
        Meeting.waitFor("the speaker") { meena.second.said.contains("speaking Ravi Kumar") }
        assertEquals(meena.first.getAudioModule().id, meena.first.getParticipantsModule().self?.id)
        val state = platforms[ravi.first]!!.getControllerContainer().uiStateHandler.state
        Meeting.waitFor("the spotlight") { (state.value as? UiState.TabChanged)?.id == studentId }
        Meeting.waitFor("the room message") { ravi.second.said.any { it.startsWith("message handRaise") } }
        assertTrue(ravi.second.said.contains("message handRaise {raised=true, count=2}"))
    }

    @Test
    fun theMeetingsDetailsComeFromTheTokenAndTheRestApi() {
        val (meena, ravi) = classroom()
        val meta = ravi.first.getMeetingModule()
        assertEquals("Chemistry doubt session", meta.getTitle())
        assertEquals("chemistry-doubts", meta.getRoomName())
        assertTrue(meta.isReady())
        assertEquals("Ravi Kumar", meta.participantName)
        // Robolectric grants nothing, so the join tells the app that camera and microphone are refused.
        Meeting.waitFor("the refusals told") { ravi.second.said.containsAll(listOf("camera denied", "mic denied")) }
    }

    @Test
    fun aTokenThatIsNotOneFailsInitAndJoin() {
        Meeting.server
        val client = client(); val heard = listen(client)
        val joined = BooleanArray(2)
        client.init(DyteMeetingInfo("not-a-token"))
        client.joinRoom({ joined[0] = true }, { joined[1] = true })
        Meeting.waitFor("the failure") { joined[1] }
        assertTrue(heard.said.contains("init failed"))
        assertFalse(joined[0])
    }

    @Test
    fun grantedPermissionsAreAskedOnceAndNotRefusedAtJoin() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA, android.Manifest.permission.BLUETOOTH_CONNECT)
        val (meena, ravi) = classroom()
        assertTrue(ravi.first.getAudioModule().hasMicrophonePermission())
        assertFalse(ravi.second.said.contains("mic denied"))
        val asked = CopyOnWriteArrayList<String>()
        // The platform polls for the answer on the main thread, so the request runs beside it.
        kotlinx.coroutines.GlobalScope.launch {
            platforms[ravi.first]!!.getControllerContainer().permissionController.requestPermissions(true, true,
                { asked += "granted" }, { asked += "denied" })
        }
        Meeting.waitFor("the answer") { asked.isNotEmpty() }
        assertEquals(listOf("granted"), asked)
        assertTrue(platforms[ravi.first]!!.getControllerContainer().permissionController.hasPermission(PermissionType.CAMERA))
    }

    @Test
    fun theGridShowsAPageOfPeersAndRefusesANegativePage() {
        val (meena, ravi) = classroom()
        meena.first.getParticipantsModule().setPage(0)
        Meeting.waitFor("the grid in ${meena.second.said}") { meena.second.said.contains("grid [Meena Iyer, Ravi Kumar]") }
        try {
            meena.first.getParticipantsModule().setPage(-1)
            fail("a negative page was taken")
        } catch (expected: IllegalArgumentException) {
        }
    }

    @Test
    fun aDroppedRoomNodeReconnectsUnderANewPeerIdAndJoinsTheRoomAgain() {
        val (meena, ravi) = classroom()
        val states = CopyOnWriteArrayList<String>()
        platforms[ravi.first]!!.getControllerContainer().socketController.addListener(object : MeetingController {
            override fun onDisconnected() { states += "disconnected" }
            override fun onReconnected() { states += "reconnected" }
            override fun onRejoin() { states += "rejoin" }
        })
        val oldId = ravi.first.getAudioModule().id
        val asked = meena.second.waiting.size
        Meeting.server.roomNode.dropSocket("chemistry-doubts", oldId)
        Meeting.waitFor("the rejoin in $states") { states.containsAll(listOf("disconnected", "reconnected", "rejoin")) }
        // both his sockets come back under his new peer id, and he joins the room again under it:
        // the waiting room asks the host anew, she lets him in and has him once, under that id
        Meeting.waitFor("his new waiting request") { meena.second.waiting.size > asked }
        val newId = ravi.first.getAudioModule().id
        Meeting.waitFor("his sockets under it") { seen("roomnode connect $newId") == 1 && seen("edge connect $newId") == 1 }
        meena.second.waiting.last().acceptWaitListedRequest()
        Meeting.waitFor("his room join again") { ravi.second.said.count { it == "room joined" } == 2 }
        Meeting.waitFor("him once in her roster, under his new id") { roster(meena.first).filter { it.name == "Ravi Kumar" }.map { it.id } == listOf(newId) }
        assertNotEquals(oldId, newId)
    }

    @Test
    fun aDroppedEdgeSocketReconnectsUnderANewPeerIdAndJoinsTheRoomAgain() {
        val (asha, ravi) = edgeClass()
        val states = CopyOnWriteArrayList<String>()
        platforms[ravi.first]!!.getControllerContainer().socketController.addListener(object : MeetingController {
            override fun onDisconnected() { states += "disconnected" }
            override fun onReconnected() { states += "reconnected" }
            override fun onRejoin() { states += "rejoin" }
        })
        val oldId = ravi.first.getAudioModule().id
        Meeting.server.dropEdgeSocket("physics-live", oldId)
        Meeting.waitFor("the rejoin in $states") { states.containsAll(listOf("disconnected", "reconnected", "rejoin")) }
        // he joins the room and its media again under his new peer id: she has him once, under that id
        Meeting.waitFor("his media join again") { seen("edge SELF_JOIN_COMPLETE ${ravi.first.getAudioModule().id}") == 1 }
        val newId = ravi.first.getAudioModule().id
        Meeting.waitFor("his microphone sent again") { seen("edge PRODUCE $newId") == 1 }
        Meeting.waitFor("him once in her roster, under his new id") { roster(asha.first).filter { it.name == "Ravi Kumar" }.map { it.id } == listOf(newId) }
        assertNotEquals(oldId, newId)
    }

    @Test
    fun overTheEdgeAnEndedMediaRoomIsJoinedAgain() {
        val (asha, ravi) = edgeClass()
        val raviId = ravi.first.getAudioModule().id
        runBlocking { Meeting.server.terminateMediaRoom("physics-live", "node moved") }
        Meeting.waitFor("his media join again") { seen("edge SELF_JOIN_COMPLETE $raviId") == 2 }
        Meeting.waitFor("his microphone sent again") { seen("edge PRODUCE $raviId") == 2 }
        Meeting.waitFor("her media join again") { seen("edge SELF_JOIN_COMPLETE ${asha.first.getAudioModule().id}") == 2 }
        Meeting.waitFor("him in her roster") { roster(asha.first).any { it.name == "Ravi Kumar" } }
    }

    @Test
    fun overTheEdgeAVideoThatStopsArrivingIsLoggedAsFrozen() {
        val (asha, ravi) = edgeClass()
        val teacher = roster(ravi.first).first { it.name == "Asha Rao" }
        Meeting.waitFor("her video at his end") { teacher.videoEnabled && teacher.videoTrack != null }
        asha.first.getVideoModule().disableVideo()
        // His call stats see her video's frames stop between two pings and the meeting's log ships the freeze.
        Meeting.waitFor("the freeze in the shipped logs") { Meeting.server.logBatches.any { "CallStats::video::pause" in it.toString() } }
    }

    @Test
    fun theCallStatsKeepTheConnectionsOutgoingBitrate() {
        val client = callstats.CallStatsClient()
        val source = object : media.StatsSource {
            override val id = "send"
            override suspend fun getStats() = listOf(to.o0_2.of(mapOf(7L to webrtc.AudioTrack()), emptyMap()))
        }
        val measurements = callstats.CallStatsMeasurements(client, client, kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Default))
        val stats = runBlocking { measurements.getProcessedStats(source, true, false) }
        assertEquals(1_000_000.0, stats.streamInfo.transportStats!!.availableOutgoingBitrate)
    }

    private fun grantMedia() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA)

    private fun seen(what: String) = Meeting.server.seen.count { it == what }

    @Test
    fun overTheEdgeSocketAStudentWaitsAndTheClassSendsAndReceivesMedia() {
        grantMedia()
        Meeting.server
        val ravi3 = client(); val heard = listen(ravi3)
        join(ravi3, "p-ravi3")
        Meeting.waitFor("the waiting status") { heard.said.contains("waitlist WAITING") }
        val asha = client()
        val ashaJoined = join(asha, "p-asha")
        Meeting.waitFor("her join") { ashaJoined[0] }
        val ashaId = asha.getAudioModule().id
        Meeting.waitFor("her microphone and camera sent") { seen("edge PRODUCE $ashaId") == 2 }
        val ravi = client()
        val raviJoined = join(ravi, "p-ravi")
        Meeting.waitFor("his join") { raviJoined[0] }
        // The student may speak but not show video: his microphone alone is sent; he receives both of hers.
        Meeting.waitFor("his microphone sent") { seen("edge PRODUCE ${ravi.getAudioModule().id}") == 1 }
        val teacher = roster(ravi).first { it.name == "Asha Rao" }
        Meeting.waitFor("her video at his end") { teacher.videoEnabled && teacher.videoTrack != null }
        Meeting.waitFor("her microphone at his end") { teacher.audioEnabled }
        asha.getVideoModule().disableVideo()
        Meeting.waitFor("her video off at his end") { !teacher.videoEnabled }
        asha.leaveRoom()
        Meeting.waitFor("her leave") { seen("edge LEAVE_ROOM $ashaId") == 1 }
        // Leaving pauses her microphone first and only then tells the media room.
        val log = Meeting.server.seen.toList()
        assertTrue(log.lastIndexOf("edge TOGGLE_PRODUCER $ashaId") < log.indexOf("edge LEAVE_ROOM $ashaId"))
        Meeting.waitFor("her leave at his end") { roster(ravi).none { it.name == "Asha Rao" } }
    }

    @Test
    fun overTheRoomNodeTheTeachersCameraReachesTheStudentUntilSheTurnsItOff() {
        grantMedia()
        val (meena, ravi) = classroom()
        val meenaId = meena.first.getAudioModule().id
        Meeting.waitFor("her microphone and camera sent") { seen("roomnode produce $meenaId") == 2 }
        val teacher = roster(ravi.first).first { it.name == "Meena Iyer" }
        Meeting.waitFor("her camera at his end") { teacher.videoEnabled && teacher.videoTrack != null }
        Meeting.waitFor("his microphone sent") { seen("roomnode produce ${ravi.first.getAudioModule().id}") == 1 }
        meena.first.getVideoModule().disableVideo()
        Meeting.waitFor("her camera off at his end") { !teacher.videoEnabled }
        assertEquals(1, seen("roomnode closeProducer $meenaId"))
    }

    @Test
    fun anSsrcPastTheSignedRangeKeepsItsValue() {
        val params = """{"encodings":[{"ssrc":3000000000}]}"""
        val serializer = payloadmodels.WebRtcRtpParameters.serializer()
        assertEquals(params, Json.encodeToString(serializer, Json.decodeFromString(serializer, params)))
    }

    /** The teacher and then the student join the physics class over the edge socket, both with microphone on. */
    private fun edgeClass(): List<Pair<MeetingClient, Heard>> {
        grantMedia()
        Meeting.server
        val asha = client(); val ashaHeard = listen(asha)
        val ashaJoined = join(asha, "p-asha")
        Meeting.waitFor("her join") { ashaJoined[0] }
        val ravi = client(); val raviHeard = listen(ravi)
        val raviJoined = join(ravi, "p-ravi")
        Meeting.waitFor("his join") { raviJoined[0] }
        Meeting.waitFor("his microphone sent") { seen("edge PRODUCE ${ravi.getAudioModule().id}") == 1 }
        Meeting.waitFor("his microphone on") { ravi.getAudioModule().audioEnabled }
        return listOf(asha to ashaHeard, ravi to raviHeard)
    }

    @Test
    fun overTheEdgeTheHostMutesTheStudentPinsHimAndRemovesEveryone() {
        val (asha, ravi) = edgeClass()
        val student = roster(asha.first).first { it.name == "Ravi Kumar" }
        runBlocking { assertTrue(student.hostController.muteAudio(student.id) is Result.Success) }
        Meeting.waitFor("his microphone muted by her") { !ravi.first.getAudioModule().audioEnabled }
        Meeting.waitFor("his microphone off at her end") { !student.audioEnabled }
        runBlocking { student.hostController.pinPeer(student.id) }
        Meeting.waitFor("the pin at both ends") { asha.second.said.contains("pinned Ravi Kumar") && ravi.second.said.contains("pinned Ravi Kumar") }
        // A student may not remove anyone: the media room refuses and nothing is sent on.
        val teacher = roster(ravi.first).first { it.name == "Asha Rao" }
        runBlocking { assertTrue(teacher.hostController.kickPeer(teacher.id) is Result.Failure) }
        assertEquals(0, seen("edge KICK ${ravi.first.getAudioModule().id}"))
        asha.first.getParticipantsModule().kickAll()
        Meeting.waitFor("the class ended for him") { ravi.second.said.contains("removed") }
        // The media room first, then the room's socket.
        Meeting.waitFor("the room told") { seen("edge KICK_ALL ${asha.first.getAudioModule().id}") == 2 }
        assertFalse(asha.second.said.contains("removed"))
    }

    @Test
    fun overTheEdgeTheSecondPageShowsEachPeerOnceAndNotSelf() {
        val (asha, _) = edgeClass()
        val before = asha.second.said.size
        asha.first.getParticipantsModule().setPage(1)
        Meeting.waitFor("the second page") { asha.second.said.drop(before).any { it.startsWith("grid") } }
        assertEquals("grid [Ravi Kumar]", asha.second.said.drop(before).first { it.startsWith("grid") })
    }

    @Test
    fun overTheEdgeEveryoneHearsTheRecordingStartAndStop() {
        val (asha, ravi) = edgeClass()
        val recording = asha.first.getRecordingModule()
        recording.startRecording()
        Meeting.waitFor("the start at his end") { ravi.second.said.contains("recording started") }
        Meeting.waitFor("the start at her end") { recording.currentState() == controllers.RecordingState.RECORDING }
        recording.stopRecording()
        Meeting.waitFor("the stop at his end") { ravi.second.said.contains("recording ended") }
        assertEquals(controllers.RecordingState.IDLE, ravi.first.getRecordingModule().currentState())
    }

    @Test
    fun overTheRoomNodeTheHostsPresenceStartsAndStopsTheRecording() {
        val (meena, ravi) = classroom()
        Meeting.waitFor("the recording at her join") { seen("POST /v2/recordings") >= 1 }
        Meeting.waitFor("his recording state") { ravi.first.getRecordingModule().currentState() == controllers.RecordingState.RECORDING }
        meena.first.release()
        Meeting.waitFor("the recording stopped as she left") { Meeting.server.seen.any { it.startsWith("PUT /v2/recordings/") } }
        Meeting.waitFor("his recording state") { ravi.first.getRecordingModule().currentState() == controllers.RecordingState.IDLE }
    }

    @Test
    fun aLostNetworkIsToldAsADisconnection() {
        val (meena, ravi) = classroom()
        val states = CopyOnWriteArrayList<String>()
        platforms[ravi.first]!!.getControllerContainer().socketController.addListener(object : MeetingController {
            override fun onDisconnected() { states += "disconnected" }
        })
        io.webrtc.NetworkMonitor.getInstance().notifyConnectionTypeChanged(io.webrtc.NetworkMonitor.ConnectionType.CONNECTION_WIFI)
        io.webrtc.NetworkMonitor.getInstance().notifyConnectionTypeChanged(io.webrtc.NetworkMonitor.ConnectionType.CONNECTION_NONE)
        Meeting.waitFor("the loss told") { states.isNotEmpty() }
        assertEquals(listOf("disconnected"), states)
    }

    @Test
    fun aReleasedClientIsNotToldOfALaterNetworkLoss() {
        val meena = client(); val joined = join(meena, "p-meena-rev")
        Meeting.waitFor("her join") { joined[0] }
        val states = CopyOnWriteArrayList<String>()
        val container = platforms[meena]!!.getControllerContainer()
        container.socketController.addListener(object : MeetingController {
            override fun onDisconnected() { states += "disconnected" }
        })
        runBlocking { container.controller.release() }
        Meeting.waitFor("her socket's close told") { states.isNotEmpty() }
        io.webrtc.NetworkMonitor.getInstance().notifyConnectionTypeChanged(io.webrtc.NetworkMonitor.ConnectionType.CONNECTION_NONE)
        assertEquals(listOf("disconnected"), states)
    }

    /** A copy of the chat (the module hands out its live list, which the client thread adds to). */
    private fun chat(client: MeetingClient) = client.getChatModule().getMessages().toList()

    private fun fetch(link: String) = java.net.URL(link).readBytes()

    @Test
    fun overTheRoomNodeTheClassChatsWithTextAndImagesAndRefusesAGif() {
        PickedFiles.setUp()
        val (meena, ravi) = classroom()
        val heard = CopyOnWriteArrayList<String>()
        ravi.first.addChatListener(object : listeners.ChatEventsListener {
            override fun onNewChatMessage(message: waitlist.ChatMessage) { heard += message.displayName }
        })
        runBlocking { meena.first.getChatModule().sendTextMessage("Balance the equation first") }
        Meeting.waitFor("her text at his end") {
            chat(ravi.first).any { it is waitlist.TextChatMessage && it.message == "Balance the equation first" && it.displayName == "Meena Iyer" }
        }
        Meeting.waitFor("her text heard on his main thread") { heard.isNotEmpty() }
        assertEquals(listOf("Meena Iyer"), heard)
        runBlocking { ravi.first.getChatModule().sendImageMessage(PickedFiles.uri("titration.png"), emptyList()) }
        Meeting.waitFor("his image at her end") { chat(meena.first).any { it is waitlist.ImageChatMessage } }
        val image = chat(meena.first).filterIsInstance<waitlist.ImageChatMessage>().single()
        assertEquals("picked titration.png", String(fetch(image.uri)))
        val uploads = Meeting.server.seen.count { it.startsWith("POST /v2/chat/") }
        try {
            runBlocking { ravi.first.getChatModule().sendImageMessage(PickedFiles.uri("reaction.gif"), emptyList()) }
            fail("a GIF was sent")
        } catch (expected: UnsupportedOperationException) {
        }
        try {
            runBlocking { ravi.first.getChatModule().sendTextMessage("") }
            fail("an empty message was sent")
        } catch (expected: IllegalArgumentException) {
        }
        assertEquals(uploads, Meeting.server.seen.count { it.startsWith("POST /v2/chat/") })
    }

    @Test
    fun overTheEdgeTheChatKeepsItsHistoryCarriesFilesAndPrivateMessages() {
        grantMedia()
        PickedFiles.setUp()
        Meeting.server
        val asha = client()
        val ashaJoined = join(asha, "p-asha")
        Meeting.waitFor("her join") { ashaJoined[0] }
        runBlocking { asha.getChatModule().sendTextMessage("Read chapter 3 before class") }
        Meeting.waitFor("her own text back") { chat(asha).size == 1 }
        val ravi = client()
        val raviJoined = join(ravi, "p-ravi")
        Meeting.waitFor("his join") { raviJoined[0] }
        Meeting.waitFor("the history at his end") { chat(ravi).any { it is waitlist.TextChatMessage && it.message == "Read chapter 3 before class" } }
        runBlocking { ravi.getChatModule().sendFileMessage(PickedFiles.uri("lab-notes.pdf"), emptyList()) }
        Meeting.waitFor("his file at her end") { chat(asha).any { it is waitlist.FileChatMessage } }
        val file = chat(asha).filterIsInstance<waitlist.FileChatMessage>().single()
        assertEquals("lab-notes.pdf", file.fileName)
        assertEquals("picked lab-notes.pdf".length.toLong(), file.size)
        assertEquals("picked lab-notes.pdf", String(fetch(file.uri)))
        runBlocking { asha.getChatModule().sendTextMessageToPeers("See me after class", listOf(ravi.getAudioModule().id)) }
        Meeting.waitFor("her private text at his end") { chat(ravi).any { it is waitlist.TextChatMessage && it.message == "See me after class" } }
        // A student may send files to the room but not privately.
        try {
            runBlocking { ravi.getChatModule().sendFileMessage(PickedFiles.uri("answers.pdf"), listOf(asha.getAudioModule().id)) }
            fail("a private file was sent")
        } catch (expected: UnsupportedOperationException) {
        }
    }

    @Test
    fun anErrorShipsTheLogsAtOnceAndAnOversizedBatchKeepsOnlyWarningsAndErrors() {
        classroom()
        val huge = "frame dump " + "x".repeat(160 * 1024)
        observability.DyteLogger.info(huge)
        observability.DyteLogger.warn("chemistry class: slow network")
        observability.DyteLogger.error("chemistry class: camera failed")
        Meeting.waitFor("the error's batch") { Meeting.server.logBatches.any { "chemistry class: camera failed" in it.toString() } }
        val shipped = Meeting.server.logBatches.joinToString { it.toString() }
        assertTrue("chemistry class: slow network" in shipped)
        assertTrue("chemistry-doubts" in shipped)
        assertFalse("frame dump" in shipped)
    }

    @Test
    fun aNoteLoggedAfterAnOversizedBatchIsStillShipped() {
        classroom()
        observability.DyteLogger.info("frame dump " + "x".repeat(160 * 1024))
        observability.DyteLogger.error("biology class: camera failed")
        Meeting.waitFor("the error's batch") { Meeting.server.logBatches.any { "biology class: camera failed" in it.toString() } }
        observability.DyteLogger.info("biology class: camera back")
        observability.DyteLogger.error("biology class: microphone failed")
        Meeting.waitFor("the note after the oversized batch") { Meeting.server.logBatches.any { "biology class: camera back" in it.toString() } }
    }

    @Test
    fun theHostLetsEveryoneInAtOnceMutesAllAndEndsTheClass() {
        Meeting.server
        val meena = client(); val meenaHeard = listen(meena)
        val meenaJoined = join(meena, "p-meena")
        Meeting.waitFor("the host's join") { meenaJoined[0] }
        val ravi = client(); val raviHeard = listen(ravi)
        val raviJoined = join(ravi, "p-ravi2")
        Meeting.waitFor("the waiting list") { meena.getParticipantsModule().waitlisted.size == 1 }
        assertEquals(1, meena.getParticipantsModule().waitingCount)
        meena.getParticipantsModule().acceptAllWaitingRequests()
        Meeting.waitFor("the student let in") { raviJoined[0] }
        Meeting.waitFor("an empty waiting list") { meena.getParticipantsModule().waitlisted.isEmpty() }
        ravi.getAudioModule().enableAudio()
        Meeting.waitFor("his microphone") { raviHeard.said.contains("audio true") }
        meena.getParticipantsModule().disableAllAudio()
        Meeting.waitFor("everyone muted") { raviHeard.said.contains("audio false") }
        meena.getParticipantsModule().kickAll()
        Meeting.waitFor("the class ended for him") { raviHeard.said.contains("removed") }
        assertFalse(meenaHeard.said.contains("removed"))
    }

    @Test
    fun aChatMeetingRefreshesItsMembersWhenSomeoneJoins() {
        Meeting.server
        val asha = client(); val ashaHeard = listen(asha)
        val ashaJoined = join(asha, "p-asha-chat")
        Meeting.waitFor("her join") { ashaJoined[0] }
        val ravi = client()
        join(ravi, "p-ravi-chat")
        Meeting.waitFor("the members") { ashaHeard.said.contains("members [Asha Rao, Ravi Kumar]") }
    }

    /** A webinar's host joins, then its viewers; each viewer is in her roster. */
    private fun webinar(vararg ids: String): List<MeetingClient> {
        grantMedia()
        Meeting.server
        val clients = ids.map { id -> client().also { c -> val joined = join(c, id); Meeting.waitFor("$id's join") { joined[0] } } }
        Meeting.waitFor("the viewers at her end") { roster(clients[0]).count { it.id != clients[0].getAudioModule().id } == ids.size - 1 }
        return clients
    }

    @Test
    fun overTheRoomNodeAViewerAsksForTheStageIsRefusedThenLetOnAndTakenOff() {
        val (meena, ravi) = webinar("p-meena-live", "p-ravi-live")
        val stage = meena.getStageModule()!!
        val viewerStage = ravi.getStageModule()!!
        val self = ravi.getAudioModule()
        val asked = CopyOnWriteArrayList<String>()
        meena.addStageListener(object : listeners.StageEventsListener {
            override fun onPresentRequestAdded(participant: Participant) { asked += participant.name }
        })
        // A viewer may not answer requests: the host check refuses before anything is sent.
        assertThrows(UnsupportedOperationException::class.java) { runBlocking { viewerStage.grantAccess(self.id) } }
        runBlocking { viewerStage.requestAccess() }
        Meeting.waitFor("his request at her end") { stage.getStageRequests().map { it.name } == listOf("Ravi Kumar") }
        assertEquals(listOf("Ravi Kumar"), asked)
        runBlocking { viewerStage.cancelRequestAccess() }
        Meeting.waitFor("his request withdrawn") { stage.getStageRequests().isEmpty() }
        runBlocking { viewerStage.requestAccess() }
        Meeting.waitFor("his second request") { stage.getStageRequests().size == 1 }
        runBlocking { stage.denyAccess(self.id) }
        Meeting.waitFor("his refusal") { self.stageStatus == controllers.ParticipantType.REJECTED_TO_JOIN_STAGE }
        Meeting.waitFor("no request left") { stage.getStageRequests().isEmpty() }
        // Refused, he may not present: nothing is sent.
        runBlocking { viewerStage.join() }
        assertEquals(0, seen("roomnode startPresenting ${self.id}"))
        runBlocking { viewerStage.requestAccess() }
        Meeting.waitFor("his third request") { stage.getStageRequests().size == 1 }
        runBlocking { stage.grantAccessAll() }
        Meeting.waitFor("his acceptance") { self.stageStatus == controllers.ParticipantType.ACCEPTED_TO_JOIN_STAGE }
        runBlocking { viewerStage.join() }
        val student = roster(meena).first { it.name == "Ravi Kumar" }
        Meeting.waitFor("him presenting") { self.stageStatus == controllers.ParticipantType.ON_STAGE }
        Meeting.waitFor("him on the stage at her end") { student.stageStatus == controllers.ParticipantType.ON_STAGE }
        // On the stage his microphone is sent; taken off, it is muted.
        Meeting.waitFor("his microphone on") { seen("roomnode produce ${self.id}") == 1 && self.audioEnabled }
        runBlocking { stage.kickFromStage(student.id) }
        Meeting.waitFor("his microphone muted") { seen("roomnode muteSelfAudio ${self.id}") == 1 }
        Meeting.waitFor("him taken off") { self.stageStatus == controllers.ParticipantType.OFF_STAGE }
        Meeting.waitFor("him off the stage at her end") { student.stageStatus == controllers.ParticipantType.OFF_STAGE }
    }

    @Test
    fun overTheEdgeTheHostDeniesOneViewerAndGrantsTheOtherWhoJoinsAndLeavesTheStage() {
        val (asha, ravi, kiran) = webinar("p-asha-web", "p-ravi-web", "p-kiran-web")
        val stage = asha.getStageModule()!!
        val self = ravi.getAudioModule()
        runBlocking { ravi.getStageModule()!!.requestAccess(); kiran.getStageModule()!!.requestAccess() }
        Meeting.waitFor("both requests at her end") { stage.getStageRequests().map { it.name }.sorted() == listOf("Kiran Das", "Ravi Kumar") }
        assertEquals(controllers.ParticipantType.REQUESTED_TO_JOIN_STAGE, self.stageStatus)
        // A viewer may not take anyone off the stage: nothing is sent.
        runBlocking { kiran.getStageModule()!!.kick(asha.getAudioModule().id) }
        runBlocking { stage.denyAccess(kiran.getAudioModule().id) }
        Meeting.waitFor("only his request left") { stage.getStageRequests().map { it.name } == listOf("Ravi Kumar") }
        Meeting.waitFor("her refusal at Kiran's end") { kiran.getAudioModule().stageStatus == controllers.ParticipantType.OFF_STAGE }
        runBlocking { stage.grantAccessAll() }
        Meeting.waitFor("his grant") { self.stageStatus == controllers.ParticipantType.ACCEPTED_TO_JOIN_STAGE }
        runBlocking { ravi.getStageModule()!!.join() }
        val student = roster(asha).first { it.name == "Ravi Kumar" }
        Meeting.waitFor("him on the stage at her end") { student.stageStatus == controllers.ParticipantType.ON_STAGE }
        assertEquals(controllers.ParticipantType.ON_STAGE, self.stageStatus)
        runBlocking { ravi.getStageModule()!!.leave() }
        Meeting.waitFor("him off the stage at her end") { student.stageStatus == controllers.ParticipantType.OFF_STAGE }
        assertEquals(controllers.ParticipantType.OFF_STAGE, self.stageStatus)
        assertEquals(0, seen("edge LEAVE_STAGE ${kiran.getAudioModule().id}"))
    }

    @Test
    fun overTheEdgeAViewerLetOnTheStageSendsHisMediaUntilTheHostTakesHimOff() {
        val (asha, ravi) = webinar("p-asha-web", "p-ravi-web")
        val id = ravi.getAudioModule().id
        val stage = asha.getStageModule()!!
        // A viewer sends nothing until he is on the stage.
        assertEquals(0, seen("edge PRODUCE $id"))
        runBlocking { ravi.getStageModule()!!.requestAccess() }
        Meeting.waitFor("his request at her end") { stage.getStageRequests().size == 1 }
        runBlocking { stage.grantAccess(id) }
        Meeting.waitFor("his grant") { ravi.getAudioModule().stageStatus == controllers.ParticipantType.ACCEPTED_TO_JOIN_STAGE }
        runBlocking { ravi.getStageModule()!!.join() }
        Meeting.waitFor("his microphone sent") { seen("edge PRODUCE $id") == 1 }
        ravi.getVideoModule().enableVideo()
        Meeting.waitFor("his camera sent") { seen("edge PRODUCE $id") == 2 }
        val viewer = roster(asha).first { it.name == "Ravi Kumar" }
        Meeting.waitFor("his camera at her end") { viewer.videoEnabled && viewer.videoTrack != null }
        runBlocking { assertTrue(viewer.hostController.muteVideo(id) is Result.Success) }
        Meeting.waitFor("his camera turned off by her") { !ravi.getVideoModule().videoEnabled && !viewer.videoEnabled }
        runBlocking { stage.kick(id) }
        Meeting.waitFor("both his producers closed") { seen("edge CLOSE_PRODUCER $id") == 2 }
        Meeting.waitFor("him off the stage at her end") { viewer.stageStatus == controllers.ParticipantType.OFF_STAGE }
    }

    @Test
    fun overTheEdgeAViewerOnTheStageMutesAndUnmutesHimselfAndTheHostHearsEachChange() {
        val (asha, ravi) = webinar("p-asha-web", "p-ravi-web")
        val self = ravi.getAudioModule()
        runBlocking { ravi.getStageModule()!!.requestAccess() }
        Meeting.waitFor("his request at her end") { asha.getStageModule()!!.getStageRequests().size == 1 }
        runBlocking { asha.getStageModule()!!.grantAccess(self.id) }
        Meeting.waitFor("his grant") { self.stageStatus == controllers.ParticipantType.ACCEPTED_TO_JOIN_STAGE }
        runBlocking { ravi.getStageModule()!!.join() }
        val viewer = roster(asha).first { it.name == "Ravi Kumar" }
        Meeting.waitFor("his microphone on at both ends") { self.audioEnabled && viewer.audioEnabled }
        self.disableAudio()
        Meeting.waitFor("his mute at her end") { !self.audioEnabled && !viewer.audioEnabled }
        self.enableAudio()
        Meeting.waitFor("his microphone again at her end") { self.audioEnabled && viewer.audioEnabled }
        runBlocking { asha.getStageModule()!!.kick(self.id) }
        Meeting.waitFor("his microphone off with the stage") { !self.audioEnabled && viewer.stageStatus == controllers.ParticipantType.OFF_STAGE }
    }

    @Test
    fun overTheEdgeTheHostUnpinsTheStudentAndRemovesHimAlone() {
        val (asha, ravi) = edgeClass()
        val student = roster(asha.first).first { it.name == "Ravi Kumar" }
        runBlocking { student.hostController.pinPeer(student.id) }
        Meeting.waitFor("the pin at both ends") { listOf(asha, ravi).all { it.first.getParticipantsModule().pinned?.name == "Ravi Kumar" } }
        runBlocking { assertTrue(student.hostController.unpinPeer() is Result.Success) }
        Meeting.waitFor("no pin at either end") { asha.first.getParticipantsModule().pinned == null && ravi.first.getParticipantsModule().pinned == null }
        asha.first.getParticipantsModule().disableAllAudio()
        Meeting.waitFor("his microphone muted with everyone's") { !ravi.first.getAudioModule().audioEnabled && !student.audioEnabled }
        runBlocking { assertTrue(student.hostController.kickPeer(student.id) is Result.Success) }
        Meeting.waitFor("his removal") { ravi.second.said.contains("removed") }
        Meeting.waitFor("his leave at her end") { asha.second.said.contains("left Ravi Kumar") }
        assertFalse(asha.second.said.contains("removed"))
    }

    @Test
    fun overTheEdgeAConsumerTheMediaRoomFailsToMakeIsAskedForOnceMore() {
        val (asha, ravi) = edgeClass()
        val raviId = ravi.first.getAudioModule().id
        val teacher = roster(ravi.first).first { it.name == "Asha Rao" }
        Meeting.waitFor("her video at his end") { teacher.videoEnabled && teacher.videoTrack != null }
        val before = seen("edge CONSUME $raviId")
        Meeting.server.failConsumes.set(1)
        try {
            runBlocking { Meeting.server.addProducer("physics-live", asha.first.getAudioModule().id, "hive-producer-extra", true) }
            Meeting.waitFor("the retried consume") { seen("edge CONSUME $raviId") == before + 2 }
            assertEquals(0, Meeting.server.failConsumes.get())
        } finally {
            Meeting.server.failConsumes.set(0)
        }
    }
}

/** The files a user picks, served as a documents provider serves them (name, size, type and bytes). */
class PickedFiles : android.content.ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: android.net.Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        android.database.MatrixCursor(arrayOf(android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE))
            .apply { addRow(arrayOf<Any>(uri.lastPathSegment!!, bytes(uri).size.toLong())) }

    override fun getType(uri: android.net.Uri) = mapOf("png" to "image/png", "gif" to "image/gif", "pdf" to "application/pdf")[uri.lastPathSegment!!.substringAfterLast('.')]

    override fun insert(uri: android.net.Uri, values: android.content.ContentValues?) = null
    override fun delete(uri: android.net.Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: android.net.Uri, values: android.content.ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        fun bytes(uri: android.net.Uri) = "picked ${uri.lastPathSegment}".toByteArray()
        fun uri(name: String): android.net.Uri = android.net.Uri.parse("content://picked/$name")

        /** Registers the provider; the bytes are read as the resolver's streams (the host cannot hand out file descriptors). */
        fun setUp() {
            org.robolectric.Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
            val resolver = shadowOf(RuntimeEnvironment.getApplication().contentResolver)
            listOf("titration.png", "reaction.gif", "lab-notes.pdf", "answers.pdf").map { uri(it) }.forEach {
                resolver.registerInputStreamSupplier(it) { java.io.ByteArrayInputStream(bytes(it)) }
            }
        }
    }
}
