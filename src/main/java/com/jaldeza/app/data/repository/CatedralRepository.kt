/*
 * Fetches the app's content sections from the remote API, stores each successful response as JSON
 * in a local cache table, and falls back to that cached copy when a fetch fails, returning the
 * data paired with a flag that is true when it came from the cache. Concurrent requests for the
 * same key share one running Deferred held in inFlight, and transient network errors are retried
 * once through executeWithRetry before any fallback happens. Protected track listings are cached
 * under a shared prefix so they can be wiped whenever the session is gone. The class also turns
 * site links into in-app route strings, records history with a best-effort analytics call, and
 * toggles favorites locally before syncing them when logged in.
 */
package com.jaldeza.app.data.repository

import android.net.Uri
import com.jaldeza.app.audio.MusicCatalogSorter
import com.jaldeza.app.data.local.CachedSectionEntity
import com.jaldeza.app.data.local.CatedralDatabase
import com.jaldeza.app.data.local.FavoriteEntity
import com.jaldeza.app.data.local.HistoryEntity
import com.jaldeza.app.data.local.SessionManager
import com.jaldeza.app.data.remote.CatedralApiService
import com.jaldeza.app.data.remote.NetworkModule
import com.jaldeza.app.data.remote.dto.ActivityTrackRequest
import com.jaldeza.app.data.remote.dto.AllTracksResponseDto
import com.jaldeza.app.data.remote.dto.BlogDetailDto
import com.jaldeza.app.data.remote.dto.BlogResponseDto
import com.jaldeza.app.data.remote.dto.EventDto
import com.jaldeza.app.data.remote.dto.EventosResponseDto
import com.jaldeza.app.data.remote.dto.FavoriteItemDto
import com.jaldeza.app.data.remote.dto.GaleriasResponseDto
import com.jaldeza.app.data.remote.dto.GalleryDetailDto
import com.jaldeza.app.data.remote.dto.HomeResponseDto
import com.jaldeza.app.data.remote.dto.MusicaNicaResponseDto
import com.jaldeza.app.data.remote.dto.PostSummaryDto
import com.jaldeza.app.data.remote.dto.SearchResponseDto
import com.jaldeza.app.data.remote.dto.StationDto
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import okhttp3.Request
import retrofit2.HttpException
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

