/*
 * Same steps as ensureShizukuStatus: ensure the listeners exist, then read the current Shizuku
 * status.
 */
package com.velsazo.ui.screens

import com.velsazo.logfox.LogcatRuntime

internal suspend fun ensureShizukuStatusAfterStop(): LogcatRuntime.ShizukuStatus {
    LogcatRuntime.ensureShizukuListeners()
    return LogcatRuntime.getShizukuStatus()
}
