/*
 * Describes one service row: its running state, port, subtitle, icon, local address and action
 * label, plus the callback run when it is toggled.
 */
package com.velsazo.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

internal data class ServiceItem(
    val key: String,
    val title: String,
    val running: Boolean,
    val port: Int,
    val subtitle: String,
    val icon: ImageVector,
    val localUrl: String,
    val actionText: String,
    val requiresRoot: Boolean = false,
    val busy: Boolean = false,
    val onToggle: () -> Unit,
)
