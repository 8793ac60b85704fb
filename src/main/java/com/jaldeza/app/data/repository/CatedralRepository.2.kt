package com.jaldeza.app.data.repository

import com.jaldeza.app.audio.MusicCatalogSorter
import com.jaldeza.app.data.local.CacheEntity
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
import retrofit2.HttpException
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

class CatedralRepository(
    private val api: CatedralApiService,
    private val db: CatedralDatabase,
    val session: SessionManager
) {
    private val json: Json = NetworkModule.json

    /**
     * One shared fetch per key. Every caller with the same key awaits the same Deferred, and the
     * entry is removed once that fetch finishes.
     */
    private val inFlight = ConcurrentHashMap<String, Deferred<FetchOutcome>>()
    private val inFlightLock = Any()

    /**
     * Makes at most two attempts, 350 ms apart. It retries only on IOException or HTTP 502, 503 or
     * 504; any other error is rethrown at once.
     */
    private suspend fun <T> executeWithRetry(block: suspend () -> T): T {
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
     * Success holds Any because one map serves every DTO type. Each cache key must therefore
     * always be used with the same T, or the cast in toTypedResult fails.
     */
    private sealed class FetchOutcome {
        /**
         * isOffline is true only when the data came from the stale cache after a failed network
         * call.
         */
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
     * Always tries the network first; the cache is read only when the remote call fails. The
     * Boolean in the result is isOffline.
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

        // Fast path without the lock. The check below is repeated under inFlightLock so two
        // callers cannot both start a fetch.
        inFlight[outcomeKey]?.let { existing ->
            return existing.await().toTypedResult()
        }

        return coroutineScope {
            val outcomeDeferred = synchronized(inFlightLock) {
                inFlight[outcomeKey] ?: async {
                    try {
                        val fresh = executeWithRetry { remoteCall() }
                        val encodedFresh = json.encodeToString(serializer, fresh)

                        withContext(Dispatchers.IO) {
                            // Stored under cacheKey, not outcomeKey, so forced and normal fetches
                            // share one cached copy.
                            db.cacheDao().upsert(CacheEntity(cacheKey, encodedFresh, System.currentTimeMillis()))
                        }

                        FetchOutcome.Success(fresh, false)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Throwable) {
                        // Evaluated at failure time, so it reflects the login state after the
                        // attempts, not when the fetch began.
                        if (!allowOfflineFallback()) {
                            FetchOutcome.Failure(error)
                        } else {
                            val stale = withContext(Dispatchers.IO) {
                                db.cacheDao().getAny(cacheKey)
                            }
                            if (stale != null) {
                                // If the cached JSON no longer decodes, the caller sees the
                                // original network error, not the decode error.
                                runCatching { json.decodeFromString(serializer, stale.data) }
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
                        synchronized(inFlightLock) {
                            inFlight.remove(outcomeKey)
                        }
                    }
                }.also {
                    inFlight[outcomeKey] = it
                }
            }

            outcomeDeferred.await().toTypedResult()
        }
    }

    suspend fun getHome(forceRefresh: Boolean = false): Result<Pair<HomeResponseDto, Boolean>> =
        fetchWithCache("home", HomeResponseDto.serializer(), forceRefresh) {
            // Events are filtered before caching. An offline fallback returns the list as it was
            // filtered when it was cached.
            api.getHome().let { home ->
                home.copy(
                    eventos = EventScheduleResolver.filterAndSortActiveEvents(home.eventos)
                )
            }
        }

    /**
     * page is an Int, so these keys never start with PROTECTED_TRACKS_CACHE_PREFIX and survive
     * clearProtectedMusicCache.
     */
    suspend fun getMusicaNica(page: Int = 1, q: String = "", forceRefresh: Boolean = false): Result<Pair<MusicaNicaResponseDto, Boolean>> =
        fetchWithCache("musica_${page}_$q", MusicaNicaResponseDto.serializer(), forceRefresh) {
            api.getMusicaNica(page, q).let { response ->
                response.copy(stations = MusicCatalogSorter.sortStations(response.stations))
            }
        }

    suspend fun getAllMusicaTracks(page: Int = 1, perPage: Int = 30, q: String = "", forceRefresh: Boolean = false): Result<Pair<AllTracksResponseDto, Boolean>> {
        if (!session.isLoggedIn()) {
            clearProtectedMusicCache()
            return Result.failure(IllegalStateException("Inicia sesión para explorar toda la música."))
        }

        // Trimming makes " rock" and "rock" share a key, e.g. "musica_tracks_2_30_rock".
        val normalizedQuery = q.trim()
        val result = fetchWithCache(
            "${PROTECTED_TRACKS_CACHE_PREFIX}${page}_${perPage}_${normalizedQuery}",
            AllTracksResponseDto.serializer(),
            forceRefresh,
            allowOfflineFallback = { session.isLoggedIn() }
        ) {
            api.getAllMusicaTracks(page, perPage, normalizedQuery).let { response ->
                response.copy(
                    tracks = response.tracks
                        .distinctBy { it.trackKey.ifBlank { it.audioUrl } }
                        .let(MusicCatalogSorter::sortTracks)
                )
            }
        }

        // Login is checked again after the fetch. If the session ended meanwhile, the result is
        // dropped and the protected cache is cleared.
        return if (session.isLoggedIn()) {
            result
        } else {
            clearProtectedMusicCache()
            Result.failure(IllegalStateException("Tu sesión expiró. Inicia sesión nuevamente."))
        }
    }

    suspend fun clearProtectedMusicCache() {
        withContext(Dispatchers.IO) {
            val dao = db.cacheDao()
            dao.clearByPrefix(PROTECTED_TRACKS_CACHE_PREFIX)
        }
    }

    suspend fun getMusicaNicaDetail(id: Int, forceRefresh: Boolean = false): Result<Pair<StationDto, Boolean>> =
        fetchWithCache("musica_detail_$id", StationDto.serializer(), forceRefresh) {
            api.getMusicaNicaDetail(id).let { station ->
                station.copy(tracks = MusicCatalogSorter.sortTracks(station.tracks))
            }
        }

    suspend fun getGalerias(page: Int = 1, forceRefresh: Boolean = false): Result<Pair<GaleriasResponseDto, Boolean>> =
        fetchWithCache("galerias_$page", GaleriasResponseDto.serializer(), forceRefresh) {
            api.getGalerias(page)
        }

    suspend fun getGaleriaDetail(id: Int, forceRefresh: Boolean = false): Result<Pair<GalleryDetailDto, Boolean>> =
        fetchWithCache("galeria_detail_$id", GalleryDetailDto.serializer(), forceRefresh) {
            api.getGaleriaDetail(id)
        }

    suspend fun getEventos(forceRefresh: Boolean = false): Result<Pair<EventosResponseDto, Boolean>> =
        fetchWithCache("eventos", EventosResponseDto.serializer(), forceRefresh) {
            api.getEventos().let { response ->
                val source = response.items.ifEmpty { response.upcoming + response.finished }
                val active = EventScheduleResolver.filterAndSortActiveEvents(source)
                // The active list fills both the first and third fields, and the second is always
                // empty.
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
            withContext(Dispatchers.IO) {
                eventoDetailEnrichment(raw)
            }
        }

    suspend fun getBlog(page: Int = 1, category: Int = 0, q: String = "", forceRefresh: Boolean = false): Result<Pair<BlogResponseDto, Boolean>> =
        fetchWithCache("blog_${page}_${category}_$q", BlogResponseDto.serializer(), forceRefresh) {
            api.getBlog(page, category, q)
        }

    suspend fun getBlogDetail(id: Int, forceRefresh: Boolean = false): Result<Pair<BlogDetailDto, Boolean>> =
        fetchWithCache("blog_detail_$id", BlogDetailDto.serializer(), forceRefresh) {
            api.getBlogDetail(id)
        }

    /**
     * Not cached and not deduplicated. Errors are thrown after retries rather than wrapped in a
     * Result.
     */
    suspend fun search(query: String): SearchResponseDto = executeWithRetry { api.search(query) }

    /**
     * Clears only the cache table; history and favorites are untouched.
     */
    suspend fun clearContentCacheOnly() {
        withContext(Dispatchers.IO) {
            db.cacheDao().clearAll()
        }
    }

    suspend fun resolveInternalRoute(rawUrl: String): String = withContext(Dispatchers.IO) {
        return@withContext resolveInternalRouteBody(rawUrl, this@CatedralRepository)
    }

    suspend fun recordHistory(type: String, id: Int, title: String, image: String, url: String, section: String) {
        val dao = db.historyDao()
        // The local write happens first and is outside the try, so a database error still
        // propagates.
        dao.upsert(HistoryEntity(type, id, title, image, url, System.currentTimeMillis()))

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

    suspend fun toggleFavorite(type: String, id: Int, title: String, image: String, url: String): Boolean {
        val dao = db.favoritesDao()
        // The local state is toggled before the server call. A server failure is swallowed and
        // does not revert it.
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
        // Returns the new state: true means the item is now a favorite.
        return !current
    }

    companion object {
        private const val PROTECTED_TRACKS_CACHE_PREFIX = "musica_tracks_"
    }
}
