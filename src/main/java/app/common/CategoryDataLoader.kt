package app.common

import android.os.Handler
import android.os.Looper
import api.client.ApiClient
import app.errors.ApiError
import app.requests.LiveSessionsRequest
import com.galridex.reader.entities.MembershipModel
import com.galridex.reader.entities.StoreCategoryEntity
import com.galridex.reader.entities.StoreHomeEntity
import com.galridex.reader.models.ContinueWatchingResponse
import com.galridex.reader.models.HomeFeedResponse
import com.galridex.reader.models.LiveSessionsListResponse
import com.galridex.reader.models.SubFilterResponse
import com.galridex.reader.models.ZoomMeetingResponse
import torvobex.adapters.FeedSectionType
import com.galridex.applicationlevel.ApplicationLevel
import java.io.IOException
import java.util.concurrent.Executors

/**
 * Loads the store's category data off the main thread and answers on it.
 */
object CategoryDataLoader {

    interface Callback {
        fun onSuccess(categories: String)
        fun onError(error: ApiError)
    }

    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    /**
     * Reports an install from a marketing campaign by its utm_* values
     * (GET campaign/public/campaignClicks) and answers with the server's reply.
     */
    fun fetchCategories(source: String, medium: String, content: String, campaign: String, callback: Callback) {
        executor.execute {
            val result = try {
                val response = app.errors.ApiClientProvider.getInstance().create(app.errors.ReaderApiService::class.java)
                        .trackCampaignClicks(source, medium, content, campaign).execute()
                if (response.isSuccessful) response.body() ?: ""
                else ApiError(response.errorBody()?.string(), response.code(), response.message())
            } catch (e: IOException) {
                ApiError(null, 0, e.message ?: "No connection")
            }
            main.post { if (result is String) callback.onSuccess(result) else callback.onError(result as ApiError) }
        }
    }

    /** Reloads the user (GET user/getById) after a purchase changed what they hold, and keeps it in the session. */
    fun loadData(callback: Callback) {
        executor.execute {
            val response = try {
                ApiClient.get("user/getById", HashMap())
            } catch (e: IOException) {
                null
            }
            if (response != null && response.statusCode == 200)
                SessionUtility.getInstance(ApplicationLevel.getInstance()).saveUserJson(response.body)
            main.post {
                if (response != null && response.statusCode == 200) callback.onSuccess(response.body)
                else callback.onError(ApiError(response?.body, response?.statusCode ?: 0, response?.body ?: "No connection"))
            }
        }
    }

    // signup

    interface IpInfoCallback {
        fun onSuccess(ipInfoJson: org.json.JSONObject)
        fun onFailure(error: ApiError?)
    }

    interface NewUserCallback {
        fun onSuccess(response: String)
        fun onFailure(error: ApiError?)
    }

    /** The caller's IP details (GET /json on the API host). */
    fun checkIpInfo(callback: IpInfoCallback) {
        executor.execute {
            val result = try {
                val response = app.errors.ApiClientProvider.getInstance().create(app.errors.ReaderApiService::class.java).getIpInfo().execute()
                if (response.isSuccessful && response.body() != null) org.json.JSONObject(com.google.gson.Gson().toJson(response.body()))
                else ApiError(response.errorBody()?.string(), response.code(), response.message())
            } catch (e: IOException) {
                ApiError(null, 0, e.message ?: "No connection")
            }
            main.post { if (result is org.json.JSONObject) callback.onSuccess(result) else callback.onFailure(result as ApiError) }
        }
    }

    /**
     * Tries the email and password of a sign-up form as a login (POST login): the login reply when
     * the account exists with that password, otherwise the server's refusal.
     */
    fun checkIfNewUser(email: String, password: String, callback: NewUserCallback) {
        executor.execute {
            val params = hashMapOf("email" to email, "password" to password, "app" to "android")
            val response = try {
                ApiClient.post("login", params)
            } catch (e: IOException) {
                null
            }
            main.post {
                if (response != null && response.statusCode == 200) callback.onSuccess(response.body)
                else callback.onFailure(ApiError(response?.body, response?.statusCode ?: 0, response?.body ?: "No connection"))
            }
        }
    }

