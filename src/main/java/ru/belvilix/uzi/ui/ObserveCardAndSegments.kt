/*
 * Starts card and segment observation as two sibling coroutines, so neither collection blocks the
 * other.
 */
package ru.belvilix.uzi.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CardActivity.observeCardAndSegments(scope: CoroutineScope) {
    scope.launch { observeCard() }
    scope.launch { observeSegments() }
}
