package com.galridex.reader.models

/** Reply of livesession/get/all (ReaderApiService). */
class LiveSessionsListResponse(val total: Int? = null, val hasMore: Boolean? = null, val data: List<LiveSessionModel>? = null)
