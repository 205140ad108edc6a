package ru.belvilix.uzi.ui

internal suspend fun CardActivity.observeServiceState() {
    // Returns without observing if there is no service or no state.
    val svc = service ?: return
    val state = svc.state ?: return
    state.collect(ServiceStateCollector(this))
}
