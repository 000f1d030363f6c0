package com.velsazo.mcp

import com.velsazo.ShellUtils
import com.velsazo.mcp.MCPServer.tool
import com.velsazo.mcp.MCPServer.toolResult
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** The ebpfdex_* tools, on ShellUtils.EBPFDEX and the eBPFDexDumper binary. */
object EbpfDexTools : McpToolGroup {
    override fun tools(): List<JsonObject> = listOf(
        tool("ebpfdex_status", "查看 eBPFDexDumper 状态"),
        tool("ebpfdex_install", "安装运行时"),
        tool("ebpfdex_dump", "启动 DEX dump", "package_name" to "string", required = listOf("package_name")),
        tool("ebpfdex_stop_dump", "停止 dump"),
        tool("ebpfdex_fix", "修复 dump 结果", "dir" to "string"),
        tool("ebpfdex_offsets", "定位 libart offset"),
        tool("ebpfdex_logs", "读取后台日志", "lines" to "integer"),
        tool("ebpfdex_outputs", "列出输出文件"),
        tool("ebpfdex_command", "执行原生命令", "args" to "string", required = listOf("args")),
    )

    private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }

    override suspend fun call(name: String, args: JsonObject): JsonElement? {
        if (!name.startsWith("ebpfdex_")) return null
        val context = MCPServer.androidContext ?: return toolResult("Android context 未就绪", true)
        val dex = ShellUtils.EBPFDEX
        fun result(r: ShellUtils.Result) = toolResult(r.text.ifBlank { "exit ${r.exitCode}" }, !r.ok)
        return when (name) {
            "ebpfdex_status" -> toolResult(dex.status(context))
            "ebpfdex_install" -> if (dex.installRuntime(context)) toolResult("运行时已安装: ${context.filesDir}/bin/ebpfdex") else toolResult("安装失败: Root 或二进制不可用", true)
            "ebpfdex_dump" -> {
                val pkg = args.str("package_name") ?: return toolResult("缺少参数 package_name", true)
                val apk = runCatching { context.packageManager.getApplicationInfo(pkg, 0).sourceDir }.getOrNull()
                toolResult(dex.dump(context, pkg, apk))
            }
            "ebpfdex_stop_dump" -> toolResult(if (dex.stopDump(context)) "dump 已停止" else "没有运行中的 dump")
            "ebpfdex_fix" -> result(dex.command(context, "fix " + ShellUtils.quote(args.str("dir") ?: dex.outputDir(context).absolutePath)))
            "ebpfdex_offsets" -> result(dex.command(context, "offsets"))
            "ebpfdex_logs" -> toolResult(dex.logs(context, args.str("lines")?.toIntOrNull() ?: 200).ifEmpty { "(无日志)" })
            "ebpfdex_outputs" -> toolResult(dex.outputs(context).joinToString("\n") { "${it.absolutePath} ${it.length()}" }.ifEmpty { "(无输出文件)" })
            "ebpfdex_command" -> result(dex.command(context, args.str("args") ?: return toolResult("缺少参数 args", true)))
            else -> null
        }
    }
}
