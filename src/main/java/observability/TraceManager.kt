/*
 * Keeps traces in an in-memory list looked up by id, each timestamped with the platform clock.
 */
package observability

import controllers.ControllerContainer

class TraceManager(private val controllerContainer: ControllerContainer) : TraceHandler {
    private val traces = ArrayList<DyteTrace>()

    private fun now(): Long {
        return controllerContainer.sdk().platform().getCurrentTime()
    }

    /**
     * A second start for an id already in the list is ignored, so the first start time is kept.
     */
    override fun startTrace(id: String) {
        val trace = traces.firstOrNull { it.id == id }
        if (trace == null) {
            traces.add(DyteTrace(id, now()))
        }
    }

    /**
     * Ending an unknown id does nothing, and ending the same id again overwrites the earlier end
     * time.
     */
    override fun endTrace(id: String) {
        val trace = traces.firstOrNull { it.id == id } ?: return
        trace.setEndedAt(now())
    }
}
