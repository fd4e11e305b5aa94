package participants

/** Each peer's count (its priority); a count of 0 drops the peer. Peers come out highest count first. */
class OverallConsumerStats {
    private val counts = LinkedHashMap<String, Int>()

    @Synchronized
    fun updateCount(peerId: String, count: Int): Int {
        if (count == 0) counts.remove(peerId) else counts[peerId] = count
        return count
    }

    @Synchronized
    fun peers(): List<String> = counts.entries.sortedByDescending { it.value }.map { it.key }
}
