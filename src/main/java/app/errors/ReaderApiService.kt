/*
 * Declares the Retrofit endpoints for login, sign-up, email checks, profiles, courses, live
 * sessions, memberships, coupons, wallet and search. Two calling styles sit side by side. Suspend
 * methods return ApiResult and need a call adapter that can produce it, such as ResultCallAdapter
 * in this package. The other methods return an unstarted Call that the caller must run itself.
 * Several endpoints appear once in each style, most inputs travel as URL query parameters, and
 * only the live-session list methods send a @Body.
 */
package app.errors

import app.auth.EmailOtpVerifyResponse
import app.auth.GenericResponse
import app.auth.PasswordResetResponse
import app.common.AppUtils
import app.requests.LiveSessionsRequest
import app.search.SearchSuggestionsResponse
import com.google.gson.JsonObject
import com.galridex.applicationlevel.ApplicationLevel
import com.galridex.reader.entities.MembershipCourseResponse
import com.galridex.reader.entities.MembershipModel
import com.galridex.reader.models.ContinueWatchingResponse
import com.galridex.reader.models.HomeFeedResponse
import com.galridex.reader.models.IPInfo
import com.galridex.reader.models.LibraryFilterModel
import com.galridex.reader.models.LiveClassResponse
import com.galridex.reader.models.LiveSessionModel
import com.galridex.reader.models.LiveSessionsListResponse
import com.galridex.reader.models.SubFilterResponse
import com.galridex.reader.models.UpdateTimeResponse
import com.galridex.reader.models.ZoomMeetingResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * Retrofit builds the implementation at runtime, and each relative path below is resolved against
 * the base URL of the Retrofit instance that created it.
 */
interface ReaderApiService {

    /**
     * All data goes in the query string of a GET. resend is nullable, and Retrofit leaves a null
     * query value out of the URL, so null sends no resend parameter while true or false is written
     * as text. The four utm values are non-null and are always sent.
     */
    @GET("webhook/user/validate/send/otp")
    suspend fun sendLoginOtp(@Query("phone") phone: String,
                             @Query("token") token: String,
                             @Query("resend") resend : Boolean?,
                             @Query("utm_source") utmSource: String,
                             @Query("utm_medium") utmMedium: String,
                             @Query("utm_content") utmContent: String,
                             @Query("utm_campaign") utmCampaign: String
                            ): ApiResult<GenericResponse, ApiError>

    @POST("webhook/login/otp/validate")
    suspend fun validateLoginOtp(@Query("phone") phone: String,
                             @Query("token") token: String,
                             @Query("otp") otp: String,
                                 @Query("utm_source") utmSource: String,
                                 @Query("utm_medium") utmMedium: String,
                                 @Query("utm_content") utmContent: String,
                                 @Query("utm_campaign") utmCampaign: String): ApiResult<GenericResponse, ApiError>

    /**
     * Sign-up counterpart of sendLoginOtp with only phone and token, so no resend flag or utm
     * values are sent.
     */
    @POST("signup/mobile/sendotp")
    suspend fun sendSignupOtp(@Query("phone") phone: String,
                              @Query("token") token: String): ApiResult<GenericResponse, ApiError>

    /**
     * Returns an unstarted Call that the caller runs with enqueue() or with execute() off the main
     * thread. A Call instance can run only once, so clone() it to retry.
     */
    @GET("content/public/store")
    fun getHomeFeed() : Call<HomeFeedResponse>


    /**
     * Each entry of fields becomes its own URL-encoded query parameter, so a map with a=1 and b=2
     * adds ?a=1&b=2 after the path, in the map's iteration order. The id is encoded into the path
     * segment.
     */
    @POST("courses/{courseId}/time/update")
     suspend fun updateCourseTime(@Path("courseId") id: String, @QueryMap fields: Map<String, String>)  : ApiResult<UpdateTimeResponse, ApiError>


    /**
     * Call-based twin of updateProfileSuspend on the same path. userData is sent as one query
     * string, and Void means any reply body is discarded.
     */
    @POST("users/{user_id}/profile")
     fun updateProfile(@Path("user_id") id: String, @Query("userData") userData: String): Call<Void>

    /**
     * Suspend form of updateProfile. With Void as the success type there is no data to read, only
     * success or ApiError.
     */
    @POST("users/{user_id}/profile")
    suspend fun updateProfileSuspend(@Path("user_id") id: String, @Query("userData") userData: String): ApiResult<Void, ApiError>


