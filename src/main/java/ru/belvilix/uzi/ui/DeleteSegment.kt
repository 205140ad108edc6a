/*
 * Lets the card screen remove a segment through its repository.
 */
package ru.belvilix.uzi.ui

import ru.belvilix.uzi.data.Segment

internal suspend fun CardActivity.deleteSegment(seg: Segment) {
    repo.deleteSegment(seg)
}
