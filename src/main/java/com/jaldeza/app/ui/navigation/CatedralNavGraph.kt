/*
 * Builds the app's main screen: a top bar, a bottom bar with a mini audio player above the section
 * tabs, and a navigation host that maps each route string to its screen. One NavHostController is
 * created in CatedralAppShell and passed down, so the title, the tab highlight and the action
 * buttons all read the same back stack. Links that detail screens open all go through one
 * remembered callback to CatedralLinkManager. A pending deep-link route is navigated to once the
 * graph exists, and is then reported back as consumed.
 */
package com.jaldeza.app.ui.navigation

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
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
import com.jaldeza.app.ui.screens.BlogDetailScreen
import com.jaldeza.app.ui.theme.CatedralBlack
import com.jaldeza.app.ui.theme.CatedralMuted
import com.jaldeza.app.ui.theme.CatedralOrange
import com.jaldeza.app.ui.theme.CatedralSurface
import com.jaldeza.app.ui.theme.CatedralWhite
import com.jaldeza.app.ui.viewmodel.MainViewModel
import kotlinx.coroutines.flow.first

/**
 * Owns the navigation controller, the collected audio state and whether the full player sheet is
 * open, and wires them into the Scaffold slots and the NavHost routes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CatedralAppShell(viewModel: MainViewModel, audioPlayer: AudioPlayerManager, sessionManager: SessionManager, pendingDeepLinkRoute: String? = null, onConsumeDeepLink: () -> Unit = {}) {
    val navController = rememberNavController()
    // destination.route is the registered pattern, such as "blog/{id}", not the filled-in path;
    // the tab highlight matches by prefix for that reason.
    val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route
    val audioState by audioPlayer.state.collectAsState()
    // Held with remember only, so the open sheet is not restored after the activity is recreated.
    var showFullPlayer by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Rebuilt only when one of its four keys changes, so detail screens get a stable lambda;
    // routes it hands back are pushed with launchSingleTop.
    val openManagedLink = remember(context, scope, viewModel, navController) {
        { url: String ->
            CatedralLinkManager.openLink(
                rawUrl = url,
                context = context,
                scope = scope,
                viewModel = viewModel,
                onNavigateRoute = { route -> navController.navigate(route) { launchSingleTop = true } }
            )
        }
    }

    // Keyed on the route, so the effect runs again only when a different value arrives; a null or
    // blank value does nothing.
    LaunchedEffect(pendingDeepLinkRoute) {
        if (!pendingDeepLinkRoute.isNullOrBlank()) {
            // Waits for the NavHost's graph, which is set only when the Scaffold's content is laid out.
            navController.currentBackStackEntryFlow.first()
            navController.navigate(pendingDeepLinkRoute) {
                launchSingleTop = true
            }
            // Called only after navigate returns, so the caller clears the pending route only once
            // it has been used.
            onConsumeDeepLink()
        }
    }

    // The order here is the left-to-right order of the tabs; TopBarTitle keeps its own copy of
    // this list for title lookup.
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
                // Closing hides the sheet before stopping playback, so the sheet is not left open
                // over a stopped player.
                MiniAudioPlayerBar(
                    state = audioState,
                    onOpen = { showFullPlayer = true },
                    onPlayPause = { audioPlayer.togglePlayPause() },
                    onNext = { audioPlayer.playNext() },
                    onClose = { showFullPlayer = false; audioPlayer.stop() }
                )
                // A tab tap pushes its route unless that route is already on top; no entries are
                // popped, so Back returns through the tabs visited.
                NavigationBar(containerColor = CatedralSurface, tonalElevation = 0.dp) { BottomNavItems(officialTabs, currentRoute) { navController.navigate(it) { launchSingleTop = true } } }
            }
        },
        containerColor = CatedralBlack
    ) { padding ->
        NavHost(navController, startDestination = OfficialSection.Inicio.route, modifier = Modifier.padding(padding)) {
            // Each section root is registered under its OfficialSection route; the "{id}" detail
            // routes below share that prefix, which is what the title and tab matching rely on.
            composable(OfficialSection.Inicio.route) { InicioComposable(viewModel, navController)(this, it) }
            composable(OfficialSection.MusicaNica.route) { MusicaNicaComposable(viewModel, audioPlayer, navController)(this, it) }
            // Detail screens that can open external pages get openManagedLink, so their links take
            // the CatedralLinkManager path.
            composable("musica_nica/{id}") { with(MusicaNicaDetailDestination(viewModel, audioPlayer, openManagedLink, navController)) { invoke(it) } }
            composable(OfficialSection.Galeria.route) { with(GaleriaDestination(viewModel, navController)) { invoke(it) } }
            composable("galeria/{id}") { with(GaleriaDetailDestination(viewModel, navController)) { invoke(it) } }
            composable(OfficialSection.Eventos.route) { with(EventosDestination(viewModel, navController)) { invoke(it) } }
            composable("eventos/{id}") { with(EventoDetailDestination(viewModel, openManagedLink, navController)) { invoke(it) } }
            composable(OfficialSection.Blog.route) { with(BlogDestination(viewModel, navController)) { invoke(it) } }
            // A missing or non-numeric id becomes 0. Opening a related post pushes a new
            // "blog/{id}" entry, so Back walks back through the chain of posts read.
            composable("blog/{id}") { BlogDetailScreen(it.arguments?.getString("id")?.toIntOrNull() ?: 0, viewModel, openManagedLink, { postId -> navController.navigate("blog/$postId") }, { navController.popBackStack() }) }
            // url is an optional query argument; "web" with no url gives the screen an empty
            // string.
            composable("web?url={url}", arguments = listOf(navArgument("url") { type = NavType.StringType; defaultValue = "" })) { InAppWebPageComposable(navController, openManagedLink)(this, it) }
            composable("search") { GlobalSearchComposable(viewModel, navController)(this, it) }
            composable("account") { AccountProfileComposable(viewModel, sessionManager, navController)(this, it) }
        }
    }

    // Drawn after the Scaffold, so it sits above it; it needs both the flag and an active track.
    if (showFullPlayer && audioState.hasActiveTrack) FullAudioPlayerSheet(audioState, audioPlayer) { showFullPlayer = false }
}

/** The title of the section on screen; a detail page shows its section's title. */
@Composable
private fun TopBarTitle(navController: NavHostController) {
    // orEmpty turns a null route (before the graph is set) into "", which falls through to
    // "JALDEZA".
    val route = navController.currentBackStackEntryAsState().value?.destination?.route.orEmpty()
    val sections = listOf(OfficialSection.Inicio, OfficialSection.MusicaNica, OfficialSection.Galeria, OfficialSection.Eventos, OfficialSection.Blog)
    // Matching needs the "/" after the prefix, so "blog/{id}" maps to Blog but a route that merely
    // begins with "blog" would not.
    val section = sections.firstOrNull { route == it.route || route.startsWith("${it.route}/") }
    val title = section?.label ?: when (route) {
        "search" -> "BUSCAR"
        "account" -> "MI CUENTA"
        else -> "JALDEZA"
    }
    Text(title, fontWeight = FontWeight.Bold, maxLines = 1)
}

