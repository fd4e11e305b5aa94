package app.meeting

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.newSingleThreadContext

/** A part of the meeting client: its work runs on its own thread, one job at a time. */
abstract class MeetingComponent {
    val coroutineScope = CoroutineScope(newSingleThreadContext(javaClass.simpleName))
}

/** A service of the meeting client with its own worker thread. */
abstract class BaseService {
    protected val serviceScope = CoroutineScope(newSingleThreadContext(javaClass.simpleName))
}
