package app.meeting

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/** A part of the meeting client: its work runs one job at a time. */
abstract class MeetingComponent {
    val coroutineScope = CoroutineScope(Dispatchers.IO.limitedParallelism(1))
}

/** A service of the meeting client with its own serial worker. */
abstract class BaseService {
    protected val serviceScope = CoroutineScope(Dispatchers.IO.limitedParallelism(1))
}
