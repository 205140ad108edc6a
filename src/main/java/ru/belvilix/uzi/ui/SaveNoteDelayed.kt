/*
 * Writes the note after a 600 ms pause, then schedules a server sync.
 */
package ru.belvilix.uzi.ui

import kotlinx.coroutines.delay

internal suspend fun CardActivity.saveNoteDelayed(value: String) {
    delay(600)
    app.db.cardDao().updateNote(cardId, value, System.currentTimeMillis())
    scheduleServerSync()
}
