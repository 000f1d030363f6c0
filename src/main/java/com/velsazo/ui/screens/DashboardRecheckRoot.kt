/*
 * Makes the same hasRootAccess call as dashboardHasRoot and returns its result.
 */
package com.velsazo.ui.screens

import com.velsazo.ShellUtils

internal suspend fun dashboardRecheckRoot(): Boolean = ShellUtils.hasRootAccess()
