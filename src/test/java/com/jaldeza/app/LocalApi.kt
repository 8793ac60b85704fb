package com.jaldeza.app

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.jaldeza.app.data.local.CatedralDatabase
import com.jaldeza.app.data.local.SessionManager
import com.jaldeza.app.data.remote.NetworkModule
import com.jaldeza.app.data.repository.CatedralRepository
import com.jaldeza.app.ui.viewmodel.MainViewModel
import com.jaldeza.app.ui.viewmodel.MainViewModelFactory
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.ExternalResource

/**
 * A test rule: the site's API answered by a local server, with catedral.server pointing the app at
 * it while the test runs. [answer] gets the path below the API's base (after "/v1/") and the
 * request's URL and gives the response, or null for a 404; every request's URL is kept in [seen].
 */
class LocalApi(private val answer: (path: String, url: HttpUrl) -> MockResponse?) : ExternalResource() {
    private val server = MockWebServer()
    val seen = CopyOnWriteArrayList<String>()
    private val store = ViewModelStore()
    val port get() = server.port

    override fun before() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                seen += url.toString()
                return answer(url.encodedPath.substringAfter("/v1/"), url) ?: MockResponse().setResponseCode(404)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        System.setProperty("catedral.server", "http://127.0.0.1:${server.port}")
    }

    override fun after() {
        store.clear()
        server.shutdown()
        System.clearProperty("catedral.server")
    }

    /** The real ViewModel and repository on this server, kept until the test ends. */
    fun viewModel(
        session: SessionManager,
        db: CatedralDatabase = Room.inMemoryDatabaseBuilder(
            ApplicationProvider.getApplicationContext(), CatedralDatabase::class.java
        ).build()
    ): MainViewModel {
        val api = NetworkModule.createApiService(session)
        return ViewModelProvider(store, MainViewModelFactory(CatedralRepository(api, db, session), api))[MainViewModel::class.java]
    }
}

fun json(body: String): MockResponse = MockResponse().setHeader("Content-Type", "application/json").setBody(body)
