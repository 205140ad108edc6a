package ru.belvilix.uzi.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One ultrasound exam (card), with its local state and the
 * denormalized server result fields (status, links, transcript).
 */
@Entity(tableName = "cards")
data class Card(
    @PrimaryKey val id: String,
    val note: String = "",
    val createdAt: Long,
    val updatedAt: Long,
    // server link
    val serverId: String? = null,
    val serverStatus: String? = null,
    val shareUrl: String? = null,
    val pageUrl: String? = null,
    val docxUrl: String? = null,
    val transcript: String? = null,
    val errorText: String? = null,
    // local status: local | uploading | sent | changed
    val localState: String = LocalState.LOCAL,
    // per-exam metadata
    val patientAge: Int? = null,
    val workplace: String? = null,
    val device: String? = null,
    // patient-pdf result
    val pdfUrl: String? = null,
    val conclusionDraft: String? = null,
) {
    /**
     * Only "done" and "error" count as final; null before upload or any other status is not final.
     */
    val isServerFinal: Boolean get() = serverStatus == "done" || serverStatus == "error"
}
