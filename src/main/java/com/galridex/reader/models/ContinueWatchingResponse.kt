package com.galridex.reader.models

/** Reply of content/users/courses (ReaderApiService). */
class ContinueWatchingResponse
