/*
 * Maps the neutral palette values onto two Material 3 color schemes, and NexusTheme picks one on
 * each call from its dark flag. Both schemes set the same roles, so a role read in one mode is
 * also set in the other; roles left out keep the library's own light or dark defaults.
 */
package com.velsazo.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Light mode puts MonoBlack content roles on light surfaces; surfaceContainerHighest takes the
 * outline value, while outline and tertiary take the on-surface-variant gray.
 */
private val LightScheme = lightColorScheme(
    primary = MonoBlack, onPrimary = MonoWhite, secondary = MonoBlackSoft, onSecondary = MonoWhite, tertiary = LightOnSurfaceVariant,
    background = LightBackground, onBackground = LightOnBackground, surface = LightSurface, onSurface = LightOnSurface,
    surfaceVariant = LightSurfaceVariant, onSurfaceVariant = LightOnSurfaceVariant, outline = LightOnSurfaceVariant, error = MonoBlackSoft,
    secondaryContainer = LightSurfaceVariant, onSecondaryContainer = LightOnBackground, surfaceContainerHighest = LightOutline, surfaceContainer = LightSurface,
)
/**
 * Dark mode mirrors the light scheme role for role, with MonoWhite and MonoBlack swapped.
 */
private val DarkScheme = darkColorScheme(
    primary = MonoWhite, onPrimary = MonoBlack, secondary = MonoWhiteSoft, onSecondary = MonoBlack, tertiary = DarkOnSurfaceVariant,
    background = DarkBackground, onBackground = DarkOnBackground, surface = DarkSurface, onSurface = DarkOnSurface,
    surfaceVariant = DarkSurfaceVariant, onSurfaceVariant = DarkOnSurfaceVariant, outline = DarkOnSurfaceVariant, error = MonoWhiteSoft,
    secondaryContainer = DarkSurfaceVariant, onSecondaryContainer = DarkOnBackground, surfaceContainerHighest = DarkOutline, surfaceContainer = DarkSurface,
)

/** The black-and-white theme: only the neutral grays of Color.kt. */
@Composable
fun NexusTheme(dark: Boolean, content: @Composable () -> Unit) = MaterialTheme(colorScheme = if (dark) DarkScheme else LightScheme, content = content)
