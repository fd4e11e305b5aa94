package chatlist

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import waitlist.ChatMessage
import waitlist.FileChatMessage
import waitlist.ImageChatMessage
import waitlist.TextChatMessage

/** The meeting chat's rows: the sender and time, then the text, the image or the file's name. */
class MessageListAdapter(
    private val onImageClick: (String) -> Unit,
    private val onFileClick: (String, String) -> Unit,
) : ListAdapter<ChatMessage, MessageListAdapter.Row>(Same) {

    class Row(val view: LinearLayout) : RecyclerView.ViewHolder(view) {
        val sender = TextView(view.context)
        val body = TextView(view.context)
        val image = ImageView(view.context)

        init {
            view.orientation = LinearLayout.VERTICAL
            view.addView(sender); view.addView(body); view.addView(image, LinearLayout.LayoutParams(240, 240))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Row(LinearLayout(parent.context).apply {
        layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
    })

    override fun onBindViewHolder(row: Row, position: Int) {
        val message = getItem(position)
        row.sender.text = "${message.displayName} · ${message.formattedTime}"
        row.image.visibility = android.view.View.GONE
        row.view.setOnClickListener(null)
        when (message) {
            is TextChatMessage -> row.body.text = message.message
            is ImageChatMessage -> {
                row.body.text = ""
                row.image.visibility = android.view.View.VISIBLE
                Glide.with(row.image).load(message.uri).into(row.image)
                row.view.setOnClickListener { onImageClick(message.uri) }
            }
            is FileChatMessage -> {
                row.body.text = message.fileName
                row.view.setOnClickListener { onFileClick(message.fileName, message.uri) }
            }
        }
    }

    private object Same : DiffUtil.ItemCallback<ChatMessage>() {
        override fun areItemsTheSame(a: ChatMessage, b: ChatMessage) = a === b || (a.id != null && a.id == b.id)
        override fun areContentsTheSame(a: ChatMessage, b: ChatMessage) = a === b
    }
}
