/*
 * Draws the body of the MCP port settings card: a header row with the aggregation switch and a
 * Save button, then one input per tool port. Every value it shows and edits lives in MutableState
 * objects owned by the caller, so edits recompose both this card and any other reader of the same
 * state. Edits stay in memory until Save hands all eight states to savePorts. Because invoke
 * extends ColumnScope, it must be called inside a Column.
 */
package com.velsazo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsazo.ui.components.Material3Divider

/** "MCP 端口" 白卡正文：聚合开关行 + R2 / unidbg / eDBG / LogFox / eBPF DEX / Blutter MCP 端口输入。 */
internal class McpPortsCardContent(
    private val aggregateMode: MutableState<Boolean>,
    private val r2Port: MutableState<String>,
    private val unidbgPort: MutableState<String>,
    private val edbgPort: MutableState<String>,
    private val logFoxPort: MutableState<String>,
    private val ebpfDexPort: MutableState<String>,
    private val blutterPort: MutableState<String>,
    private val savedTip: MutableState<String>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column all leftover width, which keeps the switch and
            // button at their natural size on the right.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("聚合开关", color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(4.dp))
                // The subtitle is chosen from aggregateMode on each recomposition, so it changes
                // as soon as the switch flips.
                Text(if (aggregateMode.value) "已开启：R2 端口聚合 6 组本机工具" else "已关闭：6 个 MCP 全部独立端口", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            }
            // Flipping the switch only updates in-memory state; it also enables or disables the
            // five non-R2 inputs below at once.
            Switch(checked = aggregateMode.value, onCheckedChange = { aggregateMode.value = it })
            // The state holders themselves are passed, not their values, so savePorts reads
            // whatever is current when the button is tapped.
            Button(onClick = { savePorts(aggregateMode, r2Port, unidbgPort, edbgPort, logFoxPort, ebpfDexPort, blutterPort, savedTip) }, modifier = Modifier.height(42.dp), shape = RoundedCornerShape(14.dp), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 0.dp)) { Text("保存") }
        }
        // Separates the header row from the port inputs.
        Material3Divider()
        // 输入只保留 digits() 处理后的内容；聚合模式下除 R2 外的端口不可编辑。
        portInput("R2 MCP", "5050", r2Port.value) { r2Port.value = digits(it) }
        // With aggregation on, this field is disabled but keeps its value, so turning aggregation
        // off later shows the earlier port again.
        portInput("unidbg MCP", "5056", unidbgPort.value, enabled = !aggregateMode.value) { unidbgPort.value = digits(it) }
        portInput("eDBG MCP", "19810", edbgPort.value, enabled = !aggregateMode.value) { edbgPort.value = digits(it) }
        portInput("LogFox MCP", "5051", logFoxPort.value, enabled = !aggregateMode.value) { logFoxPort.value = digits(it) }
        portInput("eBPF DEX MCP", "5052", ebpfDexPort.value, enabled = !aggregateMode.value) { ebpfDexPort.value = digits(it) }
        portInput("Blutter MCP", "5053", blutterPort.value, enabled = !aggregateMode.value) { blutterPort.value = digits(it) }
    }

}
