/*
 * Toggles the eBPF dex MCP service. If it is running, the caller's stop callback runs; otherwise
 * the service starts only after a root check passes.
 */
package com.velsazo.ui.screens

import androidx.compose.runtime.MutableState
import com.velsazo.ShellUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun toggleEbpfDexMcp(
    onStopEbpfDexMcp: () -> Unit,
    onStartEbpfDexMcp: () -> Unit,
    ebpfDexRunning: MutableState<Boolean>,
    rootAccess: MutableState<Boolean?>,
    showRootWarning: MutableState<Boolean>
) {
    if (ebpfDexRunning.value) {
        onStopEbpfDexMcp()
        return
    }
    // The root check runs on the IO dispatcher. Its result is stored even when false, so the UI
    // reflects the failed check.
    val hasRoot = withContext(Dispatchers.IO) { ShellUtils.hasRootAccess() }
    rootAccess.value = hasRoot
    if (!hasRoot) {
        showRootWarning.value = true
        return
    }
    showRootWarning.value = false
    onStartEbpfDexMcp()
}
