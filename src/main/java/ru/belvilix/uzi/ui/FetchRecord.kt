/*
 * Fetches a server record, turning any thrown exception into a failed Result.
 */
package ru.belvilix.uzi.ui

import ru.belvilix.uzi.net.RecordDto

internal fun CardActivity.fetchRecord(serverId: String): Result<RecordDto> {
    return runCatching { app.api.getRecord(serverId) }
}
