package com.galridex.reader.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** One live session: livesession/get/{id} and the rows of livesession/get/all (ReaderApiService). */
class LiveSessionModel(
    @SerializedName("_id") val id: String? = null,
    val title: String? = null,
    val startTime: String? = null,
    val coverPath: String? = null
) : Serializable {
    var endTime: String? = null
    var type: String? = null
    var description: String? = null
    var sessionStatus: String? = null
    var isPaid: Boolean? = null
    var price: Double? = null
    var mrp: Double? = null
    var currency: String? = null
    var userRegistered: Boolean? = null
    var batchLimit: Boolean? = null
    var batchSize: Int? = null
    var registrations: Int = 0
    var zoomResource: ZoomResource? = null
    /** Outcome keys ("certificate", "recording", ...), labelled by AppFlags.outcomeLabelMap. */
    var outcomes: List<String>? = null
    var testimonials: List<Person>? = null
    var hosts: List<Person>? = null

    class ZoomResource(val recordingCompleted: Boolean? = null) : Serializable

    /** A host, or the author of a testimonial: name and what is said of or by them. */
    class Person(val name: String? = null, val text: String? = null) : Serializable
}
