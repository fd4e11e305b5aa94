package com.galridex.reader.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** One live session: livesession/get/{id} (ReaderApiService). */
class LiveSessionModel(
    @SerializedName("_id") val id: String? = null,
    val title: String? = null,
    val startTime: String? = null,
    val coverPath: String? = null
) : Serializable
