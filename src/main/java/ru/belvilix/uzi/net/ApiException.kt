package ru.belvilix.uzi.net

import java.io.IOException

/**
 * Ошибка API, несущая HTTP-код ответа.
 */
class ApiException(val code: Int, message: String) : IOException(message)
