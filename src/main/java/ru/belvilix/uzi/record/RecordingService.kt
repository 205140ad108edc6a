/*
 * Runs a MediaRecorder that writes one AAC segment file into a card's folder, and publishes its
 * progress as a StateFlow of card id, status and error. A bound client calls start, which sets
 * RECORDING at once. A main-thread coroutine then picks the next segment index, opens the recorder
 * and makes the service started and foreground. stop finishes the file, leaves the foreground
 * state and hands the file and its duration to the repository. The fields recorder, file, index
 * and startedAt carry one recording from start to stop, while status moves from IDLE to RECORDING
 * to SAVING and back to IDLE, possibly with an error.
 */
package ru.belvilix.uzi.record

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.MediaRecorder
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import ru.belvilix.uzi.App
import ru.belvilix.uzi.R
import ru.belvilix.uzi.data.CardRepository
import ru.belvilix.uzi.data.SegmentSource
import ru.belvilix.uzi.ui.CardActivity

/**
 * Records one audio segment at a time for a card, as a foreground service while it records.
 * The card screen binds it, starts and stops recordings and follows [state].
 */
class RecordingService : Service() {

    enum class Status { IDLE, RECORDING, SAVING }

    /** [cardId] is the card that records or saves; [error] is set when the recorder failed. */
    data class State(val cardId: String? = null, val status: Status = Status.IDLE, val error: String? = null)

    inner class LocalBinder : Binder() {
        val service: RecordingService get() = this@RecordingService
    }

    private val binder = LocalBinder()
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others, and Main.immediate
     * keeps every field change on the main thread, where the card screen calls start and stop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    /**
     * Set only while a recording is open; stop clears it first, so a repeated stop returns at its
     * first check.
     */
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    /**
     * Segment index chosen by start and passed to addSegment by stop; it also names the file, so
     * index 3 gives seg_3.m4a.
     */
    private var index = 0
    /**
     * elapsedRealtime at recorder start, a clock that wall-clock changes do not move.
     */
    private var startedAt = 0L

    /**
     * Built on first use, once the service is attached to its application.
     */
    private val repo by lazy { CardRepository(this, (application as App).db) }

    override fun onBind(intent: Intent?): IBinder = binder

    /**
     * Start requests only keep the service running, and Android does not recreate it after its
     * process is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    /**
     * Releases a recorder that is still open when the service ends and cancels the service's
     * coroutines.
     */
    override fun onDestroy() {
        recorder?.release()
        scope.cancel()
        super.onDestroy()
    }

    /** Starts recording a new segment of [cardId]; ignored while another recording runs. */
    fun start(cardId: String) {
        // The status becomes RECORDING before the coroutine runs, so a second call made in the
        // meantime is ignored.
        if (_state.value.status != Status.IDLE) return
        _state.value = State(cardId, Status.RECORDING)
        scope.launch {
            try {
                index = repo.nextSegmentIndex(cardId)
                val out = File(repo.cardDir(cardId), "seg_$index.m4a")
                file = out
                @Suppress("DEPRECATION")
                recorder = MediaRecorder().apply {
                    setAudioSource(MediaRecorder.AudioSource.MIC)
                    setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                    setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                    setAudioSamplingRate(44_100)
                    setAudioEncodingBitRate(96_000)
                    setOutputFile(out.absolutePath)
                    prepare()
                    start()
                }
                startedAt = SystemClock.elapsedRealtime()
                // Starting itself keeps the service alive when the screen unbinds in onStop;
                // goForeground then shows the ongoing notification.
                startService(Intent(this@RecordingService, RecordingService::class.java))
                goForeground(cardId)
            } catch (e: Exception) {
                recorder?.release()
                recorder = null
                file?.delete()
                _state.value = State(error = e.message ?: e.javaClass.simpleName)
            }
        }
    }

    /** Stops the recording and stores it as a segment of its card with the measured duration. */
    fun stop() {
        val rec = recorder ?: return
        val cardId = _state.value.cardId ?: return
        val out = file ?: return
        // Measured before stopping: a start at 10_000 and a stop at 13_500 elapsed ms gives 3_500.
        val durationMs = SystemClock.elapsedRealtime() - startedAt
        recorder = null
        _state.value = State(cardId, Status.SAVING)
        // MediaRecorder.stop can throw, for instance when too little audio was captured; the
        // failure is kept here and release still runs.
        val stopped = runCatching { rec.stop() }
        rec.release()
        // The started and foreground states both end here, so from this point the service lives on
        // only while clients are bound.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        scope.launch {
            val error = stopped.exceptionOrNull()?.let { it.message ?: it.javaClass.simpleName }
            if (error == null) {
                // Only a cleanly stopped file becomes a segment; after a failed stop the file is
                // deleted and the error is reported instead.
                repo.addSegment(cardId, index, out, durationMs, SegmentSource.RECORD)
            } else {
                out.delete()
            }
            // Back to IDLE; error stays null after a successful save.
            _state.value = State(error = error)
        }
    }

    private fun goForeground(cardId: String) {
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, CardActivity::class.java).putExtra("cardId", cardId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification: Notification = NotificationCompat.Builder(this, App.RECORD_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_app)
            .setContentTitle(getString(R.string.recording_now))
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        // The microphone service type constant exists from API 30, so older releases use the
        // two-argument startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    companion object {
        private const val NOTIFICATION_ID = 1
    }
}
