/*
 * Builds the status header item, giving StatusHero the active count with services.size as the
 * total, plus the mode text and root label.
 */
package com.velsazo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * The toggle is remembered per hideNetworkInfo object and flips that flag, which StatusHero also
 * receives as its current value.
 */
internal fun DashboardStatusHeroItem(
    activeCount: Int,
    services: List<ServiceItem>,
    modeText: String,
    rootLabel: String,
    hideNetworkInfo: MutableState<Boolean>,
    wifiIp: MutableState<String>,
): @Composable LazyItemScope.() -> Unit = {
    StatusHero(
        activeCount,
        services.size,
        modeText,
        rootLabel,
        wifiIp.value,
        hideNetworkInfo.value,
        // Flips whether network details are hidden
        remember(hideNetworkInfo) { { hideNetworkInfo.value = !hideNetworkInfo.value } },
    )
}
