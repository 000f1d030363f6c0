/*
 * Builds the helper-services list item the same way as the core item, with expandedService holding
 * the expanded id. Example: with "adb" open, clicking "adb" resets it to "" and clicking "ssh"
 * sets "ssh".
 */
package com.velsazo.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal fun DashboardHelperServicesItem(
    helperServices: List<ServiceItem>,
    expandedService: MutableState<String>,
    context: Context,
    wifiIp: MutableState<String>,
    hideNetworkInfo: MutableState<Boolean>,
): @Composable LazyItemScope.() -> Unit = {
    ServicePanel(
        helperServices,
        expandedService.value,
        // Selecting the already expanded service collapses it
        remember(expandedService) {
            { it: String ->
                expandedService.value = if (expandedService.value == it) "" else it
            }
        },
        wifiIp.value,
        hideNetworkInfo.value,
        context,
        false,
    )
}
