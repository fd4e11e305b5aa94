package jsonconfig

import kotlinx.serialization.json.Json

/** The JSON settings of the media payloads. */
object JsonProvider {
    fun create(): Json = app.network.JsonProvider.json
}
