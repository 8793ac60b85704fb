/*
 * Holds the screen state for the app's content sections (home, music, galleries, events, blog, the
 * signed-in full track catalogue, favourites and history) and loads each through the repository
 * into a private-or-internal MutableStateFlow that is exposed read-only. Every list loader follows
 * one pattern. A first-page load records the active filter, sets the loading or refreshing flags,
 * and replaces the whole state on success. A load-more call appends a deduplicated next page and
 * drops the answer if the filter changed meanwhile. The catalogue is gated on the session: it
 * loads on sign-in, and every request re-checks the session after it returns. Login, registration
 * and logout go straight to the API service, save or clear the session in the repository, and then
 * ask the optional notification manager to register the device.
 */
package com.jaldeza.app.ui.viewmodel

import android.util.Patterns
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jaldeza.app.CatedralApplication
import com.jaldeza.app.audio.AudioPlayerManager
import com.jaldeza.app.audio.MusicCatalogSorter
import com.jaldeza.app.audio.toQueueTrack
import com.jaldeza.app.data.local.FavoriteEntity
import com.jaldeza.app.data.local.HistoryEntity
import com.jaldeza.app.data.remote.AuthErrorParser
import com.jaldeza.app.data.remote.CatedralApiService
import com.jaldeza.app.data.remote.dto.AllTracksResponseDto
import com.jaldeza.app.data.remote.dto.AuthResponseDto
import com.jaldeza.app.data.remote.dto.BlogDetailDto
import com.jaldeza.app.data.remote.dto.BlogResponseDto
import com.jaldeza.app.data.remote.dto.EventDto
import com.jaldeza.app.data.remote.dto.EventosResponseDto
import com.jaldeza.app.data.remote.dto.GaleriasResponseDto
import com.jaldeza.app.data.remote.dto.GalleryDetailDto
import com.jaldeza.app.data.remote.dto.HomeResponseDto
import com.jaldeza.app.data.remote.dto.LoginRequest
import com.jaldeza.app.data.remote.dto.LogoutRequest
import com.jaldeza.app.data.remote.dto.MusicaNicaResponseDto
import com.jaldeza.app.data.remote.dto.RegisterRequest
import com.jaldeza.app.data.remote.dto.SearchResponseDto
import com.jaldeza.app.data.remote.dto.StationDto
import com.jaldeza.app.data.remote.dto.UserDto
import com.jaldeza.app.data.repository.CatedralRepository
import com.jaldeza.app.notifications.DirectNotificationSyncManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * When notificationSyncManager is null, every registerDevice call below is skipped through the
 * safe call, so authentication still works without notifications.
 */
