/*
 * Shows the fixed label "保存" in semi-bold; the RowScope receiver limits calls to Row content, such
 * as a Button's.
 */
package com.velsazo.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object SaveButtonLabel {
    @Composable
    fun RowScope.Content() {
        Text(text = "保存", fontWeight = FontWeight.SemiBold)
    }
}
