/*
 * Holds one server record parsed from JSON, with fromJson mapping snake_case keys onto fields.
 * Missing required keys fall back to defaults, while absent, null or blank optional strings become
 * null. isFinal tells callers whether the status has reached an end state.
 */
package ru.belvilix.uzi.net

import org.json.JSONObject

/** Запись, разобранная из JSON-ответа сервера. */
data class RecordDto(
    val id: String,
    val note: String,
    val status: String,
    val errorText: String?,
    val shareUrl: String?,
    val pageUrl: String?,
    val docxUrl: String?,
    val transcript: String?,
    val durationSec: Double,
    val audioVersion: Int,
    // Необязательные поля: если их нет в ответе, значения остаются null/пустыми.
    val patientAge: Int? = null,
    val workplace: String? = null,
    val device: String? = null,
    val pdfUrl: String? = null,
    /** Тезисные пункты заключения; пусто, если поле не пришло. */
    val conclusionDraft: List<String> = emptyList(),
) {
    /**
     * True only for "done" or "error"; a record whose status key is missing parses as "queued" and
     * so counts as not final.
     */
    val isFinal: Boolean get() = status == "done" || status == "error"

    companion object {
        /**
         * Missing keys never throw: id becomes "", numbers become 0, and blank draft items are
         * dropped, so ["a", "", " "] gives ["a"].
         */
        fun fromJson(o: JSONObject): RecordDto = RecordDto(
            id = o.optString("id"),
            note = o.optString("note", ""),
            status = o.optString("status", "queued"),
            errorText = o.optStringOrNull("error_text"),
            shareUrl = o.optStringOrNull("share_url"),
            pageUrl = o.optStringOrNull("page_url"),
            docxUrl = o.optStringOrNull("docx_url"),
            transcript = o.optStringOrNull("transcript"),
            durationSec = o.optDouble("duration_sec", 0.0),
            audioVersion = o.optInt("audio_version", 0),
            patientAge = if (o.has("patient_age") && !o.isNull("patient_age"))
                o.optInt("patient_age") else null,
            workplace = o.optStringOrNull("workplace"),
            device = o.optStringOrNull("device"),
            pdfUrl = o.optStringOrNull("pdf_url"),
            conclusionDraft = o.optJSONArray("conclusion_draft")?.let { arr ->
                (0 until arr.length())
                    .map { arr.optString(it) }
                    .filter { it.isNotBlank() }
            } ?: emptyList(),
        )

        /**
         * The has and isNull checks are needed because optString turns a JSON null into the text
         * "null".
         */
        private fun JSONObject.optStringOrNull(key: String): String? =
            if (has(key) && !isNull(key)) optString(key).ifBlank { null } else null
    }
}
