/*
 * Shows the empty-log card, passing whether the runtime state says logging is running.
 */
package com.velsazo.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.velsazo.logfox.LogFoxRuntimeState

@Composable
internal fun LogsScreenEmptyCardItem(runtimeState: MutableState<LogFoxRuntimeState>) {
    EmptyLogCard(runtimeState.value.running)
}
