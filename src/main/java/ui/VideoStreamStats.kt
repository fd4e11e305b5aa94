package ui

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.spbmacademy.courses.R

/** A live session's outcomes as rows: each key's label, or the key itself when it has none. */
class VideoStreamStats(
    private val context: Context,
    private val labels: HashMap<String, String>,
    private val outcomes: List<String>?
) : RecyclerView.Adapter<VideoStreamStats.OutcomeHolder>() {

    class OutcomeHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OutcomeHolder {
        val text = TextView(context)
        text.setPadding(0, 8, 0, 8)
        text.setTextColor(ContextCompat.getColor(context, R.color.colorNeutral30))
        return OutcomeHolder(text)
    }

    override fun onBindViewHolder(holder: OutcomeHolder, position: Int) {
        val outcome = outcomes!![position]
        holder.text.text = "• " + (labels[outcome] ?: outcome)
    }

    override fun getItemCount() = outcomes?.size ?: 0
}
