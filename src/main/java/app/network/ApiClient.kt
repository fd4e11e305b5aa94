/*
 * Wraps one meeting's REST and GraphQL calls around a single Ktor client. Each method builds a URL
 * from baseUrl and the meeting, room, org or peer identifiers passed to the constructor, sends the
 * request, and decodes the JSON reply into a response model or a domain type such as
 * AudioStreamStats, ParticipantInfo or StreamIds. The useV2Api flag is fixed at construction and
 * selects the v1 or v2 endpoints for room data, participant details and recordings.
 * getRoomNodeData calls getIpDetails first, and the v1 participant path also calls getUserPreset.
 * Every call shares the one client, whose interceptor adds the bearer token only for requests
 * aimed at baseUrl.
 */
package app.network

import io.evbenor.core.network.models.ActiveLiveStreamResponse
import io.evbenor.core.network.models.GraphQlRequest
import io.evbenor.core.network.models.GraphQlRequestVariables
import io.evbenor.core.network.models.IceServersWrapper
import io.evbenor.core.network.models.IpDetailsResponsePayload
import io.evbenor.core.network.models.MeetingSessionDataResponseV1
import io.evbenor.core.network.models.MeetingSessionDataWrapper
import io.evbenor.core.network.models.MultiplePluginResponse
import io.evbenor.core.network.models.PluginAuthResponse
import io.evbenor.core.network.models.PluginAuthorizationModel
import io.evbenor.core.network.models.RecordingResponseWrapper
import io.evbenor.core.network.models.RecordingResponseWrapperV2
import io.evbenor.core.network.models.StartLiveStreamResponse
import io.evbenor.core.network.models.StartRecordingModel
import io.evbenor.core.network.models.StopLiveStreamResponse
import io.evbenor.core.network.models.StopRecordingModel
import io.evbenor.core.network.models.StopRecordingModelV2
import io.evbenor.core.network.models.UserDataWrapper
import io.evbenor.core.network.models.UserDataWrapperV1
import io.evbenor.core.network.models.UserPresetDataWrapper
import io.evbenor.core.network.models.UserPresetRequestModel
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.HttpRequestPipeline
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import observability.LogPayload
import preset.AudioStreamStats
import preset.ParticipantInfo
import preset.StreamIds

/**
 * Provides an HTTP client to make the required HTTP calls to conduct a meeting
 *
 * @constructor
 * Takes [baseDomain] name for the API URL creation, attaches [authToken] as a bearer token in all network calls
 */
