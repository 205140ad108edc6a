/*
 * Streams this card's database row into CardFlowCollector until the coroutine is cancelled.
 */
package ru.belvilix.uzi.ui

internal suspend fun CardActivity.observeCard() {
    app.db.cardDao().observeCard(cardId).collect(CardFlowCollector(this))
}
