/*
 * Wraps the record server's HTTP API, which covers ping, reading, creating and updating records,
 * replacing their audio, and checking for the latest app release. Each public method builds its
 * URL with url(), adds headers with auth(), runs the request synchronously on the shared client
 * and hands the response to parseJson. parseJson throws ApiException for non-2xx statuses and
 * IOException for a body that is not a JSON object. The server address and token are read from
 * prefs on every call, so changing them affects the next request. describe turns the exceptions
 * these methods throw into user-facing messages.
 */
package ru.belvilix.uzi.net

import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLException

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

import ru.belvilix.uzi.data.Card
import ru.belvilix.uzi.data.Prefs
import ru.belvilix.uzi.data.Segment

/**
 * Клиент серверного API. Аутентификация — Bearer-токен. Для загрузки аудио
 * собирается multipart/form-data: мета-поля записи и файловые поля `segments`.
 */
class ApiClient(private val prefs: Prefs) {

    // Длинные таймауты чтения/записи для загрузки аудио; callTimeout = 0 —
    // без общего ограничения на вызов.
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(300, TimeUnit.SECONDS)
        .writeTimeout(300, TimeUnit.SECONDS)
        .callTimeout(0, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    private fun url(path: String): String =
        prefs.serverUrl.trimEnd('/') + path

    /**
     * header() replaces any earlier value for the same name instead of adding a second one.
     */
    private fun auth(builder: Request.Builder): Request.Builder {
        return builder
            .header("Authorization", "Bearer ${prefs.token}")
            .header("Accept", "application/json")
    }

    fun ping(): JSONObject {
        val req = auth(Request.Builder().url(url("/api/v1/ping"))).get().build()
        // execute() blocks the calling thread, and use closes the response even when parseJson
        // throws.
        client.newCall(req).execute().use { resp -> return parseJson(resp) }
    }

    /** GET /api/v1/records/{id} — состояние записи. */
    fun getRecord(id: String): RecordDto {
        val req = auth(Request.Builder().url(url("/api/v1/records/$id"))).get().build()
        client.newCall(req).execute().use { resp -> return RecordDto.fromJson(parseJson(resp)) }
    }

    /** POST /api/v1/records — создать новую запись. */
    fun createRecord(clientUid: String, card: Card, segments: List<Segment>): RecordDto {
        // note, protocol_code and client_uid are always sent here, followed by the optional meta
        // fields and then the segment files.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("note", card.note)
            .addFormDataPart("protocol_code", "echo")
            .addFormDataPart("client_uid", clientUid)
            .apply { addMeta(this, card) }
            .apply { addSegments(this, segments) }
            .build()
        val req = auth(Request.Builder().url(url("/api/v1/records")))
            .post(body).build()
        client.newCall(req).execute().use { resp -> return RecordDto.fromJson(parseJson(resp)) }
    }

    /**
     * POST /api/v1/records/{id}/audio — заменить аудио записи целиком;
     * отправляются все сегменты вместе с мета-полями.
     */
    fun replaceAudio(recordId: String, card: Card, segments: List<Segment>): RecordDto {
        // Only the meta fields and files are sent, not note or client_uid; the note changes only
        // through patchRecord.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .apply { addMeta(this, card) }
            .apply { addSegments(this, segments) }
            .build()
        val req = auth(Request.Builder().url(url("/api/v1/records/$recordId/audio")))
            .post(body).build()
        client.newCall(req).execute().use { resp -> return RecordDto.fromJson(parseJson(resp)) }
    }

    /**
     * PATCH /api/v1/records/{id} — обновить мета-поля записи. Пустые workplace/device
     * отправляются пустой строкой, отсутствующий возраст — null.
     */
    fun patchRecord(recordId: String, card: Card): RecordDto {
        // Unlike addMeta, which leaves out missing or blank values, this JSON always has all four
        // keys. A missing age becomes JSON null, and a missing workplace or device becomes "".
        val json = JSONObject()
            .put("note", card.note)
            .put("patient_age", card.patientAge ?: JSONObject.NULL)
            .put("workplace", card.workplace ?: "")
            .put("device", card.device ?: "")
        val body = json.toString()
            .toRequestBody("application/json; charset=utf-8".toMediaType())
        val req = auth(Request.Builder().url(url("/api/v1/records/$recordId")))
            .patch(body).build()
        client.newCall(req).execute().use { resp -> return RecordDto.fromJson(parseJson(resp)) }
    }

    /**
     * A missing age is not sent at all, and a blank workplace such as "  " is skipped rather than
     * sent.
     */
    private fun addMeta(body: MultipartBody.Builder, card: Card) {
        card.patientAge?.let { body.addFormDataPart("patient_age", it.toString()) }
        card.workplace?.takeIf { it.isNotBlank() }?.let { body.addFormDataPart("workplace", it) }
        card.device?.takeIf { it.isNotBlank() }?.let { body.addFormDataPart("device", it) }
    }

    /** GET /api/v1/apk/latest — текущий релиз или null при 404. */
    fun latestApk(): ApkInfo? {
        val req = auth(Request.Builder().url(url("/api/v1/apk/latest"))).get().build()
        // The 404 check runs before parseJson, so only a 404 returns null; every other error
        // status still throws.
        client.newCall(req).execute().use { resp ->
            if (resp.code == 404) return null
            return ApkInfo.fromJson(parseJson(resp))
        }
    }

    /**
     * Сегменты в порядке индекса: каждый — файловое поле `segments` с именем
     * `seg_<index>.<ext>`.
     */
    private fun addSegments(body: MultipartBody.Builder, segments: List<Segment>) {
        // sortedBy is stable, so segments with the same index keep their input order and get the
        // same file name.
        for (seg in segments.sortedBy { it.index }) {
            val f = File(seg.path)
            // The check runs while the body is being built, so a missing file stops the whole call
            // before anything is sent.
            if (!f.exists()) throw IOException("Файл сегмента №${seg.index} не найден")
            // For "Rec.M4A" this gives "m4a". For a file with no extension it gives "", so the
            // part is named seg_N.m4a but is typed application/octet-stream.
            val ext = f.extension.lowercase()
            // MIME определяется по исходному расширению; в имени файла пустое заменяется на m4a.
            body.addFormDataPart(
                "segments",
                "seg_${seg.index}.${ext.ifBlank { "m4a" }}",
                f.asRequestBody(mimeForExtension(ext).toMediaType())
            )
        }
    }

    private fun mimeForExtension(ext: String): String = when (ext) {
        "mp4" -> "audio/mp4"
        "m4a" -> "audio/mp4"
        "aac" -> "audio/mp4"
        "3gp" -> "audio/3gpp"
        "amr" -> "audio/amr"
        "ogg", "opus" -> "audio/ogg"
        "mp3" -> "audio/mpeg"
        "wav" -> "audio/wav"
        "flac" -> "audio/flac"
        "webm" -> "audio/webm"
        else -> "application/octet-stream"
    }

    private fun parseJson(resp: Response): JSONObject {
        // The body is read in full before the status is checked, and a null body becomes "".
        val text = resp.body?.string().orEmpty()
        if (!resp.isSuccessful) {
            val errCode = extractError(text)
            val msg = when (resp.code) {
                // For 401 and 403 the server's error text is dropped from the message.
                401, 403 -> "Неверный токен доступа (${resp.code})"
                else -> "Сервер ответил ошибкой ${resp.code}: $errCode"
            }
            // ApiException extends IOException, so callers that catch IOException also catch API
            // errors.
            throw ApiException(resp.code, msg)
        }
        return try {
            JSONObject(text)
        } catch (e: Exception) {
            // A successful response whose body is empty or not a JSON object ends up here.
            throw IOException("Некорректный ответ сервера")
        }
    }

    // Текст ошибки ищется в полях detail, error, message; иначе — начало ответа.
    private fun extractError(text: String): String {
        return try {
            val obj = JSONObject(text)
            // optString returns "" for a missing key, so {"detail":"","error":"bad"} gives "bad".
            // Valid JSON without any of these fields gives the first 200 characters of the raw
            // text.
            obj.optString("detail").takeIf { it.isNotBlank() }
                ?: obj.optString("error").takeIf { it.isNotBlank() }
                ?: obj.optString("message").takeIf { it.isNotBlank() }
                ?: text.take(200)
        } catch (e: Exception) {
            // The fallback text is used only when the body cannot be parsed and is blank.
            text.take(200).ifBlank { "нет описания" }
        }
    }

    /**
     * The branch order matters. ApiException, SSLException and the three socket exceptions are all
     * IOExceptions, so each must be checked before the general IOException branch.
     */
    companion object {
        /** Человекочитаемое описание ошибки сети/сервера. */
        fun describe(e: Throwable): String = when (e) {
            is ApiException -> e.message ?: "Ошибка сервера"
            is UnknownHostException -> "Сервер не найден: проверьте адрес и сеть"
            is ConnectException -> "Нет соединения с сервером"
            is SocketTimeoutException -> "Превышено время ожидания ответа"
            is SSLException -> "Ошибка защищённого соединения: ${e.message}"
            // Прочие сетевые ошибки без текста — общее сообщение.
            is IOException -> e.message?.takeIf { it.isNotBlank() } ?: "Ошибка сети"
            else -> e.message ?: e.javaClass.simpleName
        }
    }
}
