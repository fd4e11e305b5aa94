/*
 * A serializable group of a type and a mids string, read from JSON keys of the same names.
 */
package transport

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@OptIn(ExperimentalSerializationApi::class)
@Serializable
class Group(@JsonNames("type") val type: String, @JsonNames("mids") var mids: String)
