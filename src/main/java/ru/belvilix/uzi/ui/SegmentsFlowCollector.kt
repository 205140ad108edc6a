/*
 * Mirrors each emitted segment list into the activity's state and adapter, shows the empty
 * placeholder only for an empty list, then refreshes the send button.
 */
package ru.belvilix.uzi.ui

import android.view.View
import kotlinx.coroutines.flow.FlowCollector
import ru.belvilix.uzi.data.Segment

internal class SegmentsFlowCollector(private val activity: CardActivity) : FlowCollector<List<Segment>> {
    override suspend fun emit(list: List<Segment>) {
        activity.segments = list
        activity.segmentAdapter.submitList(list)
        activity.b.segmentsEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        activity.renderSendButton()
    }
}
