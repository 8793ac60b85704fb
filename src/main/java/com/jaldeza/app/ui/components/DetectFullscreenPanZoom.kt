package com.jaldeza.app.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChanged

suspend fun PointerInputScope.detectFullscreenPanZoom(
    scale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
): Unit {
    // Centroid and rotation are ignored; scale stays within 1.0–4.5 whatever the pinch.
    val onGesture = { pan: Offset, zoom: Float ->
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
    }
    // Only a pinch, or a drag on a zoomed photo, is handled and consumed here: a one-finger drag at
    // 1× is left to the pager, so a swipe moves to the next photo (detectTransformGestures would
    // consume every drag and the pager could never swipe).
    awaitEachGesture {
        awaitFirstDown(requireUnconsumed = false)
        do {
            val event = awaitPointerEvent()
            if (event.changes.count { it.pressed } > 1 || scale.floatValue > 1.05f) {
                onGesture(event.calculatePan(), event.calculateZoom())
                event.changes.forEach { if (it.positionChanged()) it.consume() }
            }
        } while (event.changes.any { it.pressed })
    }
}