    /**
     * Same path as getUserDetails, but the body is typed as a String and returned through a Call.
     */
    @GET("user/getById")
     fun getUserById(): Call<String>

    /**
     * socialLogin, login and loginPhone all POST to login and differ only in which identity fields
     * they fill. Identity and utm fields default to null and are then left out of the URL, so a
     * caller sets just the ones it needs. The app, deviceId, model and osversion defaults are
     * Kotlin default arguments, computed from ApplicationLevel on each call before Retrofit sees
     * them, so Java callers must pass them.
     */
    @POST("login")
    suspend fun socialLogin(@Query("group") group: String? = null,
                            @Query("id_token") idToken: String? = null,
                            @Query("auth_code") authCode: String? = null,
                            @Query("userID") userId: String? = null,
                            @Query("accessToken") accessToken: String? = null,
                            @Query("utm_source") utmSource: String? = null,
                            @Query("utm_medium") utmMedium: String? = null,
                            @Query("utm_content") utmContent: String? = null,
                            @Query("utm_campaign") utmCampaign: String? = null,
                            @Query("app") app: String = "android",
                            @Query("deviceId") deviceId: String = AppUtils.getDeviceId(ApplicationLevel.getInstance()),
                            @Query("model") model: String = ApplicationLevel.getInstance().deviceInfo,
                            @Query("osversion") osVersion: String = ApplicationLevel.getInstance().appVersion ): ApiResult<String, ApiError>

    /**
     * Email and password are nullable, so passing null drops them from the query instead of
     * sending an empty value.
     */
    @POST("login")
    suspend fun login(@Query("email") email: String? = null,
                      @Query("password") password: String? = null,
                      @Query("utm_source") utmSource: String? = null,
                      @Query("utm_medium") utmMedium: String? = null,
                      @Query("utm_content") utmContent: String? = null,
                      @Query("utm_campaign") utmCampaign: String? = null,
                      @Query("app") app: String = "android",
                      @Query("deviceId") deviceId: String = AppUtils.getDeviceId(ApplicationLevel.getInstance()),
                      @Query("model") model: String = ApplicationLevel.getInstance().deviceInfo,
                      @Query("osversion") osVersion: String = ApplicationLevel.getInstance().appVersion): ApiResult<String, ApiError>

    /**
     * Same request as login, but returned as a Call for callers outside coroutines. Its defaults
     * are evaluated the same way.
     */
    @POST("login")
    fun login_(@Query("email") email: String? = null,
                  @Query("password") password: String? = null,
                  @Query("utm_source") utmSource: String? = null,
                  @Query("utm_medium") utmMedium: String? = null,
                  @Query("utm_content") utmContent: String? = null,
                  @Query("utm_campaign") utmCampaign: String? = null,
                  @Query("app") app: String = "android",
                  @Query("deviceId") deviceId: String = AppUtils.getDeviceId(ApplicationLevel.getInstance()),
                  @Query("model") model: String = ApplicationLevel.getInstance().deviceInfo,
                  @Query("osversion") osVersion: String = ApplicationLevel.getInstance().appVersion): Call<String>

    /**
     * Sets phone, and optionally group and email, with the same device defaults as the other login
     * methods.
     */
    @POST("login")
    suspend fun loginPhone(@Query("group") group: String? = null,
                           @Query("phone") phone: String? = null,
                           @Query("email") email: String? = null,
                           @Query("utm_source") utmSource: String? = null,
                           @Query("utm_medium") utmMedium: String? = null,
                           @Query("utm_content") utmContent: String? = null,
                           @Query("utm_campaign") utmCampaign: String? = null,
                           @Query("app") app: String = "android",
                           @Query("deviceId") deviceId: String = AppUtils.getDeviceId(ApplicationLevel.getInstance()),
                           @Query("model") model: String = ApplicationLevel.getInstance().deviceInfo,
                           @Query("osversion") osVersion: String = ApplicationLevel.getInstance().appVersion): ApiResult<String, ApiError>

    /**
     * Looks up a user by referCode, which is required and sent as given.
     */
    @GET("user/getByRefercode")
     fun getUserByReferCode(@Query("referCode") referCode: String): Call<String>

    /**
     * The caller builds filters and each entry becomes a query parameter, so an empty map sends
     * the request with no query at all.
     */
    @GET("new/checkout/coupon/best/get")
    fun getBestCoupon(@QueryMap filters : Map<String,String>) : Call<String>

    /**
     * Uses the same map-to-query handling as getBestCoupon.
     */
    @GET("users/wallet/transactions/get")
    fun getWalletTransactions(@QueryMap filters : Map<String,String>) : Call<String>

