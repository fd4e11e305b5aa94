package app.common

import android.content.Context
import android.os.AsyncTask
import api.client.ApiClient
import api.client.ApiResponse
import app.ui.menu.ResultCallback
import com.galridex.applicationlevel.ApplicationLevel
import com.spbmacademy.courses.R
import org.json.JSONObject
import java.io.IOException

/**
 * Completes a course item on the server: POST courses/{courseId}/items/{itemId}/complete with the
 * seconds watched since the last tick. The callback hears onResult(reply, itemId), or onError with
 * the server's message.
 */
@Suppress("DEPRECATION")
class CourseProgressTask(
    private val callback: ResultCallback,
    context: Context?,
    private val courseId: String,
    private val itemId: String,
    private val seconds: Long
) : AsyncTask<Void, Void, ApiResponse?>() {

    private val failure = ApplicationLevel.getInstance().getLocalizedString(R.string.somethingwentwrong, "somethingwentwrong")

    override fun doInBackground(vararg params: Void?): ApiResponse? = try {
        ApiClient.post("courses/$courseId/items/$itemId/complete", hashMapOf("time" to seconds.toString()))
    } catch (e: IOException) {
        null
    }

    override fun onPostExecute(response: ApiResponse?) {
        if (response != null && response.statusCode == 200) {
            callback.onResult(response.body, itemId)
        } else {
            callback.onError(response?.body?.let { runCatching { JSONObject(it).optString("message") }.getOrNull() }?.ifEmpty { null } ?: failure)
        }
    }
}
