package app.network

import controllers.ParticipantType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import support.Meeting

/** The meeting REST API and the presets of its v1 and v2 answers. */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {

    private fun client(participant: String, room: String, v2: Boolean) =
        ApiClient("meeting.example", Meeting.token(participant), "peer-1", room, room, "org-spbm", v2)

    @Test
    fun aV2TeacherIsAHostInAHiveRoom() = runBlocking {
        Meeting.server
        val api = client("p-asha", "physics-live", true)
        val info = api.getParticipantInfo()
        assertEquals("Asha Rao", info.name)
        assertTrue(info.presetInfo.permissions.hasHostPrivileges())
        assertTrue(info.presetInfo.permissions.canProduceVideo(ParticipantType.OFF_STAGE))
        assertEquals(9, info.presetInfo.gridInfo.maxParticipantsPerPage)
        val room = api.getRoomNodeData()
        assertEquals("Physics: Laws of Motion", room.title)
        assertTrue(room.useHive)
        assertEquals(1, api.getICEServers().iceServers.size)
    }

    @Test
    fun aV1StudentMayNotSendVideoUntilOnStage() = runBlocking {
        Meeting.server
        val api = client("p-ravi2", "chemistry-doubts", false)
        val permissions = api.getParticipantInfo().presetInfo.permissions
        assertFalse(permissions.hasHostPrivileges())
        assertFalse(permissions.waitingRoom.canAcceptRequests)
        assertFalse(permissions.canProduceVideo(ParticipantType.OFF_STAGE))
        assertTrue(permissions.canProduceVideo(ParticipantType.ON_STAGE))
        assertTrue(permissions.canProduceAudio(ParticipantType.OFF_STAGE))
        val room = api.getRoomNodeData()
        assertFalse(room.useHive)
        assertEquals(Meeting.server.baseUrl, room.roomNodeLink)
        assertTrue(Meeting.server.seen.contains("POST /graphql"))
    }

    @Test
    fun anUnknownTokenFailsTheParticipantFetch() = runBlocking {
        Meeting.server
        val api = ApiClient("meeting.example", "not-a-token", "peer-1", "physics-live", "physics-live", "org-spbm", true)
        try {
            api.getParticipantInfo()
            fail("a refused token gave a participant")
        } catch (expected: Exception) {
        }
    }
}
