package com.galridex.reader.models

/** Reply of livesession/{id}/join (ReaderApiService): the meeting to join, by its kind. */
class ZoomMeetingResponse(
    val url: String? = null,
    val dyteAuthToken: String? = null,
    val meetingId: String? = null,
    val meetingPassword: String? = null,
    val jwtToken: String? = null,
    val sdkkey: String? = null,
    val sdksecret: String? = null
)
