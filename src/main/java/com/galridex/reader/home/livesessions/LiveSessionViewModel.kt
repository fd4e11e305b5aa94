package com.galridex.reader.home.livesessions

import androidx.lifecycle.viewModelScope
import app.errors.ApiClientProvider
import app.errors.ApiResult
import app.errors.ReaderApiService
import com.galridex.reader.models.LiveSessionModel
import com.galridex.reader.mvi.BaseMviViewModel
import kotlinx.coroutines.launch
import ui.StatsReport

sealed class LiveSessionAction {
    /** Loads the session: the user's view of it when logged in, else the public one. */
    class Fetch(val isLoggedIn: Boolean, val sessionId: String?) : LiveSessionAction()
}

sealed class LiveSessionResult {
    object Loading : LiveSessionResult()
    class Success(val session: LiveSessionModel) : LiveSessionResult()
    /** The fetch ended without a session: the page stops loading. */
    object Completed : LiveSessionResult()
}

/** The landing page's session from livesession/get/{id} or public/livesession/get/{id}. */
class LiveSessionViewModel : BaseMviViewModel<StatsReport, LiveSessionAction>() {

    override fun dispatch(intent: LiveSessionAction) {
        if (intent !is LiveSessionAction.Fetch) return
        state.value = StatsReport(LiveSessionResult.Loading)
        val api = ApiClientProvider.getInstance().create(ReaderApiService::class.java)
        viewModelScope.launch {
            val id = intent.sessionId ?: ""
            val result = try {
                if (intent.isLoggedIn) api.getLiveSession(id) else api.getPublicLiveSession(id)
            } catch (e: Exception) {
                null
            }
            state.value = StatsReport(if (result is ApiResult.Success) LiveSessionResult.Success(result.body) else LiveSessionResult.Completed)
        }
    }
}

enum class LiveSessionStatus(val value: String) {
    UPCOMING("upcoming"), LIVE("live"), EXPIRED("expired");

    companion object {
        fun fromValue(value: String?): LiveSessionStatus? = values().firstOrNull { it.value == value }
    }
}
