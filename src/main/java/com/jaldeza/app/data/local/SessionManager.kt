package com.jaldeza.app.data.local

import android.content.Context
import com.jaldeza.app.data.remote.dto.TokensDto
import com.jaldeza.app.data.remote.dto.UserDto
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Sesión del usuario guardada en SharedPreferences, así sobrevive a un reinicio de la app. Nada
 * suspende: el interceptor y el authenticator de OkHttp la leen desde sus hilos.
 */
class SessionManager(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private val loggedIn = MutableStateFlow(isLoggedIn())

    fun getAccessToken(): String? = prefs.getString(KEY_ACCESS_TOKEN, null)

    fun getRefreshToken(): String? = prefs.getString(KEY_REFRESH_TOKEN, null)

    fun isLoggedIn(): Boolean = !getAccessToken().isNullOrBlank()

    /**
     * Updated by saveSession and clearSession.
     */
    fun isLoggedInFlow(): StateFlow<Boolean> = loggedIn.asStateFlow()

    /**
     * Made once per install and kept across logout, so the server keeps one device record.
     */
    @Synchronized
    fun getOrCreateDeviceUuid(): String {
        prefs.getString(KEY_DEVICE_UUID, null)?.takeIf { it.isNotBlank() }?.let { return it }
        val uuid = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_DEVICE_UUID, uuid).apply()
        return uuid
    }

    /**
     * Also used after a token refresh; a new login gets a new session id, a refresh keeps it.
     */
    fun saveSession(user: UserDto, tokens: TokensDto) {
        prefs.edit()
            .putString(KEY_ACCESS_TOKEN, tokens.accessToken)
            .putString(KEY_REFRESH_TOKEN, tokens.refreshToken)
            .putInt(KEY_USER_ID, user.id)
            .putString(KEY_USER_NAME, user.name)
            .putString(KEY_USER_EMAIL, user.email)
            .putString(KEY_SESSION_ID, getSessionId().ifBlank { UUID.randomUUID().toString() })
            .apply()
        loggedIn.value = isLoggedIn()
    }

    /**
     * The device UUID stays.
     */
    fun clearSession() {
        prefs.edit()
            .remove(KEY_ACCESS_TOKEN)
            .remove(KEY_REFRESH_TOKEN)
            .remove(KEY_USER_ID)
            .remove(KEY_USER_NAME)
            .remove(KEY_USER_EMAIL)
            .remove(KEY_SESSION_ID)
            .apply()
        loggedIn.value = false
    }

    /**
     * "" while signed out.
     */
    fun getSessionId(): String = prefs.getString(KEY_SESSION_ID, null).orEmpty()

    fun getUserName(): String? = prefs.getString(KEY_USER_NAME, null)

    fun getUserEmail(): String? = prefs.getString(KEY_USER_EMAIL, null)

    companion object {
        private const val PREFS_NAME = "catedral_session"
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USER_NAME = "user_name"
        private const val KEY_USER_EMAIL = "user_email"
        private const val KEY_SESSION_ID = "session_id"
        private const val KEY_DEVICE_UUID = "device_uuid"
    }
}
