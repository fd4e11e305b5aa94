/*
 * Keeps one shared Socket.IO client and bridges it to EventBus in both directions. connect()
 * creates or reuses the socket, clears its listeners and registers one handler per server event.
 * Each handler takes the payload from the third event argument, parses it with Gson into a model
 * object and posts that object on the default EventBus. Outgoing calls build org.json payloads and
 * pass through emit, which does nothing while the socket is null. disconnect() clears the shared
 * socket, so the next connect() builds a new one with the current access token.
 */
package unnamed

import android.util.Log
import api.ApiService
import api.ClientInfo
import org.greenrobot.eventbus.EventBus as EventDispatcher
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import model.EntityActivitiesStatus
import model.EntityEvent
import model.FileAttachment
import model.LinkPreview
import model.LinkPreviewUpdate
import model.OverallConsumerStats
import model.ProducerStats
import model.Reaction
import model.RepliesToggledEvent
import model.StatsReport
import io.socket.client.IO as SocketFactory
import io.socket.client.Socket as SocketClient
import socket.events.SocketEvent
import java.net.URI
import java.util.Arrays
import java.util.Collections
import org.json.JSONArray
import org.json.JSONObject

object SocketManager {

    /**
     * Null before the first connect() and after disconnect(); the safe calls on it make emit and
     * the listener setup no-ops in that state.
     */
    private var socket: SocketClient? = null

