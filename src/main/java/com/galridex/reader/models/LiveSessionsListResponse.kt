package com.galridex.reader.models

/** Reply of livesession/get/all (ReaderApiService). */
class LiveSessionsListResponse
