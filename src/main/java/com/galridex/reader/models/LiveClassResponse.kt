package com.galridex.reader.models

/** Reply of v1/courses/{course_id}/liveclasses/{item_id}/get (ReaderApiService). */
class LiveClassResponse {
    var resource: LiveClassResource? = null
    var mobileParticipantAuthToken: String? = null
    /** Seconds until the class starts; 0 once it may start. */
    var timeToLive: Long? = null
}

class LiveClassResource {
    var preClassMessage: String? = null
    var postClassMessage: String? = null
    var isLive: Boolean? = null
    var streamEnded: Boolean? = null
}
