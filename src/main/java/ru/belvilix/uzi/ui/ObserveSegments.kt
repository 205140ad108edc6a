/*
 * Streams this card's segment list from the database into SegmentsFlowCollector.
 */
package ru.belvilix.uzi.ui

internal suspend fun CardActivity.observeSegments() {
    app.db.segmentDao().observeSegments(cardId).collect(SegmentsFlowCollector(this))
}
