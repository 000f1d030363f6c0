/*
 * Renders the fixed heading "常用" through the shared Material3SectionTitle component, inside a lazy
 * list item.
 */
package com.velsazo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.velsazo.ui.components.Material3SectionTitle

internal object CommonSectionTitle {
    @Composable
    fun LazyItemScope.Content() {
        Material3SectionTitle("常用")
    }
}
