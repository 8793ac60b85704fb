/*
 * Normalizes raw link strings and then dispatches them. Phone and mail links go to the dialer or a
 * mail app, links on the app's own host resolve through the view model into an in-app route, and
 * everything else opens in an external activity. Each entry point normalizes its input itself, so
 * callers can pass raw text. A failure to start an activity shows a short toast instead of
 * throwing.
 */
package com.jaldeza.app.ui.navigation

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.jaldeza.app.ui.viewmodel.MainViewModel
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

object CatedralLinkManager {
    private const val CANONICAL_BASE = "https://app-home.example"

    fun normalizeUrl(rawUrl: String): String {
        val trimmed = rawUrl.trim()
        if (trimmed.isBlank()) return ""
        val lower = trimmed.lowercase(Locale.US)
        if (lower.startsWith("javascript:") || lower.startsWith("data:") || lower.startsWith("file:")) {
            return ""
        }
        // The real target sits in the u parameter and is normalized recursively, so nested
        // wrappers are unwrapped too; if u is missing, the wrapper itself goes on below.
        if (lower.contains("facebook.com/l.php")) {
            val unwrapped = runCatching { Uri.parse(trimmed).getQueryParameter("u") }.getOrNull()
            if (!unwrapped.isNullOrBlank()) return normalizeUrl(unwrapped)
        }
        return when {
            // tel: and mailto: contain no "://", so they must match here before the scheme-less
            // branch would prefix them with the base.
            lower.startsWith("tel:") || lower.startsWith("mailto:") -> trimmed
            trimmed.startsWith("//") -> "https:$trimmed"
            trimmed.startsWith("/") -> "$CANONICAL_BASE$trimmed"
            !trimmed.contains("://") -> {
                if (lower.startsWith("tel:") || lower.startsWith("mailto:")) {
                    trimmed
                } else {
                    "$CANONICAL_BASE/${trimmed.trimStart('/')}"
                }
            }
            else -> trimmed
        }
    }

    fun isInternalUrl(url: String): Boolean {
        // A blank result returns false straight out of the function through ifBlank's lambda.
        val normalized = normalizeUrl(url).ifBlank { return false }
        val host = runCatching {
            Uri.parse(normalized).host.orEmpty().lowercase(Locale.US)
        }.getOrDefault("")
        return host == "app-home.example" || host.endsWith(".app-home.example")
    }

    fun openLink(
        rawUrl: String,
        context: Context,
        scope: CoroutineScope,
        viewModel: MainViewModel,
        onNavigateRoute: (String) -> Unit
    ) {
        val normalized = normalizeUrl(rawUrl)
        if (normalized.isBlank()) return

        val lower = normalized.lowercase(Locale.US)
        when {
            lower.startsWith("tel:") -> {
                val dial = Intent(Intent.ACTION_DIAL, Uri.parse(normalized))
                runCatching { context.startActivity(dial) }
                    .onFailure {
                        Toast
                            .makeText(context, "No se encontró aplicación para llamadas.", Toast.LENGTH_SHORT)
                            .show()
                    }
            }

            lower.startsWith("mailto:") -> {
                val mail = Intent(Intent.ACTION_SENDTO, Uri.parse(normalized))
                runCatching { context.startActivity(mail) }
                    .onFailure {
                        Toast
                            .makeText(context, "No se encontró aplicación de correo.", Toast.LENGTH_SHORT)
                            .show()
                    }
            }

            // The route is resolved in a coroutine on the given scope, and onNavigateRoute is
            // called from inside it.
            isInternalUrl(normalized) -> {
                scope.launch {
                    val resolvedRoute = runCatching { viewModel.resolveInternalRoute(normalized) }.getOrNull()
                    if (!resolvedRoute.isNullOrBlank()) {
                        onNavigateRoute(resolvedRoute)
                    } else {
                        // Fallback interno para mantener todo dentro de la app si no se puede resolver.
                        onNavigateRoute("web?url=${Uri.encode(normalized)}")
                    }
                }
            }

            else -> {
                // BROWSABLE limits matches to activities that accept being opened from a link.
                val external = Intent(Intent.ACTION_VIEW, Uri.parse(normalized)).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                }
                runCatching { context.startActivity(external) }
                    .onFailure {
                        Toast
                            .makeText(context, "No se pudo abrir el enlace externo.", Toast.LENGTH_SHORT)
                            .show()
                    }
            }
        }
    }
}
