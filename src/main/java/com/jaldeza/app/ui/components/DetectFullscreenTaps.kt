/*
 * Double taps toggle the shared zoom state between the unzoomed view and a fixed zoom level.
 */
package com.jaldeza.app.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectFullscreenTaps(
    scale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
): Unit {
    return detectTapGestures(
        onDoubleTap = {
            if (scale.floatValue > 1.2f) {
                scale.floatValue = 1.0f
                offsetX.floatValue = 0f
                offsetY.floatValue = 0f
            } else {
                scale.floatValue = 2.4f
            }
        },
    )
}
