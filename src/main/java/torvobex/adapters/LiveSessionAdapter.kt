package torvobex.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.common.ImageLoader
import com.galridex.reader.home.activities.BaseActivity
import com.galridex.reader.models.LiveSessionModel
import com.spbmacademy.courses.R

/** Live sessions as cards: cover, title and start time. */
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
        holder.time.text = session.startTime
        ImageLoader.load(holder.cover, session.coverPath)
    }

    override fun getItemCount() = sessions.size

    fun addSessions(list: List<LiveSessionModel>) {
        val start = sessions.size
        sessions.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    fun addItems(list: List<LiveSessionModel>) = addSessions(list)

    fun clearItems() {
        sessions.clear()
        notifyDataSetChanged()
    }

    /** This adapter draws no loader row, so there is none to remove. */
    fun removeLoader() {
    }
}
