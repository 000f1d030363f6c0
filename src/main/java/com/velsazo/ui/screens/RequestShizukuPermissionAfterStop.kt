/*
 * Passes the call to the detailed request-and-wait call and returns its result unchanged.
 */
package com.velsazo.ui.screens

import com.velsazo.logfox.LogcatRuntime

internal suspend fun requestShizukuPermissionAfterStop(): LogcatRuntime.PermissionRequestResult =
    LogcatRuntime.requestShizukuPermissionAndWaitDetailed()
