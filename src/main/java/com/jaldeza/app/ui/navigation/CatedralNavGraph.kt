package com.jaldeza.app.ui.navigation

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.jaldeza.app.audio.AudioPlayerManager
import com.jaldeza.app.data.local.SessionManager
import com.jaldeza.app.ui.components.FullAudioPlayerSheet
import com.jaldeza.app.ui.components.MiniAudioPlayerBar
import com.jaldeza.app.ui.theme.CatedralBlack
import com.jaldeza.app.ui.theme.CatedralSurface
import com.jaldeza.app.ui.theme.CatedralWhite
import com.jaldeza.app.ui.viewmodel.MainViewModel

/**
 * Root shell that holds navigation, the persistent mini player and the full player sheet above
 * every screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CatedralAppShell(viewModel: MainViewModel, audioPlayer: AudioPlayerManager, sessionManager: SessionManager, pendingDeepLinkRoute: String? = null, onConsumeDeepLink: () -> Unit = {}) {
    val navController = rememberNavController()
    // Null until the graph's first destination is on the back stack; bottom items receive it to
    // match against their routes.
    val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route
    val audioState by audioPlayer.state.collectAsState()
    var showFullPlayer by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on its captures, so detail screens get the same lambda across recompositions. It is
    // rebuilt only if the context, scope, view model or controller changes.
    val openManagedLink = remember(context, scope, viewModel, navController) {
        { url: String ->
            CatedralLinkManager.openLink(
                url = url,
                context = context,
                scope = scope,
                viewModel = viewModel,
                navigateInternal = { route -> navController.navigate(route) { launchSingleTop = true } }
            )
        }
    }

    // Runs again whenever the pending route changes. Null or blank routes are ignored, and
    // onConsumeDeepLink is called only after navigate has been issued.
    LaunchedEffect(pendingDeepLinkRoute) {
        if (!pendingDeepLinkRoute.isNullOrBlank()) {
            navController.navigate(pendingDeepLinkRoute) {
                launchSingleTop = true
            }
            onConsumeDeepLink()
        }
    }

    val officialTabs = listOf(
        OfficialSection.Inicio,
        OfficialSection.MusicaNica,
        OfficialSection.Galeria,
        OfficialSection.Eventos,
        OfficialSection.Blog
    )

    Scaffold(
        topBar = {
            TopAppBar(
                title = { TopBarTitle(navController) },
                actions = { TopBarActions(navController) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = CatedralBlack, titleContentColor = CatedralWhite)
            )
        },
        bottomBar = {
            Column {
                MiniAudioPlayerBar(
                    state = audioState,
                    onOpen = { showFullPlayer = true },
                    onPlayPause = { audioPlayer.togglePlayPause() },
                    onNext = { audioPlayer.playNext() },
                    onClose = { showFullPlayer = false; audioPlayer.stop() }
                )
                // launchSingleTop keeps repeated taps on the current tab from stacking copies of
                // the same destination.
                NavigationBar(containerColor = CatedralSurface, tonalElevation = 0.dp) { BottomNavItems(officialTabs, currentRoute) { navController.navigate(it) { launchSingleTop = true } } }
            }
        },
        containerColor = CatedralBlack
    ) { padding ->
        NavHost(navController, startDestination = OfficialSection.Inicio.route, modifier = Modifier.padding(padding)) {
            composable(OfficialSection.Inicio.route) { InicioScreen(viewModel, navController) }
            composable(OfficialSection.MusicaNica.route) { MusicaNicaScreen(viewModel, audioPlayer, navController) }
            composable("musica_nica/{id}") { MusicaNicaDetailScreen(viewModel, audioPlayer, openManagedLink, navController) }
            composable(OfficialSection.Galeria.route) { GaleriaScreen(viewModel, navController) }
            composable("galeria/{id}") { GaleriaDetailScreen(viewModel, navController) }
            composable(OfficialSection.Eventos.route) { EventosScreen(viewModel, navController) }
            composable("eventos/{id}") { EventoDetailScreen(viewModel, openManagedLink, navController) }
            composable(OfficialSection.Blog.route) { BlogScreen(viewModel, navController) }
            composable("blog/{id}") { BlogDetailScreen(viewModel, openManagedLink, navController) }
            // The url query argument is optional. With a default in place, a bare "web" route
            // still matches.
            composable("web?url={url}", arguments = listOf(navArgument("url") { type = NavType.StringType; defaultValue = "" })) { WebScreen(navController, openManagedLink) }
            composable("search") { SearchScreen(viewModel, navController) }
            composable("account") { AccountScreen(viewModel, sessionManager, navController) }
        }
    }

    // The sheet needs both the flag and an active track. With no track, it stays hidden even if
    // the flag is still true.
    if (showFullPlayer && audioState.hasActiveTrack) FullAudioPlayerSheet(audioState, audioPlayer) { showFullPlayer = false }
}
