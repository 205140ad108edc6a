/*
 * Runs the upload and status-poll workers on a test WorkManager with a synchronous executor,
 * against a mock server with a stored token. The run helper finds a card's unique work and marks
 * its constraints met. It then waits until the work has finished or been re-enqueued after at
 * least one attempt. Tests check the requests sent, the card's stored fields and state, and the
 * notifications posted. They also check that the done notification opens the card screen. A
 * successful first upload leaves poll work for the card, which is run next.
 */
package ru.belvilix.uzi.work

import android.app.NotificationManager
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.belvilix.uzi.app
import ru.belvilix.uzi.card
import ru.belvilix.uzi.data.LocalState
import ru.belvilix.uzi.json
import ru.belvilix.uzi.recordingService
import ru.belvilix.uzi.serverWithToken
import ru.belvilix.uzi.storedCard
import ru.belvilix.uzi.ui.CardActivity
import ru.belvilix.uzi.waitFor

@RunWith(RobolectricTestRunner::class)
class WorkersTest {
    /**
     * A fresh mock server for each test, shut down after it.
     */
    private lateinit var server: MockWebServer

    @Before
    fun setUp() {
        // The synchronous executor runs each work on the calling thread once it is allowed to run.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        server = serverWithToken()
    }

    @After
    fun tearDown() = server.shutdown()

    /** Runs the card's unique work once its network constraint is met; gives its state after the run. */
    private fun run(name: String): WorkInfo {
        val wm = WorkManager.getInstance(app)
        // single() requires exactly one work under the card's unique name.
        val info = wm.getWorkInfosForUniqueWork(name).get().single()
        // The work stays waiting on its constraints until the test driver marks them met.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(info.id)
        var now = info
        // Stops at a finished state, or at ENQUEUED with runAttemptCount > 0, which is how a
        // retried work looks after its first attempt; ENQUEUED before any attempt keeps waiting.
        waitFor { now = wm.getWorkInfoById(info.id).get()!!; now.state.isFinished || now.state == WorkInfo.State.ENQUEUED && now.runAttemptCount > 0 }
        return now
    }

    private fun upload(cardId: String): WorkInfo {
        UploadWorker.enqueue(app, cardId)
        return run(UploadWorker.uniqueName(cardId))
    }

    /**
     * Each posted notification as "title: text", to compare with expected strings.
     */
    private fun notificationText() =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.map {
            shadowOf(it).contentTitle.toString() + ": " + shadowOf(it).contentText
        }

    @Test
    fun newCardIsCreatedOnServerThenPolledToDoneWithNotificationOpeningIt() {
        // The first response answers the create request, the second the later poll.
        server.enqueue(json("""{"id":"r1","status":"queued","share_url":"http://s/1"}"""))
        server.enqueue(json("""{"id":"r1","status":"done","transcript":"Норма"}"""))
        val card = storedCard(note = "Печень", segments = 2)

        assertEquals(WorkInfo.State.SUCCEEDED, upload(card.id).state)
        val create = server.takeRequest()
        assertEquals("POST /api/v1/records HTTP/1.1", create.requestLine)
        val body = create.body.readUtf8()
        // The multipart client_uid part carries the card id, 36 bytes long.
        assertTrue(body.contains("name=\"client_uid\"\r\nContent-Length: 36\r\n\r\n${card.id}"))
        // Each segment goes as a file part named after its stored file.
        assertTrue(body.contains("filename=\"seg_1.m4a\"") && body.contains("filename=\"seg_2.m4a\""))
        assertEquals("r1", card(card.id)!!.serverId)
        assertEquals(LocalState.SENT, card(card.id)!!.localState)
        // After creation the card holds the returned id r1, is SENT, and a sent notification is
        // posted.
        assertEquals(listOf("Карточка отправлена: Печень"), notificationText())

        // The upload left unique poll work for the card, which this run completes with a GET on
        // the record.
        assertEquals(WorkInfo.State.SUCCEEDED, run(StatusPollWorker.uniqueName(card.id)).state)
        assertEquals("GET /api/v1/records/r1 HTTP/1.1", server.takeRequest().requestLine)
        val done = card(card.id)!!
        assertEquals("done", done.serverStatus)
        assertEquals("Норма", done.transcript)
        assertEquals("http://s/1", done.shareUrl)
        // Only the done notification remains listed.
        assertEquals(listOf("Обработка завершена: Печень"), notificationText())

        // The notification's content intent is used to build the card screen, which must load the
        // same card.
        val tap = shadowOf(app.getSystemService(NotificationManager::class.java).activeNotifications.single().notification.contentIntent).savedIntent
        recordingService()
        val screen = Robolectric.buildActivity(CardActivity::class.java, tap).setup().get()
        waitFor { screen.card != null }
        assertEquals(card.id, screen.card!!.id)
    }

