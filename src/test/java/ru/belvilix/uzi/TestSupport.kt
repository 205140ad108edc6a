package ru.belvilix.uzi

import android.app.Activity
import android.content.ComponentName
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.belvilix.uzi.data.Card
import ru.belvilix.uzi.data.CardRepository
import ru.belvilix.uzi.data.LocalState
import ru.belvilix.uzi.data.Segment
import ru.belvilix.uzi.data.SegmentSource
import ru.belvilix.uzi.record.RecordingService

val app: App get() = RuntimeEnvironment.getApplication() as App

/** Runs the main looper until [done] holds: Room and the network answer on their own threads. */
fun waitFor(timeoutMs: Long = 5_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "condition not reached in $timeoutMs ms" }
        Thread.sleep(10)
    }
}

fun <T> blocking(block: suspend () -> T): T = runBlocking { block() }

/** A local HTTP server that the app's settings point at, with the given token saved. */
fun serverWithToken(token: String = "t0k"): MockWebServer = MockWebServer().also {
    it.start()
    app.prefs.serverUrl = it.url("/").toString()
    app.prefs.token = token
}

fun json(body: String, code: Int = 200): MockResponse = MockResponse().setResponseCode(code).setBody(body)

/** Stores a card and [segments] segment files of 1.5 s each, as the app would have them. */
fun storedCard(
    note: String = "",
    localState: String = LocalState.LOCAL,
    serverId: String? = null,
    serverStatus: String? = null,
    segments: Int = 0,
    createdAt: Long = 1_700_000_000_000,
): Card = blocking {
    val card = Card(
        id = UUID.randomUUID().toString(), note = note, createdAt = createdAt, updatedAt = createdAt,
        serverId = serverId, serverStatus = serverStatus, localState = localState,
    )
    app.db.cardDao().insert(card)
    val repo = CardRepository(app, app.db)
    repeat(segments) {
        val index = repo.nextSegmentIndex(card.id)
        val file = File(repo.cardDir(card.id), "seg_$index.m4a").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        app.db.segmentDao().insert(
            Segment(UUID.randomUUID().toString(), card.id, index, file.absolutePath, 1_500, createdAt, SegmentSource.RECORD)
        )
    }
    card
}

fun card(id: String): Card? = blocking { app.db.cardDao().getCard(id) }

/** Lays the list out so that its rows exist, and gives row [position]. */
fun RecyclerView.row(position: Int): RecyclerView.ViewHolder {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
    layout(0, 0, 1080, 4000)
    return findViewHolderForAdapterPosition(position)!!
}

/** The text of the snackbar shown in [activity], or null. */
fun snackbarText(activity: Activity): String? =
    activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

/** Robolectric binds no service by itself: the card screen gets this one, as Android would give it. */
fun recordingService(): RecordingService = Robolectric.buildService(RecordingService::class.java).create().get().also {
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, RecordingService::class.java), it.onBind(null))
}
