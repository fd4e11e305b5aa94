package app.network

import io.evbenor.core.network.models.IceServersWrapper
import io.evbenor.core.network.models.MultiplePluginResponse
import io.evbenor.core.network.models.PluginAuthResponse
import json.JsonParser
import kotlinx.serialization.json.Json
import observability.LogPayload
import preset.AudioStreamStats
import preset.ParticipantInfo

/** The meeting REST API. */
interface ApiService {
    suspend fun getLiveStreamUrl(): String
    fun getBaseUrl(): String
    suspend fun stopLiveStream()
    suspend fun startLiveStream()
    suspend fun sendOtelLogs(logPayload: LogPayload?)
    suspend fun authorizePlugin(pluginId: String): PluginAuthResponse
    suspend fun getPlugins(): MultiplePluginResponse
    suspend fun getRoomNodeData(): AudioStreamStats
    suspend fun getICEServers(): IceServersWrapper
    suspend fun getParticipantInfo(): ParticipantInfo
}

/** The JSON settings the meeting client reads and writes with. */
object JsonProvider {
    val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        isLenient = true
        explicitNulls = false
    }
}

object NetworkModule {
    val jsonParser = JsonParser(JsonProvider.json)
}
