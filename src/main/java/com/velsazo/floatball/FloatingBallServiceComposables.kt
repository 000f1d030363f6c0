/*
 * Three composable lambdas, each drawing a 16 dp outlined Material icon with no content
 * description, so accessibility services skip it.
 */
package com.velsazo.floatball

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.StopCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Held as a value rather than a function, so callers can pass it straight into a composable slot.
 */
internal val stopAllIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.StopCircle, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White)
}

/**
 * Black tint, unlike the two white icons here.
 */
internal val openAppIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.Home, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.Black)
}

/**
 * Matches the stop icon except for the glyph.
 */
internal val exitAppIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Outlined.Close, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White)
}
