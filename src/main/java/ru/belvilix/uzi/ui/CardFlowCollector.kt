/*
 * Applies each card emission to the activity: null closes the screen, otherwise the card is
 * stored, the note synced, metadata bound once and the view redrawn.
 */
package ru.belvilix.uzi.ui

import kotlinx.coroutines.flow.FlowCollector
import ru.belvilix.uzi.data.Card

internal class CardFlowCollector(private val activity: CardActivity) : FlowCollector<Card?> {
    override suspend fun emit(card: Card?) {
        if (card == null) {
            activity.finish(); return
        }
        val firstLoad = activity.card == null
        activity.card = card
        // Leave the note alone while the user is editing it
        if (firstLoad || activity.b.noteEdit.text?.toString() != card.note && !activity.b.noteEdit.hasFocus()) {
            activity.b.noteEdit.setText(card.note)
        }
        if (firstLoad) activity.bindMeta(card)
        activity.renderCard()
        activity.ensurePolling()
    }
}
