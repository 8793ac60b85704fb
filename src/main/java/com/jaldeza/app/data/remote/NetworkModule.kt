package com.jaldeza.app.data.remote

import com.jaldeza.app.data.local.SessionManager

import java.util.concurrent.TimeUnit

import kotlinx.serialization.json.Json

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

object NetworkModule {

    /**
     * Shared by Retrofit and by error parsing. Unknown keys are ignored, and null or unknown
     * values fall back to property defaults.
     */
    val json: Json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        isLenient = true
    }

    /**
     * Built once and shared. It has no auth interceptor or authenticator, so no token is ever sent
     * through it.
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
     * Builds a new client on every call. OkHttp calls the authenticator on 401 responses.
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

        // Retrofit requires the base URL to end with "/".
        return Retrofit.Builder()
            .baseUrl("https://sonoraplaza.example/wp-json/sonora-plaza/v1/")
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(CatedralApiService::class.java)
    }
}
