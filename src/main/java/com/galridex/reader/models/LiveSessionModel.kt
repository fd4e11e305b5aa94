package com.galridex.reader.models

/** One live session: livesession/get/{id} (ReaderApiService). */
class LiveSessionModel
