package metrics

/** Who the call statistics are about. */
class StatsEvent(val peerId: String)
