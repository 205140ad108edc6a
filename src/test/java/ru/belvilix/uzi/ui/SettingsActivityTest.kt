/*
 * Tests the settings screen and the dictionary screen it opens for workplaces. The save helper
 * fills in the address and token and presses save, and the tests read the stored prefs afterwards.
 * The connection check is tested against a mock server for a success, a server error and an
 * unreachable server. Workplace entries are added and deleted through the dictionary screen.
 */
package ru.belvilix.uzi.ui

import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.belvilix.uzi.R
import ru.belvilix.uzi.app
import ru.belvilix.uzi.data.Prefs
import ru.belvilix.uzi.json
import ru.belvilix.uzi.row
import ru.belvilix.uzi.serverWithToken
import ru.belvilix.uzi.snackbarText
import ru.belvilix.uzi.waitFor

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private fun start() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    /**
     * Fills in both fields and presses save, as a user would.
     */
    private fun SettingsActivity.save(url: String, token: String) {
        findViewById<EditText>(R.id.serverUrlEdit).setText(url)
        findViewById<EditText>(R.id.tokenEdit).setText(token)
        findViewById<Button>(R.id.saveButton).performClick()
    }

    @Test
    fun saveNormalisesAddressAndCloses() {
        val activity = start()
        activity.save("uzi.example.org/", " secret ")

        assertEquals("https://uzi.example.org", app.prefs.serverUrl)
        assertEquals("secret", app.prefs.token)
        assertTrue(activity.isFinishing)

        // A blank address falls back to the default server url.
        start().save("  ", "secret")
        assertEquals(Prefs.DEFAULT_SERVER_URL, app.prefs.serverUrl)
    }

    @Test
    fun checkShowsOkServerErrorAndNetworkError() {
        val server = serverWithToken()
        val activity = start()
        val result = activity.findViewById<TextView>(R.id.checkResultText)
        val check = activity.findViewById<Button>(R.id.checkButton)

        server.enqueue(json("""{"ok":true}"""))
        check.performClick()
        // The check button is disabled while a check runs, so its re-enabling marks that a result
        // has been shown.
        waitFor { check.isEnabled }
        assertEquals("Соединение установлено", result.text.toString())
        // The stored token is sent as a Bearer Authorization header.
        assertEquals("Bearer t0k", server.takeRequest().getHeader("Authorization"))

        server.enqueue(json("""{"detail":"maintenance"}""", 503))
        check.performClick()
        waitFor { check.isEnabled }
        // For an error response, the status code and the JSON detail field are both shown.
        assertEquals("Сервер ответил ошибкой 503: maintenance", result.text.toString())

        // With the server shut down the request cannot connect; the 15 s wait leaves room for the
        // connection failure.
        server.shutdown()
        check.performClick()
        waitFor(15_000) { check.isEnabled }
        assertEquals("Нет соединения с сервером", result.text.toString())
    }

    @Test
    fun workplacesAreAddedOnceAndDeletedAfterConfirmation() {
        val settings = start()
        settings.findViewById<Button>(R.id.workplacesButton).performClick()
        val dict = Robolectric.buildActivity(DictActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        val edit = dict.findViewById<EditText>(R.id.newItemEdit)
        val add = dict.findViewById<Button>(R.id.addButton)

        // Surrounding spaces are trimmed and a blank entry is ignored, so only one item is stored.
        edit.setText("  Кабинет 1 ")
        add.performClick()
        edit.setText("   ")
        add.performClick()
        assertEquals(listOf("Кабинет 1"), app.prefs.workplaces)

        // Duplicates are found ignoring case: кабинет 1 matches Кабинет 1 and is refused with a
        // snackbar.
        edit.setText("кабинет 1")
        add.performClick()
        waitFor { snackbarText(dict) != null }
        assertEquals("Такое значение уже есть", snackbarText(dict))
        assertEquals(listOf("Кабинет 1"), app.prefs.workplaces)

        val row = dict.findViewById<RecyclerView>(R.id.recycler).row(0)
        // Deletion asks for confirmation; the list empties only after the positive button is
        // pressed.
        row.itemView.findViewById<Button>(R.id.deleteButton).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { app.prefs.workplaces.isEmpty() }
    }
}
