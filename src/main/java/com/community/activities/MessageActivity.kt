package com.community.activities

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.api.ApiServiceProvider
import app.errors.ApiResult
import app.model.ChannelDetails
import com.galridex.applicationlevel.ApplicationLevel
import com.spbmacademy.courses.R
import kotlinx.coroutines.launch
import model.ProducerStats
import model.Reaction
import model.StatsReport
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.SocketManager

/**
 * The community chat: the channels of the user's community from the community server, a channel's
 * messages a page at a time (earlier ones on request), and sending, reacting and deleting over the
 * community socket (SocketManager), whose events (another member's message too) arrive here live.
 */
class MessageActivity : AppCompatActivity() {

    private val app = ApplicationLevel.getInstance()
    private var entityUuid = ""
    private var channel: ChannelDetails? = null
    private val messages = ArrayList<ProducerStats>()
    private lateinit var channelList: LinearLayout
    private lateinit var messageList: LinearLayout
    private lateinit var earlierMessages: TextView
    private lateinit var emptyText: TextView
    private lateinit var input: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message)
        channelList = findViewById(R.id.channel_list)
        messageList = findViewById(R.id.message_list)
        earlierMessages = findViewById(R.id.earlier_messages)
        emptyText = findViewById(R.id.empty_text)
        input = findViewById(R.id.message_input)
        findViewById<Button>(R.id.send_button).setOnClickListener { send() }
        earlierMessages.setOnClickListener { loadMessages(messages.firstOrNull()?.createdAt) }
        EventBus.getDefault().register(this)
        SocketManager.connect()
        loadChannels()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        SocketManager.disconnect()
        super.onDestroy()
    }

    private fun loadChannels() = lifecycleScope.launch {
        val entities = ApiServiceProvider.service.getEntities()
        val entity = (entities as? ApiResult.Success)?.body?.entities?.firstOrNull() ?: return@launch failed()
        entityUuid = entity.uuid
        title = entity.name
        val channels = ApiServiceProvider.service.fetchEntityChannels(entity.uuid)
        if (channels !is ApiResult.Success) return@launch failed()
        for (c in channels.body.channels) {
            val tab = layoutInflater.inflate(R.layout.textview_with_rounded_end_gray, channelList, false) as TextView
            tab.text = "# " + c.name
            tab.tag = c.uuid
            tab.setOnClickListener { select(c) }
            channelList.addView(tab)
        }
        channels.body.channels.firstOrNull()?.let { select(it) }
    }

    private fun failed() {
        Toast.makeText(this, app.getLocalizedString(R.string.could_not_load_chat, "could_not_load_chat"), Toast.LENGTH_LONG).show()
    }

    private fun select(c: ChannelDetails) {
        channel = c
        for (i in 0 until channelList.childCount) channelList.getChildAt(i).isSelected = channelList.getChildAt(i).tag == c.uuid
        messages.clear()
        render(false)
        loadMessages(null)
    }

    /** The page of messages before offsetDate (the latest page when null), put above those shown. */
    private fun loadMessages(offsetDate: String?) = lifecycleScope.launch {
        val c = channel ?: return@launch
        val page = ApiServiceProvider.service.getChannelMessages(entityUuid, c.uuid, offsetDate, "previous", true)
        if (page !is ApiResult.Success) return@launch failed()
        if (c !== channel) return@launch
        messages.addAll(0, page.body.messages.filter { m -> messages.none { it.uuid == m.uuid } })
        render(page.body.hasMore)
    }

    private fun send() {
        val text = input.text.toString().trim()
        val c = channel ?: return
        if (text.isEmpty()) {
            Toast.makeText(this, app.getLocalizedString(R.string.type_a_message, "type_a_message"), Toast.LENGTH_SHORT).show()
            return
        }
        SocketManager.sendMessage(text, c.uuid, null, ArrayList(), null, null)
        input.setText("")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageSent(message: ProducerStats) {
        if (message.channelUuid != channel?.uuid || messages.any { it.uuid == message.uuid }) return
        messages.add(message)
        render(earlierMessages.visibility == View.VISIBLE)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageDeleted(report: StatsReport) {
        if (!report.audioRoomEnded && messages.removeAll { it.uuid == report.messageUuid })
            render(earlierMessages.visibility == View.VISIBLE)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReaction(reaction: Reaction) {
        if (reaction.added) messages.firstOrNull { it.uuid == reaction.messageUuid }?.reactions?.add(reaction)
        else messages.forEach { m -> m.reactions.removeAll { it.reactionUuid == reaction.reactionUuid } }
        render(earlierMessages.visibility == View.VISIBLE)
    }

    private fun render(hasMore: Boolean) {
        earlierMessages.visibility = if (hasMore) View.VISIBLE else View.GONE
        emptyText.text = app.getLocalizedString(R.string.no_messages_yet, "no_messages_yet")
        emptyText.visibility = if (messages.isEmpty()) View.VISIBLE else View.GONE
        messageList.removeAllViews()
        val c = channel ?: return
        for (m in messages) {
            val row = layoutInflater.inflate(R.layout.item_message, messageList, false)
            row.findViewById<TextView>(R.id.message_author).text = m.userName
            row.findViewById<TextView>(R.id.message_text).text = m.message
            // reactions by emoji, each with its count: the server sends an emoji as its code point in hex, bare or as an HTML entity
            row.findViewById<TextView>(R.id.message_reactions).text = m.reactions.groupBy { it.unicode }
                .map { (unicode, all) -> String(Character.toChars(unicode.removePrefix("&#x").removeSuffix(";").toInt(16))) + " " + all.size }.joinToString("  ")
            val mine = m.reactions.firstOrNull { it.userUuid == app.userId }
            row.findViewById<Button>(R.id.react_button).setOnClickListener {
                if (mine != null) SocketManager.deleteReaction(mine.reactionUuid, c.uuid)
                else SocketManager.sendReaction("thumbsup", c.uuid, m.uuid, "&#x1f44d;")
            }
            val delete = row.findViewById<Button>(R.id.delete_button)
            delete.visibility = if (m.userUuid == app.userId) View.VISIBLE else View.GONE
            delete.setOnClickListener { SocketManager.deleteMessage(c.uuid, m.uuid) }
            messageList.addView(row)
        }
    }
}
