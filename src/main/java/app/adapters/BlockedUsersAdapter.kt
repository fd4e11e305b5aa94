package app.adapters

import android.app.Activity
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import app.bindings.ItemBlockedUserBinding
import com.galridex.reader.models.BlockedUsersList
import com.spbmacademy.courses.R

/** The users the logged-in user has blocked, one name a row. */
class BlockedUsersAdapter(private val activity: Activity, blockedUsers: BlockedUsersList?) :
    RecyclerView.Adapter<BlockedUsersAdapter.BlockedUserHolder>() {

    private val items = blockedUsers ?: BlockedUsersList()

    class BlockedUserHolder(val binding: ItemBlockedUserBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = BlockedUserHolder(
        DataBindingUtil.inflate(activity.layoutInflater, R.layout.item_blocked_user, parent, false))

    override fun onBindViewHolder(holder: BlockedUserHolder, position: Int) {
        holder.binding.nameText.text = items[position].name
    }

    override fun getItemCount() = items.size
}
