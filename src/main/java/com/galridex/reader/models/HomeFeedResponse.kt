package com.galridex.reader.models

import com.google.gson.JsonObject

/** Reply of content/public/store (ReaderApiService): the store's curated filters, categories and course count. */
class HomeFeedResponse(
    val storeFilters: List<StoreFilter>? = null,
    val cloudFrontDomain: String? = null,
    val courseCount: Int? = null,
    val categories: List<HomeFeedCategories>? = null
) {
    /** A curated section: its title and the subFilters query that fills it. */
    class StoreFilter(val title: String? = null, val queryData: JsonObject? = null)
}
