/*
 * Builds the settings screen as a small in-screen navigator. A page state picks the main list or
 * one of the output-limit, MCP-port and about sub-pages, and the system back gesture returns to
 * the main page. Each page copies its starting values from R2AIConfig into remembered state and
 * writes them back only when save is pressed; the fields are then refilled from R2AIConfig.
 * Section headers and gaps are objects whose LazyItemScope extension is called through with(...).
 * The helpers below provide the theme rows, link rows, numeric fields, digit filtering and the
 * port save routine.
 */
package com.velsazo.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsazo.floatball.FloatingBallController
import com.velsazo.mcp.R2AIConfig
import com.velsazo.ui.components.Material3Card
import com.velsazo.ui.components.Material3Divider
import com.velsazo.ui.components.Material3ListScaffold

@Composable
fun ConfigScreen(modifier: Modifier, themeMode: String, onThemeModeChange: (String) -> Unit) {
    val context = LocalContext.current
    // Plain remember holds the sub-page only while this composable stays in composition.
    var page by remember { mutableStateOf(SettingsPage.Main) }
    // Enabled only away from the main page, so on the main page a back press falls through to any
    // handler above this screen.
    BackHandler(page != SettingsPage.Main) { page = SettingsPage.Main }
    val back = { page = SettingsPage.Main }
    when (page) {
        SettingsPage.Main -> {
            // State remembered inside a branch is dropped when the page changes, so returning to
            // Main reads these values again. The switch starts on only if the config flag is set
            // and overlay permission is granted.
            val floatingBall = remember { mutableStateOf(R2AIConfig.isFloatingBallEnabled && FloatingBallController.canDrawOverlays(context)) }
            val floatingTip = remember { mutableStateOf("") }
            // Remembered once. Its three callbacks switch to the output-limit, ports and about
            // pages.
            val home = remember { SettingsHomeItemContent({ page = SettingsPage.OutputLimit }, { page = SettingsPage.McpPorts }, { page = SettingsPage.About }) }
            Material3ListScaffold(title = "设置", subtitle = "主题、悬浮球、输出与端口", modifier = modifier) {
                // with(ThemeSectionTitle) puts the object in scope so its member extension Content
                // can be called on the item's LazyItemScope.
                item { with(ThemeSectionTitle) { Content() } }
                item { ThemeModeItem(themeMode, onThemeModeChange) }
                item { with(ThemeSectionGap) { Content() } }
                item { with(CommonSectionTitle) { Content() } }
                item { FloatingBallItem(context, floatingBall, floatingTip) }
                item { with(CommonSectionGap) { Content() } }
                item { with(home) { invoke() } }
            }
        }
        SettingsPage.OutputLimit -> {
            // These states live only in this branch, so unsaved edits are lost when leaving the
            // page.
            val lines = remember { mutableStateOf(R2AIConfig.maxLines.toString()) }
            val chars = remember { mutableStateOf(R2AIConfig.maxChars.toString()) }
            val tip = remember { mutableStateOf("") }
            Material3ListScaffold(title = "输出截断", subtitle = "MCP 工具输出的最大行数与字符数", modifier = modifier, onBack = back) {
                item {
                    Material3Card {
                        // digits removes non-digits and caps the input at six characters. The
                        // placeholders are hints only and are never saved.
                        portInput("最大行数", "800", lines.value) { lines.value = digits(it) }
                        portInput("最大字符数", "32000", chars.value) { chars.value = digits(it) }
                        Row(Modifier.fillMaxWidth().padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(tip.value, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                            // A field that fails to parse, such as an empty one, leaves its stored
                            // setting unchanged. Both fields are then refilled from R2AIConfig so
                            // they show what it actually holds.
                            Button(onClick = {
                                lines.value.toIntOrNull()?.let { R2AIConfig.maxLines = it }
                                chars.value.toIntOrNull()?.let { R2AIConfig.maxChars = it }
                                lines.value = R2AIConfig.maxLines.toString(); chars.value = R2AIConfig.maxChars.toString()
                                tip.value = "已保存"
                            }) { with(SaveButtonLabel) { Content() } }
                        }
                    }
                }
            }
        }
        SettingsPage.McpPorts -> {
            // Local helper that turns a port number into editable text state.
            fun portState(port: Int) = mutableStateOf(port.toString())
            val aggregate = remember { mutableStateOf(R2AIConfig.isAggregateMcpEnabled) }
            // The order is r2, unidbg, edbg, logFox, ebpfDex, blutter. The indices passed to
            // McpPortsCardContent below depend on this order, so reordering one without the other
            // mixes up the ports.
            val ports = remember { listOf(portState(R2AIConfig.r2McpPort), portState(R2AIConfig.unidbgMcpPort), portState(R2AIConfig.edbgMcpPort), portState(R2AIConfig.logFoxMcpPort), portState(R2AIConfig.ebpfDexMcpPort), portState(R2AIConfig.blutterMcpPort)) }
            val savedTip = remember { mutableStateOf("") }
            val content = remember { McpPortsCardContent(aggregate, ports[0], ports[1], ports[2], ports[3], ports[4], ports[5], savedTip) }
            Material3ListScaffold(title = "MCP 端口", subtitle = "修改后重启对应服务生效", modifier = modifier, onBack = back) {
                item { Material3Card { with(content) { invoke() } } }
                // The confirmation line appears only after a save has set savedTip.
                if (savedTip.value.isNotBlank()) item { Text(savedTip.value, Modifier.padding(horizontal = 22.dp, vertical = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp) }
            }
        }
        SettingsPage.About -> {
            // runCatching swallows launch failures, for example when no app can open the link.
            // FLAG_ACTIVITY_NEW_TASK is added to the intent.
            val openUrl: (String) -> Unit = { url -> runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } }
            // Remembered once, so the openUrl captured on the first composition is the one used
            // afterward.
            val about = remember { AboutInSettingsItem(openUrl) }
            Material3ListScaffold(title = "关于 NexusBridge", subtitle = "本机 MCP 服务中枢：R2、unidbg、LogFox、Blutter、eDBG、eBPF DEX", modifier = modifier, onBack = back) {
                item { with(AboutPageTopGap) { Content() } }
                item { with(about) { invoke() } }
            }
        }
    }
}

/** Light / dark choice of the black-and-white theme. */
@Composable
internal fun ColumnScope.ThemeModeCardContent(themeMode: String, onThemeModeChange: (String) -> Unit) {
    // A divider goes before every row except the first. The row and its radio button report the
    // same mode, and the selection moves only once the caller passes back a new themeMode.
    listOf(R2AIConfig.THEME_LIGHT to "浅色（白）", R2AIConfig.THEME_DARK to "深色（黑）").forEachIndexed { i, (mode, label) ->
        if (i > 0) Material3Divider()
        Row(Modifier.fillMaxWidth().clickable { onThemeModeChange(mode) }.padding(horizontal = 18.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp)
            RadioButton(selected = themeMode == mode, onClick = { onThemeModeChange(mode) })
        }
    }
}

/** One link row; the click hands the https URL to onClick. */
@Composable
internal fun link(title: String, url: String, onClick: (String) -> Unit) {
    Column(Modifier.fillMaxWidth().clickable { onClick("https://$url") }.padding(horizontal = 18.dp, vertical = 12.dp)) {
        Text(title, color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp)
        Text(url, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
    }
}

/**
 * The number keyboard type only changes the soft keyboard, so callers still filter the text, for
 * example with digits.
 */
@Composable
internal fun portInput(label: String, placeholder: String, value: String, enabled: Boolean = true, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value, onValueChange = onValueChange, enabled = enabled, singleLine = true,
        label = { Text(label) }, placeholder = { Text(placeholder) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 6.dp),
    )
}

/**
 * Example: "8a0b80" becomes "8080", and "1234567" is cut to "123456".
 */
internal fun digits(text: String): String = text.filter { it.isDigit() }.take(6)

/** Stores the aggregate flag and the ports (out-of-range ports fall back to their defaults) and shows what was kept. */
internal fun savePorts(
    aggregateMode: MutableState<Boolean>, r2Port: MutableState<String>, unidbgPort: MutableState<String>, edbgPort: MutableState<String>,
    logFoxPort: MutableState<String>, ebpfDexPort: MutableState<String>, blutterPort: MutableState<String>, savedTip: MutableState<String>,
) {
    // Blank or unparsable fields are written as 0 rather than skipped. The refill below shows
    // whatever R2AIConfig ends up storing for that value.
    R2AIConfig.isAggregateMcpEnabled = aggregateMode.value
    R2AIConfig.r2McpPort = r2Port.value.toIntOrNull() ?: 0
    R2AIConfig.unidbgMcpPort = unidbgPort.value.toIntOrNull() ?: 0
    R2AIConfig.edbgMcpPort = edbgPort.value.toIntOrNull() ?: 0
    R2AIConfig.logFoxMcpPort = logFoxPort.value.toIntOrNull() ?: 0
    R2AIConfig.ebpfDexMcpPort = ebpfDexPort.value.toIntOrNull() ?: 0
    R2AIConfig.blutterMcpPort = blutterPort.value.toIntOrNull() ?: 0
    // Refilling from R2AIConfig makes each field show the value actually stored.
    r2Port.value = R2AIConfig.r2McpPort.toString(); unidbgPort.value = R2AIConfig.unidbgMcpPort.toString()
    edbgPort.value = R2AIConfig.edbgMcpPort.toString(); logFoxPort.value = R2AIConfig.logFoxMcpPort.toString()
    ebpfDexPort.value = R2AIConfig.ebpfDexMcpPort.toString(); blutterPort.value = R2AIConfig.blutterMcpPort.toString()
    // R2ServiceForeground, for one, reads its port only when it starts the server, so a running
    // service keeps its old port.
    savedTip.value = "已保存，重启服务后生效"
}
