/*
 * Serializable DTLS settings: the endpoint's role and its fingerprints, which default to an empty
 * list when absent from JSON.
 */
package transport

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@OptIn(ExperimentalSerializationApi::class)
@Serializable
class DtlsParameters(
        @JsonNames("role") var role: DtlsRole,
        @JsonNames("fingerprints") val fingerprints: List<DtlsFingerprint> = listOf(),
)
