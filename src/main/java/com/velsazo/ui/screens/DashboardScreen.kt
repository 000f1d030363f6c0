/*
 * Builds the dashboard that lists the MCP services with live switches, a status summary, the
 * device's LAN address and the latest event. DashboardScreen keeps local UI state and, in a
 * LaunchedEffect, checks eDBG status, the network address and root access once. Each service is
 * described as a ServiceItem whose onToggle either starts or stops an Android service through
 * toggleService or, for root services, runs a root-aware toggle in a coroutine. Core and root
 * lists are drawn through the item helpers, StatusHero shows the running count, and a root warning
 * dialog can recheck root.
 */
package com.velsazo.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material.icons.outlined.Memory
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material.icons.outlined.DataObject
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.velsazo.mcp.R2AIConfig
import com.velsazo.service.BlutterMCPService
import com.velsazo.service.EBPFDexMCPService
import com.velsazo.service.LogFoxMCPService
import com.velsazo.service.R2ServiceForeground
import com.velsazo.service.UnidbgMcpService
import com.velsazo.ui.components.Material3Badge
import com.velsazo.ui.components.Material3Card
import com.velsazo.ui.components.Material3Divider
import com.velsazo.ui.components.Material3ListItem
import com.velsazo.ui.components.Material3ListScaffold
import com.velsazo.ui.components.Material3SectionTitle
import com.velsazo.ui.state.AppState
import java.net.Inet4Address
import java.net.NetworkInterface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** First site-local IPv4 of a Wi-Fi (wlan*) interface, else of any up interface; "" when none. */
internal fun wifiAddress(): String = runCatching {
    // Only interfaces that are up and not loopback count. Sorting by a Boolean puts wlan* names
    // first, since true sorts above false, and the stable sort keeps the system order among the
    // rest.
    val addrs = NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }
        .sortedByDescending { it.name.startsWith("wlan") }
        .flatMap { nif -> nif.inetAddresses.toList().filterIsInstance<Inet4Address>().map { it.hostAddress ?: "" } }
    // Addresses whose hostAddress was null became empty strings and are skipped here. Any
    // exception while listing interfaces also yields an empty string.
    addrs.firstOrNull { it.isNotEmpty() } ?: ""
}.getOrDefault("")

/** Starts (foreground, with startAction if any) or stops a service and mirrors it into running. */
private fun toggleService(context: Context, appState: AppState, cls: Class<*>, title: String, running: MutableState<Boolean>, startAction: String? = null, stopAction: String? = null) {
    // The decision goes by the remembered running flag, which is flipped at once rather than after
    // the service confirms.
    if (running.value) {
        // With a stopAction, the service receives that action and shuts itself down, as
        // R2ServiceForeground does for ACTION_STOP. Without one, stopService is used.
        if (stopAction != null) context.startService(Intent(context, cls).setAction(stopAction)) else context.stopService(Intent(context, cls))
        running.value = false
        appState.pushLog("$title 已停止")
    } else {
        // startForegroundService requires the service to call startForeground soon after it is
        // created.
        ContextCompat.startForegroundService(context, Intent(context, cls).apply { startAction?.let { action = it } })
        running.value = true
        appState.pushLog("$title 已启动")
    }
}

