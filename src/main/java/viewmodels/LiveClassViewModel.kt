package viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.errors.ApiClientProvider
import app.errors.ApiResult
import app.errors.ReaderApiService
import com.galridex.reader.models.LiveClassResponse
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/** The live-class lobby's state from v1/courses/{course}/liveclasses/{item}/get. */
class LiveClassViewModel : ViewModel() {

    private val liveClass = MutableLiveData<LiveClassResponse?>()
    private val error = MutableLiveData<Boolean>()

    val response: LiveData<LiveClassResponse?> get() = liveClass
    val errorFlag: LiveData<Boolean> get() = error

    fun loadLiveClass(courseId: String, itemId: String) {
        val api = ApiClientProvider.getInstance().create(ReaderApiService::class.java)
        viewModelScope.launch {
            val result = try {
                api.getLiveClass(courseId, itemId)
            } catch (e: Exception) {
                null
            }
            if (result is ApiResult.Success) liveClass.value = result.body else error.value = true
        }
    }

    /**
     * Reports seconds spent in the class (POST courses/{course}/time/update). The report outlives
     * the screen: the last one is sent as the meeting screen stops and is destroyed.
     */
    fun saveWatchTime(courseId: String, itemId: String, seconds: Int) {
        val api = ApiClientProvider.getInstance().create(ReaderApiService::class.java)
        MainScope().launch {
            try {
                api.updateCourseTime(courseId, mapOf("itemId" to itemId, "timeSpent" to seconds.toString()))
            } catch (e: Exception) {
            }
        }
    }
}
