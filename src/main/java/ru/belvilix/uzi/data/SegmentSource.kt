package ru.belvilix.uzi.data

/**
 * Источник сегмента: значения поля [Segment.source].
 */
object SegmentSource {
    /**
     * Kept in the database as plain strings, so renaming a value orphans existing rows.
     */
    const val FILE = "file"
    const val RECORD = "record"
}
