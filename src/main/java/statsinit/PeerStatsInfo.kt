package statsinit

/** Who the call statistics are about. */
class PeerStatsInfo(val peerId: String)
