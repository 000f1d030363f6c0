package com.velsazo.mcp

import com.velsazo.mcp.MCPServer.tool
import com.velsazo.mcp.MCPServer.toolResult
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

/**
 * The R2 tools, on radare2 (found on PATH) run as a command pipe: `radare2 -q0 FILE` reads one command
 * a line and ends each answer with a NUL byte. Each open file is one session in R2SessionManager,
 * whose corePtr is the radare2 process id. Output is cut to R2AIConfig.maxLines / maxChars.
 */
object R2Tools : McpToolGroup {
    private class Pipe(val process: Process) {
        private val input = process.inputStream
        private val output = process.outputStream

        init { read() }

        @Synchronized
        fun cmd(command: String): String {
            output.write((command.replace('\n', ' ') + "\n").toByteArray())
            output.flush()
            return read()
        }

        private fun read(): String {
            val bytes = ByteArrayOutputStream()
            while (true) {
                val b = input.read()
                if (b <= 0) break
                bytes.write(b)
            }
            return bytes.toString(Charsets.UTF_8.name()).trimEnd()
        }
    }

    private val pipes = ConcurrentHashMap<String, Pipe>()

    /** Byte patterns (as stored little-endian) of common crypto constants. */
    private val cryptoSignatures = linkedMapOf(
        "AES S-box" to "637c777bf26b6fc5",
        "AES inverse S-box" to "52096ad53036a538",
        "MD5 / SHA-1 init" to "0123456789abcdef",
        "SHA-256 K" to "982f8a4291443771",
        "CRC32 table" to "0000000096300777",
        "TEA / XTEA delta" to "b979379e",
        "ChaCha / Salsa sigma" to "657870616e642033",
    )

    override fun tools(): List<JsonObject> = listOf(
        tool("r2_open_file", "打开二进制文件并创建分析会话", "file_path" to "string", required = listOf("file_path")),
        tool("r2_analyze_file", "对已打开文件执行 aaa 深度分析", "session_id" to "string", required = listOf("session_id")),
        tool("r2_run_command", "执行任意 radare2 命令", "session_id" to "string", "command" to "string", required = listOf("session_id", "command")),
        tool("r2_list_functions", "列出识别到的函数", "session_id" to "string", "filter" to "string", required = listOf("session_id")),
        tool("r2_list_strings", "提取字符串", "session_id" to "string", "filter" to "string", required = listOf("session_id")),
        tool("r2_get_xrefs", "查询交叉引用", "session_id" to "string", "address" to "string", required = listOf("session_id", "address")),
        tool("r2_get_info", "获取头部/架构/保护信息", "session_id" to "string", required = listOf("session_id")),
        tool("r2_decompile_function", "反编译指定函数", "session_id" to "string", "address" to "string", required = listOf("session_id", "address")),
        tool("r2_disassemble", "反汇编指定地址", "session_id" to "string", "address" to "string", "count" to "integer", required = listOf("session_id", "address")),
        tool("r2_analyze_target", "按策略执行分析", "session_id" to "string", "strategy" to "string", required = listOf("session_id")),
        tool("r2_manage_xrefs", "管理交叉引用", "session_id" to "string", "action" to "string", "from" to "string", "to" to "string", required = listOf("session_id", "action")),
        tool("r2_config_manager", "管理 r2 配置项", "session_id" to "string", "key" to "string", "value" to "string", required = listOf("session_id", "key")),
        tool("r2_analysis_hints", "设置分析提示", "session_id" to "string", "address" to "string", "hint" to "string", "value" to "string", required = listOf("session_id")),
        tool("rename_function", "重命名函数", "session_id" to "string", "address" to "string", "new_name" to "string", required = listOf("session_id", "address", "new_name")),
        tool("simulate_execution", "ESIL 模拟执行", "session_id" to "string", "address" to "string", "steps" to "integer", required = listOf("session_id", "address")),
        tool("batch_decrypt_strings", "批量模拟解密字符串", "session_id" to "string", "function" to "string", "addresses" to "array", "steps" to "integer", required = listOf("session_id", "function", "addresses")),
        tool("scan_crypto_signatures", "扫描加密算法特征", "session_id" to "string", required = listOf("session_id")),
        tool("apply_hex_patch", "应用十六进制补丁", "session_id" to "string", "address" to "string", "hex" to "string", required = listOf("session_id", "address", "hex")),
        tool("find_jni_methods", "定位 JNI 导出", "session_id" to "string", required = listOf("session_id")),
        tool("r2_close_session", "关闭会话", "session_id" to "string", required = listOf("session_id")),
        tool("r2_test", "检测 R2 原生库状态"),
    )

    private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
    private fun JsonObject.need(key: String) = str(key) ?: throw IllegalArgumentException("缺少参数 $key")
    private fun JsonObject.int(key: String, default: Int) = str(key)?.toIntOrNull() ?: default

    override suspend fun call(name: String, args: JsonObject): JsonElement? {
        if (tools().none { it["name"]?.jsonPrimitive?.content == name }) return null
        val text = try {
            when (name) {
                "r2_test" -> ProcessBuilder("radare2", "-v").redirectErrorStream(true).start()
                    .let { p -> p.inputStream.bufferedReader().readText().also { p.waitFor() } }
                "r2_open_file" -> open(args.need("file_path"))
                else -> {
                    val id = args.need("session_id")
                    val pipe = pipes[id] ?: return toolResult("会话不存在: $id", true)
                    if (name == "r2_close_session") close(id, pipe) else run(name, args, pipe)
                }
            }
        } catch (e: IllegalArgumentException) {
            return toolResult(e.message ?: "参数错误", true)
        } catch (e: Exception) {
            return toolResult("radare2 不可用: ${e.message ?: e.javaClass.simpleName}", true)
        }
        return toolResult(SystemTools.limit(text))
    }

