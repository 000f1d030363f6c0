/*
 * Stops LogFox through LogFoxManager and returns the runtime state it reports.
 */
package com.velsazo.ui.screens

import com.velsazo.logfox.LogFoxManager
import com.velsazo.logfox.LogFoxRuntimeState

internal suspend fun stopLogFox(): LogFoxRuntimeState = LogFoxManager.stop()
