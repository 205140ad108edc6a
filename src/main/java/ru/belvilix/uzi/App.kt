/*
 * Builds the app-wide preferences, Room database and API client once at process start and keeps
 * them on a static instance for the rest of the app. It also registers two notification channels,
 * a quiet one for recording and a default one for events. WorkManager takes its configuration from
 * this class.
 */
package ru.belvilix.uzi

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.work.Configuration
import ru.belvilix.uzi.data.AppDatabase
import ru.belvilix.uzi.data.Prefs
import ru.belvilix.uzi.net.ApiClient

class App : Application(), Configuration.Provider {
    lateinit var db: AppDatabase
    lateinit var prefs: Prefs
    lateinit var api: ApiClient

    override fun onCreate() {
        super.onCreate()
        // Set first so `App.instance` works from here on. Reading it, or any lateinit field,
        // before `onCreate` runs throws `UninitializedPropertyAccessException`.
        instance = this
        prefs = Prefs(this)
        db = AppDatabase.build(this)
        // `ApiClient` is given `prefs`, so `prefs` has to be built before this line.
        api = ApiClient(prefs)
        createNotificationChannel()
    }

    // WorkManager initialises itself on first use from this configuration.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    private fun createNotificationChannel() {
        val mgr = getSystemService(NotificationManager::class.java)

        // `IMPORTANCE_LOW` shows the notification without sound. Creating a channel whose ID
        // already exists only updates its name and description, so repeating this on every start
        // does no harm.
        val recChannel = NotificationChannel(
            RECORD_CHANNEL_ID,
            getString(R.string.notif_channel_name),
            NotificationManager.IMPORTANCE_LOW,
        ).apply { description = getString(R.string.notif_channel_desc) }
        mgr.createNotificationChannel(recChannel)

        val evChannel = NotificationChannel(
            EVENTS_CHANNEL_ID,
            getString(R.string.notif_events_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply { description = getString(R.string.notif_events_channel_desc) }
        mgr.createNotificationChannel(evChannel)
    }

    companion object {
        /**
         * Notifications refer to channels by these IDs. A changed ID makes a new channel, and the
         * old one stays registered.
         */
        const val RECORD_CHANNEL_ID = "recording"
        const val EVENTS_CHANNEL_ID = "events"
        lateinit var instance: App
            private set
    }
}
