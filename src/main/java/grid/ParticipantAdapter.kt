package grid

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.ui.helpers.ViewUtils
import dyte.io.uikit.view.participanttile.DyteParticipantTileView
import participants.Participant

/**
 * One tile of the grid: its participant and how many of the grid's 12 spans it takes. A highlighted
 * tile sits in the peer strip; a fresh tile is bound again even when its participant is unchanged.
 */
class ParticipantGridItem(val participant: Participant, private val spanSize: Int, val highlight: Boolean, val fresh: Boolean) {
    fun getSpanSize() = spanSize
}

/** Lays the participants out over the grid's 12 spans: one or two a row in portrait, up to four in landscape. */
class ParticipantListBuilder {
    fun build(participants: List<Participant>, addHighlight: Boolean, addFullParticipant: Boolean, vertical: Boolean): List<ParticipantGridItem> {
        val count = participants.size
        val span = when {
            count <= 1 -> 12
            vertical -> if (count <= 2) 12 else if (count <= 8) 6 else 4
            else -> if (count == 2 || count == 4) 6 else if (count <= 9) 4 else 3
        }
        return participants.map { ParticipantGridItem(it, span, addHighlight, addFullParticipant) }
    }
}

/** The grid's tiles: each shows its participant's video with their name. */
class ParticipantAdapter : ListAdapter<ParticipantGridItem, ParticipantAdapter.TileHolder>(Diff) {
    class TileHolder(val tile: DyteParticipantTileView) : RecyclerView.ViewHolder(tile)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = TileHolder(DyteParticipantTileView(parent.context).apply {
        layoutParams = RecyclerView.LayoutParams(ViewUtils.dpToPx(160), ViewUtils.dpToPx(120))
    })

    override fun onBindViewHolder(holder: TileHolder, position: Int) {
        val item = getItem(position)
        if (!item.highlight) holder.tile.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        holder.tile.bindParticipant(item.participant)
    }

    private object Diff : DiffUtil.ItemCallback<ParticipantGridItem>() {
        override fun areItemsTheSame(old: ParticipantGridItem, new: ParticipantGridItem) = old.participant.id == new.participant.id
        override fun areContentsTheSame(old: ParticipantGridItem, new: ParticipantGridItem) =
            !new.fresh && old.getSpanSize() == new.getSpanSize() && old.participant.name == new.participant.name
    }
}
