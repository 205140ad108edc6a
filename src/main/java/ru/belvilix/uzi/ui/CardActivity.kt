/*
 * Shows and edits one card, named by the cardId extra. Its note, patient age, workplace and device
 * are written to the database as the user types or chooses, and are pushed to the server record
 * once the card has one. While the screen is started, it binds the recording service, follows that
 * service's state and starts or stops recordings through it; audio files can also be imported.
 * observeCardAndSegments runs only while the screen is started, and the card and segments fields
 * it relies on are read by the render methods and by polling. Send enqueues UploadWorker, and
 * ensurePolling fetches the server record with a five-second pause between fetches while the card
 * awaits results.
 */
package ru.belvilix.uzi.ui

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.IBinder
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.belvilix.uzi.App
import ru.belvilix.uzi.R
import ru.belvilix.uzi.data.Card
import ru.belvilix.uzi.data.CardRepository
import ru.belvilix.uzi.data.LocalState
import ru.belvilix.uzi.data.Segment
import ru.belvilix.uzi.databinding.ActivityCardBinding
import ru.belvilix.uzi.net.ApiClient
import ru.belvilix.uzi.record.RecordingService
import ru.belvilix.uzi.work.UploadWorker

/** One exam card: note, details, audio segments, sending and the server's results. */
class CardActivity : AppCompatActivity() {

    lateinit var cardId: String
    lateinit var b: ActivityCardBinding
    lateinit var repo: CardRepository
    lateinit var segmentAdapter: SegmentAdapter
    val app get() = application as App

    var card: Card? = null
    var segments: List<Segment> = emptyList()
    /**
     * Last status seen from the service; renderRecording and toggleRecording make their choices
     * from it.
     */
    var recStatus = RecordingService.Status.IDLE
    /**
     * When set, the record button is disabled and the foreign-recording text is shown.
     */
    var foreignRecording = false
    /**
     * Non-null only between onServiceConnected and either onStop or a disconnect.
     */
    var service: RecordingService? = null

