// updateChangedFlags is the runtime's own (internal) helper that compiled restart lambdas call.
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package com.jaldeza.app.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale

// Re-runs the image composable with its captured arguments when its restart scope recomposes.
internal class MediaImageRestartLambda(
    private val url: String,
    private val fallbackUrl: String,
    private val modifier: Modifier,
    private val contentScale: ContentScale,
    private val cache: Boolean,
    private val crossfade: Boolean,
    private val placeholder: Boolean,
    private val fallback: Boolean,
    private val changedFlags: Int,
    private val defaultFlags: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Setting the lowest bit of the changed mask makes the restarted call run its body rather
        // than skip on unchanged arguments; defaultFlags pass through so omitted parameters keep
        // their defaults.
        MediaImage(
            url,
            fallbackUrl,
            modifier,
            contentScale,
            cache,
            crossfade,
            placeholder,
            fallback,
            composer,
            updateChangedFlags(changedFlags or 1),
            defaultFlags,
        )
    }
}
