package activespeaker

import meeting.MeetingFragment

/** The stage of a webinar on a phone: the active speaker. */
class ActiveSpeakerFragment : MeetingFragment()
