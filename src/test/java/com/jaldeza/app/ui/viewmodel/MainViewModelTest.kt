/*
 * Tests MainViewModel with its real repository, an in-memory Room database and a local server
 * whose answers depend on the mutable version and failing fields. Tests change those fields while
 * a ViewModel is live, so one test can compare data from before and after a reload, or make whole
 * sections fail. settle polls a condition and runs queued main-looper work between checks, because
 * results from the server reach the ViewModel's state only as that looper is run. The cases cover
 * paging and queries that replace the list, late answers, sign-out, cache clearing, and the local
 * checks on login and register fields.
 */
package com.jaldeza.app.ui.viewmodel

import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.jaldeza.app.CatedralApplication
import com.jaldeza.app.LocalApi
import com.jaldeza.app.audio.PlaybackHost
import com.jaldeza.app.data.local.CatedralDatabase
import com.jaldeza.app.data.local.SessionManager
import com.jaldeza.app.data.remote.dto.TokensDto
import com.jaldeza.app.data.remote.dto.UserDto
import com.jaldeza.app.json
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The real ViewModel and repository against a local server answering the API from [version]. */
@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    @Volatile private var version = 1
    /**
     * A path in this set gets a 500 before any other branch is tried.
     */
    @Volatile private var failing = emptySet<String>()

    @get:Rule
    val api = LocalApi { path, url ->
        if (path in failing) return@LocalApi MockResponse().setResponseCode(500)
        // Read once, so a single response uses one version throughout.
        val v = version
        // Answers for the query "lento" and for second pages arrive late.
        val late = url.queryParameter("q") == "lento" || url.queryParameter("page") == "2"
        json(when (path) {
            "home" -> """{"featured":[{"id":1,"title":"Portada v$v"}]}"""
            "musica-nica" -> when {
                // Within musica-nica, q is checked before page, so a query request never gets the
                // page-2 answer.
                url.queryParameter("q") == "rock" -> """{"stations":[{"id":9,"title":"Rock"}]}"""
                url.queryParameter("q") == "lento" -> """{"stations":[{"id":8,"title":"Lento"}]}"""
                url.queryParameter("page") == "2" ->
                    """{"stations":[{"id":2,"title":"Dos"},{"id":3,"title":"Tres"}],"pagination":{"page":2,"totalPages":2}}"""
                else -> """{"stations":[{"id":1,"title":"Uno v$v"},{"id":2,"title":"Dos"}],"pagination":{"page":1,"totalPages":2}}"""
            }
            "musica-nica/tracks" -> """{"tracks":[{"trackKey":"${url.queryParameter("q").orEmpty().ifBlank { "t1" }}","title":"Pista","audioUrl":"http://127.0.0.1/a.mp3"}]}"""
            "galerias" -> """{"albums":[{"id":4,"title":"Album v$v"}]}"""
            "eventos" -> """{"items":[]}"""
            "blog" -> when {
                url.queryParameter("category") == "3" -> """{"posts":[{"id":30,"title":"Crónica"}]}"""
                // Also catches a blog search for lento, which gets this page-2-shaped list with
                // the delay.
                late -> """{"posts":[{"id":6,"title":"Seis"}],"pagination":{"page":2,"totalPages":2}}"""
                else -> """{"posts":[{"id":5,"title":"Entrada v$v"}],"pagination":{"page":1,"totalPages":2}}"""
            }
            "auth/logout" -> "{}"
            else -> return@LocalApi null
        }).apply { if (late) setBodyDelay(700, TimeUnit.MILLISECONDS) }
    }
    private val seen get() = api.seen
    private lateinit var session: SessionManager
    private lateinit var db: CatedralDatabase

    @Before
    fun setUp() {
        val context = ApplicationProvider.getApplicationContext<CatedralApplication>()
        session = SessionManager(context)
        // A fresh in-memory database for each test, so no cache entries carry over between tests.
        db = Room.inMemoryDatabaseBuilder(context, CatedralDatabase::class.java).build()
    }

    private fun newViewModel(): MainViewModel = api.viewModel(session, db)

    /**
     * Runs the Robolectric main looper in 10 ms steps until the condition holds, and throws with
     * "timed out" after 10 s.
     */
    private fun settle(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun loadMoreMergesWithoutDuplicatesStopsAtLastPageAndNewQueryReplacesList() {
        val vm = newViewModel()
        // The first page loads when the ViewModel is created, with no call from the test.
        settle { vm.musica.value.data != null }
        vm.loadMoreMusicaNica()
        // Page 2 repeats station 2, so the sorted ids 1, 2, 3 show it was merged once and not
        // duplicated.
        settle { vm.musica.value.data!!.pagination.page == 2 }
        assertEquals(listOf(1, 2, 3), vm.musica.value.data!!.stations.map { it.id }.sorted())

        // At page 2 of 2, another load-more must not request page 3.
        vm.loadMoreMusicaNica()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(seen.any { "page=3" in it })

        // A new query replaces the merged list instead of adding to it.
        vm.loadMusicaNica(query = "rock")
        settle { !vm.musica.value.loading }
        assertEquals(listOf(9), vm.musica.value.data!!.stations.map { it.id })
    }

    @Test
    fun aLateAnswerForAnEarlierQueryOrFilterNeverReplacesTheCurrentList() {
        session.saveSession(UserDto(1, "Ana", "ana@example.com"), TokensDto("token", "refresh"))
        val vm = newViewModel()
        // The session is saved before the ViewModel is built, so the catalogue loads as well.
        settle { listOf(vm.musica, vm.allTracks, vm.blog).all { it.value.data != null } }

        // OkHttp runs at most five calls to one host at once, so the late calls are made in two rounds.
        fun lateAnswersIn(count: Int) {
            // Waits until count late requests are recorded, then idles 1.5 s, beyond their 700 ms
            // delay, so their answers have arrived.
            settle { seen.count { "q=lento" in it || "page=2" in it } == count }
            PlaybackHost.idleUntil(1_500) { false }
        }
        // Three late calls follow: musica page 2, the lento station search and the lento track
        // search. The rock calls are answered at once and are the newest.
        vm.loadMoreMusicaNica()
        vm.loadMusicaNica(query = "lento")
        vm.loadMusicaNica(query = "rock")
        vm.loadAllMusicaTracks(query = "lento")
        vm.loadAllMusicaTracks(query = "rock")
        lateAnswersIn(3)
        // The list holds the rock result even though the page-2 and lento answers arrived after
        // it.
        assertEquals(listOf(9), vm.musica.value.data!!.stations.map { it.id })
        assertEquals(listOf("rock"), vm.allTracks.value.data!!.tracks.map { it.trackKey })

        vm.loadMoreBlog()
        vm.loadBlog(query = "lento")
        vm.loadBlog(category = 3, query = "")
        // Two more late calls, blog page 2 and the lento blog search, bring the total to 5.
        lateAnswersIn(5)
        assertEquals(listOf(30), vm.blog.value.data!!.posts.map { it.id })
        // Answers that were dropped must not leave any section stuck in loading.
        assertFalse(vm.musica.value.loading || vm.allTracks.value.loading || vm.blog.value.loading)
    }

    @Test
    fun signOutClearsTheCatalogueAndItsCache() {
        session.saveSession(UserDto(1, "Ana", "ana@example.com"), TokensDto("token", "refresh"))
        val vm = newViewModel()
        settle { vm.allTracks.value.data != null }
        assertEquals("t1", vm.allTracks.value.data!!.tracks.single().trackKey)
        // The cache key this test expects the catalogue load to have written.
        val cacheKey = "musica_tracks_1_30_"
        assertTrue(runBlocking { db.cacheDao().getCache(cacheKey) } != null)

        vm.logout()
        // The cache row is removed after logout returns, so the check is polled.
        settle { runBlocking { db.cacheDao().getCache(cacheKey) } == null }
        assertFalse(session.isLoggedIn())
        assertNull(vm.allTracks.value.data)
    }

    @Test
    fun clearCacheReloadsAndPublishesEverySectionAndFailsOnlyWhenAllFail() {
        val app = ApplicationProvider.getApplicationContext<CatedralApplication>()
        val vm = newViewModel()
        settle { listOf(vm.home, vm.musica, vm.galerias, vm.eventos, vm.blog).all { it.value.data != null } }

        // From here the server answers with v2 titles.
        version = 2
        // refreshContentAndClearCache suspends, so it runs under runBlocking. After a success,
        // every section checked holds v2 data.
        assertTrue(runBlocking { vm.refreshContentAndClearCache(app) }.isSuccess)
        assertEquals("Portada v2", vm.home.value.data!!.featured.single().title)
        assertTrue(vm.musica.value.data!!.stations.any { it.title == "Uno v2" })
        assertEquals("Album v2", vm.galerias.value.data!!.albums.single().title)
        assertEquals("Entrada v2", vm.blog.value.data!!.posts.single().title)

        // With four of the five sections failing, the call still succeeds while blog reloads.
        failing = setOf("home", "musica-nica", "galerias", "eventos")
        assertTrue(runBlocking { vm.refreshContentAndClearCache(app) }.isSuccess)

        // When all five sections fail, the call returns a failure with this message.
        failing = failing + "blog"
        val result = runBlocking { vm.refreshContentAndClearCache(app) }
        assertEquals("No se pudo conectar con JaldeZa.com para actualizar el contenido.", result.exceptionOrNull()?.message)
    }

    @Test
    fun loginAndRegisterRefuseEmptyOrInvalidFields() {
        val vm = newViewModel()
        runBlocking {
            // A username that is blank after trimming is refused, as is an empty password.
            assertEquals("Ingresa tu correo o usuario y contraseña.", vm.login("  ", "secreto1").exceptionOrNull()?.message)
            assertEquals("Ingresa tu correo o usuario y contraseña.", vm.login("ana", "").exceptionOrNull()?.message)
            // " A " fails the two-character minimum, so the name is trimmed before its length is
            // checked.
            assertEquals("Ingresa tu nombre completo (mínimo 2 caracteres).", vm.register(" A ", "ana@example.com", "secreto12").exceptionOrNull()?.message)
            assertEquals("Ingresa un correo electrónico válido.", vm.register("Ana", "ana@", "secreto12").exceptionOrNull()?.message)
            // "corta" has 5 characters, under the 8 required.
            assertEquals("La contraseña debe tener al menos 8 caracteres.", vm.register("Ana", "ana@example.com", "corta").exceptionOrNull()?.message)
        }
        // No auth request reached the server, so every refusal happened before any network call.
        assertFalse(seen.any { "auth/" in it })
        assertFalse(session.isLoggedIn())
    }
}
