package groupcall

import meeting.MeetingFragment

/** The stage of a group call. */
class DyteGroupCallFragment : MeetingFragment()