class MainViewModel(
    internal val repo: CatedralRepository,
    private val api: CatedralApiService,
    internal val notificationSyncManager: DirectNotificationSyncManager? = null
) : ViewModel() {
    /**
     * The mutable flows are internal rather than private, so other code in the module that
     * receives this view model can publish to them; screens only see the read-only flows.
     */
    internal val _home = MutableStateFlow(UiState<HomeResponseDto>())
    val home: StateFlow<UiState<HomeResponseDto>> = _home.asStateFlow()

    internal val _musica = MutableStateFlow(UiState<MusicaNicaResponseDto>())
    val musica: StateFlow<UiState<MusicaNicaResponseDto>> = _musica.asStateFlow()

    internal val _galerias = MutableStateFlow(UiState<GaleriasResponseDto>())
    val galerias: StateFlow<UiState<GaleriasResponseDto>> = _galerias.asStateFlow()

    internal val _eventos = MutableStateFlow(UiState<EventosResponseDto>())
    val eventos: StateFlow<UiState<EventosResponseDto>> = _eventos.asStateFlow()

    internal val _blog = MutableStateFlow(UiState<BlogResponseDto>())
    val blog: StateFlow<UiState<BlogResponseDto>> = _blog.asStateFlow()

    private val _favorites = MutableStateFlow<List<FavoriteEntity>>(emptyList())
    val favorites: StateFlow<List<FavoriteEntity>> = _favorites.asStateFlow()

    private val _history = MutableStateFlow<List<HistoryEntity>>(emptyList())
    val history: StateFlow<List<HistoryEntity>> = _history.asStateFlow()

    /**
     * Read straight from the session's flow, so it changes whenever the session is saved or
     * cleared.
     */
    val isLoggedIn: StateFlow<Boolean> = repo.session.isLoggedInFlow()

    // All Tracks
    internal val _allTracks = MutableStateFlow(UiState<AllTracksResponseDto>(loading = false))
    /**
     * The catalogue starts with loading set to false on the line above because nothing fetches it
     * until a signed-in state is observed.
     */
    val allTracks: StateFlow<UiState<AllTracksResponseDto>> = _allTracks.asStateFlow()

    /**
     * These hold the filters of the latest first-page request. Responses compare their own filter
     * against them, and load-more calls reuse them.
     */
    internal var activeBlogQuery = ""
    internal var activeMusicaQuery = ""
    internal var activeAllTracksQuery = ""
    internal var activeBlogCategory = 0
    /**
     * Background job that appends the catalogue's remaining pages to the player queue. It is
     * cancelled when the catalogue query changes or a new play-all starts, so pages of an old
     * query never join the queue.
     */
    internal var catalogQueueJob: Job? = null

    /**
     * Each loader launches its own coroutine, so these calls return at once and the fetches run
     * concurrently.
     */
    init {
        loadHome()
        loadMusicaNica()
        loadGalerias()
        loadEventos()
        loadBlog()
        refreshLocalLists()
        // Observar cambios de sesión para cargar all-tracks cuando se loguea
        viewModelScope.launch {
            // Login loads the full catalog and logout clears it (and its cache), so it never shows
            // while signed out.
            repo.session.isLoggedInFlow().collect { loggedIn ->
                if (loggedIn) {
                    // Runs for every true value the session flow emits, using the last catalogue
                    // query.
                    loadAllMusicaTracks()
                } else {
                    LoginStateCollector(this@MainViewModel).emit(loggedIn)
                }
            }
        }
        // A later sign-in or sign-out registers the device again and re-syncs its notifications.
        viewModelScope.launch {
            // drop(1) skips the value present when collection starts, so the action runs only on a
            // later change of session state, not at launch.
            repo.session.isLoggedInFlow().drop(1).collect { LoginSyncAction(this@MainViewModel).execute() }
        }
    }

    /**
     * The spinner shows only when there is no data yet, and isRefreshing only when forced with
     * data on screen. A silent reload over existing data sets neither. On failure the old data
     * stays and only the error is set.
     */
    fun loadHome(forceRefresh: Boolean = false) = viewModelScope.launch {
        _home.value = _home.value.copy(loading = _home.value.data == null, isRefreshing = forceRefresh && _home.value.data != null, error = null)
        repo.getHome(forceRefresh).onSuccess { (data, offline) ->
            _home.value = UiState(loading = false, isRefreshing = false, data = data, isOfflineCache = offline)
        }.onFailure { error ->
            _home.value = _home.value.copy(loading = false, isRefreshing = false, error = error.message)
        }
    }

    /**
     * Unlike home, loading is true for any non-forced call even with data shown. For example, data
     * present with forceRefresh true gives loading false and isRefreshing true, while forceRefresh
     * false gives loading true and isRefreshing false.
     */
    fun loadMusicaNica(query: String = activeMusicaQuery, forceRefresh: Boolean = false) = viewModelScope.launch {
        // Recorded before the request suspends, so a newer call overwrites it and the older answer
        // fails the comparison below.
        activeMusicaQuery = query
        _musica.value = _musica.value.copy(
            loading = _musica.value.data == null || !forceRefresh,
            isRefreshing = forceRefresh && _musica.value.data != null,
            error = null
        )
        repo.getMusicaNica(page = 1, query = query, forceRefresh = forceRefresh).onSuccess { (data, offline) ->
            // An answer for a query that has since been replaced is dropped.
            if (query != activeMusicaQuery) return@launch
            // A full replacement also resets loadingMore and drops any earlier error.
            _musica.value = UiState(loading = false, isRefreshing = false, data = data, isOfflineCache = offline)
        }.onFailure { error ->
            if (query != activeMusicaQuery) return@launch
            _musica.value = _musica.value.copy(loading = false, isRefreshing = false, error = error.message)
        }
    }

    fun loadMoreMusicaNica() = viewModelScope.launch {
        val current = _musica.value
        val data = current.data ?: return@launch
        // Stops when there is no first page, a page is already in flight, or the last page is
        // reached. For example, page 3 of 3 makes no request.
        if (current.loadingMore || data.pagination.page >= data.pagination.totalPages) return@launch
        // As with the catalogue, a page that arrives after the query changed is dropped.
        val querySnapshot = activeMusicaQuery
        // Setting loadingMore is what makes a second call return at the guard above while this one
        // runs.
        _musica.value = current.copy(loadingMore = true)
        repo.getMusicaNica(page = data.pagination.page + 1, query = querySnapshot).onSuccess { (nextPage, offline) ->
            if (querySnapshot != activeMusicaQuery) return@launch
            // distinctBy keeps the first occurrence, so a station repeated on the new page keeps
            // its earlier entry. The merged list is then re-sorted as a whole.
            val mergedStations = data.stations + nextPage.stations
            // Pagination comes from nextPage, which advances the page counter. bandNews is kept
            // from the first page.
            _musica.value = _musica.value.copy(
                loadingMore = false,
                data = nextPage.copy(stations = MusicCatalogSorter.sortStations(mergedStations.distinctBy { it.id }), bandNews = data.bandNews),
                isOfflineCache = offline
            )
        }.onFailure {
            // A failed extra page sets no error and keeps the loaded data, so a later call can
            // retry the same page.
            _musica.value = _musica.value.copy(loadingMore = false)
        }
    }

    fun loadAllMusicaTracks(query: String = activeAllTracksQuery, forceRefresh: Boolean = false) = viewModelScope.launch {
        // Signed out, the catalogue is reset to an empty, idle state instead of requesting.
        if (!repo.session.isLoggedIn()) {
            _allTracks.value = UiState(loading = false, data = null, error = null)
            return@launch
        }
        // The comparison is on trimmed text, so "rock " after "rock" counts as the same query. It
        // does not cancel the queue job, and the cached page is kept.
        val queryChanged = query.trim() != activeAllTracksQuery.trim()
        activeAllTracksQuery = query
        // The running queue job appends pages of the old query, so it is stopped.
        if (queryChanged) catalogQueueJob?.cancel()
        // After a query change the old page does not count as cached, so the full loading state
        // shows instead of the refresh indicator.
        val hasCachedPage = _allTracks.value.data != null && !queryChanged
        _allTracks.value = _allTracks.value.copy(
            loading = !hasCachedPage || !forceRefresh,
            isRefreshing = forceRefresh && hasCachedPage,
            loadingMore = false,
            error = null
        )
        // Always page 1, 30 tracks. Load-more uses the same limit so the page numbers line up.
        repo.getAllMusicaTracks(page = 1, limit = 30, query = query, forceRefresh = forceRefresh).onSuccess { (data, offline) ->
            if (!repo.session.isLoggedIn()) {
                _allTracks.value = UiState(loading = false, data = null, error = null)
                return@launch
            }
            // An answer for a query that has since been replaced is dropped.
            if (query != activeAllTracksQuery) return@launch
            _allTracks.value = UiState(loading = false, isRefreshing = false, data = data, isOfflineCache = offline)
        }.onFailure { error ->
            if (!repo.session.isLoggedIn()) {
                _allTracks.value = UiState(loading = false, data = null, error = null)
                return@launch
            }
            if (query != activeAllTracksQuery) return@launch
            _allTracks.value = _allTracks.value.copy(loading = false, isRefreshing = false, error = error.message)
        }
    }

    /**
     * Same guards as the music load-more, with an extra session check at the start and again after
     * the response.
     */
    fun loadMoreAllTracks() = viewModelScope.launch {
        if (!repo.session.isLoggedIn()) return@launch
        val current = _allTracks.value
        val data = current.data ?: return@launch
        if (current.loadingMore || data.pagination.page >= data.pagination.totalPages) return@launch
        val querySnapshot = activeAllTracksQuery
        _allTracks.value = current.copy(loadingMore = true)
        repo.getAllMusicaTracks(page = data.pagination.page + 1, limit = 30, query = querySnapshot).onSuccess { (nextPage, offline) ->
            if (!repo.session.isLoggedIn() || querySnapshot != activeAllTracksQuery) return@launch
            _allTracks.value = _allTracks.value.copy(
                loadingMore = false,
                data = nextPage.copy(tracks = MusicCatalogSorter.sortTracks((data.tracks + nextPage.tracks).distinctBy { it.trackKey.ifBlank { it.audioUrl } })),
                isOfflineCache = offline
            )
        }.onFailure {
            _allTracks.value = _allTracks.value.copy(loadingMore = false)
        }
    }

    /**
     * Builds a player queue from the loaded catalogue, starts it at once, and then queues the
     * remaining pages in the background.
     */
    fun playAllMusicCatalog(
        audioPlayer: AudioPlayerManager,
        startIndex: Int,
        shuffleMode: Boolean? = null,
        forceReplaceQueue: Boolean = false
    ) {
        if (!repo.session.isLoggedIn()) return
        val snapshot = _allTracks.value.data ?: return
        // Tracks without an audio URL are dropped first. startIndex and fallbackIndex are
        // therefore positions in this filtered list, not in the loaded track list.
        val queue = snapshot.tracks.filter { it.audioUrl.isNotBlank() }.mapIndexed { index, track ->
            track.toQueueTrack(fallbackIndex = index)
        }
        if (queue.isEmpty()) return
        // A negative start with shuffle on picks a random track. Otherwise the index is clamped:
        // -1 with shuffle off gives 0, and 50 on a 30-track queue gives 29.
        val resolvedStart = when {
            startIndex < 0 && shuffleMode == true -> queue.indices.random()
            else -> startIndex.coerceIn(0, queue.lastIndex)
        }
        audioPlayer.playQueue(queue, resolvedStart, shuffleMode = shuffleMode, forceReplaceQueue = forceReplaceQueue)

        // Cargar en background las páginas restantes del catálogo y añadirlas a la cola.
        if (snapshot.pagination.page < snapshot.pagination.totalPages) {
            // The query, next page and total are captured now, so the background loop works from
            // the snapshot that built this queue.
            val querySnapshot = activeAllTracksQuery
            val nextPage = snapshot.pagination.page + 1
            val totalPages = snapshot.pagination.totalPages
            // Only one queue-filling job runs at a time, and a new play-all replaces the previous
            // one.
            catalogQueueJob?.cancel()
            catalogQueueJob = viewModelScope.launch {
                with(PlayAllMusicCatalogLoop(nextPage, totalPages, this@MainViewModel, querySnapshot, audioPlayer)) { execute() }
            }
        }
    }

    /**
     * Same flag pattern as loadHome, always starting from page 1.
     */
    fun loadGalerias(forceRefresh: Boolean = false) = viewModelScope.launch {
        _galerias.value = _galerias.value.copy(loading = _galerias.value.data == null, isRefreshing = forceRefresh && _galerias.value.data != null, error = null)
        repo.getGalerias(page = 1, forceRefresh = forceRefresh).onSuccess { (data, offline) ->
            _galerias.value = UiState(loading = false, isRefreshing = false, data = data, isOfflineCache = offline)
        }.onFailure { error ->
            _galerias.value = _galerias.value.copy(loading = false, isRefreshing = false, error = error.message)
        }
    }

    /**
     * There is no filter here, so no staleness check is needed. Albums are merged and deduplicated
     * by id without re-sorting.
     */
    fun loadMoreGalerias() = viewModelScope.launch {
        val current = _galerias.value
        val data = current.data ?: return@launch
        if (current.loadingMore || data.pagination.page >= data.pagination.totalPages) return@launch
        _galerias.value = current.copy(loadingMore = true)
        repo.getGalerias(page = data.pagination.page + 1).onSuccess { (nextPage, offline) ->
            _galerias.value = _galerias.value.copy(
                loadingMore = false,
                data = nextPage.copy(albums = (data.albums + nextPage.albums).distinctBy { it.id }),
                isOfflineCache = offline
            )
        }.onFailure {
            _galerias.value = _galerias.value.copy(loadingMore = false)
        }
    }

    /**
     * Events have a single fetch with no paging, using the same flag pattern as home.
     */
    fun loadEventos(forceRefresh: Boolean = false) = viewModelScope.launch {
        _eventos.value = _eventos.value.copy(loading = _eventos.value.data == null, isRefreshing = forceRefresh && _eventos.value.data != null, error = null)
        repo.getEventos(forceRefresh).onSuccess { (data, offline) ->
            _eventos.value = UiState(loading = false, isRefreshing = false, data = data, isOfflineCache = offline)
        }.onFailure { error ->
            _eventos.value = _eventos.value.copy(loading = false, isRefreshing = false, error = error.message)
        }
    }

    /**
     * Both the category and the query are recorded, and a response is kept only if both still
     * match.
     */
    fun loadBlog(category: Int = activeBlogCategory, query: String = activeBlogQuery, forceRefresh: Boolean = false) = viewModelScope.launch {
        activeBlogCategory = category
        activeBlogQuery = query
        _blog.value = _blog.value.copy(
            loading = _blog.value.data == null || !forceRefresh,
            isRefreshing = forceRefresh && _blog.value.data != null,
            error = null
        )
        repo.getBlog(page = 1, category = category, query = query, forceRefresh = forceRefresh).onSuccess { (data, offline) ->
            // An answer for a filter that has since been replaced is dropped.
            if (category != activeBlogCategory || query != activeBlogQuery) return@launch
            _blog.value = UiState(loading = false, isRefreshing = false, data = data, isOfflineCache = offline)
        }.onFailure { error ->
            if (category != activeBlogCategory || query != activeBlogQuery) return@launch
            _blog.value = _blog.value.copy(loading = false, isRefreshing = false, error = error.message)
        }
    }

    fun loadMoreBlog() = viewModelScope.launch {
        val current = _blog.value
        val data = current.data ?: return@launch
        if (current.loadingMore || data.pagination.page >= data.pagination.totalPages) return@launch
        // A page that arrives after the category or query changed is dropped.
        val categorySnapshot = activeBlogCategory
        val querySnapshot = activeBlogQuery
        _blog.value = current.copy(loadingMore = true)
        repo.getBlog(page = data.pagination.page + 1, category = categorySnapshot, query = querySnapshot).onSuccess { (nextPage, offline) ->
            if (categorySnapshot != activeBlogCategory || querySnapshot != activeBlogQuery) return@launch
            _blog.value = _blog.value.copy(
                loadingMore = false,
                data = nextPage.copy(posts = (data.posts + nextPage.posts).distinctBy { it.id }, categories = if (nextPage.categories.isEmpty()) data.categories else nextPage.categories),
                isOfflineCache = offline
            )
        }.onFailure {
            _blog.value = _blog.value.copy(loadingMore = false)
        }
    }

    /**
     * The caches are cleared before refetching, then the sections are fetched in parallel and each
     * one that loads is published. The result fails only when all of them fail.
     */
    suspend fun refreshContentAndClearCache(app: CatedralApplication): Result<Unit> = try {
        // The content and image caches are cleared first, so the refetch cannot be served from
        // them.
        repo.clearContentCacheOnly()
        app.clearImageCacheOnly()
        val results = refreshContentResults()
        // none is also true for an empty result list, which is then reported as a failure.
        if (results.none { it }) {
            Result.failure(Exception("No se pudo conectar con JaldeZa.com para actualizar el contenido."))
        } else {
            Result.success(Unit)
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Result.failure(error)
    }

    /**
     * Each call builds a fresh action bound to this view model and returns its Boolean outcome.
     */
    internal suspend fun refreshHomeSection(): Boolean = RefreshHomeAction(this).execute()
    internal suspend fun refreshMusicaSection(): Boolean = RefreshMusicaAction(this).execute()
    internal suspend fun refreshGaleriasSection(): Boolean = RefreshGaleriasAction(this).execute()

    /**
     * Favourites are read before history, one after the other in a single coroutine.
     */
    fun refreshLocalLists() = viewModelScope.launch {
        _favorites.value = repo.getFavorites()
        _history.value = repo.getHistory()
    }

    /**
     * After the toggle the full list is reread from the repository rather than patched in memory.
     * trackView does the same for history.
     */
    fun toggleFavorite(type: String, id: Int, title: String, image: String, url: String) = viewModelScope.launch {
        repo.toggleFavorite(type, id, title, image, url)
        _favorites.value = repo.getFavorites()
    }

    fun trackView(type: String, id: Int, title: String, image: String, url: String, section: String) = viewModelScope.launch {
        repo.recordHistory(type, id, title, image, url, section)
        _history.value = repo.getHistory()
    }

    /**
     * Returns the DTO unwrapped, not a Result, so any failure in the repository reaches the caller
     * as a thrown exception.
     */
    suspend fun searchAll(query: String): SearchResponseDto = repo.search(query)

    /**
     * These pass through the repository's pair unchanged. The list loaders destructure the same
     * shape as data and offline flag.
     */
    suspend fun getGaleriaDetail(id: Int, forceRefresh: Boolean = false): Result<Pair<GalleryDetailDto, Boolean>> = repo.getGaleriaDetail(id, forceRefresh = forceRefresh)
    suspend fun getBlogDetail(id: Int, forceRefresh: Boolean = false): Result<Pair<BlogDetailDto, Boolean>> = repo.getBlogDetail(id, forceRefresh = forceRefresh)
    suspend fun getMusicaDetail(id: Int, forceRefresh: Boolean = false): Result<Pair<StationDto, Boolean>> = repo.getMusicaNicaDetail(id, forceRefresh = forceRefresh)
    suspend fun getEventoDetail(id: Int, forceRefresh: Boolean = false): Result<Pair<EventDto, Boolean>> = repo.getEventoDetail(id, forceRefresh = forceRefresh)
    suspend fun resolveInternalRoute(url: String): String = repo.resolveInternalRoute(url)

    suspend fun login(email: String, password: String): Result<UserDto> {
        // Only the login name is trimmed. The password is sent as typed and only checked for being
        // blank.
        val cleanLogin = email.trim()
        if (cleanLogin.isBlank() || password.isBlank()) {
            return Result.failure(IllegalArgumentException("Ingresa tu correo o usuario y contraseña."))
        }
        return try {
            val response: AuthResponseDto = api.login(LoginRequest(email = cleanLogin, password = password))
            // The session is saved before the device is registered, so registration runs signed
            // in.
            repo.session.saveSession(response.user, response.tokens)
            AuthErrorParser.logSuccess("auth/login")
            // Launched separately, so login returns without waiting for device registration.
            viewModelScope.launch { notificationSyncManager?.registerDevice("login") }
            Result.success(response.user)
        } catch (error: Exception) {
            // The parsed message becomes the user-facing text, and the original exception is kept
            // as its cause.
            Result.failure(Exception(AuthErrorParser.parseAndLog("auth/login", error), error))
        }
    }

    suspend fun register(name: String, email: String, password: String): Result<UserDto> {
        val cleanName = name.trim()
        val cleanEmail = email.trim()
        // Checks run in order and the first failure is returned: name, then email, then password.
        // For example, " A " trims to "A", which is length 1, and fails.
        if (cleanName.length < 2) {
            return Result.failure(IllegalArgumentException("Ingresa tu nombre completo (mínimo 2 caracteres)."))
        }
        if (cleanEmail.isBlank() || !Patterns.EMAIL_ADDRESS.matcher(cleanEmail).matches()) {
            return Result.failure(IllegalArgumentException("Ingresa un correo electrónico válido."))
        }
        // Password length counts the raw input, spaces included.
        if (password.length < 8) {
            return Result.failure(IllegalArgumentException("La contraseña debe tener al menos 8 caracteres."))
        }
        return try {
            val response: AuthResponseDto = api.register(RegisterRequest(name = cleanName, email = cleanEmail, password = password))
            repo.session.saveSession(response.user, response.tokens)
            AuthErrorParser.logSuccess("auth/register")
            viewModelScope.launch { notificationSyncManager?.registerDevice("register") }
            Result.success(response.user)
        } catch (error: Exception) {
            Result.failure(Exception(AuthErrorParser.parseAndLog("auth/register", error), error))
        }
    }

    /**
     * The server logout is tried, and any error is ignored. The local session is cleared in either
     * case, and the device is registered again as signed out.
     */
    fun logout() = viewModelScope.launch {
        val deviceUuid = repo.session.getOrCreateDeviceUuid()
        try {
            api.logout(LogoutRequest(deviceUuid))
        } catch (_: Exception) {
        }
        repo.session.clearSession()
        notificationSyncManager?.registerDevice("logout")
    }
}
