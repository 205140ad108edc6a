package ru.belvilix.uzi.net

import org.json.JSONObject

/**
 * Текущий релиз приложения на сервере — ответ GET /api/v1/apk/latest.
 */
data class ApkInfo(
    val versionCode: Int,
    val versionName: String,
    /** Ссылка на APK-файл. */
    val url: String,
    /** Короткая ссылка или null, если её нет. */
    val shortUrl: String?,
) {
    companion object {
        fun fromJson(o: JSONObject): ApkInfo {
            return ApkInfo(
                versionCode = o.optInt("version_code", 0),
                versionName = o.optString("version_name", ""),
                url = o.optString("url", ""),
                shortUrl = if (o.isNull("short_url")) null
                    else o.optString("short_url").takeIf { it.isNotBlank() },
            )
        }
    }
}
