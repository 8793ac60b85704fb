/*
 * Robolectric tests of the started app: the real application and MainActivity, served by one
 * MockWebServer that the companion starts before the class. The server answers a fixed set of API
 * paths and records each request as its path followed by its body. The first test opens screens
 * from view intents that carry a notification id, checks that each id is marked read exactly once,
 * and checks that re-creation does not handle the launch intent again. The second runs the
 * notification sync twice and checks the posted notifications, the acks and the periodic worker.
 * Both tests share the same request log.
 */
package com.jaldeza.app

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.jaldeza.app.audio.PlaybackHost
import com.jaldeza.app.notifications.DirectNotificationSyncManager
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app as started here: CatedralApplication + MainActivity, pointed at a local server by catedral.server. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Read on each use, so it always returns the current test's application.
     */
    private val app get() = ApplicationProvider.getApplicationContext<CatedralApplication>()

    @Test
    fun viewIntentAndNotificationTapOpenTheirScreens() {
        // The stub's search answer maps the slug concierto-once to id 11, whose detail carries the
        // title waited for below.
        val view = Intent(Intent.ACTION_VIEW, Uri.parse("https://app-home.example/eventos/concierto-once/"))
            .setClass(app, MainActivity::class.java).putExtra(DirectNotificationSyncManager.EXTRA_NOTIFICATION_ID, 11)
        val controller = Robolectric.buildActivity(MainActivity::class.java, view).setup()
        waitForText("Concierto once en detalle")
        // Waits for the read report of id 11 to reach the server.
        compose.waitUntil(10_000) { reads(11) == 1 }
        // Back to Inicio, then a re-creation (rotation): the launch intent is not handled again.
        controller.get().onBackPressedDispatcher.onBackPressed()
        // Confirms that back navigation left the detail screen before re-creating.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Concierto once en detalle").fetchSemanticsNodes().isEmpty() }
        controller.recreate()
        PlaybackHost.idleUntil(2_000) { false }
        // Still exactly one read for 11, so the re-created activity did not report the launch
        // intent again.
        assertEquals(1, reads(11))
        compose.onNodeWithText("Concierto once en detalle").assertDoesNotExist()

        // A later intent arriving at the running activity must be handled: it opens the blog list
        // and reports id 12.
        val tap = Intent(Intent.ACTION_VIEW, Uri.parse("https://app-home.example/blog/"), app, MainActivity::class.java)
            .putExtra(DirectNotificationSyncManager.EXTRA_NOTIFICATION_ID, 12)
        controller.newIntent(tap)
        waitForText("Entrada siete")
        compose.waitUntil(10_000) { reads(12) == 1 }
    }

    /**
     * Matches a request by its path prefix plus the JSON field with this id in its body; the log
     * is shared by both tests.
     */
    private fun reads(id: Int) = requests.count { it.startsWith("notifications/read") && "\"notification_id\":$id" in it }

    @Test
    fun feedItemsArePostedOnceAndAcknowledgedAndTheWorkerIsScheduled() {
        // Granted so the sync is allowed to post notifications.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        runBlocking {
            app.notificationSyncManager.syncNotifications(true)
            // A second sync over the same feed must find nothing new to post.
            assertEquals(0, app.notificationSyncManager.syncNotifications(true))
        }
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // One notification for each of the feed's two items.
        assertEquals(2, posted.size)
        val acks = requests.filter { it.startsWith("notifications/ack") }
        // The last ack sent must mark item 21 as received.
        assertTrue(acks.last().contains("\"notification_id\":21,\"status\":\"received\""))

        // The periodic sync must be enqueued under this unique work name.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("cm_direct_notif_periodic_sync").get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
    }

    private fun waitForText(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    companion object {
        /**
         * One server for the whole class, so its port and the catedral.server property stay fixed
         * across both tests.
         */
        private val server = MockWebServer()
        private val requests = CopyOnWriteArrayList<String>()

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    val path = request.requestUrl!!.encodedPath.substringAfter("/v1/")
                    // Recorded before answering, so unknown paths are logged too.
                    requests += path + " " + request.body.readUtf8()
                    // Any path not listed here gets a 404 through the early return.
                    val body = when (path) {
                        "search" -> """{"eventos":[{"id":11,"slug":"concierto-once","title":"Concierto once"}]}"""
                        "eventos/11" -> """{"id":11,"title":"Concierto once en detalle","date":"2030-05-10"}"""
                        "blog" -> """{"posts":[{"id":7,"title":"Entrada siete"}]}"""
                        "devices/register" -> """{"registered":true}"""
                        "notifications/feed" -> """{"items":[{"id":21,"title":"Aviso uno","deep_link":"https://app-home.example/blog/"},
                            {"id":22,"title":"Aviso dos"}]}"""
                        "notifications/ack", "notifications/read" -> "{}"
                        else -> return MockResponse().setResponseCode(404)
                    }
                    return json(body)
                }
            }
            // Port 0 lets the system pick a free port, which the property then passes to the app.
            server.start(InetAddress.getByName("127.0.0.1"), 0)
            System.setProperty("catedral.server", "http://127.0.0.1:${server.port}")
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            System.clearProperty("catedral.server")
            server.shutdown()
        }
    }
}
