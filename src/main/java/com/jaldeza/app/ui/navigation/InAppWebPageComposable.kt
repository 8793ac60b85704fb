/*
 * Shows an in-app web page for the URL carried in the route argument named url, decoding it before
 * handing it, a back action and the link opener supplied by the caller to InAppWebPageScreen.
 */
package com.jaldeza.app.ui.navigation

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jaldeza.app.ui.screens.InAppWebPageScreen

internal class InAppWebPageComposable(
    private val navController: NavHostController,
    private val openManagedLink: (String) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // The url argument arrives encoded in the route
        val rawUrl = backStackEntry.arguments?.getString("url");
        val decodedUrl = Uri.decode(rawUrl ?: "");
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        InAppWebPageScreen(
            decodedUrl,
            onBack,
            openManagedLink
        );
    }
}
