/*
 * Exercises the card screen against the local database, a mock server and a recording service
 * created before each test. Each test stores a card, then opens the screen with the card id as an
 * extra and waits until the screen has loaded the card. It then drives the views and checks what
 * reached the database, the files, the server or the views. Delayed behaviour, such as saving the
 * typed note, recording length and status polling, is advanced by idling the main looper for
 * simulated durations.
 */
package ru.belvilix.uzi.ui

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.belvilix.uzi.R
import ru.belvilix.uzi.app
import ru.belvilix.uzi.blocking
import ru.belvilix.uzi.card
import ru.belvilix.uzi.data.Card
import ru.belvilix.uzi.data.LocalState
import ru.belvilix.uzi.data.Prefs
import ru.belvilix.uzi.data.SegmentSource
import ru.belvilix.uzi.json
import ru.belvilix.uzi.recordingService
import ru.belvilix.uzi.row
import ru.belvilix.uzi.serverWithToken
import ru.belvilix.uzi.storedCard
import ru.belvilix.uzi.waitFor

@RunWith(RobolectricTestRunner::class)
class CardActivityTest {

    @Before
    fun bindRecorder() {
        // Creates the recording service before every test, so it exists before any card screen is
        // opened.
        recordingService()
    }

    /** Opens the card's screen as MainActivity does. */
    private fun open(card: Card): CardActivity {
        val intent = Intent(app, CardActivity::class.java).putExtra("cardId", card.id)
        // setup() takes the activity through create, start and resume; waitFor then holds until
        // the card has been loaded, which the screen does after setup returns.
        return Robolectric.buildActivity(CardActivity::class.java, intent).setup().get().also { screen ->
            waitFor { screen.card != null }
        }
    }

    /**
     * Reads the stored segments straight from the DAO rather than from the screen.
     */
    private fun segments(cardId: String) = blocking { app.db.segmentDao().getSegments(cardId) }

    @Test
    fun typedNoteIsSavedAndPatchedToTheServer() {
        val server = serverWithToken()
        server.enqueue(json("""{"id":"r1","status":"done"}"""))
        val card = storedCard(localState = LocalState.SENT, serverId = "r1", serverStatus = "done")
        val screen = open(card)

        screen.b.noteEdit.setText("Печень без особенностей")
        // Typing does not send at once; 700 ms of looper time lets the delayed save run, after
        // which exactly one request reaches the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        waitFor { server.requestCount == 1 }

        // The note is stored locally, and the PATCH goes to the card's server id r1 with the note
        // in its JSON body.
        assertEquals("Печень без особенностей", card(card.id)!!.note)
        val patch = server.takeRequest()
        assertEquals("PATCH /api/v1/records/r1 HTTP/1.1", patch.requestLine)
        assertTrue(patch.body.readUtf8().contains("\"note\":\"Печень без особенностей\""))
        server.shutdown()
    }

    @Test
    fun ageWorkplaceAndDeviceAreStoredOnTheCard() {
        // Two workplaces are configured so the picker has a second entry to choose.
        app.prefs.workplaces = listOf("Кабинет 1", "Кабинет 2")
        val card = storedCard()
        val screen = open(card)

        screen.b.ageEdit.setText("42")
        // The workplace dialog lists the configured workplaces; position 1 picks Кабинет 2.
        screen.b.workplaceButton.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        // Position 0 of the device list is expected to be Prefs.DEFAULT_DEVICE.
        screen.b.deviceButton.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)

