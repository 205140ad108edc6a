/*
 * Drives the recording service through one session and checks the segment it stores. It starts
 * recording for a card that already has one segment, then tries to start a second card, which must
 * be ignored while recording. It advances 2.5 seconds of main-looper time and stops. The new audio
 * must be stored as the card's next segment, with index 2 and a file named after that index, and
 * foreground mode must have ended.
 */
package ru.belvilix.uzi.record

import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.belvilix.uzi.blocking
import ru.belvilix.uzi.app
import ru.belvilix.uzi.data.SegmentSource
import ru.belvilix.uzi.recordingService
import ru.belvilix.uzi.storedCard
import ru.belvilix.uzi.waitFor

@RunWith(RobolectricTestRunner::class)
class RecordingServiceTest {

    @Test
    fun recordingBecomesSegmentWithItsDuration() {
        val service = recordingService()
        val card = storedCard(segments = 1)
        val other = storedCard()

        service.start(card.id)
        // The foreground notification is the sign that the start request has been handled.
        waitFor { shadowOf(service).lastForegroundNotification != null }
        assertEquals(RecordingService.State(card.id, RecordingService.Status.RECORDING), service.state.value)
        // A start for another card while one is recording must leave the recorded card unchanged.
        service.start(other.id)
        assertEquals(card.id, service.state.value.cardId)

        // The 2,500 ms of simulated time give the segment's duration its lower bound, checked at
        // the end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_500))
        service.stop()
        waitFor { service.state.value == RecordingService.State() }

        val segment = blocking { app.db.segmentDao().getSegments(card.id) }.last()
        assertEquals(SegmentSource.RECORD, segment.source)
        // The card already had one segment, so the new one is numbered 2 and its file is
        // seg_2.m4a.
        assertEquals(2, segment.index)
        assertEquals("seg_2.m4a", File(segment.path).name)
        assertTrue(segment.durationMs >= 2_500)
        assertTrue(shadowOf(service).isForegroundStopped)
    }
}
