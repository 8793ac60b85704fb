/*
 * Builds the app's whole Compose tree, handing it the view model plus the player and session
 * objects held by the application. It turns each incoming intent into a one-shot route stored in
 * pendingDeepLinkRoute. Intents come in through onCreate, on a fresh start only, and through
 * onNewIntent. Each one can mark a notification read, set a route, or both, and that work runs in
 * lifecycleScope coroutines. The notification permission check runs on every onCreate. Whether the
 * permission is already granted or the launcher returns, it ends in
 * syncNotificationsForPermission.
 */
package com.jaldeza.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.jaldeza.app.notifications.DirectNotificationSyncManager
import com.jaldeza.app.ui.navigation.CatedralAppShell
import com.jaldeza.app.ui.theme.CatedralBlack
import com.jaldeza.app.ui.theme.CatedralOrange
import com.jaldeza.app.ui.theme.CatedralSurface
import com.jaldeza.app.ui.theme.CatedralWhite
import com.jaldeza.app.ui.viewmodel.MainViewModel
import com.jaldeza.app.ui.viewmodel.MainViewModelFactory
import kotlinx.coroutines.launch

/**
 * The app's one activity: hosts the Compose shell, turns VIEW intents and notification taps into
 * routes for the shell's NavHost, and asks for the notification permission on API 33+.
 */
class MainActivity : ComponentActivity() {

    /**
     * The cast runs on every read and throws ClassCastException if the application object is not a
     * CatedralApplication.
     */
    private val app: CatedralApplication
        get() = application as CatedralApplication

    /**
     * viewModels keeps the model in the activity's ViewModelStore, so the factory runs only on
     * first access and the same MainViewModel outlives configuration changes.
     */
    private val viewModel: MainViewModel by viewModels {
        MainViewModelFactory(app.repository, app.apiService, app.notificationSyncManager)
    }

    /** Route the shell navigates to once, then clears through onConsumeDeepLink. */
    private val pendingDeepLinkRoute = mutableStateOf<String?>(null)

    /**
     * Registration has to happen before the activity starts, so it sits in a field initializer.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            // The callback ignores the granted flag, so notifications are synced whether the user
            // allows or denies.
            lifecycleScope.launch { syncNotificationsForPermission(app) }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = CatedralOrange,
                    background = CatedralBlack,
                    surface = CatedralSurface,
                    onBackground = CatedralWhite,
                    onSurface = CatedralWhite
                )
            ) {
                // The shell reads pendingDeepLinkRoute.value during composition, so setting it in
                // handleIntent recomposes the shell. onConsumeDeepLink sets it back to null so the
                // same route is not navigated twice.
                CatedralAppShell(
                    viewModel,
                    app.audioPlayer,
                    app.sessionManager,
                    pendingDeepLinkRoute.value,
                    onConsumeDeepLink = { pendingDeepLinkRoute.value = null }
                )
            }
        }
        // savedInstanceState is non-null after recreation, and skipping in that case keeps the
        // launching intent from being handled a second time.
        if (savedInstanceState == null) handleIntent(intent)
        requestNotificationPermission()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // After setIntent, later getIntent calls return this newest intent instead of the
        // launching one.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        if (intent == null) return
        // -1 is the value used when the intent carries no notification id.
        val notificationId = intent.getIntExtra(DirectNotificationSyncManager.EXTRA_NOTIFICATION_ID, -1)
        val data = intent.data
        if (notificationId == -1 && data == null) return
        lifecycleScope.launch {
            if (notificationId != -1) {
                // runCatching keeps a failure to mark the notification read from stopping the
                // deep-link handling below.
                runCatching { app.notificationSyncManager.markNotificationRead(notificationId) }
            }
            if (data != null) {
                val url = data.toString()
                val route = runCatching { viewModel.resolveInternalRoute(url) }.getOrNull()
                // A null, blank or thrown resolution falls back to the in-app web page. Uri.encode
                // escapes characters such as ':', '/', '?' and '=' (as %3A, %2F, %3F, %3D), so the
                // whole original URL stays a single url argument.
                pendingDeepLinkRoute.value = route?.takeIf { it.isNotBlank() } ?: "web?url=${Uri.encode(url)}"
            }
        }
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 onward. Below that, this
        // method neither asks nor syncs.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        if (granted) {
            lifecycleScope.launch { syncNotificationsForPermission(app) }
        } else {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