        // Waits on the device, the last field chosen, before reading the stored card.
        waitFor { card(card.id)!!.device != null }
        val stored = card(card.id)!!
        // The typed text 42 is stored as an integer age, and the button label shows the chosen
        // workplace.
        assertEquals(42, stored.patientAge)
        assertEquals("Кабинет 2", stored.workplace)
        assertEquals(Prefs.DEFAULT_DEVICE, stored.device)
        assertEquals("Место работы: Кабинет 2", screen.b.workplaceButton.text.toString())
    }

    @Test
    fun recordingOfOneCardShowsAsForeignOnAnother() {
        // Recording needs the microphone permission, granted here on the shadow application.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val first = open(storedCard())
        first.b.recordButton.performClick()
        waitFor { first.recStatus == ru.belvilix.uzi.record.RecordingService.Status.RECORDING }
        assertEquals("Стоп", first.b.recordButton.text.toString())

        // A second screen for another card must see the service busy with the first card: its
        // button is disabled and a foreign-recording message is shown.
        val second = open(storedCard())
        waitFor { second.foreignRecording }
        assertFalse(second.b.recordButton.isEnabled)
        assertEquals("Идёт запись другой карточки", second.b.recordStatusText.text.toString())

        // Three seconds of simulated time give the recording a length before it is stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        first.b.recordButton.performClick()
        // Stopping stores one segment on the first card and re-enables the second screen's record
        // button.
        waitFor { first.segments.size == 1 && second.b.recordButton.isEnabled }
        assertEquals(SegmentSource.RECORD, first.segments.single().source)
    }

    @Test
    fun importedFileBecomesSegmentOfSourceFile() {
        val card = storedCard()
        val screen = open(card)
        // A 100-byte file with the upper-case name Voice.OGG; it is expected to be stored as
        // seg_1.ogg, so the extension is lower-cased and numbering starts at 1.
        val picked = File(app.cacheDir, "Voice.OGG").apply { writeBytes(ByteArray(100) { 7 }) }

        screen.b.importButton.performClick()
        // The picker result is fed back directly, as if the user had chosen the file.
        val request = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        waitFor { segments(card.id).isNotEmpty() }

        val segment = segments(card.id).single()
        assertEquals(SegmentSource.FILE, segment.source)
        assertEquals("seg_1.ogg", File(segment.path).name)
        assertEquals(100L, File(segment.path).length())
        // Once the card has a segment, the send button becomes enabled.
        waitFor { screen.b.sendButton.isEnabled }
    }

    @Test
    fun deletingSegmentOfSentCardMakesItChanged() {
        // A sent card with two segments, expected to have indices 1 and 2.
        val card = storedCard(localState = LocalState.SENT, serverId = "r1", serverStatus = "done", segments = 2)
        val screen = open(card)
        waitFor { screen.segments.size == 2 }
        val first = segments(card.id).first()

        // Deleting the first row's segment must remove its file; the remaining segment keeps index
        // 2 and is not renumbered.
        screen.b.segmentsRecycler.row(0).itemView.findViewById<Button>(R.id.deleteButton).performClick()
        // A sent card whose audio changes moves to CHANGED, the state the upload worker sends to
        // the record's audio endpoint.
        waitFor { card(card.id)!!.localState == LocalState.CHANGED }

        assertEquals(listOf(2), segments(card.id).map { it.index })
        assertFalse(File(first.path).exists())
        waitFor { screen.b.statusChip.text.toString() == "Изменено" }
    }

    @Test
    fun pollingFillsStatusTranscriptAndLinks() {
        val server = serverWithToken()
        server.enqueue(json("""{"id":"r1","status":"rendering"}"""))
        // The first poll, made when the screen opens, sees rendering. The one after a poll
        // interval sees done with a transcript, links and a draft with an empty entry.
        server.enqueue(
            json(
                """{"id":"r1","status":"done","transcript":"Печень в норме","share_url":"http://s/1",
                "pdf_url":"http://s/1.pdf","conclusion_draft":["Норма",""]}"""
            )
        )
        val card = storedCard(localState = LocalState.SENT, serverId = "r1", serverStatus = "queued", segments = 1)
        val screen = open(card)

        // The first poll needs no idle time, and rendering is shown as the processing-formatting
        // label.
        waitFor { screen.b.statusChip.text.toString() == "Обработка: оформление" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CardActivity.POLL_INTERVAL_MS))
        waitFor { screen.b.statusChip.text.toString() == "Готово" }

        assertEquals("Расшифровка:\nПечень в норме", screen.b.transcriptText.text.toString())
        // The draft ["Норма",""] is shown as Норма alone, so the blank entry is dropped.
        assertEquals("Заключение:\nНорма", screen.b.conclusionText.text.toString())
        // With no docx_url in the response the docx button stays hidden, while pdf_url makes the
        // pdf button visible.
        assertEquals(View.GONE, screen.b.docxButton.visibility)
        assertEquals(View.VISIBLE, screen.b.pdfButton.visibility)
        screen.b.shareButton.performClick()
        assertEquals("http://s/1", shadowOf(screen).nextStartedActivity.dataString)
        // After done, three more intervals bring no further request, and the count stays at 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CardActivity.POLL_INTERVAL_MS * 3))
        assertEquals(2, server.requestCount)
        server.shutdown()
    }

    @Test
    fun confirmedDeleteRemovesCardAndFilesAndCloses() {
        val card = storedCard(segments = 1)
        // The segment's parent directory holds the card's files and must be gone after the card is
        // deleted.
        val dir = File(segments(card.id).single().path).parentFile!!
        val screen = open(card)

        // Deletion asks for confirmation in a dialog; the positive button confirms it, and the
        // screen then finishes.
        shadowOf(screen).clickMenuItem(R.id.action_delete_card)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { screen.isFinishing }

        assertNull(card(card.id))
        assertFalse(dir.exists())
    }
}
