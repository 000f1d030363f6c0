/*
 * Renders the LogFox log-capture screen as a tabbed lazy list with tabs for logs, filters,
 * crashes, recordings, apps and settings, plus small helpers for toasts, clipboard copies and
 * restarting capture. LogFoxScreen keeps all UI state in remembered state holders. A launched loop
 * reloads the shared lists from LogFoxStore and LogFoxManager about once a second through
 * refreshAsync. The typed search, tag, package, PID, level and flag fields are applied to those
 * lists on every recomposition. The cards are stateless: they receive values and callbacks and
 * never touch the store themselves. The lower-case functions at the end draw only when a Composer
 * is passed in and return null otherwise.
 */
package com.velsazo.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.FiberManualRecord
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velsazo.logfox.InstalledAppInfo
import com.velsazo.logfox.LogFoxManager
import com.velsazo.logfox.LogFoxRuntimeState
import com.velsazo.logfox.LogFoxSettings
import com.velsazo.logfox.LogFoxStore
import com.velsazo.logfox.LogcatCrashRecord
import com.velsazo.logfox.LogcatEntry
import com.velsazo.logfox.LogcatFilter
import com.velsazo.logfox.LogcatRecording
import com.velsazo.logfox.LogcatTerminalMode
import com.velsazo.ui.components.Material3Card
import com.velsazo.ui.components.Material3EmptyState
import com.velsazo.ui.components.Material3ListScaffold
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Shows a short toast; safe from any thread. */
fun toast(context: Context, message: String?) {
    // The fallback keeps the given context when applicationContext is null, so the posted runnable
    // always has a non-null context to build the toast with.
    val app = context.applicationContext ?: context
    // Posting to the main looper lets callers on any thread use this. A null message shows as an
    // empty toast rather than throwing.
    Handler(Looper.getMainLooper()).post { Toast.makeText(app, message.orEmpty(), Toast.LENGTH_SHORT).show() }
}

/**
 * The extension compiles to a static toast(Context, String) with the same JVM signature as the
 * top-level function above, so it needs its own JVM name to avoid a clash.
 */
@JvmName("toastOn")
fun Context.toast(message: String?) = toast(this, message)

/**
 * If getSystemService returns null, the clipboard is left unchanged and no error is raised.
 */
fun copyText(context: Context, label: String, text: String) {
    context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(label, text))
}

/**
 * Joins each entry's raw text with newlines, so entries "a" and "b" become "a\nb". The toast
 * reports the list size, and an empty list still produces a toast for 0 lines.
 */
internal fun copyLogs(context: Context, logs: List<LogcatEntry>) {
    copyText(context, "logfox_logs", logs.joinToString("\n") { it.raw })
    toast(context, "已复制 ${logs.size} 行日志")
}

/** Stops the running capture and starts it again with the saved terminal mode. */
internal suspend fun restartLogFox(context: Context): LogFoxRuntimeState {
    // Stopping first means start reads the terminal mode from the stored settings, not the mode of
    // the run being stopped. The returned state is whatever start reports.
    LogFoxManager.stop()
    return LogFoxManager.start(context, LogFoxStore.getSettings().terminalMode)
}

/**
 * Clearing and refilling happen only when element-wise equality fails. An unchanged reload
 * therefore makes no state writes and triggers no recomposition of readers.
 */
private fun <T> SnapshotStateList<T>.setAll(items: List<T>) { if (toList() != items) { clear(); addAll(items) } }

/** Reloads every list and state of the screen from LogFoxStore / LogFoxManager off the main thread. */
suspend fun refreshAsync(
    logcatLogs: SnapshotStateList<LogcatEntry>,
    crashSnapshots: SnapshotStateList<LogcatCrashRecord>,
    savedFilters: SnapshotStateList<LogcatFilter>,
    recordings: SnapshotStateList<LogcatRecording>,
    settings: MutableState<LogFoxSettings>,
    runtimeState: MutableState<LogFoxRuntimeState>,
) {
    // All store and manager reads run on the Default dispatcher and are bundled into one snapshot.
    // The lists are then updated together after the switch back, instead of one by one during the
    // reads.
    val snapshot = withContext(Dispatchers.Default) {
        LogFoxUiSnapshot(LogFoxStore.allLogs(), LogFoxStore.listCrashes(200), LogFoxStore.filters(), LogFoxStore.listRecordings(200), LogFoxStore.getSettings(), LogFoxManager.currentState())
    }
    // These writes run in the caller's context after withContext returns; in LogFoxScreen that is
    // the LaunchedEffect in the composition.
    logcatLogs.setAll(snapshot.logs); crashSnapshots.setAll(snapshot.crashes); savedFilters.setAll(snapshot.filters); recordings.setAll(snapshot.recordings)
    settings.value = snapshot.settings
    runtimeState.value = snapshot.runtimeState
}

