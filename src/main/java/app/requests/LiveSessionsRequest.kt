package app.requests

/**
 * Body of livesession/get/all (ReaderApiService): the filter, the page (from 0) and its size, and
 * the order. The feed's row builds it with limit and sortOption.
 */
class LiveSessionsRequest(val filterGroup: Any, val page: Int, size: Int = 0, sortBy: SortOption? = null,
                          limit: Int = size, sortOption: SortOption? = sortBy) {
    val size = limit
    val sortBy = sortOption
}

/** Sessions sorted by a field, "ascend" or "descend". */
class SortOption(val field: String, val order: String)

/** Conditions a session must meet, all of them. */
class FilterGroup {
    val conditions = ArrayList<FilterCondition>()

    fun addConditions(list: ArrayList<FilterCondition>) {
        conditions.addAll(list)
    }
}

/** A condition on whether the session has ended: EQUALS true keeps past sessions, false upcoming ones. */
class FilterCondition(val operator: String, val value: Boolean)
