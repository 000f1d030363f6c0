/*
 * Hosts the app's only Compose screen, with five bottom tabs, and keeps AppState's service-running
 * flags current. The flags are set in two ways: readRunning copies them from the floating ball's
 * snapshot on every resume and every log event, and stop broadcasts clear one flag at a time. The
 * theme is Compose state that is read from R2AIConfig at creation and written back by the config
 * tab, so a change recomposes the whole tree. The receiver stays registered from onCreate to
 * onDestroy, so broadcasts still arrive while the activity is paused.
 */
package com.velsazo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import com.velsazo.engines.EngineRuntime
import com.velsazo.floatball.FloatingBallController
import com.velsazo.logfox.LogFoxStore
import com.velsazo.mcp.R2AIConfig
import com.velsazo.service.BlutterMCPService
import com.velsazo.service.EBPFDexMCPService
import com.velsazo.service.LogFoxMCPService
import com.velsazo.service.R2ServiceForeground
import com.velsazo.service.UnidbgMcpService
import com.velsazo.ui.screens.ConfigScreen
import com.velsazo.ui.screens.DashboardScreen
import com.velsazo.ui.screens.LogFoxScreen
import com.velsazo.ui.screens.SessionsScreen
import com.velsazo.ui.screens.ToolsScreen
import com.velsazo.ui.state.AppState
import com.velsazo.ui.theme.NexusTheme

class MainActivity : ComponentActivity() {
    /**
     * There is one AppState per activity instance. The receiver and the dashboard and sessions
     * tabs all share it, so flags set in onReceive appear on those screens.
     */
    private val appState = AppState()
    /**
     * This is Compose state, so a change from the config tab re-runs NexusTheme with the new dark
     * flag. The initial value is replaced from R2AIConfig in onCreate.
     */
    private var themeMode by mutableStateOf(R2AIConfig.THEME_LIGHT)

    /** Service events go to the event log and re-read the running flags; each *_STOPPED broadcast clears its running flag. */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                // The filter registers no start actions, so a log event is where a newly started
                // service's flag is picked up, by re-reading the whole snapshot.
                ACTION_LOG_EVENT -> { intent.getStringExtra("log_message")?.let { appState.pushLog(it) }; readRunning() }
                R2ServiceForeground.ACTION_R2_STOPPED -> appState.serviceRunning.value = false
                UnidbgMcpService.ACTION_STOPPED -> appState.unidbgMcpRunning.value = false
                LogFoxMCPService.ACTION_LOGFOX_MCP_STOPPED -> appState.logFoxMcpRunning.value = false
                BlutterMCPService.ACTION_BLUTTER_MCP_STOPPED -> appState.blutterMcpRunning.value = false
                EBPFDexMCPService.ACTION_EBPFDEX_MCP_STOPPED -> appState.ebpfDexMcpRunning.value = false
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These three stores are set up before themeMode is read and before any screen composes,
        // because the next line and the tab screens read from them.
        R2AIConfig.init(this)
        LogFoxStore.init(this)
        EngineRuntime.init(this)
        themeMode = R2AIConfig.themeMode
        val filter = IntentFilter(ACTION_LOG_EVENT).apply {
            listOf(R2ServiceForeground.ACTION_R2_STOPPED, UnidbgMcpService.ACTION_STOPPED, LogFoxMCPService.ACTION_LOGFOX_MCP_STOPPED,
                BlutterMCPService.ACTION_BLUTTER_MCP_STOPPED, EBPFDexMCPService.ACTION_EBPFDEX_MCP_STOPPED).forEach { addAction(it) }
        }
        // The receiver is not exported, so only broadcasts from inside this app reach it.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // A failure while syncing the floating ball is swallowed, so the UI still starts.
        runCatching { FloatingBallController.sync(this) }
        setContent {
            NexusTheme(dark = themeMode == R2AIConfig.THEME_DARK) {
                // The tab is saved across recreation, so a rotation keeps the chosen tab. The
                // index follows the order of the tabs list below.
                var tab by rememberSaveable { mutableIntStateOf(0) }
                val tabs = listOf("总览" to Icons.Outlined.Dashboard, "工具" to Icons.Outlined.Extension, "会话" to Icons.Outlined.Folder,
                    "LogFox" to Icons.Outlined.Article, "配置" to Icons.Outlined.Settings)
                Scaffold(containerColor = MaterialTheme.colorScheme.background, bottomBar = {
                    NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
                        tabs.forEachIndexed { i, (label, icon) ->
                            NavigationBarItem(selected = tab == i, onClick = { tab = i }, icon = { Icon(icon, null) }, label = { Text(label) })
                        }
                    }
                }) { padding ->
                    val modifier = Modifier.padding(padding)
                    // Index 4 falls through to else, which is the config tab. Its callback updates
                    // this screen's state and also persists the choice.
                    when (tab) {
                        0 -> DashboardScreen(modifier, appState)
                        1 -> ToolsScreen(modifier)
                        2 -> SessionsScreen(modifier, appState)
                        3 -> LogFoxScreen(modifier)
                        else -> ConfigScreen(modifier, themeMode) { themeMode = it; R2AIConfig.themeMode = it }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // This picks up services that started or stopped while the activity was not in the
        // foreground.
        readRunning()
    }

    /** The running flags, as the floating ball reads them. */
    private fun readRunning() = runCatching {
        // A key missing from the snapshot reads as null and so sets its flag to false; for
        // example, a snapshot without "ebpf" leaves ebpfDexMcpRunning false. The whole body runs
        // inside runCatching, so a failing snapshot leaves every flag unchanged.
        val running = FloatingBallController.snapshot(this).associate { it.key to it.running }
        appState.serviceRunning.value = running["r2"] == true
        appState.unidbgMcpRunning.value = running["unidbg"] == true
        appState.logFoxMcpRunning.value = running["logfox"] == true
        appState.blutterMcpRunning.value = running["blutter"] == true
        appState.ebpfDexMcpRunning.value = running["ebpf"] == true
    }

    override fun onDestroy() {
        // The call is guarded because unregistering a receiver that is not registered throws.
        runCatching { unregisterReceiver(receiver) }
        super.onDestroy()
    }

    companion object {
        const val ACTION_LOG_EVENT = "com.nexusbridge.app.ACTION_LOG_EVENT"
    }
}
