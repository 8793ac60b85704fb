package com.jaldeza.app.data.remote

import com.jaldeza.app.data.local.SessionManager
import com.jaldeza.app.data.remote.dto.AuthResponseDto
import com.jaldeza.app.data.remote.dto.RefreshRequest

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * OkHttp calls this on a 401. It refreshes the tokens once through auth/refresh and retries the
 * request with the new access token; when the refresh fails, the session is cleared.
 */
class TokenAuthenticator(
    private val sessionManager: SessionManager,
    private val json: Json
) : Authenticator {

    override fun authenticate(route: Route?, response: Response): Request? {
        // Requests sent without a token (auth routes, signed out) get no refresh, and a request
        // already retried once is not retried again.
        val sentToken = response.request.header("Authorization")?.removePrefix("Bearer ") ?: return null
        if (response.priorResponse != null) return null

        synchronized(this) {
            // Another call may have refreshed while this one waited.
            val current = sessionManager.getAccessToken()
            if (!current.isNullOrBlank() && current != sentToken) {
                return response.request.withToken(current)
            }

            val refreshToken = sessionManager.getRefreshToken()
            val refreshed = if (refreshToken.isNullOrBlank()) null else runCatching { refresh(refreshToken) }.getOrNull()
            if (refreshed == null) {
                sessionManager.clearSession()
                return null
            }
            sessionManager.saveSession(refreshed.user, refreshed.tokens)
            return response.request.withToken(refreshed.tokens.accessToken)
        }
    }

    /**
     * The API's own auth/refresh, sent through the public client with the app's headers
     * (AuthInterceptor), so no authenticator runs on the refresh itself.
     */
    private val refreshApi: CatedralApiService by lazy {
        NetworkModule.apiService(NetworkModule.publicHttpClient.newBuilder().addInterceptor(AuthInterceptor(sessionManager)).build())
    }

    private fun refresh(refreshToken: String): AuthResponseDto =
        runBlocking { refreshApi.refresh(RefreshRequest(refreshToken)) }

    private fun Request.withToken(token: String): Request =
        newBuilder().header("Authorization", "Bearer $token").build()
}
