/*
 * Posts card event notifications on the events channel, each opening that card's screen when
 * tapped, and keeps one notification per card by deriving its id from the card id.
 */
package ru.belvilix.uzi.work

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import ru.belvilix.uzi.App
import ru.belvilix.uzi.R
import ru.belvilix.uzi.ui.CardActivity

/** Upload and processing events of a card; a tap opens the card. One notification per card. */
object Notifications {

    fun uploaded(context: Context, cardId: String, note: String) =
        post(context, cardId, context.getString(R.string.notif_uploaded), noteText(context, note))

    fun done(context: Context, cardId: String, note: String) =
        post(context, cardId, context.getString(R.string.notif_done), noteText(context, note))

    /**
     * Puts the note and the error text on separate lines and skips a null error.
     */
    fun error(context: Context, cardId: String, note: String, errorText: String?) =
        post(
            context, cardId, context.getString(R.string.notif_error),
            listOfNotNull(noteText(context, note), errorText).joinToString("\n"),
        )

    /**
     * A blank note is replaced by the placeholder text.
     */
    private fun noteText(context: Context, note: String) = note.ifBlank { context.getString(R.string.no_note) }

    private fun post(context: Context, cardId: String, title: String, text: String) {
        // NEW_TASK lets the activity start from a non-activity context, and CLEAR_TOP closes
        // activities above an existing card screen in the task.
        val intent = Intent(context, CardActivity::class.java)
            .putExtra("cardId", cardId)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Using the card's hash as request code keeps one PendingIntent per card, because intents
        // that differ only in extras would otherwise share one.
        val tap = PendingIntent.getActivity(
            context, cardId.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, App.EVENTS_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_app)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        // The same hash as notification id makes a card's newer event replace its older one.
        context.getSystemService(NotificationManager::class.java).notify(cardId.hashCode(), notification)
    }
}
