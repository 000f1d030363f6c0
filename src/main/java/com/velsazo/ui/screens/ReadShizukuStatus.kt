/*
 * Reads the current Shizuku status without ensuring the runtime's listeners first.
 */
package com.velsazo.ui.screens

import com.velsazo.logfox.LogcatRuntime

internal suspend fun readShizukuStatus(): LogcatRuntime.ShizukuStatus = LogcatRuntime.getShizukuStatus()
