package com.velsazo.engines

import android.content.Context
import com.github.unidbg.AndroidEmulator
import com.github.unidbg.Module
import com.github.unidbg.arm.backend.Unicorn2Factory
import com.github.unidbg.linux.android.AndroidEmulatorBuilder
import com.github.unidbg.linux.android.AndroidResolver
import com.github.unidbg.linux.android.dvm.VM
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

object EngineRuntime {
    private var appContext: Context? = null
    private val unidbgSessions = ConcurrentHashMap<String, UnidbgSession>()

    /**
     * Keeps the application context. If init never ran, the rootfs directory resolves relative to
     * the working directory.
     */
    fun init(context: Context) { appContext = context.applicationContext }

    fun tools(kind: EngineKind): List<JsonObject> = when (kind) {
        EngineKind.UNIDBG -> unidbgTools()
    }

    fun allTools(): List<JsonObject> = EngineKind.entries.flatMap { tools(it) }

    fun owns(kind: EngineKind, name: String): Boolean = name.startsWith(kind.prefix)

    suspend fun call(name: String, args: JsonObject): JsonElement = when {
        name.startsWith(EngineKind.UNIDBG.prefix) -> callUnidbg(name, args)
        else -> errorResult("未知引擎工具: $name")
    }

    fun closeAll() {
        // runCatching lets one failing close not stop the rest. The map is cleared even if some
        // closes threw.
        unidbgSessions.values.forEach { runCatching { it.emulator.close() } }
        unidbgSessions.clear()
    }

    private fun unidbgTools(): List<JsonObject> = listOf(
        tool("unidbg_status", "检查 unidbg 与 Android Unicorn 后端", emptyMap(), emptyList()),
        tool("unidbg_load_library", "创建 ARM64 仿真器并加载 Android SO", mapOf("so_path" to stringProp("SO 路径"), "process_name" to stringProp("进程名"), "sdk" to intProp("Android SDK", 23), "call_jni_onload" to boolProp("调用 JNI_OnLoad", true)), listOf("so_path")),
        tool("unidbg_list_symbols", "列出已加载模块的导出符号", mapOf("session_id" to stringProp("会话 ID"), "filter" to stringProp("名称过滤"), "limit" to intProp("最大数量", 500)), listOf("session_id")),
        tool("unidbg_call_function", "按符号或模块偏移执行原生函数", mapOf("session_id" to stringProp("会话 ID"), "symbol" to stringProp("导出符号"), "offset" to stringProp("模块偏移"), "arguments" to mapOf("type" to "array", "description" to "数字、字符串或 null 参数")), listOf("session_id")),
        tool("unidbg_close_session", "关闭仿真会话", mapOf("session_id" to stringProp("会话 ID")), listOf("session_id")),
    )

