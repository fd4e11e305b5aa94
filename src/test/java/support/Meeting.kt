package support

import meeting.MeetingServer

/** One meeting server stand-in for the JVM; the meeting client's settings point at it. */
object Meeting {
    val server: MeetingServer by lazy {
        if (System.getProperty("meeting.debug") == "true") org.robolectric.shadows.ShadowLog.stream = System.out
        MeetingServer.start().also {
            System.setProperty("meeting.api.url", it.baseUrl)
            System.setProperty("meeting.socket.url", it.baseUrl.replace("http:", "ws:"))
            System.setProperty("meeting.location.url", it.baseUrl + "/location")
            System.setProperty("meeting.telemetry.url", it.baseUrl + "/otel/logs")
        }
    }

    fun token(participantId: String): String = server.tokenOf(participantId)

    /** Waits for a condition that background work makes true; the bound is only there to end a broken run. */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; server saw last ${server.seen.takeLast(25)}")
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }
}