class ApiClient(
    baseDomain: String,
    private val authToken: String,
    private val peerId: String,
    private val roomName: String,
    private val meetingId: String,
    private val orgId: String,
    private val useV2Api: Boolean
) : ApiService {
    // The system property meeting.api.url (scheme and host) points it elsewhere, e.g. at a stand-in.
    private val baseUrl: String = System.getProperty("meeting.api.url") ?: "https://api.$baseDomain"
    /**
     * Built once per instance and reused by every call, so its configuration and interceptor apply
     * to all of them.
     */
    private val httpClient = HttpClient {
        // JSON decoding skips fields the models lack, accepts loosely formatted input, and coerces
        // values that don't fit, such as null for a non-nullable property that has a default, to
        // that default.
        install(ContentNegotiation) {
            json(Json {
                ignoreUnknownKeys = true
                coerceInputValues = true
                isLenient = true
            })
        }
        // Each limit is 30 seconds. A call that exceeds one fails with a timeout exception thrown
        // to the suspending caller.
        install(HttpTimeout) {
            socketTimeoutMillis = 30000
            requestTimeoutMillis = 30000
            connectTimeoutMillis = 30000
        }
        // These headers and the JSON content type go on every request sent through this client,
        // including those to hosts outside baseUrl. The Authorization header is added only for baseUrl.
        defaultRequest {
            header("dyte-tracing-id", peerId)
            contentType(ContentType.Application.Json)
        }
    }.apply {
        requestPipeline.intercept(HttpRequestPipeline.State) {
            val target = context.url.build()
            // Parsed again on every request. This is why baseUrl must be an absolute URL with a
            // scheme.
            val base = Url(baseUrl)
            if (target.protocol == base.protocol && target.host == base.host && target.port == base.port) {
                context.header("Authorization", "Bearer $authToken")
            }
        }
    }
    private val json = Json {
        isLenient = true
    }

    /**
     * Returns data.url from the reply. A failed decode or a timeout propagates to the caller.
     */
    override suspend fun getLiveStreamUrl(): String {
        return httpClient.get {
            url("$baseUrl/v2/meetings/$meetingId/active-livestream")
        }.body<ActiveLiveStreamResponse>()
            .data.url
    }

    override fun getBaseUrl(): String {
        return baseUrl
    }

    /**
     * The body is decoded only so a malformed reply throws; the decoded value is dropped.
     */
    override suspend fun stopLiveStream() {
        httpClient.post {
            url("$baseUrl/v2/meetings/$meetingId/active-livestream/stop")
        }.body<StopLiveStreamResponse>()

    }

    /**
     * Posts to the meeting's livestreams collection with no body and discards the decoded reply.
     */
    override suspend fun startLiveStream() {
        httpClient.post {
            url("$baseUrl/v2/meetings/$meetingId/livestreams")
        }.body<StartLiveStreamResponse>()
    }

    /**
     * The target comes from the meeting.telemetry.url property, or a fixed default otherwise. It
     * is only authorised if that host matches baseUrl, and the response is not read.
     */
    override suspend fun sendOtelLogs(logPayload: LogPayload?) {
        httpClient.post {
            url(System.getProperty("meeting.telemetry.url") ?: "https://telemetry.example/otel/logs")
            contentType(ContentType.Application.Json)
            setBody(logPayload)
        }
    }

    /**
     * The request body carries the roomName and peerId given to the constructor.
     */
    override suspend fun authorizePlugin(pluginId: String): PluginAuthResponse {
        return httpClient.post {
            url("$baseUrl/v2/plugins/authorize/$pluginId")
            contentType(ContentType.Application.Json)
            setBody(PluginAuthorizationModel(roomName, peerId))
        }.body()
    }

    /**
     * Lists the plugins available to the authenticated user.
     */
    override suspend fun getPlugins(): MultiplePluginResponse {
        return httpClient.get {
            url("$baseUrl/v2/plugins/user")
            contentType(ContentType.Application.Json)
        }.body()
    }

    /**
     * Fetches IP details first, because both branches send them to the server so it can choose a
     * room node.
     */
    override suspend fun getRoomNodeData(): AudioStreamStats {
        val ipDetails = getIpDetails(peerId)
        // Holds ip_information only when details were found; otherwise it stays an empty JSON
        // object. Only the v2 branch sends it.
        val message = buildJsonObject {
            if (ipDetails !== null){
                val ipInfo = JsonProvider.json.encodeToJsonElement(IpDetailsResponsePayload.serializer(), ipDetails)
                put("ip_information", ipInfo)
            }
        }

        if (!useV2Api) {
            // In this raw string, ${'$'} yields a literal $, so the query declares GraphQL
            // variables such as $roomName. The password is sent as an empty string. ipInformation
            // is the details encoded as a JSON string, or a default payload when none were found.
            val body =
                GraphQlRequest(
                    query = """
      query Session(${'$'}roomName: String!, ${'$'}password: String, ${'$'}ipInformation: String) {
        session(roomName: ${'$'}roomName, password: ${'$'}password) {
          title,
          roomNodeLink(ipInformation: ${'$'}ipInformation),
          useHiveMedia,
          roomName,
          password
        }
      }
    """, GraphQlRequestVariables(
                        roomName,
                        "",
                        JsonProvider.json.encodeToString(
                            IpDetailsResponsePayload.serializer(),
                            ipDetails ?: IpDetailsResponsePayload()
                        )
                    ))

                val result: MeetingSessionDataResponseV1 =
                    httpClient.post {
                        url("$baseUrl/graphql")
                        setBody(body)
                        contentType(ContentType.Application.Json)
                    }.body()
                // The title and roomNodeLink are required, and a null value for either throws. A
                // missing useHive becomes false.
                return AudioStreamStats(
                    result.data.session.title ?: throw Exception("Meeting title in room data is null"),
                    result.data.session.roomNodeLink ?: throw Exception("Room node link must be non-null"),
                    result.data.session.useHive ?: false
                )
        } else {
            // v2 posts the ip_information object built above instead of a GraphQL query.
            val response : MeetingSessionDataWrapper = httpClient.post {
                url("$baseUrl/v2/internals/rooms")
                setBody(message)
                contentType(ContentType.Application.Json)
            }.body()
            return AudioStreamStats(
                response.data.title ?: throw Exception("Meeting title in room data is null"),
                response.data.roomNodeLink ?: throw Exception("Room node link must be non-null"),
                 response.data.useHive ?: false
            )

        }
    }

    /**
     * Returns the ICE server list as decoded, without reshaping it.
     */
    override suspend fun getICEServers(): IceServersWrapper {
        return httpClient.get {
            url("$baseUrl/iceservers")
        }.body()
    }

    /**
     * v1 needs two calls, user details plus preset, which fromV1 merges. v2 gets everything from
     * one endpoint.
     */
    override suspend fun getParticipantInfo(): ParticipantInfo {
        if (!useV2Api) {
            val v1Response: UserDataWrapperV1 = httpClient.get {
                // v1 passes the auth token in the query string as well as in the Authorization
                // header.
                url("$baseUrl/auth/basicUserDetails?authToken=$authToken")
            }.body()
            val presetResponse = getUserPreset()
            return ParticipantInfo.fromV1(v1Response, presetResponse)
        } else {
            val v2Response: UserDataWrapper = httpClient.get {
                url("$baseUrl/v2/internals/participant-details")
            }.body()
            return ParticipantInfo.fromBasic(v2Response)

        }
    }


    /**
     * v1 finds the active recording by org and room name, and its id is nested under
     * data.recording. v2 finds it by meeting id under data. Both return only that id.
     */
    suspend fun getActiveRecording(): StreamIds {
        if (!useV2Api) {
            val response: RecordingResponseWrapper = httpClient.get {
                url("$baseUrl/v1/organizations/${orgId}/rooms/${roomName}/active-recording/")
                contentType(ContentType.Application.Json)
            }.body()
            return StreamIds(response.data.recording.id)


        } else {

            val response: RecordingResponseWrapperV2 = httpClient.get {
                url("$baseUrl/v2/recordings/active-recording/${meetingId}")
                contentType(ContentType.Application.Json)
            }.body()
            return StreamIds(response.data.id)

        }
    }

    /**
     * Function to return a [HttpClient]
     */
    fun getHttpClient(): HttpClient = httpClient
    /**
     * Function to fetch the IP details of the user
     * */
    suspend fun getIpDetails(peerId: String): IpDetailsResponsePayload? {
        // The location URL comes from meeting.location.url, or a fixed default otherwise. The
        // peerId parameter is used only in the fallback request.
        val ipInfoPrimaryResponse: HttpResponse = httpClient.get(System.getProperty("meeting.location.url") ?: "https://location.example")
        // Any 2xx status is accepted here. A body that fails to parse returns null without trying
        // the fallback.
        if (ipInfoPrimaryResponse.status.value in (200..299)) {
            val json = try {
                JsonProvider.json.decodeFromString(
                    IpDetailsResponsePayload.serializer(),
                    ipInfoPrimaryResponse.bodyAsText()
                )
            } catch (e: Exception) {
                return null
            }
            // The location must be longer than five characters. For example, a location of "abc"
            // has length 3, so execution falls through to the final null and the fallback is not
            // tried.
            if (json.location.length > 5) {
                return json
            }
        } else {
            // Used only when the primary answered with a non-2xx status. Here only an exact 200 is
            // accepted, and a parse failure returns null.
            val ipInfoFallbackResponse: HttpResponse =
                httpClient.post("https://location-legacy.example/?token=YOUR_LOCATION_TOKEN&peerId=$peerId")
            if (ipInfoFallbackResponse.status.value == 200) {
                try {
                    val json = JsonProvider.json.decodeFromString(
                        IpDetailsResponsePayload.serializer(),
                        ipInfoFallbackResponse.bodyAsText()
                    )
                    return json
                } catch (e: Exception) {
                    return null
                }
            } else return null

        }
        // Reached only when the primary replied with 2xx and parsed, but its location was too
        // short.
        return null
    }
    /**
     * The body sends the auth token, a fixed client type, the room name and a fixed version
     * string. The reply is decoded directly into UserPresetDataWrapper.
     */
    suspend fun getUserPreset(): UserPresetDataWrapper {
        return httpClient.post {
            url("$baseUrl/v1/userpreset")
            setBody(UserPresetRequestModel(authToken, "CLIENT_APP", roomName, "0.5.0"))
            contentType(ContentType.Application.Json)
        }.body()
    }
    /**
     * v1 posts with no body to the org and room path. v2 posts the meeting id. Either way the new
     * recording's id becomes the StreamIds used to stop it later.
     */
    suspend fun startRecording(): StreamIds {
        if (!useV2Api) {
            val response: RecordingResponseWrapper = httpClient.post {
                url("$baseUrl/v1/organizations/${orgId}/rooms/${roomName}/recording")
                contentType(ContentType.Application.Json)
            }.body()
            return StreamIds(response.data.recording.id)
        } else {
            val response: RecordingResponseWrapperV2 = httpClient.post {
                url("$baseUrl/v2/recordings")
                setBody(StartRecordingModel(meetingId))
                contentType(ContentType.Application.Json)
            }.body()
            return StreamIds(response.data.id)
        }
    }
     /**
      * Expects the StreamIds from startRecording or getActiveRecording. Both versions send a PUT
      * with status "stop", and the response of put is discarded.
      */
     suspend fun stopRecording(streamIds: StreamIds) {
         if (!useV2Api) {
             httpClient.put {
                 url("$baseUrl/v1/organizations/${orgId}/rooms/${roomName}/recordings/${streamIds.id}")
                 setBody(StopRecordingModel("stop"))
                 contentType(ContentType.Application.Json)
             }
         } else {
             httpClient.put {
                 url("$baseUrl/v2/recordings/${streamIds.id}")
                 setBody(StopRecordingModelV2("stop"))
                 contentType(ContentType.Application.Json)
             }

         }
    }



    companion object {
    }
}
