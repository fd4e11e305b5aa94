package app.common

import android.os.Handler
import android.os.Looper
import api.client.ApiClient
import app.errors.ApiError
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
}
