package ru.belvilix.uzi.data

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.belvilix.uzi.net.RecordDto

/**
 * Local storage for cards and their audio segments.
 */
class CardRepository(
    private val context: Context,
    private val db: AppDatabase,
) {
    private val cardsRoot: File get() = File(context.filesDir, "cards")

    /**
     * Creates the directory on every call; a failed mkdirs is not reported.
     */
    fun cardDir(cardId: String): File = File(cardsRoot, cardId).apply { mkdirs() }

    suspend fun createCard(): Card {
        val now = System.currentTimeMillis()
        val card = Card(
            id = UUID.randomUUID().toString(),
            createdAt = now,
            updatedAt = now,
        )
        db.cardDao().insert(card)
        return card
    }

    /**
     * Удаляет карточку локально: БД-запись + все файлы сегментов и директорию.
     * Возвращает результат удаления директории карточки.
     */
    suspend fun deleteCard(cardId: String): Boolean = withContext(Dispatchers.IO) {
        db.cardDao().deleteById(cardId)
        // Runs after the row is deleted, and only its result is returned.
        File(cardsRoot, cardId).deleteRecursively()
    }

    /**
     * One past the highest index stored for the card.
     */
    suspend fun nextSegmentIndex(cardId: String): Int =
        db.segmentDao().maxIndex(cardId) + 1

    /**
     * Registers a finished segment file for the card. A non-positive
     * [durationMs] is replaced by the duration read from the file.
     */
    suspend fun addSegment(
        cardId: String,
        index: Int,
        file: File,
        durationMs: Long,
        source: String,
    ): Segment {
        // Imports pass 0 to force probing; a failed probe stores 0.
        val actualDuration = if (durationMs > 0) durationMs else probeDuration(file)
        val segment = Segment(
            id = UUID.randomUUID().toString(),
            cardId = cardId,
            index = index,
            path = file.absolutePath,
            durationMs = actualDuration,
            createdAt = System.currentTimeMillis(),
            source = source,
        )
        db.segmentDao().insert(segment)
        markChangedIfSent(cardId)
        return segment
    }

    /**
     * Imports an external audio file Uri into a card as a new segment. The Uri
     * is copied into the card's directory so it is stored like any other segment.
     */
    suspend fun importFile(cardId: String, uri: Uri): Segment = withContext(Dispatchers.IO) {
        val index = nextSegmentIndex(cardId)
        val ext = guessExtension(uri)
        // The name comes from the segment index, so an existing file with that index is
        // overwritten.
        val outFile = File(cardDir(cardId), "seg_$index.$ext")
        context.contentResolver.openInputStream(uri)?.use { input ->
            outFile.outputStream().use { output -> input.copyTo(output) }
        } ?: error("Не удалось открыть файл")
        addSegment(
            cardId = cardId,
            index = index,
            file = outFile,
            durationMs = 0L,
            source = SegmentSource.FILE,
        )
    }

    suspend fun deleteSegment(segment: Segment) = withContext(Dispatchers.IO) {
        db.segmentDao().delete(segment)
        // File removal failures are ignored; the database row is already gone.
        runCatching { File(segment.path).delete() }
        markChangedIfSent(segment.cardId)
    }

    /**
     * A card with a server id becomes "changed" unless an upload is in progress; otherwise its
     * state is kept and only the timestamp moves. A missing card is ignored.
     */
    private suspend fun markChangedIfSent(cardId: String) {
        val card = db.cardDao().getCard(cardId) ?: return
        val now = System.currentTimeMillis()
        if (card.serverId != null && card.localState != LocalState.UPLOADING) {
            db.cardDao().updateLocalState(cardId, LocalState.CHANGED, now)
        } else {
            db.cardDao().updateLocalState(cardId, card.localState, now)
        }
    }

    /**
     * Maps a few common MIME types to their canonical extension, then falls back
     * to the extension of the Uri's last path segment, and finally to "m4a".
     */
    private fun guessExtension(uri: Uri): String {
        val mime = context.contentResolver.getType(uri).orEmpty()
        return when {
            // Substring matches checked in order, first hit wins; "audio/mp4" gives "m4a",
            // "audio/mpeg" gives "mp3".
            mime.contains("mp4") -> "m4a"
            mime.contains("m4a") -> "m4a"
            mime.contains("aac") -> "m4a"
            mime.contains("mpeg") -> "mp3"
            mime.contains("mp3") -> "mp3"
            mime.contains("ogg") -> "ogg"
            mime.contains("opus") -> "ogg"
            mime.contains("wav") -> "wav"
            mime.contains("webm") -> "webm"
            mime.contains("flac") -> "flac"
            mime.contains("3gpp") -> "3gp"
            mime.contains("amr") -> "amr"
            else -> {
                // Try to extract from the URI's last path segment as a fallback.
                val tail = uri.lastPathSegment.orEmpty()
                val dot = tail.lastIndexOf('.')
                // Requires a dot with at least one character on each side, so ".m4a" and "voice."
                // both fall back to "m4a", while "Voice.OGG" gives "ogg".
                if (dot in 1 until tail.length - 1) tail.substring(dot + 1).lowercase()
                else "m4a"
            }
        }
    }

    /**
     * Resolves the actual playback duration of an audio file via MediaMetadataRetriever.
     * Falls back to 0 if the file isn't parseable.
     */
    private fun probeDuration(file: File): Long {
        val mmr = MediaMetadataRetriever()
        return try {
            mmr.setDataSource(file.absolutePath)
            mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L
        } catch (_: Exception) {
            0L
        } finally {
            // Wrapped so a failing release cannot replace the returned duration.
            runCatching { mmr.release() }
        }
    }

    suspend fun applyServerRecord(cardId: String, dto: RecordDto): Card? {
        val card = db.cardDao().getCard(cardId) ?: return null

        // Server data is only applied to cards still in the "sent" state.
        if (card.localState != LocalState.SENT) return null

        // Null URLs and transcript, or an empty conclusion list, keep the stored values; status
        // and error text are always taken from the server.
        val updated = card.copy(
            serverStatus = dto.status,
            shareUrl = dto.shareUrl ?: card.shareUrl,
            pageUrl = dto.pageUrl ?: card.pageUrl,
            docxUrl = dto.docxUrl ?: card.docxUrl,
            pdfUrl = dto.pdfUrl ?: card.pdfUrl,
            transcript = dto.transcript ?: card.transcript,
            conclusionDraft = dto.conclusionDraft
                .takeIf { it.isNotEmpty() }
                ?.joinToString("\n")
                ?: card.conclusionDraft,
            errorText = dto.errorText,
            updatedAt = System.currentTimeMillis(),
        )
        db.cardDao().update(updated)
        return updated
    }
}
