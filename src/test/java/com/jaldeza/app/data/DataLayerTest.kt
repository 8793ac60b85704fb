/*
 * Each test installs a handler lambda that the per-test dispatcher calls with the request path
 * after the API prefix is stripped. Every request is first appended to seen, so assertions can
 * count and order calls by path. setUp sets catedral.server before NetworkModule.createApiService,
 * so the repository's client targets this server. The repository shares the same SessionManager
 * and in-memory database the tests inspect directly.
 */
package com.jaldeza.app.data

import android.app.Application
import android.content.Context
import androidx.room.Room
import com.jaldeza.app.data.local.CatedralDatabase
import com.jaldeza.app.data.local.SessionManager
import com.jaldeza.app.data.remote.AuthErrorParser
import com.jaldeza.app.data.remote.NetworkModule
import com.jaldeza.app.data.remote.dto.LoginRequest
import com.jaldeza.app.data.remote.dto.RegisterRequest
import com.jaldeza.app.data.remote.dto.TokensDto
import com.jaldeza.app.data.remote.dto.UserDto
import com.jaldeza.app.data.repository.CatedralRepository
import com.jaldeza.app.data.repository.EventScheduleResolver
import java.time.LocalDate
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The repository, session and auth plumbing against a local HTTP server (through the
 * catedral.server setting) and an in-memory Room database. The plain Application keeps
 * CatedralApplication's start-up calls out of these tests.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataLayerTest {

    /**
     * One server per test, so each test starts with an empty request log and a fresh port.
     */
    private val server = MockWebServer()
    private val seen = CopyOnWriteArrayList<RecordedRequest>()
    /**
     * Until a test replaces it, every request gets a 404.
     */
    private var handler: (String, RecordedRequest) -> MockResponse = { _, _ -> json("{}", 404) }
    private lateinit var context: Context
    private lateinit var session: SessionManager
    private lateinit var db: CatedralDatabase
    private lateinit var repo: CatedralRepository
    private val ana = UserDto(1, "Ana", "ana@correo.ni")

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                seen += request
                return handler(path(request), request)
            }
        }
        server.start()
        // Must run before the API service is created at the end of setUp.
        System.setProperty("catedral.server", server.url("/").toString())
        context = RuntimeEnvironment.getApplication()
        session = SessionManager(context)
        // Main-thread queries are allowed because the tests call DAOs inside runBlocking on the
        // test thread.
        db = Room.inMemoryDatabaseBuilder(context, CatedralDatabase::class.java).allowMainThreadQueries().build()
        repo = CatedralRepository(NetworkModule.createApiService(session), db, session)
    }

    @After
    fun tearDown() {
        db.close()
        // runCatching because the offline test has already shut the server down.
        runCatching { server.shutdown() }
        System.clearProperty("catedral.server")
    }

    /**
     * Paths outside the API prefix keep their leading slash, for example "/eventos/noche/" or the
     * wp/v2 look-up.
     */
    private fun path(r: RecordedRequest) = r.path!!.removePrefix("/wp-json/sonora-plaza/v1/")
    /**
     * The query is dropped here, while count compares the full path with its query.
     */
    private fun paths() = seen.map { path(it).substringBefore('?') }
    private fun count(p: String) = seen.count { path(it) == p }
    /**
     * The body is cloned, so a handler can read it and a later assertion can read it again.
     */
    private fun body(r: RecordedRequest) = r.body.clone().readUtf8()
    private fun json(body: String, code: Int = 200) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

    @Test
    fun favouritesToggleAndHistoryAreStoredAndSent() = runBlocking {
        session.saveSession(ana, TokensDto("tok", "ref"))
        handler = { _, _ -> json("{}") }
        // Returns true when the item is added and false when the second call removes it.
        assertTrue(repo.toggleFavorite("blog", 7, "Post", "img.jpg", "https://x/p"))
        assertEquals(listOf(7), repo.getFavorites().map { it.itemId })
        assertFalse(repo.toggleFavorite("blog", 7, "Post", "img.jpg", "https://x/p"))
        assertTrue(repo.getFavorites().isEmpty())
        repo.recordHistory("evento", 3, "Concierto", "", "https://x/e", "eventos")
        assertEquals("Concierto", repo.getHistory().single().title)

        // Both toggles reach the server, not only the first.
        assertEquals(2, count("favorites/toggle"))
        assertTrue(body(seen.first { path(it) == "favorites/toggle" }).contains("\"item_id\":7"))
        val track = body(seen.single { path(it) == "activity/track" })
        // The history record is sent to activity/track with the device UUID and the session id.
        assertTrue(track.contains(session.getOrCreateDeviceUuid()) && track.contains(session.getSessionId()))
    }

    // Bearer and device headers, a 401 refreshes once and retries, the session survives a restart
    @Test
    fun expiredTokenIsRefreshedAndTheRequestRetried() = runBlocking {
        session.saveSession(ana, TokensDto("old", "r1"))
        // A refresh only succeeds with refresh token r1, the tracks only with "Bearer new", and
        // everything else gets 401.
        handler = { p, r ->
            when {
                p == "auth/refresh" && body(r).contains("\"refresh_token\":\"r1\"") ->
                    json("""{"user":{"id":1,"name":"Ana","email":"ana@correo.ni"},"tokens":{"access_token":"new","refresh_token":"r2"}}""")
                r.getHeader("Authorization") == "Bearer new" -> json("""{"tracks":[{"title":"Son","audioUrl":"a.mp3"}]}""")
                else -> json("""{"code":"rest_forbidden","message":"Token vencido"}""", 401)
            }
        }
        val (data, offline) = repo.getAllMusicaTracks().getOrThrow()
        assertEquals("Son", data.tracks.single().title)
        assertFalse(offline)
        // The first call is refused, one refresh follows, then the same request is retried.
        assertEquals(listOf("musica-nica/tracks", "auth/refresh", "musica-nica/tracks"), paths())
        assertEquals("Bearer old", seen[0].getHeader("Authorization"))
        assertEquals(session.getOrCreateDeviceUuid(), seen[0].getHeader("X-CM-Device-Uuid"))
        // The refresh call itself carries no bearer header.
        assertNull(seen[1].getHeader("Authorization"))

        // A new SessionManager reads what the refresh persisted.
        val restarted = SessionManager(context)
        assertTrue(restarted.isLoggedIn())
        assertEquals("new", restarted.getAccessToken())
        assertEquals("Ana", restarted.getUserName())
        assertEquals(session.getOrCreateDeviceUuid(), restarted.getOrCreateDeviceUuid())
    }

    @Test
    fun refreshIsTriedOnceAndAFailedRefreshEndsTheSession() = runBlocking {
        session.saveSession(ana, TokensDto("old", "r1"))
        // Matching "r1" means only the first refresh succeeds; the second call refreshes with r2
        // and is refused.
        handler = { p, r ->
            if (p == "auth/refresh" && body(r).contains("r1")) {
                json("""{"user":{"id":1},"tokens":{"access_token":"new","refresh_token":"r2"}}""")
            } else {
                json("{}", 401)
            }
        }
        // The refreshed token is refused as well: no second refresh, no loop.
        assertTrue(repo.getGalerias(1).isFailure)
        // The retry with the new token is refused too, and no second refresh follows.
        assertEquals(listOf("galerias", "auth/refresh", "galerias"), paths())
        assertTrue(session.isLoggedInFlow().value)

        // Now the refresh itself is refused: the session ends.
        assertTrue(repo.getGalerias(2).isFailure)
        // The second call gets 401, its refresh with r2 is refused, and no retry is made.
        assertEquals(listOf("galerias", "auth/refresh", "galerias", "galerias", "auth/refresh"), paths())
        assertFalse(session.isLoggedInFlow().value)
        // The token is also gone from storage, as a new SessionManager sees.
        assertNull(SessionManager(context).getAccessToken())
    }

    @Test
    fun authErrorsBecomeSpanishMessagesWithoutRefresh() = runBlocking {
        // Login gets a 401 with a message; anything else gets a 409 with an empty body.
        handler = { p, _ ->
            if (p == "auth/login") json("""{"code":"invalid_login","message":"Clave incorrecta"}""", 401) else json("", 409)
        }
        val api = NetworkModule.createApiService(session)
        val login = runCatching { api.login(LoginRequest("a@b.ni", "x")) }.exceptionOrNull()!!
        assertEquals("Clave incorrecta", AuthErrorParser.parseAndLog("auth/login", login))
        val register = runCatching { api.register(RegisterRequest("Ana", "a@b.ni", "12345678")) }.exceptionOrNull()!!
        // The 409 has no message, so the parser maps it to a fixed Spanish text.
        assertEquals("Ya existe una cuenta registrada con este correo.", AuthErrorParser.parseAndLog("auth/register", register))
        // Neither 401 nor 409 on the auth paths led to a refresh call.
        assertEquals(listOf("auth/login", "auth/register"), paths())
    }

    @Test
    fun onlyIoErrorsAnd502To504AreRetried() = runBlocking {
        val albums = """{"albums":[{"id":1,"title":"Fiesta"}]}"""
        // seen already includes the current request, so count(p) == 1 marks the first attempt at
        // that exact path.
        handler = { p, _ ->
            val first = count(p) == 1
            when (p) {
                "galerias?page=1" -> if (first) json("", 503) else json(albums)
                "galerias?page=2" -> if (first) json(albums).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY) else json(albums)
                else -> json("", 500)
            }
        }
        // The 503 is retried once and the second attempt succeeds: two requests.
        assertEquals("Fiesta", repo.getGalerias(1).getOrThrow().first.albums.single().title)
        assertEquals(2, count("galerias?page=1"))
        // A connection cut during the body is an I/O error and is retried as well.
        assertTrue(repo.getGalerias(2).isSuccess)
        assertEquals(2, count("galerias?page=2"))
        // 500 is not retried: a single request, then failure.
        assertTrue(repo.getGalerias(3).isFailure)
        assertEquals(1, count("galerias?page=3"))
    }

    @Test
    fun withTheServerDownTheLastCopyShowsAsOffline() = runBlocking {
        handler = { _, _ -> json("""{"blog":[{"id":4,"title":"Hola"}]}""") }
        // The second member of the result is the offline flag, false when the data came from the
        // server.
        assertFalse(repo.getHome().getOrThrow().second)
        server.shutdown()
        // forceRefresh still tries the network, fails, and falls back to the cached home marked
        // offline.
        val (home, offline) = repo.getHome(forceRefresh = true).getOrThrow()
        assertTrue(offline)
        assertEquals("Hola", home.blog.single().title)
        // Nothing cached: the error shows.
        assertTrue(repo.getGalerias(1).isFailure)
    }

    @Test
    fun signedInCatalogueCacheIsClearedAtSignOut() = runBlocking {
        session.saveSession(ana, TokensDto("tok", "ref"))
        handler = { _, _ -> json("""{"tracks":[{"title":"Son","audioUrl":"a.mp3"}]}""") }
        assertTrue(repo.getAllMusicaTracks().isSuccess)
        // The cache key encodes page 1, 30 per page and an empty query.
        assertNotNull(db.cacheDao().getCache("musica_tracks_1_30_"))

        session.clearSession()
        assertFalse(session.isLoggedInFlow().value)
        // Once signed out the call fails without a request (the count stays at 1), and the cache
        // entry is removed.
        assertTrue(repo.getAllMusicaTracks().isFailure)
        assertNull(db.cacheDao().getCache("musica_tracks_1_30_"))
        assertEquals(1, count("musica-nica/tracks?page=1&per_page=30&q="))
    }

    // Section paths, a search match by slug or URL, then the WordPress slug look-up
    @Test
    fun internalLinksResolveToRoutes() = runBlocking {
        handler = { p, _ ->
            when {
                p.startsWith("search") -> json(
                    """{"blog":[{"id":7,"slug":"mi-post"}],"eventos":[{"id":9,"slug":"x","url":"https://x/eventos/fiesta-grande/"}]}"""
                )
                p.contains("slug=concierto") -> json("""[{"id":42}]""")
                else -> json("[]")
            }
        }
        // Section paths map straight to route names.
        assertEquals("inicio", repo.resolveInternalRoute("https://sitio.ni/"))
        assertEquals("eventos", repo.resolveInternalRoute("https://sitio.ni/eventos/"))
        assertEquals("galeria", repo.resolveInternalRoute("https://sitio.ni/galeria-fotografica"))
        // The blog search result matches by slug.
        assertEquals("blog/7", repo.resolveInternalRoute("https://sitio.ni/blog/mi-post/"))
        // The event's slug "x" does not match, but its url does.
        assertEquals("eventos/9", repo.resolveInternalRoute("https://sitio.ni/eventos/fiesta-grande/"))
        // No search match, so the WordPress slug look-up supplies id 42.
        assertEquals("eventos/42", repo.resolveInternalRoute("https://sitio.ni/eventos/concierto/"))
        assertTrue(seen.any { it.path == "/wp-json/wp/v2/wem_event?slug=concierto&_fields=id" })
        // No match anywhere yields an empty route.
        assertEquals("", repo.resolveInternalRoute("https://sitio.ni/otra-cosa/"))
        // Section paths need no look-up; the four others each search once.
        assertEquals(4, seen.count { path(it).startsWith("search?") })
    }

    // Event detail enriched from its page: JSON-LD date-times, dt/dd fields, one time per day
    @Test
    fun eventDetailIsEnrichedFromItsPage() = runBlocking {
        // The event's page is served by the same server, outside the API prefix.
        val page = server.url("/eventos/noche/").toString()
        handler = { p, _ ->
            when (p) {
                "eventos/3" -> json("""{"id":3,"title":"Noche","url":"$page","time":"7:00 pm / 8:30 pm"}""")
                "/eventos/noche/" -> MockResponse().setBody(
                    """<script type="application/ld+json">{"@type":"Event","startDate":"2099-12-20T19:00:00",""" +
                        """"endDate":"2099-12-21T23:00:00"}</script><article class="wem-single"><dl><dt>Lugar</dt>""" +
                        """<dd>Teatro Rubén Darío</dd></dl></article>"""
                )
                else -> json("{}", 404)
            }
        }
        val event = repo.getEventoDetail(3).getOrThrow().first
        // Start and end dates come from the JSON-LD Event.
        assertEquals("2099-12-20 a 2099-12-21", event.date)
        // The venue comes from the dt/dd pair labelled "Lugar".
        assertEquals("Teatro Rubén Darío", event.venue)
        assertEquals("upcoming", event.status)
        // "7:00 pm / 8:30 pm" gives one time per day: 19:00 for the first day, 20:30 for the
        // second, 21 December.
        assertEquals("19:00", EventScheduleResolver.resolve(event, LocalDate.of(2099, 12, 1)).startTime)
        assertEquals("20:30", EventScheduleResolver.resolve(event, LocalDate.of(2099, 12, 21)).startTime)
    }
}