    /**
     * Handlers ignore events with fewer than three arguments and parse only the third one. The
     * event tag lets EntityEvent subscribers tell ENTITY_UPDATED apart from the channel events
     * that share the same type.
     */
    private fun onEntityUpdated(args: Array<Any?>) {
        if (args.size >= 3) {
            try {
                Log.d("SocketManager", "ENTITY_UPDATED: ${Arrays.toString(args)}")
                val entityEvent =
                    Gson().fromJson(args[2].toString(), EntityEvent::class.java)
                entityEvent.setEvent(SocketEvent.ENTITY_UPDATED)
                EventDispatcher.getDefault().post(entityEvent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Any connection error reaches subscribers as SocketEvent.DISCONNECTED; the error arguments
     * are not inspected.
     */
    private fun onConnectError(args: Array<Any?>) {
        Log.d("SocketManager", "initSocket: EVENT_CONNECT_ERROR")
        EventDispatcher.getDefault().post(SocketEvent.DISCONNECTED)
    }

    private fun onMessageSent(args: Array<Any?>) {
        if (args.isNotEmpty()) {
            Log.d("SocketManager", "MESSAGE_SENT: ${Arrays.toString(args)}")
            // The log above runs for any non-empty event, but a ProducerStats is posted only when
            // the third argument is present.
            if (args.size >= 3) {
                try {
                    val message: ProducerStats =
                        Gson().fromJson(
                            args[2].toString(),
                            ProducerStats::class.java
                        )
                    EventDispatcher.getDefault().post(message)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun onMessageDeleted(args: Array<Any?>) {
        if (args.isNotEmpty()) {
            Log.d("SocketManager", "MESSAGE_DELETED: ${Arrays.toString(args)}")
            if (args.size >= 3) {
                try {
                    // MESSAGE_DELETED reuses StatsReport without setting the audio-room flag;
                    // onAudioRoomEnded posts the same type with that flag set to true.
                    val statsReport =
                        Gson().fromJson(args[2].toString(), StatsReport::class.java)
                    EventDispatcher.getDefault().post(statsReport)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun onRepliesToggled(args: Array<Any?>) {
        if (args.size >= 3) {
            Log.d("SocketManager", "REPLIES_TOGGLED: ${Arrays.toString(args)}")
            try {
                val repliesToggleEvent =
                    Gson().fromJson(args[2].toString(), RepliesToggledEvent::class.java)
                EventDispatcher.getDefault().post(repliesToggleEvent)

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Posts with added set to true; onReactionDeleted posts the same Reaction type with false, so
     * one subscriber can handle both cases.
     */
    private fun onReactionSent(args: Array<Any?>) {
        if (args.size >= 3) {
            Log.d("SocketManager", "REACTION_SENT: ${Arrays.toString(args)}")
            try {
                val reaction =
                    Gson().fromJson(args[2].toString(), Reaction::class.java)
                reaction.setAdded(true)
                EventDispatcher.getDefault().post(reaction)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun onReactionDeleted(args: Array<Any?>) {
        if (args.size >= 3) {
            Log.d("SocketManager", "REACTION_DELETED: ${Arrays.toString(args)}")
            try {
                val reaction =
                    Gson().fromJson(args[2].toString(), Reaction::class.java)
                // Parses the payload a second time with org.json to copy reactionUuid onto the
                // object; if the key is absent, whatever Gson produced is kept.
                val reactionJson = JSONObject(args[2].toString())
                if (reactionJson.has("reactionUuid"))
                    reaction.setReactionUuid(reactionJson.getString("reactionUuid"))
                reaction.setAdded(false)
                EventDispatcher.getDefault().post(reaction)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun onLinksPreviewUpdated(args: Array<Any?>) {
        if (args.size >= 3) {
            try {
                Log.d("SocketManager", "LINKS_PREVIEW_UPDATED: ${Arrays.toString(args)}")
                val r =
                    Gson().fromJson(args[2].toString(), LinkPreviewUpdate::class.java)
                EventDispatcher.getDefault().post(r)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun onAudioRoomEnded(args: Array<Any?>) {
        if (args.size >= 3) {
            try {
                Log.d("SocketManager", "AUDIO_ROOM_ENDED: ${Arrays.toString(args)}")
                val r =
                    Gson().fromJson(args[2].toString(), StatsReport::class.java)
                // The flag is what separates this StatsReport from one posted by onMessageDeleted.
                r.setAudioRoomEnded(true)
                EventDispatcher.getDefault().post(r)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Sends an empty JSON body, and emit still puts ClientInfo before it.
     */
    private fun joinChannel() {
        val json = JSONObject()
        Log.d("SocketManager", "joinChannel: $json")
        emit(SocketEvent.JOIN_CHANNEL, json)
    }

    /**
     * Every outgoing event carries two arguments: ClientInfo.current() first, then the payload.
     */
    private fun emit(event: SocketEvent, json: JSONObject) {
        socket?.emit(event.value, ClientInfo.current(), json)
    }

    private fun onConnect(args: Array<Any?>) {
        EventDispatcher.getDefault().post(SocketEvent.CONNECTED)
        Log.d("SocketManager", "initSocket: EVENT_CONNECT")
        // Runs on every connect event, so the join request is sent again after each reconnect.
        joinChannel()
    }

    /**
     * Posts CHANNEL_JOINED only when the payload's "joined" is true; a missing key counts as
     * false, so {} and {"joined":false} both post nothing. Unlike the other handlers, this parsing
     * has no try/catch.
     */
    private fun onEventStatus(args: Array<Any?>) {
        Log.d("SocketManager", "EVENT_STATUS: ${Arrays.toString(args)}")
        if (args.size >= 3) {
            val json = JSONObject(args[2].toString())
            val joined = if (json.has("joined")) {
                json.getBoolean("joined")
            } else {
                false
            }
            if (joined) {
                Log.d("SocketManager", "CHANNEL_JOINED: ${args[0]}")
                EventDispatcher.getDefault().post(SocketEvent.CHANNEL_JOINED)
            }
        }
    }

    private fun onEntityActivitiesStatus(args: Array<Any?>) {
        if (args.size >= 3) {
            try {
                Log.d("SocketManager", "ENTITY_ACTIVITIES_STATUS: ${Arrays.toString(args)}")
                val r =
                    Gson().fromJson(args[2].toString(), EntityActivitiesStatus::class.java)
                // Same pattern as onReactionDeleted: entityUuid is copied from the raw JSON when
                // it is present.
                val eventJson = JSONObject(args[2].toString())
                if (eventJson.has("entityUuid"))
                    r.setEntityUuid(eventJson.getString("entityUuid"))
                EventDispatcher.getDefault().post(r)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun onChannelCreated(args: Array<Any?>) {
        if (args.size >= 3) {
            try {
                Log.d("SocketManager", "CHANNEL_CREATED: ${Arrays.toString(args)}")
                // CHANNEL_CREATED, CHANNEL_DELETED, CHANNEL_UPDATED and ENTITY_UPDATED all post
                // EntityEvent, told apart only by the tag set before posting.
                val entityEvent =
                    Gson().fromJson(args[2].toString(), EntityEvent::class.java)
                entityEvent.setEvent(SocketEvent.CHANNEL_CREATED)
                EventDispatcher.getDefault().post(entityEvent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun onChannelDeleted(args: Array<Any?>) {
        if (args.size >= 3) {
            try {
                Log.d("SocketManager", "CHANNEL_DELETED: ${Arrays.toString(args)}")
                val entityEvent =
                    Gson().fromJson(args[2].toString(), EntityEvent::class.java)
                entityEvent.setEvent(SocketEvent.CHANNEL_DELETED)
                EventDispatcher.getDefault().post(entityEvent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun onChannelUpdated(args: Array<Any?>) {
        if (args.size >= 3) {
            try {
                Log.d("SocketManager", "CHANNEL_UPDATED: ${Arrays.toString(args)}")
                val entityEvent =
                    Gson().fromJson(args[2].toString(), EntityEvent::class.java)
                entityEvent.setEvent(SocketEvent.CHANNEL_UPDATED)
                EventDispatcher.getDefault().post(entityEvent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Builds {message, channelUuid, rootMessageUuid, metadata, mentions}. org.json's put with a
     * null value removes the key, so a null rootMessageUuid, for example, is left out of the
     * payload.
     */
    fun sendMessage(
        message: String?,
        channelUuid: String?,
        rootMessageUuid: String?,
        filesURLSList: ArrayList<FileAttachment>,
        list: ArrayList<OverallConsumerStats?>?,
        list1: ArrayList<LinkPreview>?
    ) {
        val sendMsgJson = JSONObject()
        sendMsgJson.put("message", message)
        sendMsgJson.put("channelUuid", channelUuid)
        sendMsgJson.put("rootMessageUuid", rootMessageUuid)

        val meta = JSONObject()

        if (!filesURLSList.isNullOrEmpty()) {
            val filesArr = JSONArray()
            // bucketKey, type, title and size are always written; thumbnail is added only when
            // non-empty and duration only when non-null.
            filesURLSList.forEach { file ->
                val fileJson = JSONObject()
                fileJson.put("bucketKey", file.getBucketKey())
                fileJson.put("type", file.getType())
                fileJson.put("title", file.getTitle())
                fileJson.put("size", file.getSize())
                if(!file.getThumbnail().isNullOrEmpty()) fileJson.put("thumbnail", file.getThumbnail())
                if(file.getDuration() != null) fileJson.put("duration", file.getDuration())
                filesArr.put(fileJson)
            }
            meta.put("files", filesArr)
        }

        if (list1 != null) {
            // Gson serializes the LinkPreview list through the TypeToken, and the string is
            // re-parsed into an org.json array; an empty list gives "links": [].
            var format = Gson().toJsonTree(list1, LinkListTypeToken().type).toString()
            Log.d("SocketManager", "format: $format")
            meta.put("links", JSONArray(format))
        }
        // metadata is always sent, as {} when there are neither files nor links.
        sendMsgJson.put("metadata", meta)

        if (!list.isNullOrEmpty()) {
            val mentioningArray = JSONArray()
            // For each entry a non-empty userUuid wins. Otherwise a name containing "@channel" is
            // sent with every "@" removed, so "@channel" becomes "channel". Other entries are
            // skipped, so the array can end up empty.
            list.forEach {
                if (!it?.getUserUuid().isNullOrEmpty()) {
                    mentioningArray.put(it?.getUserUuid())
                } else if (it?.getName()?.contains("@channel") == true) {
                    mentioningArray.put(it?.getName()?.replace("@", ""))
                }
            }
            sendMsgJson.put("mentions", mentioningArray)
        }
        Log.d("SocketManager", "sendMessage: $sendMsgJson")
        emit(SocketEvent.SEND_MESSAGE, sendMsgJson)
    }

    fun sendReaction(
        emojiName: String?,
        channelUuid: String?,
        messageUuid: String?,
        emoji: String?
    ) {
        // Strips HTML hex entity markers, e.g. "&#x1f600;" becomes "1f600". A null emoji leaves
        // unicode null, so the key is dropped.
        var unicode: String? = null
        emoji?.let {
            unicode = it.replace("&#x", "")
            unicode = unicode?.replace(";", "")
        }

        val sendReactionJson = JSONObject()
        sendReactionJson.put("emojiName", emojiName)
        sendReactionJson.put("channelUuid", channelUuid)
        sendReactionJson.put("messageUuid", messageUuid)
        sendReactionJson.put("unicode", unicode)
        Log.d("SocketManager", "sendReaction: $sendReactionJson")
        emit(SocketEvent.SEND_REACTION, sendReactionJson)
    }

    /**
     * The channel and message ids go under the same keys that sendMessage uses.
     */
    fun deleteMessage(channelUUID: String, messageUuid: String) {
        val deleteMessageJson = JSONObject()
        deleteMessageJson.put("channelUuid", channelUUID)
        deleteMessageJson.put("messageUuid", messageUuid)
        Log.d("SocketManager", "deleteMesage: $deleteMessageJson")
        emit(SocketEvent.DELETE_MESSAGE, deleteMessageJson)
    }

    /**
     * The reactionUuid is the value that onReactionDeleted copies back from the server's payload.
     */
    fun deleteReaction(reactionUuid: String?, channelUuid: String?) {
        val deleteReactionJson = JSONObject()
        deleteReactionJson.put("reactionUuid", reactionUuid)
        deleteReactionJson.put("channelUuid", channelUuid)
        Log.d("SocketManager", "deleteReaction: $deleteReactionJson")
        emit(SocketEvent.DELETE_REACTION, deleteReactionJson)
    }

    /**
     * Dropping the reference makes the next connect() build a fresh socket instead of reusing this
     * one.
     */
    fun disconnect() {
        socket?.disconnect()
        socket = null
    }

    fun connect() {
        // The URL comes from the system property, with a built-in default. The auth map sends the
        // token as "Bearer <token>", and only the websocket transport is allowed.
        val uri = URI.create(System.getProperty("community.socket.url", "wss://community-backend.example"))
        val options = SocketFactory.Options.builder()
            .setAuth(
                Collections.singletonMap(
                    "token",
                    "Bearer ${ApiService.getAccessToken()}"
                )
            ).setTransports(
                arrayOf(
                    "websocket"
                )
            ).build()
        // The options, including the token, apply only when a new socket is created; a reused
        // socket keeps the auth it was built with.
        if (socket == null)
            socket = SocketFactory.socket(uri, options)

        // Clearing listeners first stops repeated connect() calls on a reused socket from stacking
        // duplicate handlers that would post each event more than once.
        socket?.off("connect")
        socket?.off("disconnect")
        socket?.off("connect_error")
        socket?.off(SocketEvent.MESSAGE_SENT.value)
        socket?.off(SocketEvent.CHANNEL_JOINED.value)
        socket?.off(SocketEvent.REACTION_SENT.value)
        socket?.off(SocketEvent.REACTION_DELETED.value)
        socket?.off(SocketEvent.EVENT_STATUS.value)
        socket?.off(SocketEvent.LINKS_PREVIEW_UPDATED.value)
        socket?.off(SocketEvent.AUDIO_ROOM_ENDED.value)
        socket?.off(SocketEvent.ENTITY_ACTIVITIES_STATUS.value)
        socket?.off(SocketEvent.CHANNEL_CREATED.value)
        socket?.off(SocketEvent.CHANNEL_DELETED.value)
        socket?.off(SocketEvent.CHANNEL_UPDATED.value)
        socket?.off(SocketEvent.ENTITY_UPDATED.value)
        socket?.off(SocketEvent.REPLIES_TOGGLED.value)
        socket?.off(SocketEvent.MESSAGE_DELETED.value)
        socket?.connect()

        // The assignment above guarantees the socket is non-null at this point, so the non-null
        // assertions cannot fail.
        socket!!.on("connect") { onConnect(it) }
        socket?.on(SocketEvent.EVENT_STATUS.value) { onEventStatus(it) }
        socket!!.on("connect_error") { onConnectError(it) }
        socket?.on(SocketEvent.MESSAGE_SENT.value) { onMessageSent(it) }
        socket?.on(SocketEvent.MESSAGE_DELETED.value) { onMessageDeleted(it) }
        socket?.on(SocketEvent.REPLIES_TOGGLED.value) { onRepliesToggled(it) }
        socket?.on(SocketEvent.REACTION_SENT.value) { onReactionSent(it) }
        socket?.on(SocketEvent.REACTION_DELETED.value) { onReactionDeleted(it) }
        socket?.on(SocketEvent.LINKS_PREVIEW_UPDATED.value) { onLinksPreviewUpdated(it) }
        socket?.on(SocketEvent.AUDIO_ROOM_ENDED.value) { onAudioRoomEnded(it) }
        socket?.on(SocketEvent.ENTITY_ACTIVITIES_STATUS.value) { onEntityActivitiesStatus(it) }
        socket?.on(SocketEvent.CHANNEL_CREATED.value) { onChannelCreated(it) }
        socket?.on(SocketEvent.CHANNEL_DELETED.value) { onChannelDeleted(it) }
        socket?.on(SocketEvent.CHANNEL_UPDATED.value) { onChannelUpdated(it) }
        socket?.on(SocketEvent.ENTITY_UPDATED.value) { onEntityUpdated(it) }
    }

    /**
     * A TypeToken subclass keeps the generic ArrayList<LinkPreview> type for Gson's toJsonTree,
     * because a plain class literal loses the element type to erasure.
     */
    class LinkListTypeToken : TypeToken<ArrayList<LinkPreview>>()
}
