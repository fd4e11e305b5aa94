package webinar

import meeting.MeetingFragment

/** The stage of a webinar. */
class DyteWebinarFragment : MeetingFragment()
