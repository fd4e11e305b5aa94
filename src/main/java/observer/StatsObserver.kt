package observer

/** Hears when a consumer's audio or video freezes ("pause") and flows again ("resume"). */
interface StatsObserver {
    fun setAudioState(state: String, consumerId: String)
    fun setVideoState(state: String, consumerId: String)
}
