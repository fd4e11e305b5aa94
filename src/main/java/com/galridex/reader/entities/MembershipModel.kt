package com.galridex.reader.entities

import com.google.gson.annotations.SerializedName

/** Reply of content/public/membership/get (ReaderApiService): the organisation's membership and its plans. */
class MembershipModel(
    @SerializedName("_id") val id: String? = null,
    val title: String? = null,
    val currency: String? = null,
    val coverImageUrl: String? = null,
    val recommendedPlan: String? = null,
    val memV1: Boolean = false,
    val benefits: List<String>? = null,
    val subscriptions: List<Subscription>? = null
)
