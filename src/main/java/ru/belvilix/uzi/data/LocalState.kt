package ru.belvilix.uzi.data

/** Local state values of a card. */
object LocalState {
    /**
     * Stored as these plain strings in cards.localState; changing a value breaks rows already
     * saved.
     */
    const val LOCAL = "local"
    const val UPLOADING = "uploading"
    const val SENT = "sent"
    const val CHANGED = "changed"
}
