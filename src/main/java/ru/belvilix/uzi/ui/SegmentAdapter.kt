/*
 * Binds a list of Segment rows, each showing its index, formatted duration and a source label,
 * with a delete button that passes that segment to the onDelete callback. ListAdapter with Diff
 * works out row changes when a new list is submitted.
 */
package ru.belvilix.uzi.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import ru.belvilix.uzi.R
import ru.belvilix.uzi.data.Segment
import ru.belvilix.uzi.data.SegmentSource
import ru.belvilix.uzi.databinding.ItemSegmentBinding

class SegmentAdapter(
    private val onDelete: (Segment) -> Unit,
) : ListAdapter<Segment, SegmentAdapter.VH>(Diff) {

    class VH(val b: ItemSegmentBinding) : RecyclerView.ViewHolder(b.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemSegmentBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val seg = getItem(position)
        val ctx = holder.b.root.context
        /**
         * Any source other than FILE gets the record label.
         */
        val src = if (seg.source == SegmentSource.FILE) ctx.getString(R.string.source_file)
        else ctx.getString(R.string.source_record)
        holder.b.segmentText.text = ctx.getString(
            R.string.segment_item, seg.index, Ui.formatDuration(seg.durationMs), src
        )
        /**
         * The listener is replaced on every bind, so a recycled holder deletes the segment it
         * shows now and not one it showed before.
         */
        holder.b.deleteButton.setOnClickListener { onDelete(seg) }
    }

    object Diff : DiffUtil.ItemCallback<Segment>() {
        override fun areItemsTheSame(a: Segment, b: Segment) = a.id == b.id
        /**
         * When the id matches but equals differs, the row is rebound in place instead of being
         * removed and inserted.
         */
        override fun areContentsTheSame(a: Segment, b: Segment) = a == b
    }
}
