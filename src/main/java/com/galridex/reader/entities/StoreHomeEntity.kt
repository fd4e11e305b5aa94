package com.galridex.reader.entities

import com.galridex.reader.models.LiveSessionModel
import torvobex.adapters.FeedSectionType
import java.io.Serializable

/**
 * A section of the store feed: its title and icon, the subFilters query that fills it (sortBy /
 * sortDir, or a curated queryData) and the items loaded so far.
 */
class StoreHomeEntity(var title: String? = null) : Serializable {
    var storeSection: FeedSectionType? = null
    var titleIcon: Int? = null
    var marginTop: Int = 0
    var sortBy: String? = null
    var sortDir: String? = null
    var queryData: String? = null
    var count: Int = 0
    var isGraphyCurated: Boolean = false
    var itemList: ArrayList<BookEntity>? = ArrayList()
    var liveSessionsList: ArrayList<LiveSessionModel>? = ArrayList()
}
