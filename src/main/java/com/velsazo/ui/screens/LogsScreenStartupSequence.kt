/*
 * Handles the logs screen's start action: a running capture is restarted, otherwise the chosen
 * terminal mode's access is checked before starting. Shizuku status is mirrored into three state
 * holders, and permission is requested when the service is ready but unusable. Blocking calls run
 * on Dispatchers.Default, and any check that fails toasts and returns without refreshing.
 */
package com.velsazo.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.velsazo.logfox.LogFoxRuntimeState
import com.velsazo.logfox.LogFoxSettings
import com.velsazo.logfox.LogcatCrashRecord
import com.velsazo.logfox.LogcatEntry
import com.velsazo.logfox.LogcatFilter
import com.velsazo.logfox.LogcatRecording
import com.velsazo.logfox.LogcatRuntime
import com.velsazo.logfox.LogcatTerminalMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun logsScreenStartupSequence(context: Context, runtimeState: MutableState<LogFoxRuntimeState>, settings: MutableState<LogFoxSettings>, rootAvailable: MutableState<Boolean>, shizukuAvailable: MutableState<Boolean>, shizukuServiceReady: MutableState<Boolean>, shizukuDetail: MutableState<String>, logcatLogs: SnapshotStateList<LogcatEntry>, crashSnapshots: SnapshotStateList<LogcatCrashRecord>, savedFilters: SnapshotStateList<LogcatFilter>, recordings: SnapshotStateList<LogcatRecording>) {
    // Restart skips every Root and Shizuku check and goes straight to the refresh.
    if (runtimeState.value.running) {
        withContext(Dispatchers.Default) { restartLogFox(context) }
        refreshAsync(logcatLogs, crashSnapshots, savedFilters, recordings, settings, runtimeState)
    } else {
        // Root mode relies only on the cached rootAvailable flag; nothing is started when it is
        // false.
        if (settings.value.terminalMode == LogcatTerminalMode.ROOT && rootAvailable.value != true) { context.toast("Root 权限不可用，Root 抓捕已禁用"); return }
        if (settings.value.terminalMode == LogcatTerminalMode.SHIZUKU) {
            val status = withContext(Dispatchers.Default) { ensureShizukuStatus() }
            shizukuAvailable.value = status.usable
            shizukuServiceReady.value = status.serviceReady
            shizukuDetail.value = status.detail
            // Permission can't be requested from a service that isn't ready, so its detail text is
            // shown and startup stops.
            if (!status.serviceReady) { context.toast(status.detail); return }
            if (!status.usable) {
                context.toast("正在请求 Shizuku 授权，请查看 Shizuku 通知/前台")
                val result = withContext(Dispatchers.Default) { requestShizukuPermissionAndWait() }
                // Status is read again whatever the request returned, so the three holders reflect
                // the state after the request even on denial.
                val latest = withContext(Dispatchers.Default) { latestShizukuStatus() }
                shizukuAvailable.value = latest.usable
                shizukuServiceReady.value = latest.serviceReady
                shizukuDetail.value = latest.detail
                // On denial the Shizuku manager is opened so access can be granted there, and
                // startup is aborted.
                if (!result.granted) { context.toast(result.message); LogcatRuntime.openShizukuManager(context); return }
            }
        }
        val state = withContext(Dispatchers.Default) { startLogFox(context, settings) }
        // Success shows the title of state.actualMode and failure shows lastError; the refresh
        // runs in both cases.
        context.toast(if (state.running) "LogFox 已启动: ${state.actualMode.title}" else "启动失败: ${state.lastError}")
        refreshAsync(logcatLogs, crashSnapshots, savedFilters, recordings, settings, runtimeState)
    }
}
