/*
 * The three DTLS roles and conversions to and from their string names.
 */
package transport

enum class DtlsRole {
    auto, client, server;

    companion object {
        private val byName = mapOf("auto" to auto, "client" to client, "server" to server)

        val serialNames = mapOf(auto to "auto", client to "client", server to "server")

        /**
         * Any name other than auto, client or server throws IllegalArgumentException.
         */
        fun fromSerialName(i: String): DtlsRole {
            return requireNotNull(byName[i])
        }

        /**
         * A null role has no entry, so it throws too.
         */
        fun toSerialName(role: DtlsRole?): String {
            return requireNotNull(serialNames[role])
        }
    }
}
