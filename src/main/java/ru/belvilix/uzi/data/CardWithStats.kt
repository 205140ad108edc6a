package ru.belvilix.uzi.data

/** Result projection for list-read with aggregation. */
data class CardWithStats(
    val id: String,
    val note: String,
    val createdAt: Long,
    val updatedAt: Long,
    val serverStatus: String?,
    val localState: String,
    val segmentCount: Int,
    val totalDurationMs: Long,
)
