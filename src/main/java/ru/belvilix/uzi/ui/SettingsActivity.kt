/*
 * A settings screen that edits the server address and token kept in app.prefs and links to
 * DictActivity for workplaces and devices. The save and check buttons both call save first, so the
 * stored values always match the fields before the screen closes or the ping starts. The check
 * button pings the server through app.api on the IO dispatcher and writes a localized result or
 * error text under the button.
 */
package ru.belvilix.uzi.ui

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.belvilix.uzi.App
import ru.belvilix.uzi.R
import ru.belvilix.uzi.data.Prefs
import ru.belvilix.uzi.databinding.ActivitySettingsBinding
import ru.belvilix.uzi.net.ApiClient

class SettingsActivity : AppCompatActivity() {
    private lateinit var b: ActivitySettingsBinding
    private val app get() = application as App

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(b.root)
        setSupportActionBar(b.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        b.toolbar.setNavigationOnClickListener { finish() }

        // Fields are filled from prefs once here, so a value saved earlier comes back already
        // normalized.
        b.serverUrlEdit.setText(app.prefs.serverUrl)
        b.tokenEdit.setText(app.prefs.token)

        b.saveButton.setOnClickListener {
            save()
            Toast.makeText(this, R.string.settings_saved, Toast.LENGTH_SHORT).show()
            finish()
        }

        b.workplacesButton.setOnClickListener {
            startActivity(DictActivity.intent(this, DictActivity.KIND_WORKPLACES))
        }
        b.devicesButton.setOnClickListener {
            startActivity(DictActivity.intent(this, DictActivity.KIND_DEVICES))
        }

        b.checkButton.setOnClickListener {
            save()
            b.checkResultText.text = getString(R.string.ping_checking)
            // The button stays disabled until the ping finishes, so repeated taps cannot start
            // overlapping requests.
            b.checkButton.isEnabled = false
            lifecycleScope.launch {
                // runCatching turns any exception from ping into a failed Result, so network
                // errors reach onFailure instead of escaping the coroutine.
                val result = withContext(Dispatchers.IO) { runCatching { app.api.ping() } }
                b.checkButton.isEnabled = true
                // A reply counts as success only if it holds "ok" set to true; any other reply is
                // shown raw, cut to its first 200 characters.
                b.checkResultText.text = result.fold(
                    onSuccess = {
                        if (it.optBoolean("ok", false)) getString(R.string.ping_ok)
                        else "Сервер ответил без ok: " + it.toString().take(200)
                    },
                    onFailure = { ApiClient.describe(it) },
                )
            }
        }
    }

    private fun save() {
        var url = b.serverUrlEdit.text?.toString()?.trim().orEmpty()
        if (url.isBlank()) url = Prefs.DEFAULT_SERVER_URL
        if (!url.startsWith("http://") && !url.startsWith("https://")) url = "https://$url"
        app.prefs.serverUrl = url
        app.prefs.token = b.tokenEdit.text?.toString().orEmpty()
        b.serverUrlEdit.setText(app.prefs.serverUrl) // показать нормализованный адрес
    }
}
