/*
 * Supplies one lazy-list item as an operator extension on LazyItemScope, so a caller holding an
 * instance writes it like a function call inside a lazy list's item block; the click handlers are
 * fixed at construction and passed straight through to the rows.
 */
package com.velsazo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.SettingsEthernet
import androidx.compose.material.icons.outlined.TextFields
import androidx.compose.runtime.Composable

import com.velsazo.ui.components.Material3Card
import com.velsazo.ui.components.Material3Divider
import com.velsazo.ui.components.Material3ListItem

/**
 * Settings home card linking to the output-limit, MCP-port and about pages. Each callback runs
 * only when its own row is clicked.
 */
internal class SettingsHomeItemContent(
    private val onOpenOutputLimit: () -> Unit,
    private val onOpenMcpPorts: () -> Unit,
    private val onOpenAbout: () -> Unit
) {
    /**
     * The LazyItemScope receiver is not read in the body; it only restricts where this can be
     * called.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // All three rows share one card, in the order output limit, MCP ports, about.
        Material3Card {
            Material3ListItem("输出截断", supporting = "调整 MCP 工具输出长度", leadingIcon = Icons.Outlined.TextFields, onClick = onOpenOutputLimit)
            // Dividers go only between rows, so none follows the last one.
            Material3Divider()
            Material3ListItem("MCP 端口", supporting = "配置 R2、unidbg、eDBG、LogFox、eBPF DEX、Blutter 端口", leadingIcon = Icons.Outlined.SettingsEthernet, onClick = onOpenMcpPorts)
            Material3Divider()
            Material3ListItem("关于 NexusBridge", supporting = "版本信息、架构与开源组件", leadingIcon = Icons.Outlined.Info, onClick = onOpenAbout)
        }
    }
}
