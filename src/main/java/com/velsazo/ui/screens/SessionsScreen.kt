/*
 * Builds a screen that lists the open sessions from R2SessionManager, showing each one's file
 * name, creation time and core pointer in hex, followed by up to eight entries from appState.logs.
 * The session list is cached and re-read only when refreshTick changes. One time formatter serves
 * both sections, and every row sits inside the single lazy list that Material3ListScaffold
 * provides.
 */
package com.velsazo.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.velsazo.mcp.R2SessionManager
import com.velsazo.ui.components.Material3Card
import com.velsazo.ui.components.Material3Divider
import com.velsazo.ui.components.Material3EmptyState
import com.velsazo.ui.components.Material3Header
import com.velsazo.ui.components.Material3ListItem
import com.velsazo.ui.components.Material3ListScaffold
import com.velsazo.ui.state.AppState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

@Composable
fun SessionsScreen(modifier: Modifier, appState: AppState) {
    // Bumping this tick re-reads the session list
    val refreshTick = remember { mutableIntStateOf(0) }
    // Each second while the screen shows, so sessions opened or closed meanwhile appear.
    LaunchedEffect(Unit) { while (true) { delay(1000); refreshTick.intValue++ } }
    // The list is fetched once and reused on every recomposition until refreshTick.intValue
    // changes.
    val sessions = remember(refreshTick.intValue) { R2SessionManager.getAllSessionsList() }
    // Shows only the time of day, so entries from different days can look the same.
    val fmt = remember { SimpleDateFormat("HH:mm:ss", Locale.getDefault()) }

    Material3ListScaffold(
        title = "分析会话",
        modifier = modifier,
        subtitle = "当前活跃 ${sessions.size} 个会话"
    ) {
        // With no sessions, the empty state takes the card's place, and the subtitle reads 0.
        if (sessions.isEmpty()) {
            item { Material3EmptyState(icon = Icons.Outlined.Description, title = "没有打开的文件") }
        } else {
            item {
                Material3Card {
                    sessions.forEachIndexed { idx, s ->
                        val time = fmt.format(Date(s.createdAt))
                        // This prints hex without leading zeros, so 255 shows as 0xff.
                        val coreHex = s.corePtr.toString(16)
                        Material3ListItem(
                            headline = s.filePath.substringAfterLast('/'),
                            supporting = "创建于 $time  |  ptr 0x$coreHex",
                            leadingIcon = Icons.Outlined.Description
                        )
                        // Dividers go only between rows: with three sessions, rows 0 and 1 get one
                        // and row 2 does not.
                        if (idx < sessions.size - 1) Material3Divider()
                    }
                }
            }
        }

        // When there are no logs, the spacer, the header and the card are all left out.
        if (appState.logs.isNotEmpty()) {
            item { Spacer(modifier = Modifier.height(8.dp)) }
            item { Material3Header("最近 MCP 会话") }
            item {
                Material3Card {
                    // Shows at most the first eight entries in list order, or fewer if the list is
                    // shorter.
                    appState.logs.take(8).forEach { entry ->
                        val time = fmt.format(Date(entry.time))
                        Material3ListItem(
                            headline = time,
                            supporting = entry.message,
                            leadingIcon = Icons.Outlined.Refresh
                        )
                    }
                }
            }
        }
    }
}
