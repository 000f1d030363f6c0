package com.velsazo.mcp

import com.velsazo.logfox.LogFoxManager
import com.velsazo.logfox.LogFoxStore
import com.velsazo.logfox.LogcatEntry
import com.velsazo.logfox.LogcatFilter
import com.velsazo.mcp.MCPServer.tool
import com.velsazo.mcp.MCPServer.toolResult
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** The logfox_* tools, on LogFoxStore and LogFoxManager. */
object LogFoxTools : McpToolGroup {
    private const val S = "string"
    private const val I = "integer"
    private const val B = "boolean"

    override fun tools(): List<JsonObject> = listOf(
        tool("logfox_status", "查看 LogFox 状态"),
        tool("logfox_start", "启动后台采集", "clear_first" to B),
        tool("logfox_stop", "停止后台采集"),
        tool("logfox_recent_logs", "读取最近日志", "limit" to I, "level" to S, "package_name" to S, "query" to S, "use_filters" to B),
        tool("logfox_search_logs", "搜索日志", "query" to S, "limit" to I, "case_sensitive" to B, required = listOf("query")),
        tool("logfox_list_filters", "列出持久过滤器"),
        tool("logfox_save_filter", "保存过滤器", "name" to S, "query" to S, "level" to S, "tag" to S, "package_name" to S, "pid" to S, "regex" to B, "case_sensitive" to B, "crash_only" to B),
        tool("logfox_delete_filter", "删除过滤器", "id" to I, required = listOf("id")),
        tool("logfox_list_crashes", "列出崩溃快照", "limit" to I),
        tool("logfox_get_crash", "读取崩溃详情", "id" to I, required = listOf("id")),
        tool("logfox_start_recording", "开始录制日志", "title" to S),
        tool("logfox_stop_recording", "停止录制"),
        tool("logfox_export_logs", "导出日志", "title" to S, "limit" to I, "zip" to B),
        tool("logfox_list_recordings", "列出导出文件", "limit" to I),
        tool("logfox_get_recording", "读取导出文件内容", "id" to I, "max_chars" to I, required = listOf("id")),
    )

    private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
    private fun JsonObject.int(key: String, default: Int) = str(key)?.toIntOrNull() ?: default
    private fun JsonObject.long(key: String) = str(key)?.toLongOrNull() ?: throw IllegalArgumentException("缺少参数 $key")
    private fun JsonObject.bool(key: String) = str(key) == "true"
    private fun lines(entries: List<LogcatEntry>) = if (entries.isEmpty()) "(无日志)" else entries.joinToString("\n") { it.raw }

    override suspend fun call(name: String, args: JsonObject): JsonElement? {
        val context = MCPServer.androidContext
        val text = when (name) {
            "logfox_status" -> LogFoxManager.currentState().toString()
            "logfox_start" -> LogFoxManager.start(checkNotNull(context), clearFirst = args.bool("clear_first")).toString()
            "logfox_stop" -> LogFoxManager.stop().toString()
            "logfox_recent_logs" -> lines(LogFoxStore.recentLogs(args.int("limit", 100), args.str("level"), args.str("package_name"), args.str("query"),
                filterIds = if (args.bool("use_filters")) LogFoxStore.enabledFilters().map { it.id } else emptyList()))
            "logfox_search_logs" -> lines(LogFoxStore.searchLogs(args.str("query") ?: return toolResult("缺少参数 query", true), args.int("limit", 100), args.bool("case_sensitive")))
            "logfox_list_filters" -> LogFoxStore.filters().joinToString("\n").ifEmpty { "(无过滤器)" }
            "logfox_save_filter" -> LogFoxStore.saveFilter(LogcatFilter(name = args.str("name") ?: "未命名过滤器", query = args.str("query").orEmpty(),
                level = args.str("level") ?: "全部", tag = args.str("tag").orEmpty(), packageName = args.str("package_name").orEmpty(), pid = args.str("pid").orEmpty(),
                regex = args.bool("regex"), caseSensitive = args.bool("case_sensitive"), crashOnly = args.bool("crash_only"))).toString()
            "logfox_delete_filter" -> if (LogFoxStore.deleteFilter(args.long("id"))) "已删除" else return toolResult("过滤器不存在", true)
            "logfox_list_crashes" -> LogFoxStore.listCrashes(args.int("limit", 50)).joinToString("\n") { "${it.id} ${it.title} ${it.packageName ?: ""} ${it.type}" }.ifEmpty { "(无崩溃)" }
            "logfox_get_crash" -> LogFoxStore.getCrash(args.long("id"))?.let { "${it.title}\n${it.lines.joinToString("\n")}" } ?: return toolResult("崩溃不存在", true)
            "logfox_start_recording" -> LogFoxManager.startRecording(checkNotNull(context), args.str("title"))
            "logfox_stop_recording" -> LogFoxManager.stopRecording()?.toString() ?: return toolResult("没有进行中的录制", true)
            "logfox_export_logs" -> LogFoxStore.exportLogs(args.str("title") ?: "logfox", LogFoxStore.recentLogs(args.int("limit", 1000)), args.bool("zip")).absolutePath
            "logfox_list_recordings" -> LogFoxStore.listRecordings(args.int("limit", 50)).joinToString("\n").ifEmpty { "(无文件)" }
            "logfox_get_recording" -> LogFoxStore.getRecording(args.long("id"), args.int("max_chars", R2AIConfig.maxChars)).second ?: return toolResult("文件不存在", true)
            else -> return null
        }
        return toolResult(text)
    }
}