/** Search and account are reached only from here. */
@Composable
private fun TopBarActions(navController: NavHostController) {
    // launchSingleTop keeps repeated taps from stacking copies of search or account.
    IconButton(onClick = { navController.navigate("search") { launchSingleTop = true } }) {
        Icon(Icons.Filled.Search, contentDescription = "Buscar", tint = CatedralWhite)
    }
    IconButton(onClick = { navController.navigate("account") { launchSingleTop = true } }) {
        Icon(Icons.Filled.AccountCircle, contentDescription = "Mi cuenta", tint = CatedralWhite)
    }
}

/** One item per tab, lit on its route and on that route's detail pages ("blog/12" lights BLOG). */
@Composable
private fun RowScope.BottomNavItems(tabs: List<OfficialSection>, currentRoute: String?, onSelect: (String) -> Unit) {
    tabs.forEach { tab ->
        val selected = currentRoute == tab.route || currentRoute?.startsWith("${tab.route}/") == true
        NavigationBarItem(
            selected = selected,
            onClick = { onSelect(tab.route) },
            icon = { Icon(tab.icon, contentDescription = tab.label) },
            label = { Text(tab.label, fontSize = 9.sp, maxLines = 1) },
            colors = NavigationBarItemDefaults.colors(
                selectedIconColor = CatedralOrange,
                selectedTextColor = CatedralOrange,
                unselectedIconColor = CatedralMuted,
                unselectedTextColor = CatedralMuted,
                indicatorColor = CatedralSurface
            )
        )
    }
}