    /**
     * courseId fills the path and filters supplies the query.
     */
    @GET("courses/description/{courseId}")
     fun getCourseDescription(@Path("courseId") id: String,
                                           @QueryMap filters : Map<String,String>): Call<String>

    /**
     * Both values are Strings sent as given, so the caller formats the numbers, for example limit
     * "10" and skip "20".
     */
    @GET("courses/{courseId}/description/reviews/get")
     fun getCourseReviews(@Path("courseId") id: String,
                                          @Query("limit") limit: String,
                                          @Query("skip") skip: String): Call<String>

    /**
     * Takes no parameters, and its body is converted straight into ContinueWatchingResponse rather
     * than returned as a String.
     */
    @GET("content/users/courses")
    fun getContinueWatching() : Call<ContinueWatchingResponse>

    /**
     * Needs the org_id path value plus a filter map, and the result is parsed into
     * SubFilterResponse.
     */
    @GET("bs/organizations/{org_id}/subFilters/v3")
    fun getSubFilters(@Path("org_id") orgId: String,
                      @QueryMap filters: Map<String,String>) : Call<SubFilterResponse>

    /**
     * Returns a Gson JsonObject, so the caller reads the levels from a generic JSON tree instead
     * of a fixed model class.
     */
    @GET("bs/organizations/{org_id}/categories/level/v2")
     fun getCategoryLevels(@Path("org_id") orgId: String,
                                       @QueryMap filters: Map<String, String>):Call<JsonObject>

    /**
     * Only the email is sent, and the outcome comes back as PasswordResetResponse or ApiError.
     */
    @POST("users/resetPassword/v2")
    suspend fun resetPassword(@Query("email") email: String) : ApiResult<PasswordResetResponse, ApiError>

    /**
     * clientIp is the only required argument. email, type, name and userData drop out of the URL
     * when null, and the four device defaults match the login methods.
     */
    @POST("users/sendEmailOtp")
    suspend fun signUpWithEmailOtp(@Query("email") email: String? = null, @Query("type") type: String? = null, @Query("name") name: String? = null, @Query("clientIP") clientIp: String,
                            @Query("userData") userData: String? = null,
                             @Query("app") app: String = "android",
                             @Query("deviceId") deviceId: String = AppUtils.getDeviceId(ApplicationLevel.getInstance()),
                             @Query("model") model: String = ApplicationLevel.getInstance().deviceInfo,
                             @Query("osversion") osVersion: String = ApplicationLevel.getInstance().appVersion): ApiResult<String, ApiError>

    /**
     * Checks the code for email, and both values are required.
     */
    @POST("users/verifyEmailOtp")
     suspend fun verifyEmailOtp(@Query("email") email: String, @Query("code") code: String): ApiResult<EmailOtpVerifyResponse, ApiError>


    /**
     * Pairs with verifyEmailCode, which later sends only the code without the email.
     */
    @POST("users/emailVerify/sendEmail")
     suspend fun sendEmailVerification(@Query("email") email: String) : ApiResult<GenericResponse, ApiError>

    @POST("users/emailVerify/verifyCode")
    suspend fun verifyEmailCode(@Query("code") code: String) : ApiResult<GenericResponse, ApiError>


    /**
     * user travels as a single query string. sendEmail defaults to true and is written as "true",
     * and deviceId comes from AppUtils as in the login methods.
     */
    @POST("users")
    suspend fun signUp(@Query("user") user: String, @Query("SendEmail")  sendEmail : Boolean = true,  @Query("deviceId")  deviceId : String = AppUtils.getDeviceId(ApplicationLevel.getInstance())) : ApiResult<String, ApiError>

    /**
     * Both the session id and registrationMode are required query values, and the reply body is
     * typed as a String.
     */
    @POST("bs/users/addLiveSession")
     fun addLiveSession(@Query("liveSessionId") id: String,
                                 @Query("registrationMode") mode: String): Call<String>
    /**
     * All four utm values are required here, unlike the nullable ones in the login methods.
     */
    @GET("campaign/public/campaignClicks")
     fun trackCampaignClicks(@Query("utm_source") utmSource: String,
                                  @Query("utm_medium") utmMedium: String,
                                  @Query("utm_content") utmContent: String,
                                  @Query("utm_campaign") utmCampaign: String): Call<String>

    /**
     * Suspend twin of getUserById on the same path.
     */
    @GET("user/getById")
    suspend fun getUserDetails(): ApiResult<String, ApiError>

