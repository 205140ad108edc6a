/*
 * Maps recording service state onto this card screen: a recording bound to another card reads as
 * idle and sets the foreign flag, then redraws and shows any error.
 */
package ru.belvilix.uzi.ui

import kotlinx.coroutines.flow.FlowCollector
import ru.belvilix.uzi.R
import ru.belvilix.uzi.record.RecordingService

internal class ServiceStateCollector(private val activity: CardActivity) : FlowCollector<RecordingService.State> {
    override suspend fun emit(st: RecordingService.State) {
        activity.recStatus =
            if (st.cardId != null && st.cardId != activity.cardId) RecordingService.Status.IDLE else st.status
        activity.foreignRecording = st.cardId != null && st.cardId != activity.cardId
        activity.renderRecording()
        st.error?.let { activity.showMessage(activity.getString(R.string.record_error, it)) }
    }
}
