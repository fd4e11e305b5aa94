package app.api

import app.errors.ResultCallAdapterFactory
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * The community server's REST API ([ApiService]): base URL from the setting community.api.url
 * (the placeholder host by default), the session's community token as a Bearer token, Gson bodies,
 * and the suspend methods' replies as app.errors.ApiResult. Callbacks run on the main thread.
 */
object ApiServiceProvider {

    private val baseUrl: String get() = System.getProperty("community.api.url", "https://community-backend.example/")

    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer ${api.ApiService.getAccessToken()}").build())
        }
        .build()

    private var built: Pair<String, ApiService>? = null

    @JvmStatic
    val service: ApiService
        @Synchronized get() {
            built?.let { if (it.first == baseUrl) return it.second }
            val service = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(ResultCallAdapterFactory())
                .callbackExecutor { android.os.Handler(android.os.Looper.getMainLooper()).post(it) }
                .build()
                .create(ApiService::class.java)
            built = baseUrl to service
            return service
        }

    /** Joins the organisation's community; from where the user asked (source) goes with it. Blocking. */
    @Throws(IOException::class)
    fun join(source: String): Boolean {
        val request = Request.Builder().url(baseUrl + "v1/web/entities/join?source=$source").post(ByteArray(0).toRequestBody()).build()
        client.newCall(request).execute().use { return it.isSuccessful }
    }
}
