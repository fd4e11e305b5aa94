package com.galridex.reader.models

import com.galridex.reader.entities.MembershipModel
import com.galridex.reader.entities.StoreHomeEntity

/**
 * One row of the store feed. The screens build it with item_type / itemType, listEntity,
 * cloudfront_domain and listCategories; the adapters read it as dataType, storeHomeEntity,
 * cloudFrontDomain and categories, and keep each row's paging state here.
 */
class TorvoBexMain(
    item_type: String? = null,
    itemType: String? = null,
    listEntity: StoreHomeEntity? = null,
    categoryList: StoreHomeEntity? = null,
    cloudfront_domain: String? = null,
    listCategories: List<HomeFeedCategories>? = null
) {
    val dataType: String? = item_type ?: itemType
    val storeHomeEntity: StoreHomeEntity? = listEntity ?: categoryList
    val cloudFrontDomain: String? = cloudfront_domain
    val categories: List<HomeFeedCategories>? = listCategories

    var continueWatchingResponse: ContinueWatchingResponse? = null
    var memberShipModel: MembershipModel? = null
    var isAllCoursesSection = false
    var isAllLessCoursesSection = false
    var isLiveSessionsSection = false
    var isDataListFetched = false
    var shouldShowViewMore = false
    var hasMore = false
    var LIMIT = 10
    var SKIP = 0
    var lastSkip = -1
    var TOTAL_ITEMS = -1
    var TOTAL_ITEMS_PACKAGE = 0
}
