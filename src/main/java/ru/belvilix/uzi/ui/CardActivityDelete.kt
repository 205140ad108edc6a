package ru.belvilix.uzi.ui

/** Delete the current card and close the screen. */
internal suspend fun CardActivity.deleteCardAndFinish() {
    // finish() runs only after deleteCard returns, so the screen never closes while the card still
    // exists; if deletion throws, it stays open.
    repo.deleteCard(cardId)
    finish()
}
