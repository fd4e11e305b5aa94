/*
 * A serializable DTLS certificate fingerprint: a hash algorithm name and its value, read from JSON
 * keys of the same names.
 */
package transport

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@OptIn(ExperimentalSerializationApi::class)
@Serializable
class DtlsFingerprint(
        @JsonNames("algorithm") val algorithm: String,
        @JsonNames("value") val value: String,
)
