package options

import participants.MeetingOptions

/** Takes the meeting's options. */
interface MeetingOptionsSink {
    fun setMeetingOptions(options: MeetingOptions)
}
