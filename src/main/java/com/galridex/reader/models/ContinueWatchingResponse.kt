package com.galridex.reader.models

import com.google.gson.JsonArray

/** Reply of content/users/courses (ReaderApiService): the user's courses with their progress. */
class ContinueWatchingResponse(val data: JsonArray? = null)
