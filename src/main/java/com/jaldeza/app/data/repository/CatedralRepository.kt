package com.jaldeza.app.data.repository

import android.net.Uri
import com.jaldeza.app.data.remote.NetworkModule
import com.jaldeza.app.data.remote.dto.EventDto
import com.jaldeza.app.data.remote.dto.PostSummaryDto
import com.jaldeza.app.data.remote.dto.StationDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import java.util.Locale

class CatedralRepository {

    private val api = NetworkModule.catedralApiService

    // --- Versiculo del Dia (Propio) ---
    suspend fun getDailyVerse(): DailyVerse {
        return try {
             DailyVerse(
                 texto = "\"Venid a mi, todos los que trabajais y estais cargados, que yo os aliviare.\"",
                 referencia = "Mateo 11, 28",
                 accion = "Oremos por las almas necesitadas de descanso hoy."
             )
        } catch (e: Exception) {
            DailyVerse(
                texto = "\"No se aflija su corazon. Creed en Dios, creed tambien en mi.\"",
                referencia = "Juan 14, 1",
                accion = "Acudamos a la Divina Misericordia en oracion silenciosa."
            )
        }
    }

    // --- News ---
    suspend fun getNews(): List<NewsItem> {
        return try {
            val response = api.getNewsRss()
            // Sin cuerpo en el feed no se muestran noticias.
            response.body()?.string() ?: return emptyList()

             val params = mapOf(
                "per_page" to "5",
                "_embed" to "1",
                "categories" to "1"
            )
            val posts = api.getPosts(params)
            posts.map {
                NewsItem(
                    title = it.title?.rendered.cleanHtml(),
                    link = it.link,
                    description = it.excerpt?.rendered.cleanHtml(),
                    imageUrl = resolveImg(it.uagbFeaturedImageSrc) ?: it.getFeaturedImage()
                )
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    suspend fun resolveInternalRoute(rawUrl: String): String? = withContext(Dispatchers.IO) {
        val parsed = runCatching { Uri.parse(rawUrl) }.getOrNull() ?: return@withContext null
        val path = parsed.path.orEmpty().trim('/').lowercase(Locale.US)
        if (path.isBlank() || path == "inicio") return@withContext "inicio"

        val segments = path.split('/').filter { it.isNotBlank() }

        if (segments.size == 1) {
            when (segments[0]) {
                "eventos", "evento" -> return@withContext "eventos"
                "station", "musica-nica", "musica" -> return@withContext "musica_nica"
                "noticias", "blog" -> return@withContext "blog"
                "galerias", "galeria", "galeria-fotografica" -> return@withContext "galeria"
            }
        }

        val slug = segments.lastOrNull().orEmpty()
        val basePath = segments.firstOrNull().orEmpty()

        // 1) Resolver por slug exacto usando search nativo de WP.
        val searchQuery = slug.replace('-', ' ').trim()
        if (searchQuery.length >= 2) {
            val search = runCatching { api.search(searchQuery) }.getOrNull()
            if (search != null) {
                when (basePath) {
                    "eventos", "evento" -> search.eventos.firstOrNull { e: EventDto ->
                        e.slug.equals(slug, ignoreCase = true) || e.url.trimEnd('/').endsWith("/$slug", ignoreCase = true)
                    }?.let { return@withContext "eventos/${it.id}" }
                    "station", "musica-nica" -> search.musicaNica.firstOrNull { m: StationDto ->
                        m.slug.equals(slug, ignoreCase = true) || m.url.trimEnd('/').endsWith("/$slug", ignoreCase = true)
                    }?.let { return@withContext "musica_nica/${it.id}" }
                }

                search.eventos.firstOrNull { e: EventDto ->
                    e.slug.equals(slug, ignoreCase = true) || e.url.trimEnd('/').endsWith("/$slug", ignoreCase = true)
                }?.let { return@withContext "eventos/${it.id}" }

                search.musicaNica.firstOrNull { m: StationDto ->
                    m.slug.equals(slug, ignoreCase = true) || m.url.trimEnd('/').endsWith("/$slug", ignoreCase = true)
                }?.let { return@withContext "musica_nica/${it.id}" }

                search.galerias.firstOrNull { g: PostSummaryDto ->
                    g.slug.equals(slug, ignoreCase = true) || g.url.trimEnd('/').endsWith("/$slug", ignoreCase = true)
                }?.let { return@withContext "galeria/${it.id}" }

                search.blog.firstOrNull { b: PostSummaryDto ->
                    b.slug.equals(slug, ignoreCase = true) || b.url.trimEnd('/').endsWith("/$slug", ignoreCase = true)
                }?.let { return@withContext "blog/${it.id}" }
            }
        }

        // 2) Fallback: consultar WP REST directamente por slug para obtener ID exacto.
        if (slug.isNotBlank()) {
            val endpoint = when (basePath) {
                "eventos" -> "https://music-site.example/wp-json/wp/v2/wem_event?slug=${Uri.encode(slug)}&_fields=id"
                "station" -> "https://music-site.example/wp-json/wp/v2/sr_playlist?slug=${Uri.encode(slug)}&_fields=id"
                else -> "https://music-site.example/wp-json/wp/v2/posts?slug=${Uri.encode(slug)}&_fields=id,categories"
            }

            val id = runCatching {
                val request = Request.Builder().url(endpoint).get().build()
                NetworkModule.publicHttpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@runCatching null
                    val body = response.body?.string().orEmpty()
                    Regex("").find(body)?.groupValues?.getOrNull(1)?.toIntOrNull()
                }
            }.getOrNull()

            if (id != null && id > 0) {
                return@withContext when {
                    basePath == "eventos" -> "eventos/$id"
                    basePath == "station" -> "musica_nica/$id"
                    slug.contains("galeria") -> "galeria/$id"
                    else -> "blog/$id"
                }
            }
        }

        null
    }

    // --- Eventos ---
    suspend fun getEvents(monthYyyyyMm: String): List<WemEvent> {
        return try {
            val timestamps = calculateMonthrangereadstamps(monthYyyyyMm)
            
            val params = mapOf(
                "date_range" to "${timestamps.first},${timestamps.second}",
                "per_page" to "20",
                "_embed" to "1"
            )
            
            api.getEvents(params)
        } catch (e: Exception) {
            emptyList()
        }
    }
    
    suspend fun getEventDetail(id: Int): WemEvent? {
        return try {
            api.getEventDetail(id)
        } catch (e: Exception) {
            null
        }
    }

    // --- Canciones / Listen Again ---
    suspend fun getSongs(): List<SongPost> {
        return try {
            val rawResponse = api.getSongs(mapOf("per_page" to "20"))
            rawResponse.mapNotNull { element ->
                try {
                    element.toSongPost()
                } catch (e: Exception) {
                    null // Ignorar items corruptos
                }
            }
        } catch (e: Exception) {
            // Si falla la red o el endpoint, retornamos vacio para no crashear la app.
            emptyList()
        }
    }

    // --- Galeria (Albums) ---
    suspend fun getGalleryAlbums(): List<WemAlbum> {
        return try {
            val params = mapOf("per_page" to "10", "_fields" to "id,title,slug,link,featured_media,excerpt")
            api.getAlbums(params)
        } catch (e: Exception) {
            emptyList()
        }
    }
}
