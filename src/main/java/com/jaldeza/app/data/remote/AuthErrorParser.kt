/*
 * Turns a failed authentication call's throwable into a user-facing Spanish message, logging one
 * short line per failure under a single tag. HTTP errors first try to decode the server's JSON
 * error body and prefer its message; if there is none, the status code picks a fixed text. Network
 * exceptions map to fixed texts, and any other throwable falls back to its own localized message.
 */
package com.jaldeza.app.data.remote

import android.util.Log

import com.jaldeza.app.data.remote.dto.WpErrorResponseDto

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlinx.serialization.json.Json

import retrofit2.HttpException

object AuthErrorParser {

    private const val TAG = "SonoraAuth"

    fun parseAndLog(
        endpoint: String,
        throwable: Throwable,
        json: Json = NetworkModule.json
    ): String {
        // The timeout and unknown-host branches must stay above the IOException branch, because
        // both are IOException subclasses and would otherwise be caught there.
        return when (throwable) {
            is HttpException -> {
                val status = throwable.code()
                // Reading the error body can throw, and runCatching turns that into an empty
                // string so the steps below still run.
                val rawBody = runCatching {
                    throwable.response()?.errorBody()?.string().orEmpty()
                }.getOrDefault("")

                val parsed = runCatching {
                    // Only a body starting with "{" after leading whitespace is decoded, so an
                    // HTML error page gives null without a decode attempt; getOrNull also turns
                    // malformed JSON into null.
                    if (rawBody.trimStart().startsWith("{")) {
                        json.decodeFromString(WpErrorResponseDto.serializer(), rawBody)
                    } else {
                        null
                    }
                }.getOrNull()

                val wpCode = parsed?.code.orEmpty()
                val wpMsg = parsed?.message?.trim().orEmpty()

                Log.w(TAG, "$endpoint failed http=$status wpCode=${wpCode.ifBlank { "none" }}")

                // A non-blank server message wins over the status table, so a 401 whose body
                // carries message "X" returns "X".
                if (wpMsg.isNotBlank()) return wpMsg

                when {
                    status == 400 -> {
                        // This is a substring match on the endpoint label: a 400 on
                        // "auth/register" gets the registration hint, while a 400 on "auth/login"
                        // gets the generic text.
                        if (endpoint.contains("register")) {
                            "Verifica tu nombre, correo válido y contraseña (mínimo 8 caracteres)."
                        } else {
                            "Solicitud inválida. Revisa los datos ingresados."
                        }
                    }
                    status == 401 -> "Correo o contraseña incorrectos."
                    status == 403 -> "Acceso denegado. Tu cuenta puede estar suspendida o bloqueada temporalmente."
                    status == 409 -> "Ya existe una cuenta registrada con este correo."
                    status == 429 -> "Demasiados intentos seguidos. Espera unos minutos antes de reintentar."
                    status in 500..599 -> "El servidor de Sonora Plaza no está disponible temporalmente. Intenta en unos minutos."
                    else -> "No se pudo completar la solicitud (código $status)."
                }
            }
            is SocketTimeoutException -> {
                Log.w(TAG, "$endpoint timeout")
                "Tiempo de espera agotado al conectar con sonoraplaza.example. Intenta de nuevo."
            }
            is UnknownHostException -> {
                Log.w(TAG, "$endpoint offline/dns")
                "Sin conexión a internet. Verifica tu red e intenta nuevamente."
            }
            is IOException -> {
                Log.w(TAG, "$endpoint io error: ${throwable::class.java.simpleName}")
                "Error de red al conectar con el servidor. Intenta de nuevo."
            }
            else -> {
                Log.w(TAG, "$endpoint unexpected error: ${throwable::class.java.simpleName}")
                // A null or blank localized message falls back to the fixed authentication text.
                throwable.localizedMessage?.takeIf { it.isNotBlank() }
                    ?: "No se pudo completar la autenticación."
            }
        }
    }

    fun logSuccess(endpoint: String) {
        Log.i(TAG, "$endpoint succeeded")
    }
}
