package ru.belvilix.uzi.ui

internal suspend fun CardActivity.observeServiceState() {
    // Returns without observing if there is no service.
    val svc = service ?: return
    svc.state.collect(ServiceStateCollector(this))
}