    /**
     * Each job field holds the latest launch of its kind and is cancelled before the next one, so
     * only the newest note save, meta save, sync, poll loop or state observer runs.
     */
    private var noteJob: Job? = null
    private var metaJob: Job? = null
    private var syncJob: Job? = null
    private var pollJob: Job? = null
    private var stateJob: Job? = null
    /**
     * Current choices, kept here between the dialog and saveMeta; null means not set.
     */
    private var workplace: String? = null
    private var device: String? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // The binder is the service's own LocalBinder in this process, so the service object
            // is used directly.
            service = (binder as RecordingService.LocalBinder).service
            stateJob = lifecycleScope.launch { observeServiceState() }
        }

        // Android calls this only when the service's process is lost, not after unbindService,
        // which is why onStop cancels stateJob itself.
        override fun onServiceDisconnected(name: ComponentName?) {
            stateJob?.cancel()
            service = null
        }
    }

    /**
     * Launched when record is pressed without the permission; a grant starts recording only if a
     * service is bound at that moment.
     */
    private val micPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> if (granted) service?.start(cardId) }

    /**
     * The uri is null when the picker is cancelled; import failures appear as a snackbar with
     * ApiClient's description.
     */
    private val pickAudio = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) lifecycleScope.launch {
            runCatching { repo.importFile(cardId, uri) }
                .onFailure { showMessage(getString(R.string.import_error, ApiClient.describe(it))) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a cardId extra, the screen finishes at once and sets nothing else up.
        cardId = intent.getStringExtra("cardId") ?: return finish()
        repo = CardRepository(this, app.db)
        b = ActivityCardBinding.inflate(layoutInflater)
        setContentView(b.root)
        setSupportActionBar(b.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        b.toolbar.setNavigationOnClickListener { finish() }
        b.toolbar.title = getString(R.string.card_title)

        segmentAdapter = SegmentAdapter { seg -> lifecycleScope.launch { deleteSegment(seg) } }
        b.segmentsRecycler.layoutManager = LinearLayoutManager(this)
        b.segmentsRecycler.adapter = segmentAdapter

        // Cancelling the previous job first leaves only the save for the newest text running.
        b.noteEdit.afterChange { text ->
            noteJob?.cancel()
            // The screen's own setText of the stored note is no edit.
            if (text != card?.note) noteJob = lifecycleScope.launch { saveNoteDelayed(text) }
        }
        b.recordButton.setOnClickListener { toggleRecording() }
        b.importButton.setOnClickListener { pickAudio.launch(arrayOf("audio/*")) }
        // Send only enqueues the upload work for this card.
        b.sendButton.setOnClickListener { UploadWorker.enqueue(this, cardId) }
        // Sets the button before any service state arrives, while recStatus is still IDLE.
        renderRecording()

        // observeCardAndSegments runs while the screen is at least started, is cancelled on stop
        // and is launched again on the next start.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) { observeCardAndSegments(this) }
        }
    }

    override fun onStart() {
        super.onStart()
        // Bound again for each visible period; BIND_AUTO_CREATE creates the service if it is not
        // running.
        bindService(Intent(this, RecordingService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    /**
     * A recording outlives the unbind because the service has started itself; the observer is
     * stopped first, since no disconnect callback follows unbindService.
     */
    override fun onStop() {
        stateJob?.cancel()
        unbindService(connection)
        service = null
        super.onStop()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_card, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the delete item is handled here, and a confirmed delete runs deleteCardAndFinish.
        if (item.itemId != R.id.action_delete_card) return super.onOptionsItemSelected(item)
        AlertDialog.Builder(this)
            .setMessage(R.string.delete_card_confirm)
            .setPositiveButton(R.string.action_delete) { _, _ -> lifecycleScope.launch { deleteCardAndFinish() } }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
        return true
    }

    /** Patient age, workplace and device; bound once, then each change is saved and synced. */
    fun bindMeta(card: Card) {
        // The fields and age text are filled before the age listener is attached, so filling them
        // triggers no save.
        workplace = card.workplace
        device = card.device
        b.ageEdit.setText(card.patientAge?.toString().orEmpty())
        b.ageEdit.afterChange { saveMeta() }
        renderMeta()
        // Each choice only sets the field; choose then renders and saves.
        b.workplaceButton.setOnClickListener { choose(app.prefs.workplaces) { workplace = it } }
        b.deviceButton.setOnClickListener { choose(app.prefs.devices) { device = it } }
    }

    private fun renderMeta() {
        val none = getString(R.string.not_set)
        b.workplaceButton.text = getString(R.string.workplace_label, workplace ?: none)
        b.deviceButton.text = getString(R.string.device_label, device ?: none)
    }

    /** Offers the list and "not set"; the choice is stored through [set] and saved. */
    private fun choose(options: List<String>, set: (String?) -> Unit) {
        // The extra last item stands for not set: with options [A, B], which = 2 makes getOrNull
        // return null and clears the field.
        val items = options + getString(R.string.not_set)
        AlertDialog.Builder(this)
            .setItems(items.toTypedArray()) { _, which ->
                set(options.getOrNull(which))
                renderMeta()
                saveMeta()
            }
            .show()
    }

    private fun saveMeta() {
        metaJob?.cancel()
        metaJob = lifecycleScope.launch {
            // Empty or non-numeric text is stored as null, so "42" gives 42 and "4a" gives null.
            val age = b.ageEdit.text?.toString()?.toIntOrNull()
            // The write is stamped with the current time, and only then is the server copy
            // updated.
            app.db.cardDao().updateMeta(cardId, age, workplace, device, System.currentTimeMillis())
            scheduleServerSync()
        }
    }

    /** Sends the card's current note and details to its server record, if it has one. */
    fun scheduleServerSync() {
        syncJob?.cancel()
        syncJob = lifecycleScope.launch {
            // Reads the stored card afresh, so the newest saved note and details are sent; a card
            // without a server id has no record to update.
            val current = app.db.cardDao().getCard(cardId) ?: return@launch
            val serverId = current.serverId ?: return@launch
            // patchServerRecord runs on the IO dispatcher and reports through a Result, and any
            // failure shows as a snackbar.
            withContext(Dispatchers.IO) { patchServerRecord(serverId, current) }
                .onFailure { showMessage(ApiClient.describe(it)) }
        }
    }

    fun renderCard() {
        val c = card ?: return
        // Ui.cardStatus maps local and server state to a label and a color resource.
        val (label, colorRes) = Ui.cardStatus(this, c.localState, c.serverStatus)
        b.statusChip.text = label
        b.statusChip.chipBackgroundColor = ColorStateList.valueOf(ContextCompat.getColor(this, colorRes))
        b.errorText.showText(c.errorText)
        b.transcriptText.showText(c.transcript?.let { getString(R.string.transcript_label, it) })
        b.conclusionText.showText(c.conclusionDraft?.let { getString(R.string.conclusion_label, it) })
        // Each result button is hidden while its URL is null.
        b.shareButton.link(c.shareUrl)
        b.pageButton.link(c.pageUrl)
        b.docxButton.link(c.docxUrl)
        b.pdfButton.link(c.pdfUrl)
        renderSendButton()
    }

    fun renderSendButton() {
        // Sending needs at least one segment and is blocked while an upload is in progress.
        b.sendButton.isEnabled = segments.isNotEmpty() && card?.localState != LocalState.UPLOADING
    }

    fun renderRecording() {
        val recording = recStatus == RecordingService.Status.RECORDING
        b.recordButton.setText(if (recording) R.string.action_stop else R.string.action_record)
        // Disabled while a foreign recording is flagged or while the current recording saves.
        b.recordButton.isEnabled = !foreignRecording && recStatus != RecordingService.Status.SAVING
        b.recordStatusText.showText(
            when {
                foreignRecording -> getString(R.string.recording_foreign)
                recording -> getString(R.string.recording_now)
                else -> null
            }
        )
    }

    private fun toggleRecording() {
        // Taps made before the service is bound do nothing.
        val svc = service ?: return
        // Stops a running recording; otherwise starts one if the microphone permission is held, or
        // asks for the permission first.
        when {
            recStatus == RecordingService.Status.RECORDING -> svc.stop()
            ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED -> svc.start(cardId)
            else -> micPermission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    /** Fetches the server record while the card is sent and not final, one loop at a time. */
    fun ensurePolling() {
        // Returns when a loop is still active or the card needs no polling, so at most one loop
        // runs.
        if (pollJob?.isActive == true || !needsPolling(card)) return
        pollJob = lifecycleScope.launch {
            while (true) {
                // The card field is read anew on each pass, so the loop ends once an update makes
                // the card final, no longer SENT, or null.
                val current = card?.takeIf { needsPolling(it) } ?: break
                // needsPolling has already checked that serverId is non-null; a successful fetch
                // is applied to the stored card, and a failed one is tried again after the pause.
                withContext(Dispatchers.IO) { fetchRecord(current.serverId!!) }
                    .onSuccess { repo.applyServerRecord(cardId, it) }
                // The pause runs from the end of one fetch to the start of the next, and the loop
                // ends with lifecycleScope when the activity is destroyed.
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    /**
     * True only for a card with a server id that is in SENT state and not yet final on the server.
     */
    private fun needsPolling(c: Card?) =
        c != null && c.serverId != null && c.localState == LocalState.SENT && !c.isServerFinal

    fun showMessage(text: String) {
        Snackbar.make(b.root, text, Snackbar.LENGTH_LONG).show()
    }

    private fun TextView.showText(text: String?) {
        this.text = text
        // Null or blank text hides the view.
        visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    private fun Button.link(url: String?) {
        visibility = if (url == null) View.GONE else View.VISIBLE
        // The listener uses the url given to this call, and a later call replaces it.
        setOnClickListener { url?.let { Ui.openUrl(this@CardActivity, it) } }
    }

    /**
     * Only the text after each change is used, passed as a String that is empty for null.
     */
    private fun EditText.afterChange(action: (String) -> Unit) = addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) = action(s?.toString().orEmpty())
    })

    companion object {
        const val POLL_INTERVAL_MS = 5_000L
    }
}
