package socket

import app.hive.HiveSocketHandler
import ixtarix.ConnectionState
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import media.edge.PeerJoinBroadcastResponse
import media.edge.PeerLeaveBroadcastResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import socket.room.JoinPeer
import socket.room.JoinRoomRequest
import socket.room.JoinRoomResponse
import support.Meeting
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList
import media2.PlatformUtils

/** The edge socket and the media-room join over it, against the meeting server stand-in. */
@RunWith(RobolectricTestRunner::class)
class SocketServiceTest {

    /** The handler's platform is not used on these paths. */
    private val platform = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PlatformUtils::class.java)) { _, _, _ -> null } as PlatformUtils

    private fun socket(peerId: String, room: String, participant: String) =
        SocketService("meeting.example", peerId, room, Meeting.token(participant), true)

    private fun listener(into: MutableList<ByteArray?>) = object : MessageListener {
        override fun onMessage(event: Int, messageId: String?, payload: ByteArray?) { into += payload }
    }

    private suspend fun joinRoom(socket: SocketService, peerId: String, name: String, room: String) =
        JoinRoomResponse.ADAPTER.decode(socket.requestResponse(SocketEvents.RoomEvent.JOIN_ROOM.id,
            JoinRoomRequest.ADAPTER.encode(JoinRoomRequest(JoinPeer(peerId, peerId, name), room)))!!)

    @Test
    fun twoPeersJoinTheMediaRoomAndSeeEachOtherComeAndGo() = runBlocking {
        Meeting.server
        val asha = socket("asha-1", "physics-live", "p-asha")
        val ravi = socket("ravi-1", "physics-live", "p-ravi")
        asha.connect(); ravi.connect()
        val ashaHive = HiveSocketHandler(asha, Json, platform)
        val joined = CopyOnWriteArrayList<ByteArray?>(); val left = CopyOnWriteArrayList<ByteArray?>()
        val none = listener(CopyOnWriteArrayList())
        ashaHive.bindBroadcastHandlers(listener(joined), none, none, none, none, listener(left), none, none, none, none)

        assertEquals(false, joinRoom(asha, "asha-1", "Asha", "physics-live").peer!!.waitlisted)
        ashaHive.joinRoom("physics-live", "asha-1", false)
        assertTrue(ashaHive.completeJoinRoom()!!.participants.isEmpty())

        joinRoom(ravi, "ravi-1", "Ravi", "physics-live")
        val raviHive = HiveSocketHandler(ravi, Json, platform)
        raviHive.joinRoom("physics-live", "ravi-1", false)
        val present = raviHive.completeJoinRoom()!!.participants
        assertEquals(listOf("asha-1"), present.map { it.peerId })
        assertEquals("Asha Rao", present[0].displayName)

        Meeting.waitFor("the join broadcast") { joined.isNotEmpty() }
        assertEquals("Ravi Kumar", PeerJoinBroadcastResponse.ADAPTER.decode(joined[0]!!).participant!!.displayName)
        ravi.disconnect()
        Meeting.waitFor("the leave broadcast") { left.isNotEmpty() }
        assertEquals("ravi-1", PeerLeaveBroadcastResponse.ADAPTER.decode(left[0]!!).participantId)
        asha.clear()
    }

    @Test
    fun aWaitingRoomWaitlistsTheStudentButNotTheTeacher() = runBlocking {
        Meeting.server
        val meena = socket("meena-1", "chemistry-doubts", "p-meena")
        val ravi = socket("ravi-2", "chemistry-doubts", "p-ravi2")
        meena.connect(); ravi.connect()
        assertEquals(false, joinRoom(meena, "meena-1", "Meena", "chemistry-doubts").peer!!.waitlisted)
        assertEquals(true, joinRoom(ravi, "ravi-2", "Ravi", "chemistry-doubts").peer!!.waitlisted)
        meena.clear(); ravi.clear()
    }

    @Test
    fun aRefusedTokenDropsTheSocketAndRequestsGetNoAnswer() = runBlocking {
        Meeting.server
        val states = CopyOnWriteArrayList<ConnectionState>()
        // Ravi's token belongs to another room.
        val wrong = socket("ravi-3", "chemistry-doubts", "p-ravi")
        wrong.addStateListener(object : StateListener {
            override fun onConnectionStateChanged(newState: ConnectionState) { states += newState }
        })
        wrong.connect()
        Meeting.waitFor("the drop") { states.any { it is ConnectionState.Disconnected } }
        assertEquals(4001, states.filterIsInstance<ConnectionState.Disconnected>().first().code)
        assertNull(wrong.requestResponse(SocketEvents.RoomEvent.GET_ROOM_INFO.id, null))
        wrong.clear()
    }
}
