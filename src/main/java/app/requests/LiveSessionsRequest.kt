package app.requests

/**
 * Body of livesession/get/all (ReaderApiService): the filter, the page (from 0) and its size, and
 * the order. The feed's row builds it with limit and sortOption; the search sets skip and its text.
 */
class LiveSessionsRequest(var filterGroup: Any = FilterGroup(), var page: Int = 0, size: Int = 0, sortBy: SortOption? = null,
                          limit: Int = size, sortOption: SortOption? = sortBy) {
    var size = limit
    var sortBy = sortOption
    var skip: Int? = null
    var searchQuery: String? = null

    var filter: Any
        get() = filterGroup
        set(value) { filterGroup = value }

    var limit: Int
        get() = size
        set(value) { size = value }
}

/** Sessions sorted by a field, "ascend" or "descend". */
class SortOption(val field: String, val order: String)

/** Conditions a session must meet, all of them. */
class FilterGroup {
    var conditions = ArrayList<FilterCondition>()

    fun addConditions(list: ArrayList<FilterCondition>) {
        conditions.addAll(list)
    }
}

/** A condition on whether the session has ended: EQUALS true keeps past sessions, false upcoming ones. */
class FilterCondition(val operator: String, val value: Boolean)
