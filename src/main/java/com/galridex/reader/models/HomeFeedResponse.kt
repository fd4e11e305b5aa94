package com.galridex.reader.models

/** Reply of content/public/store (ReaderApiService). */
class HomeFeedResponse
