/*
 * Declares the HTTP endpoints of a Retrofit client for entities, channels, messages, members,
 * blocking, reports, auth info, files and link previews, with each path resolved against the
 * client's base URL. Methods returning Call give the caller a request object to execute or
 * enqueue. Methods that take a trailing Continuation and return Object suspend until the response
 * arrives, then deliver an ApiResult holding either the body type or ApiError. DefaultImpls lets
 * callers leave out trailing arguments: a bitmask marks the omitted ones, the bridge fills in
 * defaults, then it forwards to the interface method.
 */
package app.api;

import app.errors.ApiError;
import app.errors.ApiResult;
import app.model.AudioStreamStats;
import app.model.CandidatePairStats;
import app.model.ChannelDetails;
import app.model.ChannelFiles;
import app.model.ChannelMembers;
import app.model.FcmTokenRequest;
import app.model.LinkPreview;
import app.model.LinksPreviewRequest;
import app.model.MeetingFlags;
import app.model.OutboundVideoStats;
import app.model.OverallConsumerStats;
import app.model.ParticipantMetadata;
import app.model.ProcessedStats;
import app.model.RecorderType;
import app.model.RemoteInboundStats;
import app.model.ReportRequest;
import app.model.UploadFileResponse;
import app.model.VideoStreamStats;

import java.util.ArrayList;
import java.util.List;

