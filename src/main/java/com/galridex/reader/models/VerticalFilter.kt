package com.galridex.reader.models

import com.google.gson.annotations.SerializedName

/** One filter of the library's courses (v1/users/circleData/get "verticalFilters"): its value and how many courses have it. */
class VerticalFilter(@SerializedName("_id") val id: FilterId? = null, val count: Int = 0) {

    data class FilterId(@SerializedName("galridex:resource.galridex:filter1") val galridexResourceGalridexFilter1: String? = null)
}
