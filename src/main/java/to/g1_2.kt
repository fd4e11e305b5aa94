package to

/** A media track of a participant (camera, microphone or screen). */
interface g1_2 {
    val id: String
    fun setEnabled(enabled: Boolean)
}