import kotlin.coroutines.Continuation;
import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiService {


    @GET("v1/web/entities/{entity_uuid}")
    Call<VideoStreamStats> getEntity(
            @Path("entity_uuid") String entityId
    );

    /**
     * Takes no request arguments; only the continuation that receives the wrapped result.
     */
    @GET("v1/web/entities")
    Object getEntities(
            Continuation<? super ApiResult<AudioStreamStats, ApiError>> continuation
    );

    /**
     * Same path as fetchEntityChannels; this form returns a raw Call, while fetchEntityChannels
     * suspends and wraps the outcome in ApiResult.
     */
    @GET("v1/web/entities/{entity_uuid}/channels")
    Call<ParticipantMetadata> getEntityChannels(
            @Path("entity_uuid") String entityId
    );

    /**
     * Same path as fetchChannel, exposed as a Call instead of a suspending ApiResult method.
     */
    @GET("v1/web/entities/{entity_uuid}/channels/{channel_uuid}")
    Call<ChannelDetails> getChannel(
            @Path("entity_uuid") String entityId,
            @Path("channel_uuid") String channelId
    );

    @POST("users/blocked")
    Object getBlockedUsers(
            Continuation<? super ApiResult<MeetingFlags, ApiError>> continuation
    );

    /**
     * Returns Call<Void>, so the caller can only judge success from the HTTP status; any response
     * body is dropped.
     */
    @POST("users/{userId}/unblock")
    Call<Void> unblockUser(
            @Path("userId") String userId
    );

    /**
     * Mirrors unblockUser on the block path, also reporting success only through the status code.
     */
    @POST("users/{userId}/block")
    Call<Void> blockUser(
            @Path("userId") String userId
    );

    /**
     * offset and limit are boxed, so passing null makes Retrofit leave that query parameter out of
     * the URL entirely.
     */
    @GET("v1/web/entities/{entity_uuid}/channels/{channel_uuid}/members")
    Object getChannelMembers(
            @Path("entity_uuid") String entityId,
            @Path("channel_uuid") String channelId,
            @Query("offset") Long offset,
            @Query("limit") Long limit,
            Continuation<? super ApiResult<ChannelMembers, ApiError>> continuation
    );

    /**
     * Shares ReportRequest and the result type with reportMessage; the two differ only in the
     * path.
     */
    @POST("v1/web/entities/{entity_uuid}/channels/{channel_uuid}/members/report")
    Object reportChannelMember(
            @Path("entity_uuid") String entityId,
            @Path("channel_uuid") String channelId,
            @Body ReportRequest body,
            Continuation<? super ApiResult<RecorderType, ApiError>> continuation
    );

    /**
     * The message UUID joins the entity and channel UUIDs in the path; the body carries the report
     * itself.
     */
    @POST("v1/web/entities/{entity_uuid}/channels/{channel_uuid}/messages/{message_uuid}/report")
    Object reportMessage(
            @Path("entity_uuid") String entityId,
            @Path("channel_uuid") String channelId,
            @Path("message_uuid") String messageId,
            @Body ReportRequest body,
            Continuation<? super ApiResult<RecorderType, ApiError>> continuation
    );

    /**
     * Both a workspace UUID and an entity UUID go into the path, so callers must supply both
     * levels.
     */
    @GET("v1/web/entities/{workspace_uuid}/entities/{entity_uuid}/channels/{channel_uuid}/message-suggestions")
    Object getMessageSuggestions(
            @Path("workspace_uuid") String workspaceId,
            @Path("entity_uuid") String entityId,
            @Path("channel_uuid") String channelId,
            Continuation<? super ApiResult<RemoteInboundStats, ApiError>> continuation
    );

    @GET("v1/web/user/activity-status")
    Call<CandidatePairStats> getActivityStatus();

    /**
     * The limit of 40 is fixed in the relative URL and the other query parameters are appended to
     * it; canMention defaults to true through DefaultImpls.
     */
    @GET("v1/web/entities/{entity_uuid}/channels/{channel_uuid}/messages?limit=40")
    Object getChannelMessages(
            @Path("entity_uuid") String entityId,
            @Path("channel_uuid") String channelId,
            @Query("offsetDate") String offsetDate,
            @Query("batch") String xBatch,
            @Query("canMention") Boolean xCanMention,
            Continuation<? super ApiResult<ProcessedStats, ApiError>> continuation
    );

    /**
     * limit is a primitive int, so it is always sent; DefaultImpls sets it to 40 and batch to
     * "previous" when omitted.
     */
    @GET("v1/web/entities/{entity_uuid}/channels/{channel_uuid}/message/search")
    Object searchChannelMessages(
            @Path("entity_uuid") String entityId,
            @Path("channel_uuid") String channelId,
            @Query("offsetDate") String offsetDate,
            @Query("q") String query,
            @Query("limit") int limit,
            @Query("batch") String xBatch,
            Continuation<? super ApiResult<ProcessedStats, ApiError>> continuation
    );

    /**
     * Not scoped to an entity or channel; DefaultImpls defaults limit to 40 and batch to
     * "previous".
     */
    @GET("v1/web/mentions")
    Object getMentions(
            @Query("offsetDate") String offsetDate,
            @Query("limit") int limit,
            @Query("batch") String xBatch,
            Continuation<? super ApiResult<ProcessedStats, ApiError>> continuation
    );

    /**
     * The same type is sent as the body and read back as the response.
     */
    @POST("v1/web/entities/{entity_uuid}/channels/{channel_uuid}/message/{message_uuid}/unread")
    Call<OutboundVideoStats> markMessageUnread(
            @Path("entity_uuid") String entityId,
            @Path("channel_uuid") String channelId,
            @Path("message_uuid") String messageId,
            @Body OutboundVideoStats body
    );

    @GET("v1/web/entities/{entity_uuid}/channels")
    Object fetchEntityChannels(
            @Path("entity_uuid") String entityId,
            Continuation<? super ApiResult<ParticipantMetadata, ApiError>> continuation
    );

    @GET("v1/web/entities/{entity_uuid}/channels/{channel_uuid}")
    Object fetchChannel(
            @Path("entity_uuid") String entityId,
            @Path("channel_uuid") String channelId,
            Continuation<? super ApiResult<ChannelDetails, ApiError>> continuation
    );

    /**
     * The result is a list of matches inside ApiResult, not a paged wrapper.
     */
    @GET("v1/web/entities/{entity_uuid}/channels/{channel_uuid}/members/search")
    Object searchChannelMembers(
            @Path("entity_uuid") String entityId,
            @Path("channel_uuid") String channelId,
            @Query("q") String query,
            Continuation<? super ApiResult<? extends List<OverallConsumerStats>, ApiError>> continuation
    );

    @GET("v1/auth/info")
    Call<OverallConsumerStats> getUserInfo();

    /**
     * DefaultImpls fills canMention and includeMessage with true and limit with 20 when the caller
     * omits them.
     */
    @GET("v1/web/entities/{entity_uuid}/channels/{channel_uuid}/messages/{message_uuid}/replies")
    Object getMessageReplies(
            @Path("entity_uuid") String entityId,
            @Path("channel_uuid") String channelId,
            @Path("message_uuid") String messageId,
            @Query("offsetDate") String offsetDate,
            @Query("canMention") Boolean canMention,
            @Query("includeMessage") Boolean includeMessage,
            @Query("limit") Long limit,
            Continuation<? super ApiResult<ProcessedStats, ApiError>> continuation
    );

    @HTTP(method = "DELETE", path = "v1/auth/fcm-tokens", hasBody = true)
    Call<Void> deleteFcmTokens(
            @Body FcmTokenRequest payload
    );

    /**
     * Sends the same FcmTokenRequest type as deleteFcmTokens, but as a PATCH to the auth info
     * path.
     */
    @PATCH("v1/auth/info")
    Call<Void> updateAuthInfo(
            @Body FcmTokenRequest payload
    );

    /**
     * Addressed by channel UUID alone, with no entity UUID in the path.
     */
    @GET("v1/web/channel/{channelUUID}/files")
    Object getChannelFiles(
            @Path("channelUUID") String channelUUID,
            Continuation<? super ApiResult<ChannelFiles, ApiError>> continuation
    );

    /**
     * The Accept header replaces the default one for this call, and each MultipartBody.Part is
     * added as is, so every part must carry its own name and headers.
     */
    @Headers({"Accept: */*"})
    @Multipart
    @POST("v1/misc/upload-file")
    Call<UploadFileResponse> uploadFile(
            @Part List<MultipartBody.Part> files
    );

    /**
     * The report type goes into the path and selects which reason list comes back.
     */
    @GET("v1/web/ugcreport/{type}/reasons")
    Object getUgcReportReasons(
            @Path("type") String type,
            Continuation<? super ApiResult<RecorderType, ApiError>> continuation
    );

    /**
     * The response is delivered as an ArrayList of previews inside ApiResult.
     */
    @POST("v1/misc/links-preview")
    Object previewLinks(
            @Body LinksPreviewRequest body,
            Continuation<? super ApiResult<? extends ArrayList<LinkPreview>, ApiError>> continuation
    );


    // Bridges that fill in default values for arguments left out by the caller
    public static final class DefaultImpls {
        /**
         * Bit 16 of mask flags canMention, the fifth argument, as omitted, and it then becomes
         * TRUE; no other bit is checked, so all other arguments pass through unchanged. A non-null
         * superCall is rejected before any defaulting.
         */
        public static /* synthetic */ Object getChannelMessages$default(ApiService apiService, String entityId, String channelId, String offsetDate, String batch, Boolean canMention, Continuation continuation, int mask, Object superCall) {
            Object result;
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getChannelMessages");
            }
            if ((mask & 16) != 0) {
                canMention = Boolean.TRUE;
            }
            result = apiService.getChannelMessages(entityId, channelId, offsetDate, batch, canMention, continuation);
            return result;
        }

        /**
         * Bit 2 flags limit and bit 4 flags batch. Example: mask 6 sends limit 40 and batch
         * "previous" with the caller's offsetDate.
         */
        public static /* synthetic */ Object getMentions$default(ApiService apiService, String offsetDate, int limit, String batch, Continuation continuation, int mask, Object superCall) {
            Object result;
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getMentionsMessages");
            }
            String batchValue;
            if ((mask & 2) != 0) {
                limit = 40;
            }
            if ((mask & 4) != 0) {
                batchValue = "previous";
            } else {
                batchValue = batch;
            }
            result = apiService.getMentions(offsetDate, limit, batchValue, continuation);
            return result;
        }

        /**
         * Bits 16, 32 and 64 flag canMention, includeMessage and limit. Example: mask 48 sends
         * canMention=true and includeMessage=true but keeps the caller's limit, while mask 112
         * also sets limit to 20.
         */
        public static /* synthetic */ Object getMessageReplies$default(ApiService apiService, String entityId, String channelId, String messageId, String offsetDate, Boolean canMention, Boolean includeMessage, Long limit, Continuation continuation, int mask, Object superCall) {
            Object result;
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getMessageReplies");
            }
            Boolean canMentionValue;
            Boolean includeMessageValue;
            Long limitValue;
            if ((mask & 16) != 0) {
                canMentionValue = Boolean.TRUE;
            } else {
                canMentionValue = canMention;
            }
            if ((mask & 32) != 0) {
                includeMessageValue = Boolean.TRUE;
            } else {
                includeMessageValue = includeMessage;
            }
            if ((mask & 64) != 0) {
                limitValue = Long.valueOf(20L);
            } else {
                limitValue = limit;
            }
            result = apiService.getMessageReplies(entityId, channelId, messageId, offsetDate, canMentionValue, includeMessageValue, limitValue, continuation);

            return result;
        }

        /**
         * Bit 16 flags limit, which becomes 40, and bit 32 flags batch, which becomes "previous";
         * query and offsetDate have no default and are always forwarded.
         */
        public static /* synthetic */ Object searchChannelMessages$default(ApiService apiService, String entityId, String channelId, String offsetDate, String query, int limit, String batch, Continuation continuation, int mask, Object superCall) {
            Object result;
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getSearchMessages");
            }
            String batchValue;
            if ((mask & 16) != 0) {
                limit = 40;
            }
            if ((mask & 32) != 0) {
                batchValue = "previous";
            } else {
                batchValue = batch;
            }
            result = apiService.searchChannelMessages(entityId, channelId, offsetDate, query, limit, batchValue, continuation);
            return result;
        }
    }
}
