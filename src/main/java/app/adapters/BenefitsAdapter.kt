package app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import app.bindings.ItemMembershipChecklistBinding
import com.spbmacademy.courses.R

/** The benefits of a membership, one checked line each. */
class BenefitsAdapter(private val context: Context, benefits: List<String>?) :
    RecyclerView.Adapter<BenefitsAdapter.BenefitHolder>() {

    private val items = benefits ?: emptyList()

    class BenefitHolder(val binding: ItemMembershipChecklistBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = BenefitHolder(
        DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.item_membership_checklist, parent, false))

    override fun onBindViewHolder(holder: BenefitHolder, position: Int) {
        holder.binding.benefitText.text = items[position]
    }

    override fun getItemCount() = items.size
}
