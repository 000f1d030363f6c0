package com.velsazo.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * 可组合 lambda 的单例容器。
 */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$ToolsScreenKt` {
    // Composable lambdas
    var lambda_1: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        key = -2009755218,
        tracked = false,
        block = `ComposableSingletons$ToolsScreenKt$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Kept as one shared instance so every lazy item reuses the same lambda; the fixed key
     * identifies its group and must stay distinct from lambda_1's.
     */
    var lambda_2: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
        key = 2097509836,
        tracked = false,
        block = `ComposableSingletons$ToolsScreenKt$2`.INSTANCE) as Function3<LazyItemScope, Composer, Int, Unit>
}
