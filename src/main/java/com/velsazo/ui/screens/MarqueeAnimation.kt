/*
 * Drives a looping offset animation for content wider than its space. The loop never returns by
 * itself and ends only when the calling coroutine is cancelled.
 */
package com.velsazo.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay
import kotlin.math.max
import kotlin.math.roundToInt

// Scrolls the title left by the overflowing width, then jumps back, pausing before and after each pass.
internal suspend fun marqueeAnimation(
    overflowPx: Float,
    offset: Animatable<Float, AnimationVector1D>,
) {
    // Zero or negative overflow means the content fits, so the offset is reset to zero and no loop
    // starts.
    if (overflowPx <= 0f) {
        offset.snapTo(0f)
        return
    }
    offset.snapTo(0f)
    delay(800)
    while (true) {
        // Each pass takes 18 ms per pixel, with an 1800 ms minimum: 50 px takes 1800 ms and 200 px
        // takes 3600 ms.
        offset.animateTo(
            targetValue = -overflowPx,
            animationSpec = tween(
                durationMillis = max(1800, (overflowPx * 18f).roundToInt()),
                easing = LinearEasing,
            ),
        )
        delay(1100)
        offset.snapTo(0f)
        delay(800)
    }
}
