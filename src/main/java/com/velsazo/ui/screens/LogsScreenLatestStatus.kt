/*
 * Returns LogcatRuntime's current Shizuku status, read on the caller's thread.
 */
package com.velsazo.ui.screens

import com.velsazo.logfox.LogcatRuntime

internal fun latestShizukuStatus() = LogcatRuntime.getShizukuStatus()
