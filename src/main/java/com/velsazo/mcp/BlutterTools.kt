/*
 * Serves the blutter_* MCP tools. They find Flutter apps among the installed packages and copy
 * their Flutter native libraries into BlutterRuntime's work folder, so they can be analysed on a
 * computer. An app's APKs are its base APK plus any split APKs, each scanned as a zip file for
 * lib/<abi>/libapp.so. prepare_target must run before export_source, which zips work/<package>;
 * host_guide prints the commands to pull that export and run Blutter. call returns null for names
 * it does not own, so other tool groups can answer them.
 */
package com.velsazo.mcp

import android.content.pm.ApplicationInfo
import com.velsazo.blutter.BlutterRuntime
import com.velsazo.mcp.MCPServer.tool
import com.velsazo.mcp.MCPServer.toolResult
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** The blutter_* tools: Flutter libraries pulled out of installed APKs into BlutterRuntime's work folder. */
object BlutterTools : McpToolGroup {
    /**
     * Only these two file names are copied out of an APK's lib/<abi>/ folder.
     */
    private val flutterLibs = setOf("libapp.so", "libflutter.so")

    override fun tools(): List<JsonObject> = listOf(
        tool("blutter_status", "查看 Blutter 状态"),
        tool("blutter_list_apps", "列出已安装应用", "query" to "string", "flutter_only" to "boolean"),
        tool("blutter_export_source", "导出源码包", "package_name" to "string", required = listOf("package_name")),
        tool("blutter_prepare_target", "提取 Flutter 目标包", "package_name" to "string", "abi" to "string", required = listOf("package_name")),
        tool("blutter_host_guide", "生成终端执行指令", "package_name" to "string", required = listOf("package_name")),
    )

