package app.config

import api.client.ApiClient
import java.net.URI

/** The reader API that the app talks to. */
object ApiService {

    /** The API's host ("courses.example"; this machine's address when a setting points the app at a stand-in). */
    fun currentEnvironment(): String = URI(ApiClient.BASE_URL).host ?: ""
}
