package com.jaldeza.app.ui.screens

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.viewinterop.AndroidView
import com.jaldeza.app.ui.theme.CatedralBlack
import com.jaldeza.app.ui.theme.CatedralMuted
import com.jaldeza.app.ui.theme.CatedralWhite

/**
 * Shows one page of the site inside the app. Links tapped in it are not followed here: they go to
 * onOpenLink, which decides between an app screen, another in-app page or the browser.
 */
@Composable
fun InAppWebPageScreen(url: String, onBack: () -> Unit, onOpenLink: (String) -> Unit) {
    val openLink by rememberUpdatedState(onOpenLink)
    Column(Modifier.fillMaxSize().background(CatedralBlack)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Regresar", tint = CatedralWhite) }
            Text(url, color = CatedralMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                WebView(context).apply {
                    settings.javaScriptEnabled = true
                    webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                            // Server redirects of the page being loaded are followed here; only
                            // links the user opens are handed out.
                            if (request.isRedirect) return false
                            openLink(request.url.toString())
                            return true
                        }
                    }
                    loadUrl(url)
                }
            },
            onRelease = { it.destroy() }
        )
    }
}
