/*
 * Uploads one stored card and its segments to the server as a background job, then writes the
 * server's reply back into the card row. enqueue schedules the job, keyed per card by uniqueName
 * and limited to times when a network is connected. doWork reads the card id from the input data,
 * checks that the card has segments and that a token is set, and marks the card UPLOADING. It then
 * calls the API and saves the reply with state SENT. After that it either sends a notification
 * with the final outcome or hands the card to StatusPollWorker. On failure it stores the error and
 * asks WorkManager to retry or gives up.
 */
package ru.belvilix.uzi.work

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.belvilix.uzi.App
import ru.belvilix.uzi.data.LocalState
import ru.belvilix.uzi.net.ApiClient
import ru.belvilix.uzi.net.ApiException

/**
 * Фоновая отправка карточки на сервер. Если у карточки уже есть серверный id,
 * заменяется аудио существующей записи (ReplaceAudio), иначе создаётся новая запись.
 */
class UploadWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val app = applicationContext as App
        val cardId = inputData.getString(KEY_CARD_ID) ?: return@withContext Result.failure()
        val dao = app.db.cardDao()

        val card = dao.getCard(cardId) ?: return@withContext Result.failure()
        val segments = app.db.segmentDao().getSegments(cardId)
        // A card with no segments is not sent; its state goes back to LOCAL or CHANGED through
        // previousState, together with an error text.
        if (segments.isEmpty()) {
            dao.updateLocalStateWithError(
                cardId, previousState(card.serverId), "Нет сегментов для отправки", System.currentTimeMillis(),
            )
            return@withContext Result.failure()
        }
        if (app.prefs.token.isBlank()) {
            dao.updateLocalStateWithError(
                cardId, previousState(card.serverId), "Не указан токен доступа", System.currentTimeMillis(),
            )
            return@withContext Result.failure()
        }

        // The error text is cleared here, and UPLOADING stays in place while retries are pending.
        dao.updateLocalStateWithError(cardId, LocalState.UPLOADING, null, System.currentTimeMillis())

        try {
            val dto = if (!card.serverId.isNullOrBlank()) {
                app.api.replaceAudio(card.serverId, card, segments)
            } else {
                app.api.createRecord(card.id, card, segments)
            }
            // The card is read again rather than reusing card, so the copy below starts from the
            // row as it is after the network call.
            val current = dao.getCard(cardId) ?: return@withContext Result.failure()
            // shareUrl and pageUrl keep their old values when the reply has none, while docxUrl
            // and pdfUrl are always overwritten. conclusionDraft ["a","b"] is stored as "a\nb",
            // and an empty list is stored as null.
            dao.update(
                current.copy(
                    serverId = dto.id,
                    serverStatus = dto.status,
                    shareUrl = dto.shareUrl ?: current.shareUrl,
                    pageUrl = dto.pageUrl ?: current.pageUrl,
                    docxUrl = dto.docxUrl,
                    pdfUrl = dto.pdfUrl,
                    transcript = dto.transcript,
                    conclusionDraft = dto.conclusionDraft.takeIf { it.isNotEmpty() }?.joinToString("\n"),
                    errorText = dto.errorText,
                    localState = LocalState.SENT,
                    updatedAt = System.currentTimeMillis(),
                ),
            )
            Notifications.uploaded(app, cardId, current.note)
            // Если обработка уже завершена, сразу уведомляем о результате, иначе запускаем опрос статуса.
            if (dto.isFinal) {
                if (dto.status == "done") Notifications.done(app, cardId, current.note)
                else Notifications.error(app, cardId, current.note, dto.errorText)
            } else {
                StatusPollWorker.start(app, cardId)
            }
            Result.success(Data.Builder().putString(KEY_SERVER_ID, dto.id).build())
        } catch (e: Exception) {
            val msg = ApiClient.describe(e)
            // Exceptions other than ApiException, HTTP 5xx and HTTP 429 are retried, while other
            // HTTP codes fail at once. runAttemptCount starts at 0, so runs 0 to 3 may retry and
            // the fifth run (4 < 4 is false) fails.
            val retriable = (e !is ApiException || e.code >= 500 || e.code == 429) &&
                runAttemptCount < MAX_ATTEMPTS - 1
            val finalState = if (retriable) LocalState.UPLOADING else previousState(card.serverId)
            dao.updateLocalStateWithError(
                cardId,
                finalState,
                if (retriable) "$msg (повтор…)" else msg,
                System.currentTimeMillis(),
            )
            // On final failure the message is also returned in the output data under KEY_ERROR.
            if (retriable) Result.retry() else Result.failure(Data.Builder().putString(KEY_ERROR, msg).build())
        }
    }

    /**
     * Maps a card with no server id to LOCAL and one that already has a server id to CHANGED.
     */
    private fun previousState(serverId: String?): String =
        if (serverId.isNullOrBlank()) LocalState.LOCAL else LocalState.CHANGED

    companion object {
        const val KEY_CARD_ID = "cardId"
        const val KEY_SERVER_ID = "serverId"
        const val KEY_ERROR = "error"
        private const val MAX_ATTEMPTS = 5

        fun uniqueName(cardId: String) = "upload_$cardId"

        fun enqueue(context: Context, cardId: String) {
            val request = OneTimeWorkRequest.Builder(UploadWorker::class.java)
                .setInputData(Data.Builder().putString(KEY_CARD_ID, cardId).build())
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)   // отправка только при доступной сети
                        .build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .addTag("upload")
                .build()
            // With KEEP, enqueueing a card that already has upload work pending or running does
            // nothing. Retries back off exponentially, starting at 30 seconds.
            WorkManager.getInstance(context).enqueueUniqueWork(uniqueName(cardId), ExistingWorkPolicy.KEEP, request)
        }
    }
}
