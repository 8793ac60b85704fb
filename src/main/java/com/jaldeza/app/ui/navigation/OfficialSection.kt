/*
 * Defines the fixed set of top-level sections. Each one carries its navigation route string, the
 * upper-case label shown to the user and a Material icon. Because the class is sealed and its
 * cases are data objects, a when over OfficialSection can be exhaustive, and each section exists
 * as a single instance.
 */
package com.jaldeza.app.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.ui.graphics.vector.ImageVector

sealed class OfficialSection(val route: String, val label: String, val icon: ImageVector) {
    data object Inicio : OfficialSection("inicio", "INICIO", Icons.Filled.Home)
    data object MusicaNica : OfficialSection("musica_nica", "MUSICA NICA", Icons.Filled.LibraryMusic)
    data object Galeria : OfficialSection("galeria", "GALERIA", Icons.Filled.PhotoLibrary)
    data object Blog : OfficialSection("blog", "BLOG", Icons.AutoMirrored.Filled.Article)
    data object Eventos : OfficialSection("eventos", "EVENTOS", Icons.Filled.Event)
}
