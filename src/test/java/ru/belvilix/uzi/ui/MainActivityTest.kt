package ru.belvilix.uzi.ui

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.belvilix.uzi.app

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun firstStartWithoutTokenOpensSettings() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        var i = shadowOf(app).nextStartedActivity
        while (i != null) { println("STARTED $i"); i = shadowOf(app).nextStartedActivity }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, next.component?.className)
        assertEquals(2, app.getSystemService(android.app.NotificationManager::class.java).notificationChannels.size)
    }
}
