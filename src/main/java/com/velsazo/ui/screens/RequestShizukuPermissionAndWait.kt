/*
 * Returns the detailed result; requestShizukuPermission uses its granted flag and its message.
 */
package com.velsazo.ui.screens

import com.velsazo.logfox.LogcatRuntime

internal suspend fun requestShizukuPermissionAndWait(): LogcatRuntime.PermissionRequestResult =
    LogcatRuntime.requestShizukuPermissionAndWaitDetailed()
