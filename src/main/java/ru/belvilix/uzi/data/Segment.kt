package ru.belvilix.uzi.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Segments of one card are ordered by index in every DAO query.
 */
@Entity(tableName = "segments")
data class Segment(
    @PrimaryKey val id: String,
    val cardId: String,
    val index: Int,
    val path: String,
    val durationMs: Long,
    val createdAt: Long,
    /** Одно из значений [SegmentSource]: "file" или "record". */
    val source: String,
)