@Composable
fun DashboardScreen(modifier: Modifier, appState: AppState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the key of the single expanded row; an empty string means none is expanded.
    val expandedService = remember { mutableStateOf("") }
    val wifiIp = remember { mutableStateOf("") }
    val hideNetworkInfo = remember { mutableStateOf(false) }
    // Stays null until the first root check finishes, which the status line shows as still
    // checking.
    val rootAccess = remember { mutableStateOf<Boolean?>(null) }
    val edbgRunning = remember { mutableStateOf(false) }
    val edbgBusy = remember { mutableStateOf(false) }
    val showRootWarning = remember { mutableStateOf(false) }
    // Runs once when the screen enters composition. The eDBG and network checks run on
    // Dispatchers.IO, and a failed eDBG or root check counts as false.
    LaunchedEffect(Unit) {
        val edbg = withContext(Dispatchers.IO) { runCatching { dashboardEdbgRunning() }.getOrDefault(false) }
        dashboardRefresh(edbg, withContext(Dispatchers.IO) { wifiAddress() }, edbgRunning, wifiIp)
        rootAccess.value = withContext(Dispatchers.IO) { runCatching { dashboardHasRoot() }.getOrDefault(false) }
    }
    // Every service gets the loopback URL on its port, and the button label follows the running
    // flag. root and busy only change how ServicePanel draws the row.
    fun svc(key: String, title: String, running: MutableState<Boolean>, port: Int, subtitle: String, icon: androidx.compose.ui.graphics.vector.ImageVector, root: Boolean = false, busy: Boolean = false, onToggle: () -> Unit) =
        ServiceItem(key, title, running.value, port, subtitle, icon, "http://127.0.0.1:$port/mcp", if (running.value) "停止" else "启动", root, busy, onToggle)
    // Only R2 is started and stopped with explicit actions. The other core services are started
    // plainly and stopped with stopService.
    val core = listOf(
        svc("r2", "R2", appState.serviceRunning, R2AIConfig.r2McpPort, "Radare2 分析与系统工具", Icons.Outlined.Memory) {
            toggleService(context, appState, R2ServiceForeground::class.java, "R2", appState.serviceRunning, R2ServiceForeground.ACTION_START_R2, R2ServiceForeground.ACTION_STOP)
        },
        svc("unidbg", "unidbg", appState.unidbgMcpRunning, R2AIConfig.unidbgMcpPort, "SO 仿真执行", Icons.Outlined.Code) {
            toggleService(context, appState, UnidbgMcpService::class.java, "unidbg", appState.unidbgMcpRunning)
        },
        svc("logfox", "LogFox", appState.logFoxMcpRunning, R2AIConfig.logFoxMcpPort, "Logcat 日志与崩溃", Icons.Outlined.Article) {
            toggleService(context, appState, LogFoxMCPService::class.java, "LogFox", appState.logFoxMcpRunning)
        },
        svc("blutter", "Blutter", appState.blutterMcpRunning, R2AIConfig.blutterMcpPort, "Flutter libapp 分析", Icons.Outlined.DataObject) {
            toggleService(context, appState, BlutterMCPService::class.java, "Blutter", appState.blutterMcpRunning)
        },
    )
    // eDBG keeps its own edbgRunning and edbgBusy state here instead of an AppState flag. edbgBusy
    // disables its switch while toggleEdbg runs.
    val root = listOf(
        svc("edbg", "eDBG", edbgRunning, R2AIConfig.edbgMcpPort, "eBPF 调试器", Icons.Outlined.BugReport, true, edbgBusy.value) {
            scope.launch { toggleEdbg(context, edbgRunning, edbgBusy, rootAccess, showRootWarning) }
        },
        svc("ebpf", "eBPF DEX", appState.ebpfDexMcpRunning, R2AIConfig.ebpfDexMcpPort, "DEX 内存转储", Icons.Outlined.Terminal, true) {
            scope.launch {
                // Both callbacks are the same toggleService call, which picks start or stop itself
                // from ebpfDexMcpRunning.
                toggleEbpfDexMcp(
                    { toggleService(context, appState, EBPFDexMCPService::class.java, "eBPF DEX", appState.ebpfDexMcpRunning) },
                    { toggleService(context, appState, EBPFDexMCPService::class.java, "eBPF DEX", appState.ebpfDexMcpRunning) },
                    appState.ebpfDexMcpRunning, rootAccess, showRootWarning,
                )
            }
        },
    )
    // The hero count covers all six services.
    val all = core + root
    // Read from R2AIConfig on each recomposition, so the text follows the saved setting whenever
    // the screen redraws.
    val modeText = if (R2AIConfig.isAggregateMcpEnabled) "聚合模式 · R2 端口" else "独立端口模式"
    val rootLabel = when (rootAccess.value) { null -> "Root 检测中"; true -> "Root 已授权"; false -> "无 Root" }
    if (showRootWarning.value) {
        // The recheck button runs dashboardRecheckRoot on IO and keeps the dialog open unless root
        // is now confirmed.
        AlertDialog(
            onDismissRequest = { showRootWarning.value = false },
            confirmButton = { TextButton(onClick = { scope.launch { rootAccess.value = withContext(Dispatchers.IO) { dashboardRecheckRoot() }; showRootWarning.value = rootAccess.value != true } }) { Text("重新检测") } },
            dismissButton = { TextButton(onClick = { showRootWarning.value = false }) { Text("知道了") } },
            title = { Text("需要 Root 权限") },
            text = { Text("eDBG 与 eBPF DEX 需要 Root，请授予 su 权限后再试。") },
        )
    }
    Material3ListScaffold(title = "NexusBridge", subtitle = "本机 MCP 服务中枢", modifier = modifier) {
        // DashboardStatusHeroItem supplies the item content. The count is taken during composition
        // from each service's running flag.
        item(content = DashboardStatusHeroItem(all.count { it.running }, all, modeText, rootLabel, hideNetworkInfo, wifiIp))
        item { Material3SectionTitle("核心服务") }
        item(content = DashboardCoreServicesItem(core, expandedService, context, wifiIp, hideNetworkInfo))
        item { Material3SectionTitle("Root 服务") }
        item(content = DashboardRootServicesItem(root, expandedService, context, wifiIp, hideNetworkInfo, rootAccess))
        item { Material3SectionTitle("最近事件") }
        // Shows AppState's most recent event together with the total number of logged entries.
        item { Material3Card { Material3ListItem(headline = appState.lastEvent.value, supporting = "共 ${appState.logs.size} 条记录") } }
    }
}

