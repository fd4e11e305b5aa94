package app.errors

import api.client.ApiClient
import com.galridex.applicationlevel.ApplicationLevel
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import okhttp3.ResponseBody
import retrofit2.Converter
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit

/**
 * Builds the one Retrofit instance for [ReaderApiService]: base URL from [ApiClient.BASE_URL],
 * plain-text bodies for String results then Gson, [ResultCallAdapterFactory] for the suspend methods returning
 * [ApiResult], and the credentials ApiClient also sends (orgId, userId, authToken, mobile, os,
 * version) added as query parameters to every request. Callbacks of enqueued calls run on the main thread.
 */
object ApiClientProvider {

    @Volatile
    private var retrofit: Retrofit? = null
    private var baseUrl: String? = null

    @JvmStatic
    fun getInstance(): Retrofit {
        val url = ApiClient.BASE_URL
        retrofit?.let { if (url == baseUrl) return it }
        synchronized(this) {
            val client = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(credentials)
                .build()
            val built = Retrofit.Builder()
                .baseUrl(url)
                .client(client)
                .addConverterFactory(StringBodyFactory)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(ResultCallAdapterFactory())
                .callbackExecutor { android.os.Handler(android.os.Looper.getMainLooper()).post(it) }
                .build()
            retrofit = built
            baseUrl = url
            return built
        }
    }

    @JvmStatic
    fun getClient(): Retrofit = getInstance()

    private val credentials = Interceptor { chain ->
        val app = ApplicationLevel.getInstance()
        val request = chain.request()
        val url = request.url.newBuilder()
        fun add(name: String, value: String?) {
            if (value != null && request.url.queryParameter(name) == null) url.addQueryParameter(name, value)
        }
        add("orgId", app.organisationId)
        add("userId", app.userId)
        add("authToken", app.sessionId)
        add("mobile", "mobile")
        add("os", "android")
        add("version", app.deviceId)
        chain.proceed(request.newBuilder().url(url.build()).build())
    }

    /** Methods declared to return String get the body text as it came. */
    private object StringBodyFactory : Converter.Factory() {
        override fun responseBodyConverter(type: Type, annotations: Array<out Annotation>, retrofit: Retrofit): Converter<ResponseBody, *>? =
            if (type == String::class.java) Converter<ResponseBody, String> { it.string() } else null
    }
}