@Composable
private fun LfActionRow(vararg actions: Pair<String, () -> Unit>) {
    // Horizontal scrolling lets any number of buttons fit. Every button, including the last, is
    // followed by an 8dp spacer.
    Row(Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 4.dp)) {
        actions.forEach { (label, onClick) -> OutlinedButton(onClick = onClick) { Text(label) }; Spacer(Modifier.width(8.dp)) }
    }
}

@Composable
private fun LfCardColumn(content: @Composable () -> Unit) {
    Material3Card { Column(Modifier.fillMaxWidth().padding(14.dp)) { content() } }
}

@Composable
private fun LfCaption(text: String) = Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)

@Composable
private fun LfSwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { Text(label, Modifier.weight(1f)); Switch(checked, onChange) }
}

@Composable
private fun LfField(label: String, value: String, modifier: Modifier = Modifier.fillMaxWidth(), onChange: (String) -> Unit) =
    OutlinedTextField(value, onChange, modifier, label = { Text(label) }, singleLine = true)

@Composable
private fun LfLogRow(entry: LogcatEntry) {
    // A line is drawn in the error colour if it is marked as a crash or its level is E or F. Only
    // crash lines are also drawn in bold.
    val error = entry.isCrash || entry.level == "E" || entry.level == "F"
    Text(
        "${entry.time} ${entry.pid} ${entry.level} ${entry.tag}: ${entry.message}".trim(),
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 2.dp),
        color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
        fontSize = 11.sp, fontFamily = FontFamily.Monospace, fontWeight = if (entry.isCrash) FontWeight.Bold else null,
    )
}

/**
 * Each non-blank field becomes a labelled part, level is skipped while it is "全部", and each true
 * flag adds its word. For example, query "foo" with level "E" gives "关键字:foo 级别:E". The filter
 * name is never included, and with no parts the placeholder text is returned.
 */
private fun LogcatFilter.describe(): String = listOfNotNull(
    query.ifBlank { null }?.let { "关键字:$it" }, tag.ifBlank { null }?.let { "Tag:$it" }, packageName.ifBlank { null }?.let { "包:$it" },
    pid.ifBlank { null }?.let { "PID:$it" }, level.takeIf { it != "全部" }?.let { "级别:$it" }, "正则".takeIf { regex }, "区分大小写".takeIf { caseSensitive }, "仅崩溃".takeIf { crashOnly },
).joinToString(" ").ifBlank { "无条件" }

