/*
 * Copies already fetched EDBG and Wi-Fi values into dashboard state without suspending itself.
 */
package com.velsazo.ui.screens

import androidx.compose.runtime.MutableState

internal suspend fun dashboardRefresh(edbg: Boolean, wifi: String, edbgRunning: MutableState<Boolean>, wifiIp: MutableState<String>) {
    edbgRunning.value = edbg
    wifiIp.value = wifi
}
