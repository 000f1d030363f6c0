/*
 * Reads the current Shizuku status directly, with no listener setup beforehand.
 */
package com.velsazo.ui.screens

import com.velsazo.logfox.LogcatRuntime

internal suspend fun readShizukuStatusAfterStop(): LogcatRuntime.ShizukuStatus = LogcatRuntime.getShizukuStatus()
