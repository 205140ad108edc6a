/*
 * Drives the app end to end under Robolectric against the server named by system properties,
 * printing what a user would see. It registers the recording service for binding and lets
 * MainActivity send its first start to Settings. There it fills in and checks the server and
 * token, saves them and brings the main screen back. With uzi.import set, it creates a card,
 * imports the file, sends it and advances the main looper until the card is final on the server
 * and more than one notification has been seen, then prints the card's texts and links. It ends by
 * printing the card list, any snackbar and every notification recorded.
 */
package ru.belvilix.uzi

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import ru.belvilix.uzi.ui.CardActivity
import ru.belvilix.uzi.ui.CardAdapter
import ru.belvilix.uzi.ui.MainActivity
import ru.belvilix.uzi.ui.SettingsActivity

/**
 * Not a test: the README's start command runs the app here under Robolectric, its host, as a user
 * would: the first start opens Settings, where -Duzi.server and -Duzi.token are typed, checked and
 * saved; then the card list is printed. With -Duzi.import=FILE it also presses +, imports FILE on
 * the new card's screen, presses Send and follows the card until the server has processed it.
 */
@RunWith(RobolectricTestRunner::class)
class AppRun {

    @Test
    fun run() {
        // Granted up front, so neither posting notifications nor recording waits on a permission
        // dialog.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO)
        // Must come before any CardActivity starts, since the card screen binds the service in
        // onStart.
        recordingService()
        val started = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = started.get()
        // The main screen goes to the background as it would under Settings, and is restarted
        // after saving.
        started.pause().stop()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity)
            .setup().get()
        settings.findViewById<EditText>(R.id.serverUrlEdit).setText(System.getProperty("uzi.server").orEmpty())
        settings.findViewById<EditText>(R.id.tokenEdit).setText(System.getProperty("uzi.token").orEmpty())
        val check = settings.findViewById<Button>(R.id.checkButton).apply { performClick() }
        // Waits up to 30 s for the check button to be enabled.
        waitFor(30_000) { check.isEnabled }
        println("Settings → check: " + settings.findViewById<TextView>(R.id.checkResultText).text)
        settings.findViewById<Button>(R.id.saveButton).performClick()
        started.restart().start().resume()

        val list = main.findViewById<RecyclerView>(R.id.recycler)
        System.getProperty("uzi.import")?.let { path ->
            main.findViewById<android.view.View>(R.id.fab).performClick()
            var opened: Intent? = null
            // Only an intent for CardActivity is taken; any other started activity is skipped.
            waitFor { opened = shadowOf(main).nextStartedActivity?.takeIf { it.component?.className == CardActivity::class.java.name }; opened != null }
            val screen = Robolectric.buildActivity(CardActivity::class.java, opened).setup().get()
            // The card loads on Room's own thread, and the screen can be used once card is set.
            waitFor { screen.card != null }
            // The note is typed into the focused field, as a user would do, and is set to the
            // file's name.
            screen.b.noteEdit.requestFocus()
            screen.b.noteEdit.setText(File(path).name)
            screen.b.importButton.performClick()
            val pick = shadowOf(screen).nextStartedActivityForResult
            // Answers the document picker with a file Uri for the path, as if the user had picked
            // it.
            shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(path))))
            // The send button is enabled once the imported segment appears.
            waitFor { screen.b.sendButton.isEnabled }
            screen.b.sendButton.performClick()
            var last = ""
            waitFor(60_000) {
                // Each pass moves the looper clock forward by one second, so delayed work such as
                // the five-second polling pause comes due.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                val status = screen.b.statusChip.text.toString()
                if (status != last) println("Card → ${status.also { last = it }}")
                // Announced again on each pass so that WorkManager's network constraint sees a
                // validated connection.
                announceNetwork()
                // The posted set keeps earlier texts, so more than one entry means a later event
                // has followed the first.
                screen.card!!.isServerFinal && notifications().size > 1
            }
            listOf(screen.b.errorText, screen.b.transcriptText, screen.b.conclusionText)
                .filter { it.visibility == android.view.View.VISIBLE }.forEach { println(it.text) }
            println("Links: " + listOfNotNull(screen.card!!.shareUrl, screen.card!!.pageUrl, screen.card!!.docxUrl, screen.card!!.pdfUrl))
        }
        // The pause gives background threads time to finish, and one more looper pass delivers
        // their results.
        Thread.sleep(500)
        waitFor { true }
        println("Card list (${list.adapter!!.itemCount}):")
        for (i in 0 until list.adapter!!.itemCount) {
            // row lays the list out so that the holder at position i exists.
            val b = (list.row(i) as CardAdapter.VH).b
            println("  ${b.noteText.text} | ${b.dateText.text} | ${b.segmentsText.text} | ${b.statusChip.text}")
        }
        snackbarText(main)?.let { println("Snackbar: $it") }
        notifications().forEach { println("Notification: $it") }
    }

    /**
     * Keeps insertion order and drops duplicates; it grows across calls because the notification
     * manager keeps only each card's latest notification.
     */
    private val posted = linkedSetOf<String>()

    /** Every notification posted so far; a card's later one replaces its earlier one. */
    private fun notifications(): Set<String> = posted.apply {
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .forEach { add("${shadowOf(it).contentTitle} | ${shadowOf(it).contentText}") }
    }

    /** Robolectric's device validates no network by itself: WorkManager waits for a validated one. */
    private fun announceNetwork() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Sets the capabilities of the active network and then reports them to each registered
        // callback directly.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
    }
}
