/*
 * Copies the Shizuku status into three Compose states and shows a toast with the outcome. It
 * requests permission only when the service is ready but not yet usable. If the request is denied,
 * it opens the Shizuku manager.
 */
package com.velsazo.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.velsazo.logfox.LogcatRuntime

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun requestShizukuPermission(
    context: Context,
    shizukuAvailable: MutableState<Boolean>,
    shizukuServiceReady: MutableState<Boolean>,
    shizukuDetail: MutableState<String>
) {
    // Runtime calls run on Dispatchers.Default, while the state writes and toasts happen back on
    // the caller's context.
    val status = withContext(Dispatchers.Default) { ensureShizukuStatus() }
    shizukuAvailable.value = status.usable
    shizukuServiceReady.value = status.serviceReady
    shizukuDetail.value = status.detail
    if (status.usable) {
        toast(context, "Shizuku 已授权")
        return
    }
    if (!status.serviceReady) {
        toast(context, status.detail)
        return
    }
    toast(context, "正在请求 Shizuku 授权，请查看 Shizuku 通知/前台")
    val result = withContext(Dispatchers.Default) { requestShizukuPermissionAndWait() }
    // The status is read again after the request, so the states show the result of the request
    // rather than the earlier check.
    val latest = withContext(Dispatchers.Default) { readShizukuStatus() }
    shizukuAvailable.value = latest.usable
    shizukuServiceReady.value = latest.serviceReady
    shizukuDetail.value = latest.detail
    toast(context, result.message)
    if (!result.granted) LogcatRuntime.openShizukuManager(context)
}
