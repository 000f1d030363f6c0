/*
 * Emits one blank 12 dp tall Spacer; the LazyItemScope receiver means it can only be called inside
 * a lazy list item.
 */
package com.velsazo.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object CommonSectionGap {
    @Composable
    fun LazyItemScope.Content() {
        // This is the same 12 dp as ThemeSectionGap, so changing only one makes the two gaps
        // differ.
        Spacer(Modifier.height(12.dp))
    }
}
