/*
 * Returns LogFoxStore's installed-app list for the given context, unchanged and unfiltered.
 */
package com.velsazo.ui.screens

import android.content.Context
import com.velsazo.logfox.InstalledAppInfo
import com.velsazo.logfox.LogFoxStore

internal fun loadInstalledApps(context: Context): List<InstalledAppInfo> =
    LogFoxStore.installedApps(context)
