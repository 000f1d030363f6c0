/*
 * Builds a lazy-list item that passes the core services and the current dashboard state to
 * ServicePanel. Because each MutableState value is read inside the composable lambda, the item
 * recomposes when that value changes.
 */
package com.velsazo.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * An empty string means no service is expanded, and the last argument is always false. The
 * callback is remembered per expandedService object, so it keeps the same identity across
 * recompositions.
 */
internal fun DashboardCoreServicesItem(
    coreServices: List<ServiceItem>,
    expandedService: MutableState<String>,
    context: Context,
    wifiIp: MutableState<String>,
    hideNetworkInfo: MutableState<Boolean>,
): @Composable LazyItemScope.() -> Unit = {
    ServicePanel(
        coreServices,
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
