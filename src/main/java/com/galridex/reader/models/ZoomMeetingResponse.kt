package com.galridex.reader.models

/** Reply of livesession/{id}/join (ReaderApiService). */
class ZoomMeetingResponse
