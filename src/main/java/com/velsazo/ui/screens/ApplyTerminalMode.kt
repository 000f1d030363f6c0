/*
 * Switches the logcat terminal mode and saves it through LogFoxManager, gating the SHIZUKU mode on
 * Shizuku's status. Non-Shizuku modes are saved at once. For Shizuku, the status is read off the
 * main thread and copied into the three Compose state holders. The mode is then saved if Shizuku
 * is already usable, or after a permission request that comes back granted. When the service isn't
 * ready or permission is denied, a toast is shown and the saved mode stays as it was.
 */
package com.velsazo.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velsazo.logfox.LogFoxManager
import com.velsazo.logfox.LogFoxSettings
import com.velsazo.logfox.LogcatRuntime
import com.velsazo.logfox.LogcatTerminalMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun applyTerminalMode(
    mode: LogcatTerminalMode,
    context: Context,
    shizukuAvailable: MutableState<Boolean>,
    shizukuServiceReady: MutableState<Boolean>,
    shizukuDetail: MutableState<String>,
    settings: MutableState<LogFoxSettings>
) {
    if (mode != LogcatTerminalMode.SHIZUKU) {
        // The state is updated before the manager call, so the UI and the persisted settings hold
        // the same value; each success path repeats this pair.
        settings.value = settings.value.copy(terminalMode = mode)
        LogFoxManager.updateSettings(context, settings.value)
        return
    }
    val status = withContext(Dispatchers.Default) {
        LogcatRuntime.ensureShizukuListeners()
        LogcatRuntime.getShizukuStatus()
    }
    shizukuAvailable.value = status.usable
    shizukuServiceReady.value = status.serviceReady
    shizukuDetail.value = status.detail
    // When the service isn't ready, no permission request is made and the mode is not saved.
    if (!status.serviceReady) {
        toast(context, status.detail)
        return
    }
    if (status.usable) {
        settings.value = settings.value.copy(terminalMode = mode)
        LogFoxManager.updateSettings(context, settings.value)
        return
    }

    toast(context, "正在请求 Shizuku 授权，请查看 Shizuku 通知/前台")
    val result = withContext(Dispatchers.Default) {
        LogcatRuntime.requestShizukuPermissionAndWaitDetailed()
    }
    // Refresh the shown status after the permission request, whatever its outcome
    val latest = withContext(Dispatchers.Default) { LogcatRuntime.getShizukuStatus() }
    shizukuAvailable.value = latest.usable
    shizukuServiceReady.value = latest.serviceReady
    shizukuDetail.value = latest.detail
    // Only a granted result saves the mode; a denial shows the result message, while the refreshed
    // status stays visible.
    if (!result.granted) {
        toast(context, result.message)
        return
    }
    settings.value = settings.value.copy(terminalMode = mode)
    LogFoxManager.updateSettings(context, settings.value)
}