    // store feed

    interface HomeFeedCallback {
        fun onSuccess(homeFeedResponse: HomeFeedResponse)
        fun onError(e: ApiError)
    }

    interface SubFilterCallback {
        fun onSuccess(response: SubFilterResponse)
        fun onError(error: ApiError?)
    }

    interface SubFilterListener {
        fun onSuccess(subFilterResponse: SubFilterResponse)
        fun onError(error: ApiError)
    }

    interface CategoryCallback {
        fun onSuccess(categoryDataResponse: List<StoreCategoryEntity>)
        fun onError(error: ApiError)
    }

    interface ContinueWatchingCallback {
        fun onSuccess(response: ContinueWatchingResponse)
        fun onError(error: ApiError?)
    }

    interface MembershipCallback {
        fun onSuccess(membershipModel: MembershipModel)
        fun onError(error: ApiError?)
    }

    interface LiveSessionsCallback {
        fun onSuccess(data: LiveSessionsListResponse)
        fun onError(error: ApiError?)
    }

    interface ZoomMeetingCallback {
        fun onResponse(response: ZoomMeetingResponse)
        fun onError(error: ApiError?)
    }

    interface ClaimCallback {
        fun onSuccess(response: String)
        fun onError(error: ApiError?)
    }

    interface RedeemCallback {
        fun onSuccess(response: String)
        fun onError(error: ApiError)
    }

    interface BalanceCallback {
        fun onSuccess(response: String)
        fun onError(error: ApiError)
    }

    private fun service() = app.errors.ApiClientProvider.getInstance().create(app.errors.ReaderApiService::class.java)

    /** Runs the call off the main thread and answers on it with the body, or with the server's refusal. */
    private fun <T> enqueue(call: () -> retrofit2.Call<T>, onSuccess: (T) -> Unit, onError: (ApiError) -> Unit) {
        executor.execute {
            val result: Any = try {
                val response = call().execute()
                val body = response.body()
                if (response.isSuccessful && body != null) body
                else ApiError(response.errorBody()?.string(), response.code(), response.message())
            } catch (e: Exception) {
                ApiError(null, 0, e.message ?: "No connection")
            }
            @Suppress("UNCHECKED_CAST")
            main.post { if (result is ApiError) onError(result) else onSuccess(result as T) }
        }
    }

    /** Redeems a credit code into the user's wallet (POST creditcodes/redeem). */
    fun redeemCoupon(code: String, callback: RedeemCallback) =
        enqueue({ service().redeemCreditCode(code) }, callback::onSuccess, callback::onError)

    /** The user's wallet transactions, latest first, each with the balance after it (GET users/wallet/transactions/get). */
    fun getUserCredits(params: Map<String, String>, callback: BalanceCallback) =
        enqueue({ service().getWalletTransactions(params) }, callback::onSuccess, callback::onError)

    /** The store's front page (GET content/public/store): curated filters, categories, course count. */
    fun loadHomeFeed(callback: HomeFeedCallback) =
        enqueue({ service().getHomeFeed() }, callback::onSuccess, callback::onError)

    /** A feed section sorted by sortBy (or curated), under its title and icon. */
    fun createStoreEntity(title: String?, marginTop: Int = 0, sortBy: String? = null, icon: Int? = null,
                          storeSection: FeedSectionType? = null): StoreHomeEntity =
        StoreHomeEntity(title).apply {
            this.marginTop = marginTop
            this.sortBy = sortBy
            this.titleIcon = icon
            this.storeSection = storeSection
        }

    fun createStoreHomeEntity(title: String?, count: Int = 0): StoreHomeEntity =
        StoreHomeEntity(title).apply { this.count = count }

