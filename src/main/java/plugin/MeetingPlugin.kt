package plugin

/** A plugin open in the meeting (a whiteboard...), to which the app sends its config. */
interface MeetingPlugin {
    val id: String
    fun send(eventName: String, data: Map<String, Any>)
}