    /**
     * Uses map-driven query handling like the other filter endpoints, and the result is parsed
     * into LibraryFilterModel.
     */
    @GET("v1/users/circleData/get")
    fun getLibraryFilters(@QueryMap filters: Map<String, String>) : Call<LibraryFilterModel>

    /**
     * The four session-list methods all send LiveSessionsRequest as the request body through the
     * configured converter. This one adds no page parameter.
     */
    @POST("livesession/get/all")
     fun getLiveSessions(@Body liveSessionsRequest: LiveSessionsRequest): Call<LiveSessionsListResponse>

    /**
     * Adds page on top of the same body, so page "2" requests livesession/get/all?page=2.
     */
    @POST("livesession/get/all")
    fun getLiveSessionsByPage(@Query("page") page: String, @Body liveSessionsRequest: LiveSessionsRequest): Call<LiveSessionsListResponse>

    /**
     * Sends the same body to the public/ prefixed path.
     */
    @POST("public/livesession/get/all")
     fun getPublicLiveSessions(@Body liveSessionsRequest: LiveSessionsRequest): Call<LiveSessionsListResponse>

    /**
     * The page=library query is fixed in the relative URL. This matches getLiveSessionsByPage with
     * page "library", but the value cannot change per call.
     */
    @POST("livesession/get/all?page=library")
     fun getLibrarySessions(@Body liveSessionsRequest: LiveSessionsRequest): Call<LiveSessionsListResponse>


    /**
     * Fetches a single session by id. getPublicLiveSession differs only by the public/ prefix.
     */
    @GET("livesession/get/{id}")
    suspend fun getLiveSession(@Path("id") classId: String): ApiResult<LiveSessionModel, ApiError>

    @GET("public/livesession/get/{id}")
    suspend fun getPublicLiveSession(@Path("id") classId: String): ApiResult<LiveSessionModel, ApiError>

    /**
     * The session id is encoded into the path, and the reply is parsed into ZoomMeetingResponse.
     */
    @GET("livesession/{id}/join")
     fun joinLiveSession(@Path("id")  classId: String): Call<ZoomMeetingResponse>

    /**
     * authToken is sent as a query parameter next to the path id.
     */
    @POST("livesession/{id}/register")
    fun registerLiveSession(@Path("id") classId: String, @Query("authToken") authToken: String): Call<String>

    /**
     * Needs a membershipId, while getMembership below takes no arguments.
     */
    @GET("content/membership/courses/get")
     fun getMembershipCourses(@Query("membershipId") membershipId : String) : Call<MembershipCourseResponse>

    @GET("content/public/membership/get")
     fun getMembership() : Call<MembershipModel>

    /**
     * A POST with neither query nor body, where Void discards any reply body.
     */
    @POST("users/becomeAffiliate")
    fun becomeAffiliate() : Call<Void>

    /**
     * rating and text are both Strings in the query, so the whole review text is URL-encoded into
     * the URL.
     */
    @POST("courses/{courseId}/review/add")
     fun addCourseReview(@Path("courseId") courseId: String, @Query("rating") rating: String,
                                     @Query("text") text: String): Call<String>
    /**
     * Both path segments, course_id and item_id, are required.
     */
    @GET("v1/courses/{course_id}/liveclasses/{item_id}/get")
    suspend fun getLiveClass(@Path("course_id") courseId: String, @Path("item_id") itemId: String): ApiResult<LiveClassResponse, ApiError>


    /**
     * The deleteProfileAgree=true query is fixed in the URL, so every call sends it and only the
     * user id varies.
     */
    @POST("users/{user_id}/deleteOwnProfile?deleteProfileAgree=true")
    fun deleteProfile(@Path("user_id") id: String): Call<Void>

    /**
     * orgId defaults to the organisation from ApplicationLevel. query and type drop out when null,
     * so a call with no arguments sends neither.
     */
    @GET("bs/organizations/{org_id}/suggest")
    fun searchCourses(@Path("org_id") orgId: String = ApplicationLevel.getInstance().organisationId,
                      @Query("query") query: String? = null,
                      @Query("type") type: String? = null): Call<SearchSuggestionsResponse>

    /**
     * Sends the credit code in the query and types the reply body as a String.
     */
    @POST("creditcodes/redeem")
     fun redeemCreditCode(@Query("code") code: String): Call<String>

    /**
     * The leading slash makes Retrofit resolve this from the host root and drop the base path, so
     * a base URL ending in /api/ still requests /json.
     */
    @GET("/json")
     fun getIpInfo(): Call<IPInfo>
}
