package content

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A file message's text: where the uploaded file is served from, its name and size. */
@Serializable
data class FileMessageContent(@SerialName("link") val id: String, val name: String, val size: Long)