/**
 * The hide switch ignores the new checked value and just calls onToggleHide, so the caller does
 * the flipping.
 */
@Composable
internal fun StatusHero(activeCount: Int, total: Int, modeText: String, rootLabel: String, wifiIp: String, hideNetworkInfo: Boolean, onToggleHide: () -> Unit) {
    Material3Card {
        Column(Modifier.padding(18.dp)) {
            Text("$activeCount / $total 运行中", color = MaterialTheme.colorScheme.onSurface, fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
            Text("$modeText · $rootLabel", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
        Material3Divider()
        Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Wi-Fi 地址", color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp)
                // Hiding overrides the address, and a blank address is shown as not connected.
                Text(if (hideNetworkInfo) "已隐藏" else wifiIp.ifBlank { "未连接" }, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            }
            Text("隐藏", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            Spacer(Modifier.width(8.dp))
            Switch(checked = hideNetworkInfo, onCheckedChange = { onToggleHide() })
        }
    }
}

/** Service rows with their on/off switch; tapping a row shows its addresses (and a copy action). */
@Composable
internal fun ServicePanel(services: List<ServiceItem>, expanded: String, onExpand: (String) -> Unit, wifiIp: String, hideNetworkInfo: Boolean, context: Context, rootMissing: Boolean) {
    Material3Card {
        services.forEachIndexed { index, s ->
            Material3ListItem(
                headline = s.title,
                supporting = if (s.requiresRoot && rootMissing) "${s.subtitle} · 需要 Root" else s.subtitle,
                leadingIcon = s.icon,
                onClick = { onExpand(s.key) },
            ) {
                // Busy takes precedence over running in the badge text, while the badge color
                // depends only on running.
                Material3Badge(if (s.busy) "处理中" else if (s.running) "运行中" else "已停止", if (s.running) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.width(8.dp))
                // Disabled while busy, so a second toggle cannot begin before the first one
                // finishes.
                Switch(checked = s.running, enabled = !s.busy, onCheckedChange = { s.onToggle() })
            }
            // expanded holds a single key, so at most one row shows its details.
            if (expanded == s.key) {
                // The LAN URL is built only when network info is not hidden and an address was
                // found. Otherwise just the local URL is listed.
                val lan = if (!hideNetworkInfo && wifiIp.isNotBlank()) "http://$wifiIp:${s.port}/mcp" else null
                Column(Modifier.fillMaxWidth().padding(start = 70.dp, end = 18.dp, bottom = 10.dp)) {
                    // Tapping a line copies that URL through copyText and confirms it with a
                    // toast.
                    listOfNotNull("本机" to s.localUrl, lan?.let { "局域网" to it }).forEach { (label, url) ->
                        Text("$label  $url  · 复制", Modifier.clickable { copyText(context, s.title, url); toast(context, "已复制 $url") }.padding(vertical = 4.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                    }
                    // Runs the same toggle as the switch and is also disabled while busy.
                    Text("${s.actionText} ${s.title}", Modifier.clickable(enabled = !s.busy) { s.onToggle() }.padding(vertical = 4.dp), color = MaterialTheme.colorScheme.primary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                }
            }
            // Dividers go only between rows, not after the last one.
            if (index < services.size - 1) Material3Divider()
        }
    }
}
