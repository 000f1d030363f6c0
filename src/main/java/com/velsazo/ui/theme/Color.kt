/*
 * Fixed colour constants for the theme: a mono set, plus light and dark palettes that each give
 * background, surface, surface variant, matching on-colours and an outline.
 */
package com.velsazo.ui.theme

import androidx.compose.ui.graphics.Color

val MonoBlack = Color(0xFF0D0D0D)
val MonoBlackSoft = Color(0xFF171717)
val MonoWhite = Color(0xFFFFFFFF)
val MonoWhiteSoft = Color(0xFFF7F7F7)

val LightBackground = Color(0xFFFAFAFA)
val LightSurface = Color(0xFFFFFFFF)
val LightSurfaceVariant = Color(0xFFF0F0F0)
val LightOnBackground = Color(0xFF0D0D0D)
val LightOnSurface = Color(0xFF171717)
val LightOnSurfaceVariant = Color(0xFF626262)
val LightOutline = Color(0xFFE2E2E2)

/**
 * The dark names mirror the light ones one for one, so a dark scheme can fill the same slots.
 */
val DarkBackground = Color(0xFF070707)
val DarkSurface = Color(0xFF111111)
val DarkSurfaceVariant = Color(0xFF1B1B1B)
val DarkOnBackground = Color(0xFFF7F7F7)
val DarkOnSurface = Color(0xFFF1F1F1)
val DarkOnSurfaceVariant = Color(0xFFB8B8B8)
val DarkOutline = Color(0xFF2D2D2D)
