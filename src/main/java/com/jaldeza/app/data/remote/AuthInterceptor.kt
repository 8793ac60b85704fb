/*
 * Adds common headers to every API request, and attaches the stored access token as a Bearer
 * header on every route except login, register and refresh.
 */
package com.jaldeza.app.data.remote

import com.jaldeza.app.data.local.SessionManager

import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor(
    private val sessionManager: SessionManager
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val path = original.url.encodedPath

        // Rutas de autenticación que nunca llevan el token Bearer.
        val isPublicAuthRoute =
            path.endsWith("/auth/login") ||
                path.endsWith("/auth/register") ||
                path.endsWith("/auth/refresh")

        val token = sessionManager.getAccessToken()

        val builder = original.newBuilder()
            .header("Accept", "application/json")
            .header("User-Agent", "SonoraPlazaAndroid/1.1")
            .header("X-CM-Device-Uuid", sessionManager.getOrCreateDeviceUuid())

        // The public check matches by path suffix, so ".../v1/auth/login" counts as public; a null
        // or blank token sends the request with no Authorization header.
        if (!isPublicAuthRoute && !token.isNullOrBlank()) {
            builder.header("Authorization", "Bearer $token")
        }

        return chain.proceed(builder.build())
    }
}