@Composable
internal fun StatusAndControlCard(
    runtime: LogFoxRuntimeState, settings: LogFoxSettings, logCount: Int, filteredCount: Int, visibleCrashCount: Int,
    recordingTitle: String, rootAvailable: Boolean, shizukuAvailable: Boolean, shizukuServiceReady: Boolean, shizukuDetail: String,
    onTerminalModeChange: (LogcatTerminalMode) -> Unit, onRequestShizukuPermission: () -> Unit, onOpenShizukuApp: () -> Unit,
    onStart: () -> Unit, onStop: () -> Unit, onPauseToggle: () -> Unit, onClear: () -> Unit, onCopy: () -> Unit, onExport: () -> Unit,
    onExportZip: () -> Unit, onRecordingTitleChange: (String) -> Unit, onRecordingToggle: () -> Unit,
) = LfCardColumn {
    // running is checked first, so a stopped runtime reads as stopped even if its paused flag is
    // still set.
    val status = if (!runtime.running) "已停止" else if (runtime.paused) "已暂停" else "运行中"
    Text("LogFox $status · ${runtime.terminalMode.title} → ${runtime.actualMode.title}", fontWeight = FontWeight.Bold)
    LfCaption("日志 $logCount · 筛选后 $filteredCount · 崩溃 $visibleCrashCount · 累计 ${runtime.totalLines}")
    runtime.lastError?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
    // An available Shizuku wins. Otherwise serviceReady tells "not authorised" apart from "not
    // running".
    LfCaption("Root: ${if (rootAvailable) "可用" else "不可用"} · Shizuku: ${if (shizukuAvailable) "已授权" else if (shizukuServiceReady) "未授权" else "未运行"}")
    if (shizukuDetail.isNotBlank()) LfCaption(shizukuDetail)
    Row(Modifier.horizontalScroll(rememberScrollState())) {
        LogcatTerminalMode.entries.forEach { mode ->
            FilterChip(settings.terminalMode == mode, { onTerminalModeChange(mode) }, label = { Text(mode.title) }); Spacer(Modifier.width(8.dp))
        }
    }
    // The Shizuku buttons appear whenever Shizuku mode is selected or Shizuku is unavailable, so
    // they stay visible in other modes until authorisation succeeds.
    if (settings.terminalMode == LogcatTerminalMode.SHIZUKU || !shizukuAvailable) LfActionRow("授权 Shizuku" to onRequestShizukuPermission, "打开 Shizuku" to onOpenShizukuApp)
    // Start and restart share onStart; only the label changes with runtime.running.
    LfActionRow((if (runtime.running) "重启" else "启动") to onStart, "停止" to onStop, (if (runtime.paused) "继续" else "暂停") to onPauseToggle, "清空" to onClear)
    LfActionRow("复制" to onCopy, "导出" to onExport, "导出 ZIP" to onExportZip)
    val recording = runtime.recordingTitle
    // The active recording title comes from the runtime, not from the input field. The field is
    // shown only while nothing is recording.
    if (recording == null) LfField("录制标题（可选）", recordingTitle, onChange = onRecordingTitleChange) else LfCaption("正在录制: $recording")
    LfActionRow((if (recording == null) "开始录制" else "停止录制") to onRecordingToggle)
}

@Composable
internal fun FiltersCard(
    filterName: String, transientFilter: LogcatFilter, savedFilters: List<LogcatFilter>, onFilterNameChange: (String) -> Unit,
    onSaveFilter: () -> Unit, onToggleFilter: (Long, Boolean) -> Unit, onApplyFilter: (LogcatFilter) -> Unit, onDeleteFilter: (Long) -> Unit,
) = LfCardColumn {
    Text("当前条件", fontWeight = FontWeight.Bold)
    // Describes the unsaved conditions currently typed on the Logs tab, which are what
    // onSaveFilter is expected to store.
    LfCaption(transientFilter.describe())
    LfField("过滤器名称", filterName, onChange = onFilterNameChange)
    LfActionRow("保存当前条件" to onSaveFilter)
    if (savedFilters.isEmpty()) LfCaption("还没有保存的过滤器")
    // Each saved filter gets an enable switch keyed by its id, its description, and apply and
    // delete actions.
    savedFilters.forEach { filter ->
        LfSwitchRow(filter.name, filter.enabled) { onToggleFilter(filter.id, it) }
        LfCaption(filter.describe())
        LfActionRow("应用" to { onApplyFilter(filter) }, "删除" to { onDeleteFilter(filter.id) })
    }
}

@Composable
internal fun CrashActionsCard(crashCount: Int, onClearCrashes: () -> Unit) = LfCardColumn {
    Text("共 $crashCount 条崩溃记录", fontWeight = FontWeight.Bold)
    // The clear action is hidden when there is nothing to clear.
    if (crashCount > 0) LfActionRow("一键清理" to onClearCrashes)
}

@Composable
internal fun AppsCard(apps: List<InstalledAppInfo>, appSearch: String, onAppSearchChange: (String) -> Unit, onAppSelect: (InstalledAppInfo) -> Unit) = LfCardColumn {
    LfField("搜索应用", appSearch, onChange = onAppSearchChange)
    // A blank search keeps every app. Otherwise the search text is matched case-insensitively
    // against the label or the package name.
    val hits = apps.filter { appSearch.isBlank() || it.label.contains(appSearch, true) || it.packageName.contains(appSearch, true) }
    // The loading caption depends only on the full list being empty, so it also appears if loading
    // returned no apps.
    if (apps.isEmpty()) LfCaption("正在读取应用列表…")
    // At most 100 matches are rendered. With 250 matches, the caption below reads "还有 150 个".
    hits.take(100).forEach { app ->
        Column(Modifier.fillMaxWidth().clickable { onAppSelect(app) }.padding(vertical = 6.dp)) {
            Text(app.label + if (app.isSystemApp) " · 系统" else "")
            LfCaption(app.packageName)
        }
    }
    if (hits.size > 100) LfCaption("还有 ${hits.size - 100} 个，请输入关键字")
}

