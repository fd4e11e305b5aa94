package chat

import app.network.ApiClient
import app.network.JsonProvider
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.Base64
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import media2.PlatformFile

/**
 * Uploads a chat file or image to the meeting server under the room's chat; the server answers
 * with the link the file is served from, which the message then carries.
 */
class ChatFileUploader(private val apiClient: ApiClient) {
    private var roomUuid: String? = null

    sealed class UploadResult {
        class Success(val uploadId: String) : UploadResult()
        class Failure(val reason: String) : UploadResult()
    }

    fun setRoomUuid(uuid: String) {
        roomUuid = uuid
    }

    suspend fun uploadFile(file: PlatformFile): UploadResult = try {
        val response = apiClient.getHttpClient().post("${apiClient.getBaseUrl()}/v2/chat/$roomUuid/files") {
            setBody(buildJsonObject {
                put("name", file.name)
                put("mimeType", file.mimeType)
                put("data", Base64.getEncoder().encodeToString(file.bytes))
            })
        }
        val body = response.bodyAsText()
        if (response.status.isSuccess()) {
            UploadResult.Success(JsonProvider.json.parseToJsonElement(body).jsonObject["data"]!!.jsonObject["link"]!!.jsonPrimitive.content)
        } else {
            UploadResult.Failure("upload refused: $body")
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        UploadResult.Failure("upload failed: ${e.message}")
    }
}
