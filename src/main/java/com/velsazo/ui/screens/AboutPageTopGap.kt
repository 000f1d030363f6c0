/*
 * Emits one blank 14 dp tall Spacer; the LazyItemScope receiver means it can only be called inside
 * a lazy list item.
 */
package com.velsazo.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object AboutPageTopGap {
    @Composable
    fun LazyItemScope.Content() {
        // Only the height is set, so the gap is purely vertical.
        Spacer(Modifier.height(14.dp))
    }
}
