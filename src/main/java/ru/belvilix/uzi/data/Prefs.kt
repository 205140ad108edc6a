/*
 * Keeps app settings in the private "uzi_prefs" SharedPreferences: server URL, token, an update
 * flag and two string lists. The lists are stored as JSON array text. Writes trim entries and drop
 * blanks and duplicates. Reads drop blanks and fall back to defaults when a key is absent or
 * unparsable. Every write uses apply().
 */
package ru.belvilix.uzi.data

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray

class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("uzi_prefs", Context.MODE_PRIVATE)

    var serverUrl: String
        get() = sp.getString(KEY_SERVER_URL, DEFAULT_SERVER_URL)?.takeIf { it.isNotBlank() } ?: DEFAULT_SERVER_URL
        set(value) {
            sp.edit().putString(KEY_SERVER_URL, value.trim().trimEnd('/')).apply()
        }

    var token: String
        get() = sp.getString(KEY_TOKEN, "") ?: ""
        set(value) {
            sp.edit().putString(KEY_TOKEN, value.trim()).apply()
        }

    fun getUpdateChecked(): Boolean = sp.getBoolean(KEY_UPDATE_CHECKED, false)

    fun setUpdateChecked(value: Boolean) {
        sp.edit().putBoolean(KEY_UPDATE_CHECKED, value).apply()
    }

    var workplaces: List<String>
        get() = readList(KEY_WORKPLACES) ?: emptyList()
        set(value) = writeList(KEY_WORKPLACES, value)

    var devices: List<String>
        get() = readList(KEY_DEVICES) ?: listOf(DEFAULT_DEVICE)
        set(value) = writeList(KEY_DEVICES, value)

    private fun readList(key: String): List<String>? {
        val raw = sp.getString(key, null) ?: return null
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
        } catch (e: Exception) {
            // Malformed JSON yields null, so the getters use their defaults.
            null
        }
    }

    private fun writeList(key: String, value: List<String>) {
        val arr = JSONArray()
        value.map { it.trim() }.filter { it.isNotBlank() }.distinct().forEach { arr.put(it) }
        sp.edit().putString(key, arr.toString()).apply()
    }

    companion object {
        const val DEFAULT_SERVER_URL = "https://server.example"
        const val DEFAULT_DEVICE = "GE Versana Premier, датчик 3Sc-RSD 1,7–4,0 МГц"

        private const val KEY_SERVER_URL = "serverUrl"
        private const val KEY_TOKEN = "token"
        private const val KEY_UPDATE_CHECKED = "updateChecked"
        private const val KEY_WORKPLACES = "workplaces"
        private const val KEY_DEVICES = "devices"
    }
}
