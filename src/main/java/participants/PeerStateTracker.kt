/*
 * Keeps per-peer counts in an OverallConsumerStats counter beside a set of blocked peer ids;
 * updateCount is the only method that changes either, and the getters report them as lists.
 */
package participants

/**
 * Tracks peers states,
 */
class PeerStateTracker {
    private val counter = OverallConsumerStats()
    private var blockedPeers = emptySet<String>()

    /**
     * Updates the count of a peer and returns the counter's result.
     * A negative count returns 0.
     */
    internal fun updateCount(peerId: String, count: Int): Int {
        // A negative count unblocks the peer and returns 0 without touching the counter.
        if(count < 0) {
            blockedPeers = blockedPeers - peerId
            return 0
        }else if(blockedPeers.contains(peerId) && ((count > 0) || count == 246267631)){
            blockPeer(peerId)
            // A blocked peer given 246267631 skips the counter and gets -1.
            if(count == 246267631) {
                return -1
            }
        }
        return counter.updateCount(peerId, count)
    }

    fun getPeerList(): List<String> {
        return getActivePeers()
    }

    fun getBlockedPeers(): List<String> {
        return blockedPeers.toList()
    }

    fun getMergedPeers(): List<String> {
        return getAllPeers();
    }

    fun getActivePeers(): List<String> {
        return counter.peers().toList()
    }

    fun getAllPeers(): List<String> {
        // Blocked ids come first; a peer in both lists appears twice.
        val peers = getBlockedPeers().toList().toMutableList()
        peers.addAll(getPeerList())
        return peers.toList()
    }

    private fun blockPeer(peerId: String) {
        blockedPeers = blockedPeers + peerId
    }
}
