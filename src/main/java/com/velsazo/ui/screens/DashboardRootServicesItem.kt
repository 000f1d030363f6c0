/*
 * Builds the root-services list item with the same expand and collapse handling as the core and
 * helper items. The last ServicePanel argument is not fixed here.
 */
package com.velsazo.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * That last argument is rootAccess.value != true, so both null and false give true, and only a
 * confirmed true gives false.
 */
internal fun DashboardRootServicesItem(
    rootServices: List<ServiceItem>,
    expandedService: MutableState<String>,
    context: Context,
    wifiIp: MutableState<String>,
    hideNetworkInfo: MutableState<Boolean>,
    rootAccess: MutableState<Boolean?>,
): @Composable LazyItemScope.() -> Unit = {
    ServicePanel(
        rootServices,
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
        rootAccess.value != true,
    )
}
