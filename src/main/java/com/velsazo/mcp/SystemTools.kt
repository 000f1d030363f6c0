package com.velsazo.mcp

import android.database.sqlite.SQLiteDatabase
import com.velsazo.logfox.LogcatRuntime
import com.velsazo.mcp.MCPServer.tool
import com.velsazo.mcp.MCPServer.toolResult
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/** The system tools: files, shell, scripts, SQLite and logcat; output is cut to maxLines / maxChars. */
object SystemTools : McpToolGroup {
    override fun tools(): List<JsonObject> = listOf(
        tool("os_list_dir", "列出目录", "path" to "string", required = listOf("path")),
        tool("os_read_file", "读取文件", "path" to "string", required = listOf("path")),
        tool("termux_command", "执行 Shell 命令", "command" to "string", required = listOf("command")),
        tool("termux_save_script", "保存脚本", "path" to "string", "content" to "string", required = listOf("path", "content")),
        tool("sqlite_query", "查询 SQLite 数据库", "db_path" to "string", "sql" to "string", "args" to "array", required = listOf("db_path", "sql")),
        tool("read_logcat", "读取 logcat", "lines" to "integer"),
    )

    private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.contentOrNull ?: throw IllegalArgumentException("缺少参数 $key")

    fun limit(text: String): String {
        val lines = text.lines()
        val cut = if (lines.size > R2AIConfig.maxLines) lines.take(R2AIConfig.maxLines).joinToString("\n") else text
        return if (cut.length > R2AIConfig.maxChars) cut.take(R2AIConfig.maxChars) + "\n…(已截断)" else cut
    }

    override suspend fun call(name: String, args: JsonObject): JsonElement? {
        val text = when (name) {
            "os_list_dir" -> File(args.str("path")).listFiles()?.sortedBy { it.name }
                ?.joinToString("\n") { (if (it.isDirectory) "d " else "- ") + it.name + if (it.isFile) " ${it.length()}" else "" }
                ?: return toolResult("无法读取目录", true)
            "os_read_file" -> File(args.str("path")).takeIf { it.isFile }?.readText() ?: return toolResult("文件不存在", true)
            "termux_command" -> {
                val process = ProcessBuilder("sh", "-c", args.str("command")).redirectErrorStream(true).start()
                val output = process.inputStream.bufferedReader().readText()
                if (!process.waitFor(60, TimeUnit.SECONDS)) process.destroy()
                output + "\n[exit ${runCatching { process.exitValue() }.getOrDefault(-1)}]"
            }
            "termux_save_script" -> File(args.str("path")).apply { parentFile?.mkdirs(); writeText(args.str("content")); setExecutable(true) }.absolutePath
            "sqlite_query" -> SQLiteDatabase.openDatabase(args.str("db_path"), null, SQLiteDatabase.OPEN_READONLY).use { db ->
                val bind = args["args"]?.jsonArray?.map { it.jsonPrimitive.content }?.toTypedArray() ?: emptyArray()
                db.rawQuery(args.str("sql"), bind).use { c ->
                    buildString {
                        appendLine(c.columnNames.joinToString("\t"))
                        while (c.moveToNext()) appendLine((0 until c.columnCount).joinToString("\t") { c.getString(it) ?: "NULL" })
                    }
                }
            }
            "read_logcat" -> LogcatRuntime.dump(args["lines"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 200).let { it.output + it.error }
            else -> return null
        }
        return toolResult(limit(text))
    }
}
