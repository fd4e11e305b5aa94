package com.galridex.reader.models

/**
 * Reply of courses/{courseId}/time/update (ReaderApiService): the item's watch time in minutes
 * against its limit (0: none), the share of the limit used (%) and the share at which playback
 * stops (0: never), and the seconds left of a course that runs on watch time (null otherwise).
 */
class UpdateTimeResponse(
    val watchedDuration: Double? = null,
    val watchLimit: Double? = null,
    val watchWarningLimit: Double? = null,
    val progress: Int? = null,
    val progressThreshold: Int? = null,
    val timeRemaining: Int? = null
)
