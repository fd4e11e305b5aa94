/*
 * Records one trace's id and start time; endedAt stays -1 until setEndedAt stores the end time.
 */
package observability

data class DyteTrace(
    val id: String,
    private val startedAt: Long,
    private var endedAt: Long = -1L,
    private var isProcessed: Boolean = false
) {
    fun setEndedAt(endedAt: Long) {
        this.endedAt = endedAt
    }
}
