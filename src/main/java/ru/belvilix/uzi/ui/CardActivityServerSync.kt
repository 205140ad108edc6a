package ru.belvilix.uzi.ui

import ru.belvilix.uzi.data.Card
import ru.belvilix.uzi.net.RecordDto

/** Patch the server record for this card, wrapping the outcome in a Result. */
internal suspend fun CardActivity.patchServerRecord(serverId: String, current: Card): Result<RecordDto> = try {
    // Any Throwable from the call becomes a failure, so callers check the Result instead of
    // catching.
    Result.success(app.api.patchRecord(serverId, current))
} catch (t: Throwable) {
    Result.failure(t)
}
