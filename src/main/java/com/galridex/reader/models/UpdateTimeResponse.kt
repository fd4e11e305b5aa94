package com.galridex.reader.models

/** Reply of courses/{courseId}/time/update (ReaderApiService). */
class UpdateTimeResponse