class CatedralRepository(
    private val api: CatedralApiService,
    internal val db: CatedralDatabase,
    val session: SessionManager
) {
    /**
     * Shares NetworkModule's Json instance; payloads written to the cache by fetchWithCache are
     * read back with this same instance.
     */
    internal val json: Json = NetworkModule.json

    /**
     * Maps an outcome key (the cache key, or the cache key plus "__force") to the fetch running
     * for it, so callers asking for the same key at once await one remote call.
     */
    internal val inFlight = ConcurrentHashMap<String, Deferred<FetchOutcome>>()
    /**
     * Guards the check-then-insert on inFlight so two callers cannot both start a fetch for one
     * key.
     */
    internal val inFlightLock = Any()

    /**
     * Runs block at most twice: an IOException or an HTTP 502, 503 or 504 on the first attempt
     * waits 350 ms and tries again, while any other error or a second failure is rethrown
     * unchanged. Example: a 503 followed by a success returns the success after one pause; a 404
     * is thrown at once.
     */
    internal suspend fun <T> executeWithRetry(block: suspend () -> T): T {
        var attempt = 0
        var lastError: Throwable? = null

        while (attempt < 2) {
            try {
                return block()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                lastError = error
                val shouldRetry = error is IOException || (error is HttpException && error.code() in listOf(502, 503, 504))
                if (!shouldRetry || attempt == 1) throw error
                delay(350)
                attempt++
            }
        }

        throw lastError ?: IllegalStateException("Error desconocido de red")
    }

    /**
     * Untyped so one inFlight map can hold outcomes for every DTO type; isOffline is true when
     * data came from the cache fallback.
     */
    internal sealed class FetchOutcome {
        data class Success(val data: Any, val isOffline: Boolean) : FetchOutcome()
        data class Failure(val error: Throwable) : FetchOutcome()
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : Any> FetchOutcome.toTypedResult(): Result<Pair<T, Boolean>> {
        return when (this) {
            is FetchOutcome.Success -> Result.success(data as T to isOffline)
            is FetchOutcome.Failure -> Result.failure(error)
        }
    }

    /**
     * Returns (data, isOffline). A remote success is encoded and written to the cache under
     * cacheKey with the current time, giving (fresh, false). On failure, if allowOfflineFallback()
     * is true and a cached row decodes, the result is (cached, true); otherwise the original error
     * is returned. Forced refreshes share a fetch only with other forced requests but still write
     * to and fall back on the same cache row.
     */
    private suspend fun <T : Any> fetchWithCache(
        cacheKey: String,
        serializer: KSerializer<T>,
        forceRefresh: Boolean = false,
        allowOfflineFallback: () -> Boolean = { true },
        remoteCall: suspend () -> T
    ): Result<Pair<T, Boolean>> {
        // Las peticiones forzadas no se unen a una petición normal en curso
        val outcomeKey = if (forceRefresh) "${cacheKey}__force" else cacheKey

        // Lock-free fast path: a caller that finds a running fetch just awaits its outcome.
        inFlight[outcomeKey]?.let { existing ->
            return existing.await().toTypedResult()
        }

        return coroutineScope {
            // Rechecks under the lock, since another caller may have registered a fetch after the
            // fast-path lookup; only the first one starts async.
            val outcomeDeferred = synchronized(inFlightLock) {
                inFlight[outcomeKey] ?: async {
                    try {
                        val fresh = executeWithRetry { remoteCall() }
                        val encodedFresh = json.encodeToString(serializer, fresh)

                        withContext(Dispatchers.IO) {
                            db.cacheDao().putCache(CachedSectionEntity(cacheKey, encodedFresh, System.currentTimeMillis()))
                        }

                        FetchOutcome.Success(fresh, false)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Throwable) {
                        // Evaluated after the network attempt, so a condition such as the login
                        // state is read at failure time, not at call time.
                        if (!allowOfflineFallback()) {
                            FetchOutcome.Failure(error)
                        } else {
                            val stale = withContext(Dispatchers.IO) {
                                db.cacheDao().getCache(cacheKey)
                            }
                            if (stale != null) {
                                // A cached row that no longer decodes with this serializer is
                                // treated as absent, and the network error is reported instead.
                                runCatching { json.decodeFromString(serializer, stale.jsonPayload) }
                                    .fold(
                                        onSuccess = { fallbackCached ->
                                            FetchOutcome.Success(fallbackCached, true)
                                        },
                                        onFailure = { FetchOutcome.Failure(error) }
                                    )
                            } else {
                                FetchOutcome.Failure(error)
                            }
                        }
                    } finally {
                        // Runs on success, failure and cancellation alike, so the next call for
                        // this key starts a new fetch instead of awaiting a finished one.
                        synchronized(inFlightLock) {
                            inFlight.remove(outcomeKey)
                        }
                    }
                }.also {
                    inFlight[outcomeKey] = it
                }
            }

            // Each waiter converts the shared outcome itself and gets its own Result.
            outcomeDeferred.await().toTypedResult()
        }
    }

    /**
     * Events are filtered and sorted before caching, so fresh and offline results both hold the
     * processed list.
     */
    suspend fun getHome(forceRefresh: Boolean = false): Result<Pair<HomeResponseDto, Boolean>> =
        fetchWithCache("home", HomeResponseDto.serializer(), forceRefresh) {
            api.getHome().let { home ->
                home.copy(
                    eventos = EventScheduleResolver.filterAndSortActiveEvents(home.eventos)
                )
            }
        }

    /**
     * Page and raw query form the key, e.g. page 2 with query "rock" gives musica_2_rock; stations
     * are sorted before caching.
     */
    suspend fun getMusicaNica(page: Int = 1, query: String = "", forceRefresh: Boolean = false): Result<Pair<MusicaNicaResponseDto, Boolean>> =
        fetchWithCache("musica_${page}_$query", MusicaNicaResponseDto.serializer(), forceRefresh) {
            api.getMusicaNica(page, query).let { response ->
                response.copy(stations = MusicCatalogSorter.sortStations(response.stations))
            }
        }

    /**
     * Without a login the protected cache is cleared and a failure returned with no network call.
     * The query is trimmed, so " jazz " and "jazz" share the key musica_tracks_1_30_jazz with
     * default paging. Tracks are de-duplicated by trackKey, or by audioUrl when trackKey is blank,
     * keeping the first of each, then sorted. Offline fallback is allowed only while still logged
     * in.
     */
    suspend fun getAllMusicaTracks(page: Int = 1, limit: Int = 30, query: String = "", forceRefresh: Boolean = false): Result<Pair<AllTracksResponseDto, Boolean>> {
        if (!session.isLoggedIn()) {
            clearProtectedMusicCache()
            return Result.failure(IllegalStateException("Inicia sesión para explorar toda la música."))
        }

        val normalizedQuery = query.trim()
        val result = fetchWithCache(
            "${PROTECTED_TRACKS_CACHE_PREFIX}${page}_${limit}_${normalizedQuery}",
            AllTracksResponseDto.serializer(),
            forceRefresh,
            allowOfflineFallback = { session.isLoggedIn() }
        ) {
            api.getAllMusicaTracks(page, limit, normalizedQuery).let { response ->
                response.copy(
                    tracks = response.tracks
                        .distinctBy { it.trackKey.ifBlank { it.audioUrl } }
                        .let(MusicCatalogSorter::sortTracks)
                )
            }
        }

        // Login is checked again because the session may end while the fetch runs; a result
        // obtained then is discarded and the protected cache cleared.
        return if (session.isLoggedIn()) {
            result
        } else {
            clearProtectedMusicCache()
            Result.failure(IllegalStateException("Tu sesión expiró. Inicia sesión nuevamente."))
        }
    }

    /**
     * Removes every cached key starting with the protected prefix, covering all pages, limits and
     * queries.
     */
    suspend fun clearProtectedMusicCache() {
        withContext(Dispatchers.IO) {
            db.cacheDao().clearByPrefix(PROTECTED_TRACKS_CACHE_PREFIX)
        }
    }

    suspend fun getMusicaNicaDetail(id: Int, forceRefresh: Boolean = false): Result<Pair<StationDto, Boolean>> =
        fetchWithCache("musica_detail_$id", StationDto.serializer(), forceRefresh) {
            api.getMusicaNicaDetail(id).let { station ->
                station.copy(tracks = MusicCatalogSorter.sortTracks(station.tracks))
            }
        }

    /**
     * Gallery pages are cached per page number without further processing.
     */
    suspend fun getGalerias(page: Int = 1, forceRefresh: Boolean = false): Result<Pair<GaleriasResponseDto, Boolean>> =
        fetchWithCache("galerias_$page", GaleriasResponseDto.serializer(), forceRefresh) {
            api.getGalerias(page)
        }

    suspend fun getGaleriaDetail(id: Int, forceRefresh: Boolean = false): Result<Pair<GalleryDetailDto, Boolean>> =
        fetchWithCache("galeria_detail_$id", GalleryDetailDto.serializer(), forceRefresh) {
            api.getGaleriaDetail(id)
        }

    /**
     * When items is empty, upcoming and finished are merged as the source. The cached response
     * puts the active events in both the first and third constructor positions, with an empty list
     * in the second.
     */
    suspend fun getEventos(forceRefresh: Boolean = false): Result<Pair<EventosResponseDto, Boolean>> =
        fetchWithCache("eventos", EventosResponseDto.serializer(), forceRefresh) {
            api.getEventos().let { response ->
                val source = response.items.ifEmpty { response.upcoming + response.finished }
                val active = EventScheduleResolver.filterAndSortActiveEvents(source)
                EventosResponseDto(
                    active,
                    emptyList(),
                    active
                )
            }
        }

    suspend fun getEventoDetail(id: Int, forceRefresh: Boolean = false): Result<Pair<EventDto, Boolean>> =
        fetchWithCache("evento_detail_$id", EventDto.serializer(), forceRefresh) {
            val raw = api.getEventoDetail(id)
            // The enrichment runs on the IO dispatcher, and its result rather than the raw API
            // event is what gets cached.
            withContext(Dispatchers.IO) {
                EventScheduleResolver.enrichSingleEventFromWeb(raw)
            }
        }

    suspend fun getBlog(page: Int = 1, category: Int = 0, query: String = "", forceRefresh: Boolean = false): Result<Pair<BlogResponseDto, Boolean>> =
        fetchWithCache("blog_${page}_${category}_$query", BlogResponseDto.serializer(), forceRefresh) {
            api.getBlog(page, category, query)
        }

    suspend fun getBlogDetail(id: Int, forceRefresh: Boolean = false): Result<Pair<BlogDetailDto, Boolean>> =
        fetchWithCache("blog_detail_$id", BlogDetailDto.serializer(), forceRefresh) {
            api.getBlogDetail(id)
        }

    /**
     * Not cached and no offline fallback; only the single retry of executeWithRetry applies, and
     * errors reach the caller.
     */
    suspend fun search(query: String): SearchResponseDto = executeWithRetry { api.search(query) }

    /**
     * Clears only the cache DAO, protected tracks included; history and favorites use other DAOs
     * and are kept.
     */
    suspend fun clearContentCacheOnly() {
        withContext(Dispatchers.IO) {
            db.cacheDao().clearAll()
        }
    }

    /**
     * "" when the link resolves to no route; callers then open it as a web page.
     */
    suspend fun resolveInternalRoute(rawUrl: String): String = withContext(Dispatchers.IO) {
        return@withContext resolveInternalRouteBody(rawUrl).orEmpty()
    }

    /**
     * Order: an empty path or "inicio" gives "inicio"; a single known section segment gives that
     * section; otherwise the last segment is used as a slug, matched first against search results,
     * then looked up by slug over HTTP. Returns null when nothing matches or the URL cannot be
     * parsed.
     */
    private suspend fun resolveInternalRouteBody(rawUrl: String): String? = withContext(Dispatchers.IO) {
        val parsed = runCatching { Uri.parse(rawUrl) }.getOrNull() ?: return@withContext null
        // A path of "/Eventos/Misa-Domingo/" becomes "eventos/misa-domingo".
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

        // For eventos/misa-domingo, slug is misa-domingo and basePath is eventos; for a single
        // unknown segment both are that segment.
        val slug = segments.lastOrNull().orEmpty()
        val basePath = segments.firstOrNull().orEmpty()

        // 1) Resolver por slug exacto usando search nativo de WP.
        val searchQuery = slug.replace('-', ' ').trim()
        if (searchQuery.length >= 2) {
            // A failed search is swallowed so the slug lookup below still runs.
            val search = runCatching { api.search(searchQuery) }.getOrNull()
            if (search != null) {
                // An item matches when its slug equals the slug ignoring case, or its url without
                // a trailing slash ends in "/slug". The type implied by basePath is tried first;
                // then every type is tried in the order events, stations, galleries, blog.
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
            // Picks the REST collection from basePath: events, playlists, or posts for anything
            // else.
            val endpoint = NetworkModule.siteUrl(when (basePath) {
                "eventos", "evento" -> "https://music-site.example/wp-json/wp/v2/wem_event?slug=${Uri.encode(slug)}&_fields=id"
                "station", "musica-nica" -> "https://music-site.example/wp-json/wp/v2/sr_playlist?slug=${Uri.encode(slug)}&_fields=id"
                else -> "https://music-site.example/wp-json/wp/v2/posts?slug=${Uri.encode(slug)}&_fields=id,categories"
            })

            // Any exception, non-success status or body without a numeric id yields null; when the
            // body holds several ids the first match wins.
            val id = runCatching {
                val request = Request.Builder().url(endpoint).get().build()
                NetworkModule.publicHttpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@runCatching null
                    val body = response.body?.string().orEmpty()
                    Regex("\"id\"\\s*:\\s*(\\d+)").find(body)?.groupValues?.getOrNull(1)?.toIntOrNull()
                }
            }.getOrNull()

            if (id != null && id > 0) {
                return@withContext when {
                    basePath == "eventos" || basePath == "evento" -> "eventos/$id"
                    basePath == "station" || basePath == "musica-nica" -> "musica_nica/$id"
                    // For the posts lookup, a slug containing galeria routes to the gallery screen
                    // and any other slug to the blog.
                    slug.contains("galeria") -> "galeria/$id"
                    else -> "blog/$id"
                }
            }
        }

        null
    }

    /**
     * The history row is written before the analytics call, and analytics exceptions are ignored,
     * so history is kept even offline.
     */
    suspend fun recordHistory(type: String, id: Int, title: String, image: String, url: String, section: String) {
        db.historyDao().upsert(HistoryEntity(type, id, title, image, url, System.currentTimeMillis()))

        // Enviar seguimiento analítico al servidor
        try {
            api.trackActivity(ActivityTrackRequest(
                session.getOrCreateDeviceUuid(),
                section,
                type,
                id,
                title,
                session.getSessionId()
            ))
        } catch (_: Exception) { /* fallo silencioso en analitica */ }
    }

    suspend fun getHistory(): List<HistoryEntity> {
        return db.historyDao().getRecent()
    }

    suspend fun getFavorites(): List<FavoriteEntity> {
        return db.favoritesDao().getAll()
    }

    /**
     * Flips the local favorite and returns the new state, true when added. The server sync runs
     * only when logged in and its errors are ignored, so the local change stands even if sync
     * fails.
     */
    suspend fun toggleFavorite(type: String, id: Int, title: String, image: String, url: String): Boolean {
        val dao = db.favoritesDao()
        val current = dao.isFavorite(type, id)
        if (current) {
            dao.delete(type, id)
        } else {
            dao.insert(FavoriteEntity(type, id, title, image, url, System.currentTimeMillis()))
        }

        // Sincronizar con el servidor si hay una sesion de usuario activa
        if (session.isLoggedIn()) {
            try {
                api.toggleFavorite(FavoriteItemDto(type, id, title, image, url))
            } catch (_: Exception) {}
        }
        return !current
    }

    companion object {
        /**
         * Used both to build the protected track keys and to clear them, so the two stay in step
         * only through this one value.
         */
        private const val PROTECTED_TRACKS_CACHE_PREFIX = "musica_tracks_"
    }
}
