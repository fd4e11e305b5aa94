package app.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.common.SessionUtility
import app.errors.ApiClientProvider
import app.errors.ApiResult
import app.errors.ReaderApiService
import com.galridex.applicationlevel.ApplicationLevel
import kotlinx.coroutines.launch

/**
 * The player's watch-time ticks and what the server answers to them, shared by ExoPlayerFragment
 * and CoursePlayerFragment. Each limit is set before the value that is compared against it.
 */
class ExoPlayerViewModel : ViewModel() {

    private val api: ReaderApiService by lazy { ApiClientProvider.getInstance().create(ReaderApiService::class.java) }

    val progress = MutableLiveData<Int>()
    val progressThreshold = MutableLiveData<Int>()
    val elapsed = MutableLiveData<Int?>()
    val watchedDuration = MutableLiveData<Double>()
    val watchLimit = MutableLiveData<Double>()
    val watchWarningLimit = MutableLiveData<Double>()

    /** Sends the seconds watched since the last tick and the position reached (seconds) to courses/{courseId}/time/update. */
    fun updateWatchTime(courseId: String, itemId: String, elapsedSeconds: String, seekTime: String) {
        viewModelScope.launch {
            val result = api.updateCourseTime(courseId, mapOf("itemId" to itemId, "time" to elapsedSeconds, "seekTime" to seekTime))
            if (result !is ApiResult.Success) return@launch
            val reply = result.body
            // a course that runs on watch time: its countdown starts from the server's first answer
            val session = SessionUtility.getInstance(ApplicationLevel.getInstance())
            if (reply.timeRemaining != null && session.getSavedPosition(courseId) == null)
                session.saveCourseTime(courseId, reply.timeRemaining, false)
            progressThreshold.value = reply.progressThreshold ?: 0
            watchLimit.value = reply.watchLimit ?: 0.0
            watchWarningLimit.value = reply.watchWarningLimit ?: 0.0
            watchedDuration.value = reply.watchedDuration ?: 0.0
            progress.value = reply.progress ?: 0
            elapsed.value = reply.timeRemaining
        }
    }
}