    /**
     * Missing, null and blank values all read as null, so an empty string is treated the same as
     * an absent argument.
     */
    private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }

    /**
     * Returns the base APK plus any split APKs, keeping only paths that exist as files.
     */
    private fun apks(info: ApplicationInfo) = (listOfNotNull(info.sourceDir) + info.splitSourceDirs.orEmpty()).map(::File).filter { it.isFile }

    /** ABIs (lib/<abi>/) whose APK holds libapp.so. */
    private fun flutterAbis(info: ApplicationInfo) = apks(info).flatMap { apk ->
        runCatching { ZipFile(apk).use { zip -> zip.entries().toList().map { it.name }.filter { it.startsWith("lib/") && it.endsWith("/libapp.so") } } }.getOrDefault(emptyList())
    }.map { it.split('/')[1] }.distinct()

    override suspend fun call(name: String, args: JsonObject): JsonElement? {
        if (!name.startsWith("blutter_")) return null
        // If MCPServer.androidContext is not set yet, every blutter tool returns this error
        // result.
        val context = MCPServer.androidContext ?: return toolResult("Android context 未就绪", true)
        val work = BlutterRuntime.workDir(context)
        val pm = context.packageManager
        val pkg = args.str("package_name")
        // pkg!! runs inside runCatching, so a missing package_name turns into null and is reported
        // as "not installed".
        fun info() = runCatching { pm.getApplicationInfo(pkg!!, 0) }.getOrNull()
        // blutter_status lists every top-level folder except exports, each with its files given
        // relative to that folder. An empty work folder gives the placeholder line instead.
        val text = when (name) {
            "blutter_status" -> "work: ${work.absolutePath}\n" + (work.listFiles().orEmpty().filter { it.isDirectory && it.name != "exports" }
                .joinToString("\n") { dir -> "${dir.name}: " + dir.walkTopDown().filter { it.isFile }.joinToString { it.relativeTo(dir).path } }.ifEmpty { "(尚未准备目标)" })
            "blutter_list_apps" -> {
                val query = args.str("query")?.lowercase()
                // If the label lookup fails, the package name is used instead. The query is
                // matched case-insensitively against both. flutter_only is compared with the text
                // "true", which a JSON true also produces. Every listed app has its APKs opened
                // and scanned.
                pm.getInstalledApplications(0).asSequence()
                    .map { it to (runCatching { pm.getApplicationLabel(it).toString() }.getOrNull() ?: it.packageName) }
                    .filter { (i, label) -> query == null || query in i.packageName.lowercase() || query in label.lowercase() }
                    .map { (i, label) -> Triple(i, label, flutterAbis(i)) }
                    .filter { args.str("flutter_only") != "true" || it.third.isNotEmpty() }
                    .joinToString("\n") { (i, label, abis) -> "${i.packageName}\t$label" + if (abis.isEmpty()) "" else "\tflutter: ${abis.joinToString()}" }
                    .ifEmpty { "(无应用)" }
            }
            "blutter_prepare_target" -> {
                val info = info() ?: return toolResult("应用未安装: $pkg", true)
                // Each entry such as lib/arm64-v8a/libapp.so yields arm64-v8a. An APK that fails
                // to open counts as having no ABIs.
                val abis = flutterAbis(info)
                // The ABI is chosen in this order: the explicit abi argument, then arm64-v8a if
                // found, then the first ABI found. If none is found, an error is returned. A given
                // abi is not checked against the list; the libapp.so check below catches a wrong
                // one.
                val abi = args.str("abi") ?: abis.firstOrNull { it == "arm64-v8a" } ?: abis.firstOrNull() ?: return toolResult("$pkg 不含 libapp.so，不是 Flutter 应用", true)
                // Any earlier extraction for the same package and ABI is wiped first, so old files
                // do not mix with new ones.
                val out = File(work, "$pkg/$abi").apply { deleteRecursively(); mkdirs() }
                // All APKs are searched, because with split APKs the libraries can sit in a split
                // instead of the base.
                val copied = apks(info).flatMap { apk ->
                    ZipFile(apk).use { zip ->
                        zip.entries().toList().filter { it.name.startsWith("lib/$abi/") && it.name.substringAfterLast('/') in flutterLibs }.map { entry ->
                            File(out, entry.name.substringAfterLast('/')).also { file -> zip.getInputStream(entry).use { input -> file.outputStream().use { input.copyTo(it) } } }
                        }
                    }
                }
                // An ABI that has libflutter.so but no libapp.so, or no matching files at all,
                // ends here as an error.
                if (copied.none { it.name == "libapp.so" }) return toolResult("$abi 下没有 libapp.so", true)
                copied.joinToString("\n", "已提取到 ${out.absolutePath}:\n") { "${it.name} ${it.length()} bytes" }
            }
            "blutter_export_source" -> {
                val dir = File(work, pkg.orEmpty()).takeIf { pkg != null && it.isDirectory } ?: return toolResult("请先 blutter_prepare_target: $pkg", true)
                // The millisecond timestamp in the name keeps repeated exports from overwriting
                // each other. The guide's unzip step picks the newest one.
                val zipFile = File(work, "exports/${pkg}_${System.currentTimeMillis()}.zip").apply { parentFile?.mkdirs() }
                // Each entry is prefixed with the package name, for example
                // <package>/arm64-v8a/libapp.so, so unzipping recreates the ./<package>/<abi> path
                // that the guide passes to blutter.py.
                ZipOutputStream(zipFile.outputStream()).use { zip ->
                    dir.walkTopDown().filter { it.isFile }.forEach { file ->
                        zip.putNextEntry(ZipEntry("$pkg/" + file.relativeTo(dir).path)); file.inputStream().use { it.copyTo(zip) }; zip.closeEntry()
                    }
                }
                "${zipFile.absolutePath} ${zipFile.length()} bytes"
            }
            "blutter_host_guide" -> {
                val p = pkg ?: return toolResult("缺少参数 package_name", true)
                // The ABI comes from the first prepared subfolder, and defaults to arm64-v8a when
                // none has been prepared.
                val abi = File(work, p).listFiles()?.firstOrNull { it.isDirectory }?.name ?: "arm64-v8a"
                listOf(
                    "# 1. 在手机上: blutter_prepare_target + blutter_export_source (package_name=$p)",
                    "adb pull ${File(work, "exports").absolutePath}/ ./blutter_exports",
                    "cd blutter_exports && unzip -o \"\$(ls -t ${p}_*.zip | head -n 1)\"",
                    "# 2. 在电脑上准备 Blutter (需要 Python 3, CMake, Ninja, C++20 编译器)",
                    "git clone <blutter 仓库> blutter && pip3 install pyelftools requests",
                    "# 3. 运行",
                    "python3 blutter/blutter.py ./$p/$abi ./${p}_out",
                    "# 输出: ${p}_out/asm (Dart 反汇编), ${p}_out/pp.txt, ${p}_out/blutter_frida.js"
                ).joinToString("\n")
            }
            else -> return null
        }
        // Every branch that reaches this line has succeeded; failures have already returned as
        // error results.
        return toolResult(text)
    }
}