@Composable
internal fun EmptyLogCard(running: Boolean) =
    Material3EmptyState(icon = Icons.Outlined.Description, title = if (running) "正在等待日志…" else "LogFox 未启动，点击「启动」开始抓取")

@Composable
private fun <T> lfState(value: T) = remember { mutableStateOf(value) }

@Composable
fun LogFoxScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These lists start empty and are filled by refreshAsync from the loop below.
    val logcatLogs = remember { mutableStateListOf<LogcatEntry>() }
    val crashSnapshots = remember { mutableStateListOf<LogcatCrashRecord>() }
    val savedFilters = remember { mutableStateListOf<LogcatFilter>() }
    val recordings = remember { mutableStateListOf<LogcatRecording>() }
    val apps = remember { mutableStateListOf<InstalledAppInfo>() }
    val settings = lfState(LogFoxSettings()); val runtimeState = lfState(LogFoxRuntimeState())
    val rootAvailable = lfState(false); val shizukuAvailable = lfState(false); val shizukuServiceReady = lfState(false); val shizukuDetail = lfState("")
    val recordingTitle = lfState(""); val tab = lfState(LogFoxTab.LOGS); val appSearch = lfState(""); val filterName = lfState("")
    val query = lfState(""); val tagFilter = lfState(""); val packageFilter = lfState(""); val pidFilter = lfState(""); val levelFilter = lfState("全部")
    val regex = lfState(false); val caseSensitive = lfState(false); val crashOnly = lfState(false)
    // Runs once while the screen stays in composition. It initialises the manager off the main
    // thread, starts status polling in a child coroutine, then refreshes once a second forever.
    // runCatching keeps a failed refresh from ending the loop, and the loop is cancelled when the
    // screen leaves composition.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.Default) { LogFoxManager.init(context) }
        launch { runCatching { pollLogcatStatus(rootAvailable, shizukuAvailable, shizukuServiceReady, shizukuDetail) } }
        while (true) { runCatching { refreshAsync(logcatLogs, crashSnapshots, savedFilters, recordings, settings, runtimeState) }; delay(1000) }
    }
    // Keyed on the tab, so apps load the first time the Apps tab opens and are kept afterwards. A
    // failed load yields an empty list, so the next visit to the tab tries again.
    LaunchedEffect(tab.value) {
        if (tab.value == LogFoxTab.APPS && apps.isEmpty()) apps.addAll(withContext(Dispatchers.IO) { runCatching { loadInstalledApps(context) }.getOrDefault(emptyList()) })
    }
    // Rebuilt on every recomposition from the input fields, with id 0 and the name field as its
    // name.
    val transientFilter = LogcatFilter(0L, filterName.value, query.value, levelFilter.value, tagFilter.value, packageFilter.value, pidFilter.value, regex.value, caseSensitive.value, crashOnly.value)
    // Lines must first match the typed conditions, and the result then passes through
    // LogFoxStore.applyFilters.
    val filtered = LogFoxStore.applyFilters(logcatLogs.filter(transientFilter::matches))
    val runtime = runtimeState.value
    Material3ListScaffold(title = "LogFox", subtitle = if (runtime.running) "运行中 · ${runtime.actualMode.title}" else "未启动", modifier = modifier) {
        item {
            // The selected index is the tab's ordinal. This matches because the Tabs are emitted
            // in LogFoxTab.entries order.
            ScrollableTabRow(tab.value.ordinal, edgePadding = 12.dp) {
                LogFoxTab.entries.forEach { t -> Tab(tab.value == t, { tab.value = t }, text = { Text(t.title) }) }
            }
        }
        when (tab.value) {
            LogFoxTab.LOGS -> {
                item {
                    // The crash count passed here counts crashes among the filtered lines, not the
                    // crash snapshots.
                    with(LogsStatusItem(logcatLogs, filtered, filtered.count { it.isCrash }, scope, context, runtimeState, settings, recordingTitle, rootAvailable,
                        shizukuAvailable, shizukuServiceReady, shizukuDetail, crashSnapshots, savedFilters, recordings)) { invoke() }
                }
                item {
                    LfCardColumn {
                        LfField("搜索", query.value) { query.value = it }
                        Row {
                            LfField("Tag", tagFilter.value, Modifier.weight(1f)) { tagFilter.value = it }; Spacer(Modifier.width(6.dp))
                            LfField("包名", packageFilter.value, Modifier.weight(1f)) { packageFilter.value = it }; Spacer(Modifier.width(6.dp))
                            // Non-digits are dropped as they are typed, so "12a3" is stored as
                            // "123".
                            LfField("PID", pidFilter.value, Modifier.weight(0.7f)) { pidFilter.value = it.filter(Char::isDigit) }
                        }
                        Row(Modifier.horizontalScroll(rememberScrollState())) {
                            // Level chips act as a single choice, with "全部" as the default. The
                            // flag chips each toggle their own state.
                            listOf("全部", "V", "D", "I", "W", "E", "F").forEach { l -> FilterChip(levelFilter.value == l, { levelFilter.value = l }, label = { Text(l) }); Spacer(Modifier.width(6.dp)) }
                            listOf("正则" to regex, "大小写" to caseSensitive, "仅崩溃" to crashOnly).forEach { (l, s) -> FilterChip(s.value, { s.value = !s.value }, label = { Text(l) }); Spacer(Modifier.width(6.dp)) }
                        }
                    }
                }
                if (filtered.isEmpty()) item { LogsScreenEmptyCardItem(runtimeState) }
                else {
                    // Only the last 1000 filtered lines are rendered. With 3500 lines, the list
                    // shows items 2500 to 3499.
                    val shown = filtered.takeLast(1000)
                    items(shown.size, contentType = LogsItemsContentType(LogsItemsNullContentType, shown)) { LfLogRow(shown[it]) }
                }
            }
            LogFoxTab.FILTERS -> item {
                with(FiltersItem(transientFilter, savedFilters, scope, context, filterName, logcatLogs, crashSnapshots, recordings, settings, runtimeState,
                    query, tagFilter, packageFilter, pidFilter, levelFilter, regex, caseSensitive, crashOnly, tab)) { Content() }
            }
            LogFoxTab.CRASHES -> {
                item { with(CrashActionsItem(crashSnapshots, scope, context, logcatLogs, savedFilters, recordings, settings, runtimeState)) { Content() } }
                if (crashSnapshots.isEmpty()) item { Material3EmptyState(icon = Icons.Outlined.BugReport, title = "暂无崩溃记录") }
                // When there are no snapshots, this adds zero items after the empty-state item
                // above.
                items(crashSnapshots.size, contentType = LogsItemsContentType(LogsItemsNullContentType, crashSnapshots)) { i ->
                    val crash = crashSnapshots[i]
                    val export = ExportCrashCallback(scope, context, crash)
                    LfCardColumn {
                        Text(crash.title, fontWeight = FontWeight.Bold)
                        // listOfNotNull drops a null type or package name. The time is formatted
                        // with the device's default locale.
                        LfCaption(listOfNotNull(crash.type, crash.packageName, java.text.DateFormat.getDateTimeInstance().format(crash.timeMillis)).joinToString(" · "))
                        CrashCardContent(crash).content()
                        // The same export callback serves both buttons: false for the plain export
                        // and true for the ZIP.
                        LfActionRow("复制" to CopyCrashAction(context, crash), "导出" to { export(false) }, "导出 ZIP" to { export(true) },
                            "删除" to DeleteCrashAction(scope, context, crash, logcatLogs, crashSnapshots, savedFilters, recordings, settings, runtimeState))
                    }
                }
            }
            LogFoxTab.RECORDINGS -> {
                if (recordings.isEmpty()) item { Material3EmptyState(icon = Icons.Outlined.FiberManualRecord, title = "暂无录制文件，在日志页开始录制") }
                items(recordings.size, contentType = LogsItemsContentType(LogsItemsNullContentType, recordings)) { i ->
                    val recording = recordings[i]
                    LfCardColumn {
                        Text(recording.title, fontWeight = FontWeight.Bold)
                        // Size uses integer division, so 1500 bytes shows as 1 KB and anything
                        // under 1024 bytes as 0 KB. The line count is omitted when it is 0.
                        LfCaption("${recording.dateAndTime} · ${recording.fileSize / 1024} KB${if (recording.lineCount > 0) " · ${recording.lineCount} 行" else ""}${if (recording.zipped) " · ZIP" else ""}")
                        LfCaption(recording.file)
                        LfActionRow("复制路径" to CopyRecordingPathAction(context, recording),
                            "生成 ZIP" to ExportRecordingZipAction(scope, context, recording, logcatLogs, crashSnapshots, savedFilters, recordings, settings, runtimeState),
                            "删除" to DeleteRecordingAction(scope, context, recording, logcatLogs, crashSnapshots, savedFilters, recordings, settings, runtimeState))
                    }
                }
            }
            LogFoxTab.APPS -> item { with(LogsAppsItem(apps, appSearch, packageFilter, tab)) { invoke() } }
            LogFoxTab.SETTINGS -> item {
                val s = settings.value
                // Local state is written first so the switch moves at once, then persisted in a
                // coroutine. The trailing Unit makes the lambda return Unit instead of the
                // launched Job.
                val update = { newSettings: LogFoxSettings -> settings.value = newSettings; scope.launch { context.updateLogFoxSettings(newSettings) }; Unit }
                LfCardColumn {
                    LfSwitchRow("崩溃通知", s.notifyCrashes) { update(s.copy(notifyCrashes = it)) }
                    LfSwitchRow("后台持续记录", s.backgroundLogging) { update(s.copy(backgroundLogging = it)) }
                    LfSwitchRow("开机自动启动", s.startOnBoot) { update(s.copy(startOnBoot = it)) }
                    LfSwitchRow("导出时附带设备信息", s.includeDeviceInfoInExports) { update(s.copy(includeDeviceInfoInExports = it)) }
                    Text("内存中保留日志行数", Modifier.padding(top = 8.dp))
                    Row(Modifier.horizontalScroll(rememberScrollState())) {
                        // Only these four limits are offered. A stored value outside them leaves
                        // every chip unselected.
                        listOf(1000, 3000, 5000, 10000).forEach { n -> FilterChip(s.maxInMemoryLogs == n, { update(s.copy(maxInMemoryLogs = n)) }, label = { Text("$n") }); Spacer(Modifier.width(6.dp)) }
                    }
                }
            }
        }
    }
}

