/*
 * Shows the tool catalog as one card of rows that category chips can narrow, and opens a detail
 * dialog when a row is tapped. Two remembered values drive it: the chosen category string, which
 * filters the list again on every recomposition, and the chosen tool, whose non-null value shows
 * the AlertDialog. The header count always uses the full catalog. Each row's icon and tint come
 * from its category string through two String extension helpers.
 */
package com.velsazo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.Memory
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velsazo.ui.components.Material3Badge
import com.velsazo.ui.components.Material3Card
import com.velsazo.ui.components.Material3Divider
import com.velsazo.ui.components.Material3ListItem
import com.velsazo.ui.components.Material3ListScaffold
import com.velsazo.ui.data.McpTool
import com.velsazo.ui.data.ToolCatalog

@Composable
fun ToolsScreen(modifier: Modifier) {
    // Starts on "全部", which the filter below treats as "no filter"; any other value keeps only
    // exact category matches.
    var category by remember { mutableStateOf("全部") }
    // Null means no dialog; both the dismiss request and the close button reset it to null.
    var selectedTool by remember { mutableStateOf<McpTool?>(null) }
    // Recomputed on each recomposition rather than remembered; with category "R2", only tools
    // whose category is exactly "R2" remain, and a category with no tools leaves an empty card.
    val tools = if (category == "全部") ToolCatalog.tools else ToolCatalog.tools.filter { it.category == category }
    selectedTool?.let { tool ->
        AlertDialog(onDismissRequest = { selectedTool = null },
            confirmButton = { TextButton(onClick = { selectedTool = null }) { Text("关闭") } },
            title = { Text(tool.name, style = MaterialTheme.typography.titleLarge) },
            text = { Column { Text(tool.category, color = MaterialTheme.colorScheme.onSurfaceVariant); Spacer(Modifier.height(8.dp)); Text(tool.summary, color = MaterialTheme.colorScheme.onSurface) } }
        )
    }
    // The subtitle counts ToolCatalog.tools, not the filtered list, so it does not change when a
    // chip is picked.
    Material3ListScaffold(title = "MCP 工具", subtitle = "共 ${ToolCatalog.tools.size} 个工具", modifier = modifier) {
        // A chip is highlighted when its label equals the current category; tapping it sets
        // category, which refilters the list. A spacer follows every chip, including the last one.
        item { Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.Top) { ToolCatalog.categories.forEach { label -> CategoryChip(label, label == category) { category = label }; Spacer(Modifier.width(8.dp)) } } }
        item { Spacer(Modifier.height(8.dp)) }
        item {
            Material3Card {
                tools.forEachIndexed { index, tool ->
                    Material3ListItem(headline = tool.name, supporting = tool.summary, leadingIcon = tool.category.iconFor(), iconTint = tool.category.colorFor(), onClick = { selectedTool = tool }) { Material3Badge(tool.category, tool.category.colorFor()) }
                    // Dividers go only between rows: with 3 tools, one follows index 0 and one
                    // follows index 1, and none follows index 2.
                    if (index < tools.size - 1) Material3Divider()
                }
            }
        }
    }
}

/**
 * Clickable comes before padding, so the whole padded pill, clipped to the rounded shape, takes
 * the tap.
 */
@Composable private fun CategoryChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(label, color = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, fontWeight = FontWeight.Medium, modifier = Modifier.clip(RoundedCornerShape(20.dp)).background(if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface).clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp))
}

/**
 * Matching is exact and case-sensitive; any category not listed gets the Extension icon.
 */
@Composable private fun String.iconFor(): ImageVector = when(this) { "R2" -> Icons.Outlined.Memory; "unidbg" -> Icons.Outlined.Memory; "eDBG" -> Icons.Outlined.Terminal; "eBPF DEX" -> Icons.Outlined.Terminal; "LogFox" -> Icons.Outlined.Terminal; "Blutter" -> Icons.Outlined.Terminal; else -> Icons.Outlined.Extension }
@Composable private fun String.colorFor(): Color = when(this) { "R2" -> MaterialTheme.colorScheme.secondary; "unidbg" -> MaterialTheme.colorScheme.primary; "eDBG" -> MaterialTheme.colorScheme.tertiary; "LogFox" -> MaterialTheme.colorScheme.error; else -> MaterialTheme.colorScheme.onSurfaceVariant }