    private fun callUnidbg(name: String, args: JsonObject): JsonElement = try {
        if (name == "unidbg_status") {
            // A missing native library throws UnsatisfiedLinkError, which the catch turns into an
            // error result rather than a crash.
            System.loadLibrary("unicorn")
            textResult("unidbg 0.9.9\nAndroid Unicorn backend loaded")
        } else if (name == "unidbg_load_library") {
            System.loadLibrary("unicorn")
            val soPath = text(args, "so_path") ?: return errorResult("缺少 so_path")
            val soFile = File(soPath)
            if (!soFile.exists()) return errorResult("文件不存在: $soPath")
            val emulator = AndroidEmulatorBuilder.for64Bit()
                .setProcessName(text(args, "process_name") ?: soFile.nameWithoutExtension)
                .setRootDir(File(appContext?.cacheDir, "unidbg-rootfs"))
                .addBackendFactory(Unicorn2Factory(true))
                .build()
            // The resolver is set before loadLibrary so the SO's dependencies resolve against this
            // SDK level.
            emulator.memory.setLibraryResolver(AndroidResolver(int(args, "sdk", 23)))
            val vm = emulator.createDalvikVM()
            // A library that fails to load or init closes the emulator built for it.
            val dalvikModule = try {
                vm.loadLibrary(soFile, true).also { if (bool(args, "call_jni_onload", true)) it.callJNI_OnLoad(emulator) }
            } catch (e: Throwable) {
                emulator.close()
                throw e
            }
            val sessionId = UUID.randomUUID().toString()
            unidbgSessions[sessionId] = UnidbgSession(emulator, vm, dalvikModule.module)
            textResult(buildJsonObject {
                put("session_id", sessionId); put("module", dalvikModule.module.name)
                put("base", "0x" + dalvikModule.module.base.toString(16))
                put("size", dalvikModule.module.size)
            }.toString())
        } else {
            val sessionId = text(args, "session_id") ?: return errorResult("缺少 session_id")
            val session = unidbgSessions[sessionId] ?: return errorResult("会话不存在")
            when (name) {
                "unidbg_call_function" -> {
                    // Strings stay String and integers become Long. Floats, booleans, JSON null,
                    // arrays and objects all become null, so ["abc", 42, 1.5, true] gives ["abc",
                    // 42L, null, null].
                    val callArgs = (args["arguments"] as? JsonArray).orEmpty().map {
                        if (it is JsonPrimitive && it.isString) it.content
                        else if (it is JsonPrimitive) it.longOrNull
                        else null
                    }.toTypedArray<Any?>()
                    val symbol = text(args, "symbol")
                    // A non-blank symbol wins over offset. Offset is read only when symbol is
                    // absent or blank.
                    val result = if (!symbol.isNullOrBlank()) {
                        session.module.callFunction(session.emulator, symbol, *callArgs)
                    } else {
                        session.module.callFunction(
                            session.emulator,
                            number(text(args, "offset") ?: return errorResult("缺少 symbol 或 offset")),
                            *callArgs,
                        )
                    }
                    textResult(buildJsonObject {
                        put("value", result.toLong())
                        put("hex", "0x" + result.toLong().toString(16))
                    }.toString())
                }
                "unidbg_list_symbols" -> {
                    // A blank filter matches every symbol; otherwise it is a case-insensitive
                    // substring match.
                    val filter = text(args, "filter").orEmpty()
                    // A non-numeric limit falls back to 500. A negative one makes take throw,
                    // which the catch turns into an error result.
                    val limit = int(args, "limit", 500)
                    val symbols = session.module.exportedSymbols.asSequence()
                        .filter { filter.isBlank() || it.name.contains(filter, ignoreCase = true) }
                        .take(limit)
                        .map { buildJsonObject { put("name", it.name); put("address", "0x" + it.address.toString(16)) } }
                        .toList()
                    textResult(JsonArray(symbols).toString())
                }
                "unidbg_close_session" -> {
                    // The session is removed before its emulator is closed, so a repeat close gets
                    // "会话不存在" from the lookup above.
                    unidbgSessions.remove(sessionId)?.emulator?.close()
                    textResult("closed: $sessionId")
                }
                else -> errorResult("未知 unidbg 工具")
            }
        }
    } catch (t: Throwable) {
        // Catches Throwable, not just Exception, so link errors and emulator failures also become
        // error results. A null message falls back to the class name.
        errorResult(t.message ?: t.javaClass.simpleName)
    }

    private fun tool(name: String, description: String, properties: Map<String, Map<String, Any>>, required: List<String>) =
        buildJsonObject {
            put("name", name); put("description", description)
            put("inputSchema", buildJsonObject {
                put("type", "object")
                // Every schema property value is stringified, so intProp's default 23 is emitted
                // as the string "23" and boolProp's true as "true", not as JSON numbers or
                // booleans.
                put("properties", JsonObject(properties.mapValues { (_, value) ->
                    JsonObject(value.mapValues { JsonPrimitive(it.value.toString()) })
                }))
                put("required", JsonArray(required.map { JsonPrimitive(it) }))
            })
        }

    private fun stringProp(description: String) = mapOf("type" to "string", "description" to description)
    private fun intProp(description: String, default: Int) = mapOf("type" to "integer", "description" to description, "default" to default)
    private fun boolProp(description: String, default: Boolean) = mapOf("type" to "boolean", "description" to description, "default" to default)
    private fun text(args: JsonObject, key: String): String? = args[key]?.jsonPrimitive?.contentOrNull
    /**
     * Accepts 23 or "23" alike, but "23.0" or "abc" fall back to the default.
     */
    private fun int(args: JsonObject, key: String, default: Int): Int = args[key]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: default
    /**
     * Only the exact strings "true" and "false" count; "TRUE" or "1" fall back to the default.
     */
    private fun bool(args: JsonObject, key: String, default: Boolean): Boolean = args[key]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull() ?: default

    // Accepts "0x"-prefixed hex or plain decimal
    private fun number(raw: String): Long =
        if (raw.startsWith("0x", ignoreCase = true)) raw.substring(2).toLong(16) else raw.toLong()

    private fun textResult(text: String) = buildJsonObject { put("content", JsonArray(listOf(buildJsonObject { put("type", "text"); put("text", text) }))); put("isError", false) }
    private fun errorResult(text: String) = buildJsonObject { put("content", JsonArray(listOf(buildJsonObject { put("type", "text"); put("text", text) }))); put("isError", true) }

    private data class UnidbgSession(val emulator: AndroidEmulator, val vm: VM, val module: Module)
}
