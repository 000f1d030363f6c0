/*
 * Starts LogFox in the terminal mode that the settings hold at the moment of the call and returns
 * the runtime state from the manager.
 */
package com.velsazo.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.velsazo.logfox.LogFoxManager
import com.velsazo.logfox.LogFoxRuntimeState
import com.velsazo.logfox.LogFoxSettings

internal suspend fun startLogFox(context: Context, settings: MutableState<LogFoxSettings>): LogFoxRuntimeState =
    LogFoxManager.start(context, settings.value.terminalMode)