    private fun open(path: String): String {
        require(File(path).isFile) { "文件不存在: $path" }
        val process = ProcessBuilder("radare2", "-q0", "-e", "scr.color=0", "-e", "scr.interactive=false", "-e", "bin.relocs.apply=true", path)
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val pipe = Pipe(process)
        val id = UUID.randomUUID().toString()
        pipes[id] = pipe
        R2SessionManager.open(id, path, process.pid())
        return "session_id: $id\n" + pipe.cmd("i")
    }

    private fun close(id: String, pipe: Pipe): String {
        pipes.remove(id)
        R2SessionManager.close(id)
        runCatching { pipe.process.outputStream.apply { write("q!\n".toByteArray()); flush() } }
        pipe.process.destroy()
        return "closed: $id"
    }

    private fun run(name: String, args: JsonObject, pipe: Pipe): String {
        fun at() = args.need("address")
        return when (name) {
            "r2_analyze_file" -> pipe.cmd("aaa").ifBlank { "分析完成: " + pipe.cmd("aflc") + " 个函数" }
            "r2_run_command" -> pipe.cmd(args.need("command"))
            "r2_list_functions" -> pipe.cmd("afl" + args.str("filter")?.let { "~$it" }.orEmpty())
            "r2_list_strings" -> pipe.cmd("izz" + args.str("filter")?.let { "~$it" }.orEmpty())
            "r2_get_xrefs" -> pipe.cmd("axt @ ${at()}").ifBlank { "(无引用)" }
            "r2_get_info" -> pipe.cmd("i")
            "r2_decompile_function" -> pipe.cmd("pdc @ ${at()}")
            "r2_disassemble" -> pipe.cmd("pd ${args.int("count", 32)} @ ${at()}")
            "r2_analyze_target" -> {
                val command = when (args.str("strategy") ?: "full") {
                    "quick" -> "aa"; "full" -> "aaa"; "deep" -> "aaaa"
                    else -> throw IllegalArgumentException("strategy 应为 quick / full / deep")
                }
                pipe.cmd(command).ifBlank { "$command 完成: " + pipe.cmd("aflc") + " 个函数" }
            }
            "r2_manage_xrefs" -> when (args.need("action")) {
                "to" -> pipe.cmd("axt @ ${args.need("to")}")
                "from" -> pipe.cmd("axf @ ${args.need("from")}")
                "add" -> pipe.cmd("ax ${args.need("to")} @ ${args.need("from")}").ifBlank { "已添加 ${args.need("from")} -> ${args.need("to")}" }
                "remove" -> pipe.cmd("ax- ${args.need("to")} @ ${args.need("from")}").ifBlank { "已删除 ${args.need("from")} -> ${args.need("to")}" }
                else -> throw IllegalArgumentException("action 应为 to / from / add / remove")
            }
            "r2_config_manager" -> {
                val key = args.need("key")
                args.str("value")?.let { pipe.cmd("e $key=$it") }
                "$key = " + pipe.cmd("e $key")
            }
            "r2_analysis_hints" -> {
                val hint = args.str("hint") ?: return pipe.cmd("ah").ifBlank { "(无提示)" }
                require(hint.all { it.isLetter() }) { "hint 应为 ah 子命令字母，如 b (bits)、a (arch)" }
                pipe.cmd("ah$hint ${args.str("value").orEmpty()} @ ${at()}")
                pipe.cmd("ah. @ ${at()}")
            }
            "rename_function" -> {
                pipe.cmd("afn ${args.need("new_name")} @ ${at()}")
                pipe.cmd("afi @ ${at()}~name")
            }
            "simulate_execution" -> {
                pipe.cmd("aei; aeim; aeip @ ${at()}; ${args.int("steps", 32)}aes")
                pipe.cmd("ar")
            }
            "batch_decrypt_strings" -> {
                val function = args.need("function")
                val steps = args.int("steps", 256)
                pipe.cmd("e io.cache=true")
                args["addresses"]?.jsonArray.orEmpty().joinToString("\n") { item ->
                    val address = item.jsonPrimitive.content
                    pipe.cmd("aei; aeim; aeip @ $function; ar A0=$address; ${steps}aes")
                    "$address: " + pipe.cmd("ps @ $address")
                }.ifEmpty { throw IllegalArgumentException("addresses 为空") }
            }
            "scan_crypto_signatures" -> cryptoSignatures.mapNotNull { (label, hex) ->
                pipe.cmd("/x $hex").lines().filter { it.startsWith("0x") }
                    .takeIf { it.isNotEmpty() }?.joinToString("\n", "$label:\n") { "  " + it.substringBefore(' ') }
            }.joinToString("\n").ifEmpty { "未发现已知加密常量" }
            "apply_hex_patch" -> {
                val hex = args.need("hex")
                require(hex.length % 2 == 0 && hex.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) { "hex 应为偶数位十六进制" }
                pipe.cmd("e io.cache=false; oo+; wx $hex @ ${at()}")
                "${at()}: " + pipe.cmd("p8 ${hex.length / 2} @ ${at()}")
            }
            "find_jni_methods" -> pipe.cmd("is").lines()
                .filter { it.contains("Java_") || it.contains("JNI_OnLoad") || it.contains("JNI_OnUnload") }
                .joinToString("\n").ifEmpty { "未发现 JNI 导出" }
            else -> throw IllegalArgumentException("未知 R2 工具: $name")
        }
    }
}
