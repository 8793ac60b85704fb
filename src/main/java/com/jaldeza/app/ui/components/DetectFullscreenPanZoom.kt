package com.jaldeza.app.ui.components

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectFullscreenPanZoom(
    scale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
): Unit {
    // Centroid and rotation are ignored; scale stays within 1.0–4.5 whatever the pinch.
    detectTransformGestures(
        onGesture = { centroid, pan, zoom, rotation ->
            val newScale = (scale.floatValue * zoom).coerceIn(1.0f, 4.5f)
            scale.floatValue = newScale
            if (newScale > 1.05f) {
                // Pan room grows with zoom: at 2.0× offsets stay within ±600, at 4.5× within
                // ±2100.
                val maxOffset = (newScale - 1f) * 600f
                offsetX.floatValue = (offsetX.floatValue + pan.x).coerceIn(-maxOffset, maxOffset)
                offsetY.floatValue = (offsetY.floatValue + pan.y).coerceIn(-maxOffset, maxOffset)
            } else {
                // At or below 1.05× the offsets snap to zero so unzoomed content stays centred.
                offsetX.floatValue = 0f
                offsetY.floatValue = 0f
            }
        },
    )
}
