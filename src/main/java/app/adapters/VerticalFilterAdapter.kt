/*
 * Shows the active filters as a list of names, and tapping a name removes that filter. On a tap
 * the filter is found again by id in the shared list, the FilterFragment is told about the
 * removal, and only then is the filter taken out and its row removed.
 */
package app.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.bindings.FilterItemBinding
import app.dialogs.FilterFragment
import com.galridex.reader.home.activities.BaseActivity
import com.galridex.reader.models.VerticalFilter

class VerticalFilterAdapter(val fragment: FilterFragment, val list: ArrayList<VerticalFilter>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as VerticalFilterViewHolder).bind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // requireActivity throws if the fragment is not attached, and the host activity must be a
        // BaseActivity.
        val binding = FilterItemBinding.inflate(LayoutInflater.from(fragment.requireActivity()), parent, false)
        val activity = fragment.requireActivity() as BaseActivity
        return VerticalFilterViewHolder(activity, this@VerticalFilterAdapter, binding)
    }

    class VerticalFilterViewHolder(private val activity: BaseActivity, private val adapter: VerticalFilterAdapter, private val binding: FilterItemBinding) : RecyclerView.ViewHolder(binding.root) {

        fun bind(position: Int) {
            val askFormData = adapter.list[position]
            // The label comes from the filter's id, and a filter with a null id shows an empty
            // name.
            binding.tvFilterName.text = askFormData.id?.galridexResourceGalridexFilter1
            binding.tvFilterName.setOnClickListener {
                // Look the filter up again, since positions shift as filters are removed
                val pos = adapter.list.indexOfFirst {
                    // A filter with a null id never matches, so a tap on it removes nothing.
                    it.id?.let { id ->
                        id == askFormData.id
                    } ?: false
                }

                if (pos >= 0) {
                    // The fragment is called before removeAt, so the list it receives still
                    // contains the removed filter.
                    if (adapter.fragment != null)
                        adapter.fragment.onFilterRemoved(adapter.list[pos], adapter.list)
                    adapter.list.removeAt(pos)
                    // Only this row is removed and animated. Other rows keep their bind-time
                    // positions, which the id lookup above makes up for.
                    adapter.notifyItemRemoved(pos)
                }
            }
        }
    }
}
