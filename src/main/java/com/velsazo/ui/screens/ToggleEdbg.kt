/*
 * Toggles eDBG on or off from Compose state, doing all shell calls on the IO dispatcher. Stopping
 * and starting both hold edbgBusy true while they work and clear it in finally, so the flag resets
 * even if a call throws. Starting requires root, and the root result is written to rootAccess. A
 * Toast reports each outcome.
 */
package com.velsazo.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.velsazo.ShellUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun toggleEdbg(
    context: Context,
    edbgRunning: MutableState<Boolean>,
    edbgBusy: MutableState<Boolean>,
    rootAccess: MutableState<Boolean?>,
    showRootWarning: MutableState<Boolean>
) {
    if (edbgRunning.value) {
        edbgBusy.value = true
        try {
            val stopped = withContext(Dispatchers.IO) { ShellUtils.EDBG.stop(context) }
            // If stopping reported failure, re-check whether eDBG is still running
            val running = if (stopped) {
                false
            } else {
                withContext(Dispatchers.IO) { ShellUtils.EDBG.isRunning() }
            }
            edbgRunning.value = running
            // Example: if stop returns false but isRunning then returns false, running is false
            // and the "stopped" Toast is shown.
            if (edbgRunning.value) {
                Toast.makeText(context, "eDBG 停止失败", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, "eDBG 已停止", Toast.LENGTH_SHORT).show()
            }
        } finally {
            edbgBusy.value = false
        }
        return
    }

    val hasRoot = withContext(Dispatchers.IO) { ShellUtils.hasRootAccess() }
    rootAccess.value = hasRoot
    // Without root, the warning is shown and edbgBusy is never set, so no other state changes.
    if (!hasRoot) {
        showRootWarning.value = true
        return
    }
    showRootWarning.value = false
    edbgBusy.value = true
    Toast.makeText(context, "eDBG 启动中...", Toast.LENGTH_SHORT).show()
    try {
        val started = withContext(Dispatchers.IO) { ShellUtils.EDBG.start(context) }
        edbgRunning.value = started
        if (started) {
            Toast.makeText(context, "eDBG 已启动", Toast.LENGTH_SHORT).show()
        } else {
            val lastError = ShellUtils.EDBG.lastError()
            // Falls back to a generic hint when the error text is empty or only whitespace.
            val message = if (lastError.isBlank()) "请确认 Root 与端口可用" else lastError
            Toast.makeText(context, "eDBG 启动失败: $message", Toast.LENGTH_LONG).show()
        }
    } finally {
        edbgBusy.value = false
    }
}
