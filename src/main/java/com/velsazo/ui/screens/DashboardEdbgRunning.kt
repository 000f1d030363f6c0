/*
 * Suspending wrapper that returns ShellUtils.EDBG.isRunning() to the dashboard.
 */
package com.velsazo.ui.screens

import com.velsazo.ShellUtils

internal suspend fun dashboardEdbgRunning(): Boolean = ShellUtils.EDBG.isRunning()
