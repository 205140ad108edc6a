/*
 * Shows CardWithStats rows in a RecyclerView and reports a tapped row through the onClick callback
 * given at construction. Lists are submitted to the ListAdapter, which uses the Diff callback so
 * that only changed rows are rebound.
 */
package ru.belvilix.uzi.ui

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import ru.belvilix.uzi.R
import ru.belvilix.uzi.data.CardWithStats
import ru.belvilix.uzi.databinding.ItemCardBinding

class CardAdapter(private val onClick: (CardWithStats) -> Unit) :
    ListAdapter<CardWithStats, CardAdapter.VH>(Diff) {

    class VH(val b: ItemCardBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemCardBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = getItem(position)
        val ctx = holder.b.root.context
        /**
         * A blank or whitespace-only note shows the no_note placeholder instead of an empty line.
         */
        holder.b.noteText.text = item.note.ifBlank { ctx.getString(R.string.no_note) }
        holder.b.dateText.text = Ui.formatDate(item.createdAt)
        holder.b.segmentsText.text = ctx.getString(
            R.string.segments_summary, item.segmentCount, Ui.formatDuration(item.totalDurationMs)
        )
        /**
         * Ui.cardStatus returns a pair of label text and colour resource id, and the id is
         * resolved against the row's context before it tints the chip.
         */
        val (label, colorRes) = Ui.cardStatus(ctx, item)
        holder.b.statusChip.text = label
        holder.b.statusChip.chipBackgroundColor = ColorStateList.valueOf(
            ContextCompat.getColor(ctx, colorRes)
        )
        /**
         * The listener captures the item bound now, and each rebind replaces it, so a recycled
         * view never reports its previous card.
         */
        holder.b.root.setOnClickListener { onClick(item) }
    }

    /**
     * Rows are matched by id, so an edited card animates as a change rather than a removal plus an
     * insert. Equality then decides whether the row needs rebinding.
     */
    object Diff : DiffUtil.ItemCallback<CardWithStats>() {
        override fun areItemsTheSame(a: CardWithStats, b: CardWithStats) = a.id == b.id
        override fun areContentsTheSame(a: CardWithStats, b: CardWithStats) = a == b
    }
}
