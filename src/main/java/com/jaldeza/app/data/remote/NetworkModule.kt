/*
 * Builds the networking singletons: one shared Json configuration, a bare client that only sets a
 * User-Agent, and the authenticated Retrofit service. createApiService puts AuthInterceptor (for
 * headers) and TokenAuthenticator (which OkHttp calls on 401 responses) onto one client, then
 * apiService binds that client to the base URL.
 */
package com.jaldeza.app.data.remote

import com.jaldeza.app.data.local.SessionManager

import java.util.concurrent.TimeUnit

import kotlinx.serialization.json.Json

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

object NetworkModule {

    /**
     * Retrofit requires a base URL that has a path to end in "/", and that trailing slash also
     * lets the relative endpoint paths append after "v1/".
     */
    const val API_BASE_URL = "https://sonoraplaza.example/wp-json/sonora-plaza/v1/"

    /**
     * With the JVM system property catedral.server set (e.g. "http://127.0.0.1:8765"), the URL's
     * scheme, host and port are replaced by the property's; path and query are kept. Unset, the
     * URL is returned as written.
     */
    fun siteUrl(url: String): String {
        // If the property is set to something that is not a valid HTTP URL, toHttpUrl throws
        // IllegalArgumentException instead of falling back to the original URL.
        val server = System.getProperty("catedral.server")?.takeIf { it.isNotBlank() }?.toHttpUrl() ?: return url
        return url.toHttpUrl().newBuilder()
            .scheme(server.scheme)
            .host(server.host)
            .port(server.port)
            .build()
            .toString()
    }

    /**
     * This Json decodes Retrofit responses and, by default, AuthErrorParser's error bodies.
     * Unknown keys are skipped, null or unknown-enum inputs for fields that have defaults take the
     * default, and lenient mode accepts loosely quoted input.
     */
    val json: Json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        isLenient = true
    }

    /**
     * Built on first access, this client adds no session headers and no token.
     */
    val publicHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .followRedirects(true)
            .addInterceptor { chain ->
                val req = chain.request().newBuilder()
                    .header("User-Agent", "SonoraPlazaAndroid/1.1")
                    .build()
                chain.proceed(req)
            }
            .build()
    }

    /**
     * Each call builds a new OkHttpClient and a new Retrofit instance.
     */
    fun createApiService(sessionManager: SessionManager): CatedralApiService {
        val authInterceptor = AuthInterceptor(sessionManager)
        val authenticator = TokenAuthenticator(sessionManager, json)

        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .addInterceptor(authInterceptor)
            .authenticator(authenticator)
            .build()

        return apiService(client)
    }

    /** The API on [client], at the base URL that catedral.server may point elsewhere. */
    internal fun apiService(client: OkHttpClient): CatedralApiService =
        Retrofit.Builder()
            .baseUrl(siteUrl(API_BASE_URL))
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(CatedralApiService::class.java)
}
