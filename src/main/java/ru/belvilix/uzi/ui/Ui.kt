/*
 * Shared UI helpers that turn timestamps, durations and status strings into display text.
 * cardStatus combines a card's local state with its server status to pick the chip text and color
 * resource, and it calls serverStatusLabel for the stage name while a task is being processed.
 * openUrl hands a link to an external app and shows a toast when none can open it.
 */
package ru.belvilix.uzi.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import ru.belvilix.uzi.R
import ru.belvilix.uzi.data.CardWithStats
import ru.belvilix.uzi.data.LocalState

/** Общие для UI утилиты: формат даты/длительности и статуса обработки. */
object Ui {
    /**
     * One fixed zone for every displayed date, so times read the same whatever the device zone is.
     */
    val appTimeZone: TimeZone = TimeZone.getTimeZone("Europe/Ulyanovsk")

    private val dateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("ru")).apply {
        timeZone = appTimeZone
    }

    fun formatDate(ts: Long): String = dateFormat.format(Date(ts))

    /**
     * Whole seconds only, sub-second remainder dropped. Example: 3,725,000 ms gives total 3725,
     * h=1, m=125/60=2, s=5, so "1:02:05"; 65,000 ms has h=0 and gives "01:05".
     */
    fun formatDuration(ms: Long): String {
        val total = ms / 1000
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        return if (h > 0) String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
        else String.format(Locale.ROOT, "%02d:%02d", m, s)
    }

    /** Подпись серверного статуса задачи. */
    fun serverStatusLabel(context: Context, status: String?): String = when (status) {
        "queued" -> context.getString(R.string.srv_queued)
        "extracting" -> context.getString(R.string.srv_extracting)
        "merging" -> context.getString(R.string.srv_merging)
        "transcribing" -> context.getString(R.string.srv_transcribing)
        "rendering" -> context.getString(R.string.srv_rendering)
        "done" -> context.getString(R.string.srv_done)
        "error" -> context.getString(R.string.srv_error)
        // A missing status gives an empty label, and an unknown one is returned as its raw string.
        null, "" -> ""
        else -> status
    }

    /** Текст + цветовой ресурс чип-статуса: сводка по локальному и серверному состоянию. */
    fun cardStatus(context: Context, localState: String, serverStatus: String?): Pair<String, Int> =
        when (localState) {
            LocalState.UPLOADING -> context.getString(R.string.state_uploading) to R.color.chip_uploading
            LocalState.CHANGED -> context.getString(R.string.state_changed) to R.color.chip_changed
            // Once sent, an empty server status is still shown as uploading; done and error get
            // their own chips, and any other stage becomes a processing chip with the lowercased
            // stage label. Local states other than UPLOADING, CHANGED and SENT fall to the local
            // chip.
            LocalState.SENT -> when {
                serverStatus.isNullOrEmpty() ->
                    context.getString(R.string.state_uploading) to R.color.chip_uploading
                serverStatus == "done" ->
                    context.getString(R.string.state_done) to R.color.chip_done
                serverStatus == "error" ->
                    context.getString(R.string.state_error) to R.color.chip_error
                else -> {
                    val stage = serverStatusLabel(context, serverStatus).lowercase(Locale.ROOT)
                    context.getString(R.string.state_processing, stage) to R.color.chip_processing
                }
            }
            else -> context.getString(R.string.state_local) to R.color.chip_local
        }

    /**
     * Overload that reads both states from the card and delegates.
     */
    fun cardStatus(context: Context, c: CardWithStats): Pair<String, Int> =
        cardStatus(context, c.localState, c.serverStatus)

    /** Открыть ссылку во внешнем приложении (браузере). */
    fun openUrl(context: Context, url: String) {
        // startActivity throws ActivityNotFoundException when no app handles ACTION_VIEW for the
        // URI; this catch shows a toast instead of crashing.
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, R.string.no_browser, Toast.LENGTH_SHORT).show()
        }
    }
}