    /** The subFilters query of a page of courses: limit and skip, the section's sort or curated query. */
    fun buildSubFilterMap(entity: StoreHomeEntity?, limit: Int, skip: Int, isPackage: Boolean = false): Map<String, String> {
        val map = hashMapOf("type" to if (isPackage) "packages" else "courses", "limit" to "$limit", "skip" to "$skip")
        entity?.sortBy?.let { map["sortBy"] = it }
        entity?.sortDir?.let { map["sortDir"] = it }
        entity?.queryData?.let { map["queryData"] = it }
        return map
    }

    fun buildPagedQuery(entity: StoreHomeEntity, limit: Int, skip: Int) = buildSubFilterMap(entity, limit, skip)

    fun buildStoreHomeQuery(entity: StoreHomeEntity, limit: Int, skip: Int, isPackage: Boolean) =
        buildSubFilterMap(entity, limit, skip, isPackage)

    /** The subFilters query of a page of a category's courses (its breadcrumb names the category). */
    fun buildCategoryQuery(category: StoreCategoryEntity?, limit: Int, skip: Int): Map<String, String> {
        val map = hashMapOf("type" to "courses", "limit" to "$limit", "skip" to "$skip")
        if (category != null && category.breadCrum.isNotEmpty()) map["category"] = category.breadCrum.joinToString("/")
        return map
    }

    /** A page of store items (GET bs/organizations/{org}/subFilters/v3). */
    fun fetchSubFilters(query: Map<String, String>, callback: SubFilterCallback) =
        enqueue({ service().getSubFilters(ApplicationLevel.getInstance().organisationId, query) }, callback::onSuccess, callback::onError)

    fun fetchSubFilter(query: Map<String, String>, listener: SubFilterListener) =
        enqueue({ service().getSubFilters(ApplicationLevel.getInstance().organisationId, query) }, listener::onSuccess, listener::onError)

    /** The categories one level below category, or the top level for none (categories/level/v2). */
    fun fetchCategories(callback: CategoryCallback, category: StoreCategoryEntity?) {
        val query = hashMapOf("level" to "${(category?.level ?: 0) + 1}")
        if (category != null) query["parent"] = category.breadCrum.joinToString("/")
        enqueue({ service().getCategoryLevels(ApplicationLevel.getInstance().organisationId, query) }, { body ->
            val type = object : com.google.gson.reflect.TypeToken<List<StoreCategoryEntity>>() {}.type
            callback.onSuccess(com.google.gson.Gson().fromJson<List<StoreCategoryEntity>>(body.getAsJsonArray("data"), type))
        }, callback::onError)
    }

    fun loadSubCategories(callback: CategoryCallback, category: StoreCategoryEntity) = fetchCategories(callback, category)

    fun getCategories(callback: CategoryCallback) = fetchCategories(callback, null)

    /** The logged-in user's courses with their progress (GET content/users/courses). */
    fun loadContinueWatching(callback: ContinueWatchingCallback) =
        enqueue({ service().getContinueWatching() }, callback::onSuccess, callback::onError)

    /** The organisation's membership and its plans (GET content/public/membership/get). */
    fun fetchMembership(callback: MembershipCallback) =
        enqueue({ service().getMembership() }, callback::onSuccess, callback::onError)

    /** A page of live sessions (POST livesession/get/all). */
    fun fetchLiveSessions(session: SessionUtility, request: LiveSessionsRequest, callback: LiveSessionsCallback) =
        enqueue({ service().getLiveSessions(request) }, callback::onSuccess, callback::onError)

    fun loadLiveSessions(session: SessionUtility, request: LiveSessionsRequest, callback: LiveSessionsCallback) =
        fetchLiveSessions(session, request, callback)

    /** The meeting of a live session the user may join now (GET livesession/{id}/join). */
    fun fetchZoomMeeting(sessionId: String?, callback: ZoomMeetingCallback) =
        enqueue({ service().joinLiveSession(sessionId ?: "") }, callback::onResponse, callback::onError)

    /** Registers the user for a free live session or its free recording (POST livesession/{id}/register). */
    fun claimFreeSeat(sessionId: String?, authToken: String, callback: ClaimCallback) =
        enqueue({ service().registerLiveSession(sessionId ?: "", authToken) }, callback::onSuccess, callback::onError)
}
