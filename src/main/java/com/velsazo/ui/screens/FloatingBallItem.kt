/*
 * Wraps FloatingBallCardContent in a Material3Card for use as a lazy-list item. It passes the
 * context and both shared states through unchanged, so the caller keeps ownership of them.
 */
package com.velsazo.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velsazo.ui.components.Material3Card

@Composable
internal fun LazyItemScope.FloatingBallItem(
    context: Context,
    floatingBall: MutableState<Boolean>,
    floatingTip: MutableState<String>,
) {
    Material3Card {
        FloatingBallCardContent(context = context, floatingBall = floatingBall, floatingTip = floatingTip)
    }
}