    @Test
    fun sentCardReplacesItsAudio() {
        // A CHANGED card that already has a server id uploads to the record's audio endpoint; the
        // error status is stored and error_text is added to the notification.
        server.enqueue(json("""{"id":"r7","status":"error","error_text":"Пустой сегмент"}"""))
        val card = storedCard(localState = LocalState.CHANGED, serverId = "r7", segments = 1)

        assertEquals(WorkInfo.State.SUCCEEDED, upload(card.id).state)

        assertEquals("POST /api/v1/records/r7/audio HTTP/1.1", server.takeRequest().requestLine)
        assertEquals("error", card(card.id)!!.serverStatus)
        assertEquals(LocalState.SENT, card(card.id)!!.localState)
        assertEquals(listOf("Ошибка обработки: Без заметки\nПустой сегмент"), notificationText())
    }

    @Test
    fun serverErrorIsRetriedAndClientErrorFallsBackWithMessage() {
        // The 500 answers the first upload, the 400 the second.
        server.enqueue(json("""{"detail":"busy"}""", 500))
        server.enqueue(json("""{"detail":"bad segment"}""", 400))
        val retried = storedCard(segments = 1)
        val refused = storedCard(localState = LocalState.CHANGED, serverId = "r2", segments = 1)

        // A 5xx leaves the work ENQUEUED for retry, the card UPLOADING and an error text marked as
        // a retry.
        val first = upload(retried.id)
        assertEquals(WorkInfo.State.ENQUEUED, first.state)
        assertEquals(LocalState.UPLOADING, card(retried.id)!!.localState)
        assertEquals("Сервер ответил ошибкой 500: busy (повтор…)", card(retried.id)!!.errorText)

        // A 4xx fails the work and puts the card back in CHANGED, its state before the upload.
        assertEquals(WorkInfo.State.FAILED, upload(refused.id).state)
        assertEquals(LocalState.CHANGED, card(refused.id)!!.localState)
        assertEquals("Сервер ответил ошибкой 400: bad segment", card(refused.id)!!.errorText)
    }

    @Test
    fun cardWithoutSegmentsOrTokenFailsWithMessage() {
        // With no segments the work fails with a message.
        val empty = storedCard()
        assertEquals(WorkInfo.State.FAILED, upload(empty.id).state)
        assertEquals("Нет сегментов для отправки", card(empty.id)!!.errorText)

        // An empty token also fails; requestCount 0 at the end shows that neither card reached the
        // server.
        app.prefs.token = ""
        val noToken = storedCard(segments = 1)
        assertEquals(WorkInfo.State.FAILED, upload(noToken.id).state)
        // The card stays LOCAL rather than moving to an uploading state.
        assertEquals(LocalState.LOCAL, card(noToken.id)!!.localState)
        assertEquals("Не указан токен доступа", card(noToken.id)!!.errorText)
        assertEquals(0, server.requestCount)
    }

    @Test
    fun pollingRetriesUntilStatusIsFinal() {
        // merging is not a final status, so the poll work is re-enqueued, the status stored and no
        // notification posted.
        server.enqueue(json("""{"id":"r3","status":"merging"}"""))
        val card = storedCard(localState = LocalState.SENT, serverId = "r3", serverStatus = "queued", segments = 1)
        // start enqueues the poll work directly, without any upload.
        StatusPollWorker.start(app, card.id)

        val info = run(StatusPollWorker.uniqueName(card.id))

        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        assertEquals("merging", card(card.id)!!.serverStatus)
        assertEquals(emptyList<String>(), notificationText())
    }
}
