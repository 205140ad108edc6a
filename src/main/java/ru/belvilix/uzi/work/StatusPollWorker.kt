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
import ru.belvilix.uzi.data.CardRepository
import ru.belvilix.uzi.net.ApiException

/**
 * Фоновый опрос статуса отправленной карточки: применяет запись сервера к карточке и повторяется
 * с отсрочкой, пока статус не станет финальным; затем уведомляет о результате.
 */
class StatusPollWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val app = applicationContext as App
        val cardId = inputData.getString(KEY_CARD_ID) ?: return@withContext Result.failure()
        val serverId = app.db.cardDao().getCard(cardId)?.serverId ?: return@withContext Result.failure()
        val dto = try {
            app.api.getRecord(serverId)
        } catch (e: Exception) {
            // Network errors, 5xx and 429 are retried, like uploads; other API errors stop polling.
            val retriable = e !is ApiException || e.code >= 500 || e.code == 429
            return@withContext if (retriable) Result.retry() else Result.failure()
        }
        // Null: the card is gone or no longer "sent" (a new upload polls again).
        val card = CardRepository(app, app.db).applyServerRecord(cardId, dto) ?: return@withContext Result.success()
        if (!dto.isFinal) return@withContext Result.retry()
        if (dto.status == "done") Notifications.done(app, cardId, card.note)
        else Notifications.error(app, cardId, card.note, dto.errorText)
        Result.success()
    }

    companion object {
        const val KEY_CARD_ID = "cardId"

        fun uniqueName(cardId: String) = "poll_$cardId"

        fun start(context: Context, cardId: String) {
            val request = OneTimeWorkRequest.Builder(StatusPollWorker::class.java)
                .setInputData(Data.Builder().putString(KEY_CARD_ID, cardId).build())
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
                .addTag("poll")
                .build()
            // REPLACE: a new upload restarts polling for the card's new audio.
            WorkManager.getInstance(context).enqueueUniqueWork(uniqueName(cardId), ExistingWorkPolicy.REPLACE, request)
        }
    }
}