/** Runs a composable body with the composer handed to LogsScreenFilterRows and LogsScreenStatusContent. */
@Suppress("UNCHECKED_CAST")
private fun composeWith(composer: Composer?, flags: Int?, content: @Composable () -> Unit): Any? =
    composer?.let { (content as (Composer, Int) -> Unit)(it, flags ?: 0) }

/** Body of LogsScreenLogRows: adds one row per filtered log line, at most [count] rows. */
@Suppress("UNUSED_PARAMETER")
fun logsScreenLogRows(
    items: List<*>, logLines: SnapshotStateList<*>, filteredLines: SnapshotStateList<*>, crashes: SnapshotStateList<*>, count: Int, scope: CoroutineScope,
    context: Context, selectedTab: MutableState<*>, query: MutableState<*>, showErrors: MutableState<*>, sortOrder: MutableState<*>, expandedId: MutableState<*>,
    pageSize: MutableState<*>, refreshing: MutableState<*>, selection: SnapshotStateList<*>, filterOpen: MutableState<*>, tagFilter: MutableState<*>,
    levelFilter: MutableState<*>, pidFilter: MutableState<*>, sinceTime: MutableState<*>, autoScroll: MutableState<*>, paused: MutableState<*>,
    searchVisible: MutableState<*>, exportPending: MutableState<*>, filter: LogcatFilter, crashFilter: MutableState<*>, pinned: SnapshotStateList<*>,
    showRaw: MutableState<*>, lazyListScope: LazyListScope?,
): Any? {
    // Keeps only LogcatEntry elements, applies the filter, then takes the last count lines, with a
    // negative count treated as 0. For example, count 500 with 800 matches keeps the final 500.
    // The other parameters are not read.
    val lines = filteredLines.filterIsInstance<LogcatEntry>().filter(filter::matches).takeLast(count.coerceAtLeast(0))
    // Returns null when no scope is given; otherwise it adds one LfLogRow per kept line.
    return lazyListScope?.items(lines.size) { LfLogRow(lines[it]) }
}

