package com.galridex.reader.models

/** Reply of v1/courses/{course_id}/liveclasses/{item_id}/get (ReaderApiService). */
class LiveClassResponse
