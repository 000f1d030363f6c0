/*
 * Wraps one logcat crash record in a composable lambda that draws the first part of its lines as
 * small monospace text in the theme's onSurface colour.
 */
package com.velsazo.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.velsazo.logfox.LogcatCrashRecord

internal class CrashCardContent(private val crash: LogcatCrashRecord) {

    /**
     * Each run rereads crash.lines. A crash with fewer than 24 lines shows in full. Wrapped rows
     * still count toward the 26-row cap.
     */
    val content: @Composable () -> Unit = {
        // Only the first 24 lines of the crash are shown in the card.
        val firstLines: String = crash
            .lines
            .take(24)
            .joinToString(separator = "\n")
        Text(
            text = firstLines,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
            maxLines = 26,
        )
    }
}