/** Body of LogsScreenFilterRows: the label, the three level switches and the four actions. */
@Suppress("UNUSED_PARAMETER")
fun logsScreenFilterRows(
    appLabel: String, filterDesc: String, errorDesc: String, warningDesc: String, infoDesc: String, showErrors: Boolean, showWarnings: Boolean, showInfo: Boolean,
    onShowErrorsChange: (Any?) -> Unit, onShowWarningsChange: (Any?) -> Unit, onShowInfoChange: (Any?) -> Unit, onQueryChange: (Any?) -> Unit,
    onClear: (Any?) -> Unit, onRefresh: (Any?) -> Unit, onSelectTarget: (Any?) -> Unit, onNext: (Any?) -> Unit,
    changed: Int, changedFlags: Int, composer: Composer?, recomposeFlags: Int?,
): Any? = composeWith(composer, recomposeFlags) {
    // Drawn only when composeWith received a Composer; without one, nothing is emitted and null is
    // returned.
    Column {
        Text(appLabel, fontWeight = FontWeight.Bold)
        // The field shows filterDesc and forwards each edit to onQueryChange. It holds no text of
        // its own, so the caller must pass the new text back in.
        LfField("过滤", filterDesc) { onQueryChange(it) }
        LfSwitchRow(errorDesc, showErrors) { onShowErrorsChange(it) }
        LfSwitchRow(warningDesc, showWarnings) { onShowWarningsChange(it) }
        LfSwitchRow(infoDesc, showInfo) { onShowInfoChange(it) }
        // Every action callback is invoked with null as its argument.
        LfActionRow("清空" to { onClear(null) }, "刷新" to { onRefresh(null) }, "选择应用" to { onSelectTarget(null) }, "下一个" to { onNext(null) })
    }
}

