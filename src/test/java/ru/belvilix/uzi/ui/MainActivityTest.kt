/*
 * Tests the card list screen, with notification permission granted before each test. The tests
 * cover opening settings on a first start without a token, and the text and status chip of each
 * row. They also check that the plus button creates a LOCAL card and opens it. Last, the update
 * check must offer a release with version code 5 but not one with version code 4.
 */
package ru.belvilix.uzi.ui

import android.Manifest
import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.belvilix.uzi.R
import ru.belvilix.uzi.app
import ru.belvilix.uzi.card
import ru.belvilix.uzi.data.LocalState
import ru.belvilix.uzi.json
import ru.belvilix.uzi.recordingService
import ru.belvilix.uzi.row
import ru.belvilix.uzi.serverWithToken
import ru.belvilix.uzi.snackbarText
import ru.belvilix.uzi.storedCard
import ru.belvilix.uzi.waitFor

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun grantNotifications() {
        // Granted before each test, ahead of creating any screen.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun firstStartWithoutTokenOpensSettings() {
        val activity = start()

        // No token has been stored in this test, so the first activity started is settings.
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun listShowsNoteDateSegmentsAndStatusOfEachCard() {
        val activity = start()
        val list = activity.findViewById<RecyclerView>(R.id.recycler)
        // The empty view shows before any card exists; cards stored afterwards appear in the
        // running list without restarting the screen.
        assertEquals(android.view.View.VISIBLE, activity.findViewById<TextView>(R.id.emptyView).visibility)

        // The card with the larger createdAt is expected in row 0, so the list is ordered newest
        // first.
        storedCard(note = "Печень", localState = LocalState.SENT, serverStatus = "transcribing", segments = 2, createdAt = 2_000_000_000_000)
        storedCard(createdAt = 1_000_000_000_000)
        waitFor { list.adapter!!.itemCount == 2 }

        val first = (list.row(0) as CardAdapter.VH).b
        assertEquals("Печень", first.noteText.text.toString())
        // createdAt is in epoch milliseconds and is shown as day.month.year hour:minute.
        assertEquals("18.05.2033 07:33", first.dateText.text.toString())
        assertEquals("Сегментов: 2, 00:03", first.segmentsText.text.toString())
        // Server status transcribing maps to the processing label and the chip_processing colour.
        assertEquals("Обработка: распознавание", first.statusChip.text.toString())
        assertEquals(activity.getColor(R.color.chip_processing), first.statusChip.chipBackgroundColor!!.defaultColor)
        val second = (list.row(1) as CardAdapter.VH).b
        // A card without a note shows the placeholder Без заметки, and a LOCAL card shows as not
        // sent.
        assertEquals("Без заметки", second.noteText.text.toString())
        assertEquals("Не отправлено", second.statusChip.text.toString())
        assertEquals(android.view.View.GONE, activity.findViewById<TextView>(R.id.emptyView).visibility)
    }

    @Test
    fun plusButtonCreatesCardAndOpensIt() {
        val activity = start()
        activity.findViewById<FloatingActionButton>(R.id.fab).performClick()

        var opened: Intent? = null
        // Polls until the next started activity is the card screen, keeping its intent so that
        // screen can be built from it.
        waitFor { opened = shadowOf(activity).peekNextStartedActivity()?.takeIf { it.component?.className == CardActivity::class.java.name }; opened != null }
        val cardId = opened!!.getStringExtra("cardId")!!
        // The new card is already stored as LOCAL when its screen is opened.
        assertEquals(LocalState.LOCAL, card(cardId)!!.localState)
        // The card screen is built only after a recording service exists, as in the card screen
        // tests.
        recordingService()
        val screen = Robolectric.buildActivity(CardActivity::class.java, opened).setup().get()
        waitFor { screen.card != null }
        assertEquals(cardId, screen.card!!.id)
    }

    @Test
    fun releaseAboveVersionFourIsOfferedForDownload() {
        val server = serverWithToken()
        // A release with version code 4 must not be offered.
        server.enqueue(json("""{"version_code":4,"version_name":"1.4","url":"http://apk/4"}"""))
        val current = start()
        waitFor { server.requestCount == 1 }
        // The sleep and one more looper pass give the response time to be handled before checking
        // that no snackbar appeared.
        Thread.sleep(100)
        waitFor { true }
        assertNull(snackbarText(current))

        // A second screen makes a new check; version code 5 is offered under its version name.
        server.enqueue(json("""{"version_code":5,"version_name":"1.5","url":"http://apk/5"}"""))
        val activity = start()
        waitFor { snackbarText(activity) != null }
        assertEquals("Доступна новая версия 1.5", snackbarText(activity))
        // The snackbar action opens the release url in an ACTION_VIEW intent.
        activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_action).performClick()
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("http://apk/5", view.dataString)
        assertNotNull(server.takeRequest())
        server.shutdown()
    }
}
