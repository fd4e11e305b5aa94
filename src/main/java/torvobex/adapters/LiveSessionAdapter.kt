package torvobex.adapters

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.common.ImageLoader
import com.galridex.reader.home.activities.BaseActivity
import com.galridex.reader.home.livesessions.LiveSessionsLandingPageActivity
import com.galridex.reader.models.LiveSessionModel
import com.spbmacademy.courses.R
import utils.AppUtils

/** Live sessions as cards: cover, title and when it starts; a card opens the session's landing page. */
class LiveSessionAdapter(
    private val activity: BaseActivity,
    private val sessions: ArrayList<LiveSessionModel>,
    private val isFullWidth: Boolean,
    private val showLoader: Boolean,
    private val isLibrary: Boolean = false
) : RecyclerView.Adapter<LiveSessionAdapter.SessionHolder>() {

    class SessionHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cover: ImageView = view.findViewById(R.id.session_cover)
        val title: TextView = view.findViewById(R.id.session_title)
        val time: TextView = view.findViewById(R.id.session_time)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SessionHolder {
        val view = LayoutInflater.from(activity).inflate(R.layout.item_live_session, parent, false)
        if (isFullWidth) view.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        return SessionHolder(view)
    }

    override fun onBindViewHolder(holder: SessionHolder, position: Int) {
        val session = sessions[position]
        holder.title.text = session.title
        holder.time.text = session.startTime?.let {
            activity.getString(R.string.live_session_starts, AppUtils.formatDate(it, "dd MMM yyyy"), AppUtils.formatDate(it, "hh:mm a"))
        }
        ImageLoader.load(holder.cover, session.coverPath)
        holder.itemView.setOnClickListener {
            activity.startActivity(Intent(activity, LiveSessionsLandingPageActivity::class.java).putExtra("ITEM_ID", session.id))
        }
    }

    override fun getItemCount() = sessions.size

    fun getSessions(): ArrayList<LiveSessionModel> = sessions

    fun addSessions(list: List<LiveSessionModel>) {
        val start = sessions.size
        sessions.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    fun addItems(list: List<LiveSessionModel>) = addSessions(list)

    fun updateSessions(list: List<LiveSessionModel>) {
        sessions.clear()
        sessions.addAll(list)
        notifyDataSetChanged()
    }

    fun clearItems() {
        sessions.clear()
        notifyDataSetChanged()
    }

    /** This adapter draws no loader row, so there is none to remove. */
    fun removeLoader() {
    }
}
