/*
 * Lets any Context hand new settings to LogFoxManager.updateSettings through a suspending
 * extension call.
 */
package com.velsazo.ui.screens

import android.content.Context

import com.velsazo.logfox.LogFoxManager
import com.velsazo.logfox.LogFoxSettings

internal suspend fun Context.updateLogFoxSettings(newSettings: LogFoxSettings) {
    LogFoxManager.updateSettings(this, newSettings)
}
