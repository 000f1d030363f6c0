/*
 * Wraps ThemeModeCardContent in a Material3Card as a lazy-list item and forwards the current mode
 * and its change callback.
 */
package com.velsazo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.velsazo.ui.components.Material3Card

@Composable
internal fun LazyItemScope.ThemeModeItem(themeMode: String, onThemeModeChange: (String) -> Unit) {
    Material3Card { ThemeModeCardContent(themeMode = themeMode, onThemeModeChange = onThemeModeChange) }
}
