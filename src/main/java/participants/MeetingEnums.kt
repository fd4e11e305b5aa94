package participants

/** Whether the preset lets the participant do a thing. */
enum class ConsentState { ALLOWED, NOT_ALLOWED, CAN_REQUEST }

/** The preset's permission states under the name the self participant reads. */
typealias MeetingFlags = ConsentState

/** The kind of meeting, from the preset's view type. */
enum class MeetingType {
    GROUP_CALL, WEBINAR, AUDIO_ROOM, LIVESTREAM, CHAT;

    companion object {
        fun fromValue(viewType: String): MeetingType = entries.firstOrNull { it.name == viewType } ?: GROUP_CALL
    }
}

enum class InitState { NotInitialised, Initialising, Initialised, Failed }

enum class ShareType { SCREENSHARE, PLUGIN }

/** The tab a host shows in the spotlight. */
typealias TabType = ShareType

enum class CameraFacing { FRONT, BACK, UNKNOWN }

/** An audio route the platform offers: its name and its kind. */
data class AudioDevice(val name: String, val type: AudioDeviceType) {
    val info get() = Info(name, type.label())

    data class Info(val id: String, val label: String)
}

/** The kinds of audio route; a label is the route's name as the platform's audio module calls it. */
enum class AudioDeviceType(private val route: String) {
    SPEAKER("SPEAKER_PHONE"), WIRED("WIRED_HEADSET"), EAR_PIECE("EARPIECE"), BLUETOOTH("BLUETOOTH"), UNKNOWN("NONE");

    fun label() = route
}

/** What the waiting room decided about the local participant. */
enum class WaitlistStatus { NONE, WAITING, ACCEPTED, REJECTED }

typealias WaitListStatus = WaitlistStatus

