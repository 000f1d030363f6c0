/*
 * Suspending wrapper returning ShellUtils.hasRootAccess() for the dashboard.
 */
package com.velsazo.ui.screens

import com.velsazo.ShellUtils

internal suspend fun dashboardHasRoot(): Boolean = ShellUtils.hasRootAccess()
