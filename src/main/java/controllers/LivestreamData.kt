/*
 * Holds a livestream's URL, room name, processed state and viewer count; toString prints all four
 * under a different type label.
 */
package controllers

data class LivestreamData(
    val liveStreamUrl: String?,
    private val roomName: String,
    val state: ProcessedStats,
    private val viewerCount: Int
) {
    override fun toString(): String =
        "DyteLivestreamData(liveStreamUrl=$liveStreamUrl, roomName=$roomName, state=$state, viewerCount=$viewerCount)"

    companion object
}
