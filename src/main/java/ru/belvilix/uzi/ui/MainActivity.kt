/*
 * Shows the user's cards as a live list and opens the card screen for a tapped card or for a card
 * just made with the floating button. onCreate must run first because it sets up the binding,
 * repository and adapter that the other methods use. The list comes from a database flow that is
 * collected only while the activity is at least STARTED. A user with a blank token is sent to
 * settings on first launch. Once a token exists, onStart checks once per activity instance for a
 * newer APK and offers it in a snackbar.
 */
package ru.belvilix.uzi.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.belvilix.uzi.App
import ru.belvilix.uzi.R
import ru.belvilix.uzi.data.CardRepository
import ru.belvilix.uzi.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    private lateinit var b: ActivityMainBinding
    private lateinit var adapter: CardAdapter
    private lateinit var repo: CardRepository
    /**
     * This flag is not saved in the Bundle, so a recreated activity, for example after rotation,
     * runs the update check again.
     */
    private var updateChecked = false

    // Android 13+: запрос POST_NOTIFICATIONS; результат не обрабатывается.
    private val notifPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    /**
     * Before API 33 this permission is not requested at runtime, so the method returns early; on
     * newer versions it asks only while the permission is not granted.
     */
    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * This cast throws if the application class is not App.
     */
    private val app get() = application as App

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)
        setSupportActionBar(b.toolbar)

        repo = CardRepository(this, app.db)
        adapter = CardAdapter { card -> openCard(card.id) }
        b.recycler.layoutManager = LinearLayoutManager(this)
        b.recycler.adapter = adapter

        b.fab.setOnClickListener {
            // The launch is tied to lifecycleScope, so if the activity is destroyed before
            // createCard returns, no card screen is opened.
            lifecycleScope.launch {
                val card = repo.createCard()
                openCard(card.id)
            }
        }

        lifecycleScope.launch {
            // Collection is cancelled at STOPPED and restarts at STARTED, so the list does not
            // update in the background and gets fresh data on return.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                app.db.cardDao().observeCardsWithStats().collect { cards ->
                    adapter.submitList(cards)
                    // For example, an empty list of 0 cards shows the empty view, and any
                    // non-empty list hides it.
                    b.emptyView.visibility = if (cards.isEmpty()) View.VISIBLE else View.GONE
                }
            }
        }

        // Первый запуск без токена → сразу в настройки.
        if (savedInstanceState == null && app.prefs.token.isBlank()) {
            // The null check stops settings from opening again after a configuration change.
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        requestNotificationPermission()
    }

    override fun onStart() {
        super.onStart()
        // The token is checked here rather than in onCreate, so after a first launch that goes to
        // settings, coming back with a token set starts the check in this onStart.
        if (!updateChecked && app.prefs.token.isNotBlank()) {
            updateChecked = true
            checkForUpdate()
        }
    }

    private fun checkForUpdate() {
        lifecycleScope.launch {
            // The request runs on IO, and any exception becomes null, which ends the coroutine
            // without a message.
            val info = withContext(Dispatchers.IO) { runCatching { app.api.latestApk() }.getOrNull() }
                ?: return@launch
            // Only a versionCode above the installed one with a non-blank url is offered.
            val installed = PackageInfoCompat.getLongVersionCode(packageManager.getPackageInfo(packageName, 0))
            // For example, with installed code 12, an offered 12 shows nothing; 13 with a URL
            // shows the snackbar.
            if (info.versionCode <= installed || info.url.isBlank()) return@launch
            // LENGTH_INDEFINITE keeps the offer on screen until the user acts or dismisses it.
            Snackbar.make(b.root, getString(R.string.update_available, info.versionName), Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.action_download) { Ui.openUrl(this@MainActivity, info.url) }
                .show()
        }
    }

    private fun openCard(cardId: String) {
        // Both a list tap and the floating button's new card go through here with the card's
        // String id.
        startActivity(Intent(this, CardActivity::class.java).putExtra("cardId", cardId))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_settings) {
            startActivity(Intent(this, SettingsActivity::class.java))
            return true
        }
        // Other menu items fall back to the default handling.
        return super.onOptionsItemSelected(item)
    }
}
