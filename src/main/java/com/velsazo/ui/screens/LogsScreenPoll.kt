/*
 * Polls root and Shizuku availability in an endless loop and writes each result into Compose state
 * holders about every 1.5 seconds. The loop ends only when the calling coroutine is cancelled.
 */
package com.velsazo.ui.screens

import androidx.compose.runtime.MutableState
import com.velsazo.logfox.LogcatRuntime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.pollLogcatStatus(
    rootAvailable: MutableState<Boolean>,
    shizukuAvailable: MutableState<Boolean>,
    shizukuServiceReady: MutableState<Boolean>,
    shizukuDetail: MutableState<String>
) {
    while (true) {
        val root = withContext(Dispatchers.Default) { LogcatRuntime.isRootAvailable() }
        // Both checks run on Dispatchers.Default, so slow probes never block the caller. Shizuku
        // listeners are ensured before every status read.
        val status = withContext(Dispatchers.Default) {
            LogcatRuntime.ensureShizukuListeners()
            LogcatRuntime.getShizukuStatus()
        }
        // The writes happen after withContext returns, back on the caller's context.
        rootAvailable.value = root
        shizukuAvailable.value = status.usable
        shizukuServiceReady.value = status.serviceReady
        shizukuDetail.value = status.detail
        // Cancellation ends the loop here or at either withContext call.
        delay(1500)
    }
}
