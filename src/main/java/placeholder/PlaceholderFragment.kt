package placeholder

import meeting.MeetingFragment

/** The stage of a meeting without a stage (chat only). */
class PlaceholderFragment : MeetingFragment()
