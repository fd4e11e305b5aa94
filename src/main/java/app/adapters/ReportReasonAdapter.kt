package app.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import com.galridex.reader.activity.ReportBlockActivity
import com.spbmacademy.courses.R

/** The reasons of a report, one radio row each; a tap picks one reason and enables the screen's submit button. */
class ReportReasonAdapter(private val activity: ReportBlockActivity, private val reasons: Array<String>) :
    RecyclerView.Adapter<ReportReasonAdapter.ReasonHolder>() {

    var selectedReason: String? = null
        private set

    class ReasonHolder(val button: RadioButton) : RecyclerView.ViewHolder(button)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ReasonHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_report_reason, parent, false) as RadioButton)

    override fun onBindViewHolder(holder: ReasonHolder, position: Int) {
        val reason = reasons[position]
        holder.button.text = reason
        holder.button.isChecked = reason == selectedReason
        holder.button.setOnClickListener {
            selectedReason = reason
            activity.setSubmitEnabled(true)
            notifyDataSetChanged()
        }
    }

    override fun getItemCount() = reasons.size
}