/** Body of LogsScreenStatusContent: status line, counts, search field and the control actions in StatusAndControlCard order. */
@Suppress("UNUSED_PARAMETER")
fun logsScreenStatusContent(
    runtimeState: LogFoxRuntimeState, settings: LogFoxSettings, count: Int, selected: Int, total: Int, query: String,
    showErrors: Boolean?, showWarnings: Boolean?, showInfo: Boolean?, tag: String, onQueryChange: (Any?) -> Unit,
    onStart: () -> Unit, onStop: () -> Unit, onPause: () -> Unit, onClear: () -> Unit, onCopy: () -> Unit, onExport: () -> Unit,
    onExportZip: () -> Unit, onRecord: () -> Unit, onSelect: (Any?) -> Unit, onDismiss: () -> Unit,
    changed: Int, changedFlags: Int, changedMore: Int, composer: Composer?, recomposeFlags: Int?,
): Any? = composeWith(composer, recomposeFlags) {
    Column {
        // The status shows the configured terminal mode, not the runtime's actual mode, and does
        // not distinguish a paused run.
        Text("LogFox ${if (runtimeState.running) "运行中" else "已停止"} · ${settings.terminalMode.title}", fontWeight = FontWeight.Bold)
        // A null flag counts as off. The letters are joined without separators after a " · "
        // prefix, so errors and info on give " · EI".
        LfCaption("显示 $count · 选中 $selected · 共 $total" + listOfNotNull("E".takeIf { showErrors == true }, "W".takeIf { showWarnings == true }, "I".takeIf { showInfo == true }).joinToString("", " · "))
        // The tag text is used as the field label, falling back to "搜索" when it is blank.
        LfField(tag.ifBlank { "搜索" }, query) { onQueryChange(it) }
        // The button labels are fixed, unlike StatusAndControlCard, which switches start/restart
        // and pause/resume labels with the runtime state.
        LfActionRow("启动" to onStart, "停止" to onStop, "暂停" to onPause, "清空" to onClear, "复制" to onCopy, "导出" to onExport, "导出 ZIP" to onExportZip,
            "录制" to onRecord, "选择" to { onSelect(null) }, "关闭" to onDismiss)
    }
}
