/*
 * Starts each MCP service class in Robolectric on a free port and talks to it over real HTTP, as
 * an MCP client would. post sends a JSON-RPC body to /mcp and retries until an answer comes; call
 * wraps a tools/call request; serve builds the service, runs the checks and destroys the service.
 * Some tests compile native inputs with gcc or the aarch64 cross compiler, and others install APKs
 * in the shadow package manager, so the results come from real tool runs on those files. Ports go
 * into R2AIConfig before each service is built.
 */
package com.velsazo

import android.app.Service
import android.content.Intent
import com.velsazo.logfox.LogFoxStore
import com.velsazo.logfox.LogcatParser
import com.velsazo.mcp.R2AIConfig
import com.velsazo.mcp.R2SessionManager
import com.velsazo.service.LogFoxMCPService
import com.velsazo.service.R2ServiceForeground
import com.velsazo.service.UnidbgMcpService
import android.content.pm.ApplicationInfo
import android.database.sqlite.SQLiteDatabase
import android.content.pm.PackageInfo
import com.velsazo.blutter.BlutterRuntime
import com.velsazo.service.BlutterMCPService
import com.velsazo.service.EBPFDexMCPService
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import java.net.ServerSocket
import java.nio.file.Files
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The LogFox MCP service, started through its own class, answers JSON-RPC on its configured port. */
@RunWith(RobolectricTestRunner::class)
class McpServiceTest {
    private fun post(port: Int, body: String): String {
        // The request is built once and reused for every try.
        val request = HttpRequest.newBuilder(URI("http://127.0.0.1:$port/mcp"))
            .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build()
        // Makes up to 100 tries 100 ms apart, about 10 s in all, because the server may not be
        // listening yet; a failed send is swallowed, and the first answer returns from post at
        // once.
        repeat(100) {
            runCatching { return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body() }
            Thread.sleep(100)
        }
        // This is reached only when all 100 tries fail.
        error("no answer on $port")
    }

    private val app = RuntimeEnvironment.getApplication()

    /** Starts [type] through its own class on a free port, which [setPort] stores in the settings, and runs [block] on that port. */
    private fun serve(type: Class<out Service>, setPort: (Int) -> Unit, action: String? = null, block: (Int) -> Unit) {
        // Both stores are initialised before setPort writes the chosen port into R2AIConfig and
        // before the service starts.
        R2AIConfig.init(app)
        LogFoxStore.init(app)
        // Binding port 0 lets the OS choose a free port; the socket closes at once so the service
        // can bind that port.
        val port = ServerSocket(0).use { it.localPort }
        setPort(port)
        // action is null for most services; the R2 tests pass ACTION_START_R2.
        val service = Robolectric.buildService(type, Intent(app, type).setAction(action)).create().startCommand(0, 1)
        try {
            block(port)
        } finally {
            // The service is destroyed even when an assertion in block fails, so its port is
            // released for the next test.
            service.destroy()
        }
    }

    /**
     * The JSON-RPC id is always 7, and arguments are spliced in as raw text, so they must already
     * be a JSON object.
     */
    private fun call(port: Int, name: String, arguments: String = "{}") =
        post(port, """{"jsonrpc":"2.0","id":7,"method":"tools/call","params":{"name":"$name","arguments":$arguments}}""")

    @Test
    fun logFoxToolsAnswerOverHttp() {
        var first = 0
        // first keeps the chosen port so the second start can reuse it.
        serve(LogFoxMCPService::class.java, { R2AIConfig.logFoxMcpPort = it }) { port -> first = port; logFoxTools(port) }
        // Started again at once on the same port, which the last connection left in TIME_WAIT.
        serve(LogFoxMCPService::class.java, { R2AIConfig.logFoxMcpPort = first }) { logFoxTools(first) }
    }

    private fun logFoxTools(port: Int) {
        // The entry goes straight into the store without capture, so the search tool has a known
        // line to find.
        LogFoxStore.add(LogcatParser.parse("01-02 03:04:05.678  123  456 I Probe: hello from the test"))
        assertTrue(post(port, """{"jsonrpc":"2.0","id":1,"method":"tools/list"}""").contains("logfox_search_logs"))
        val found = call(port, "logfox_search_logs", """{"query":"hello from"}""")
        assertTrue(found, found.contains("Probe"))
        // An unknown method gets the JSON-RPC method-not-found code -32601.
        assertTrue(post(port, """{"jsonrpc":"2.0","id":3,"method":"no/such"}""").contains("-32601"))
        // An unknown tool name produces an error member instead of a result.
        assertTrue(post(port, """{"jsonrpc":"2.0","id":4,"method":"tools/call","params":{"name":"nope"}}""").contains("\"error\""))
    }

    /** An ARM64 shared library made here by Debian's cross compiler, without a C library. */
    private fun buildArm64Library(source: String): File {
        val dir = Files.createTempDirectory("so").toFile()
        File(dir, "probe.c").writeText(source)
        val gcc = ProcessBuilder("aarch64-linux-gnu-gcc", "-nostdlib", "-shared", "-fPIC", "-O1", "-o", "libprobe.so", "probe.c")
            .directory(dir).redirectErrorStream(true).start()
        val output = gcc.inputStream.bufferedReader().readText()
        // A failed build stops the test, with the compiler's combined output as the message.
        check(gcc.waitFor() == 0) { output }
        return File(dir, "libprobe.so")
    }

    @Test
    fun unidbgServiceListsAndRunsItsTools() = serve(UnidbgMcpService::class.java, { R2AIConfig.unidbgMcpPort = it }) { port ->
        assertTrue(post(port, """{"jsonrpc":"2.0","id":1,"method":"tools/list"}""").contains("unidbg_call_function"))
        val status = call(port, "unidbg_status")
        // The status tool must answer before any library is loaded.
        assertTrue(status, status.contains("backend loaded"))
        val missing = call(port, "unidbg_load_library", """{"so_path":"/no/such.so"}""")
        // A path that does not exist gives a tool result with isError true, not a JSON-RPC error.
        assertTrue(missing, missing.contains("\"isError\":true"))

        // Worked values: plus(2, 40) returns 42, and text_sum("AB") adds the character codes 65 +
        // 66 = 131.
        val so = buildArm64Library("int plus(int a, int b) { return a + b; }\nint text_sum(const char *s) { int n = 0; while (*s) n += *s++; return n; }\n")
        val loaded = call(port, "unidbg_load_library", """{"so_path":"$so"}""")
        // The session id is the 36-character run of hex digits and dashes that follows session_id
        // in the reply.
        val session = Regex("session_id\\W+([0-9a-f-]{36})").find(loaded)?.groupValues?.get(1) ?: error(loaded)
        val symbols = call(port, "unidbg_list_symbols", """{"session_id":"$session","filter":"SUM"}""")
        // The filter SUM matches text_sum regardless of case but not plus.
        assertTrue(symbols, symbols.contains("text_sum") && !symbols.contains("plus"))
        // The value sits in JSON text nested inside a JSON string, so its quote appears escaped as
        // \".
        assertTrue(call(port, "unidbg_call_function", """{"session_id":"$session","symbol":"plus","arguments":[2,40]}""").contains("value\\\":42"))
        assertTrue(call(port, "unidbg_call_function", """{"session_id":"$session","symbol":"text_sum","arguments":["AB"]}""").contains("value\\\":131"))
        assertTrue(call(port, "unidbg_close_session", """{"session_id":"$session"}""").contains("\"isError\":false"))
        // After the session is closed, its id is rejected.
        assertTrue(call(port, "unidbg_list_symbols", """{"session_id":"$session"}""").contains("\"isError\":true"))
    }

    /** Installs [pkg] in Robolectric's package manager with an APK that holds [entries]. */
    private fun installApp(pkg: String, entries: Map<String, ByteArray>) {
        val apk = File(Files.createTempDirectory("apk").toFile(), "base.apk")
        ZipOutputStream(apk.outputStream()).use { zip -> entries.forEach { (name, bytes) -> zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry() } }
        // The package manager reads the APK path from sourceDir and publicSourceDir, which both
        // point at the zip built above.
        val info = ApplicationInfo().apply { packageName = pkg; sourceDir = apk.path; publicSourceDir = apk.path }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = info })
    }

    @Test
    fun blutterPreparesAndExportsAnInstalledFlutterApp() {
        serve(BlutterMCPService::class.java, { R2AIConfig.blutterMcpPort = it }) { port ->
            installApp("com.example.flutter", mapOf("lib/arm64-v8a/libapp.so" to ByteArray(64) { 1 }, "lib/arm64-v8a/libflutter.so" to ByteArray(32), "classes.dex" to ByteArray(8)))
            installApp("com.example.plain", mapOf("classes.dex" to ByteArray(8)))
            val apps = call(port, "blutter_list_apps", """{"flutter_only":true}""")
            // flutter_only keeps the app with Flutter libraries and drops the one with only
            // classes.dex.
            assertTrue(apps, apps.contains("com.example.flutter") && apps.contains("arm64-v8a") && !apps.contains("com.example.plain"))
            // Preparing an app without Flutter libraries fails as a tool error.
            assertTrue(call(port, "blutter_prepare_target", """{"package_name":"com.example.plain"}""").contains("\"isError\":true"))
            val prepared = call(port, "blutter_prepare_target", """{"package_name":"com.example.flutter"}""")
            assertTrue(prepared, prepared.contains("libapp.so 64 bytes") && prepared.contains("libflutter.so 32 bytes"))
            assertTrue(call(port, "blutter_status").contains("libapp.so"))
            // Takes the first absolute path ending in .zip from the export reply.
            val export = Regex("(/\\S+\\.zip)").find(call(port, "blutter_export_source", """{"package_name":"com.example.flutter"}"""))!!.groupValues[1]
            val names = ZipFile(export).use { zip -> zip.entries().toList().map { it.name }.sorted() }
            // The export holds only the two libraries, under package/abi, and leaves classes.dex
            // out.
            assertEquals(listOf("com.example.flutter/arm64-v8a/libapp.so", "com.example.flutter/arm64-v8a/libflutter.so"), names)
            assertTrue(call(port, "blutter_host_guide", """{"package_name":"com.example.flutter"}""").contains("./com.example.flutter/arm64-v8a"))
        }
        // Cleanup runs after serve has destroyed the service and must leave the work directory
        // empty.
        assertTrue(BlutterRuntime.cleanup(app))
        assertEquals(0, BlutterRuntime.workDir(app).list()!!.size)
    }

    @Test
    fun ebpfDexToolsDumpAndFixAnInstalledApp() = serve(EBPFDexMCPService::class.java, { R2AIConfig.ebpfDexMcpPort = it }) { port ->
        installApp("com.example.target", mapOf("classes.dex" to "dex\n035\u0000body".toByteArray(), "classes2.dex" to "nodex".toByteArray()))
        assertTrue(call(port, "ebpfdex_status").contains("stand-in"))
        assertTrue(call(port, "ebpfdex_dump", """{"package_name":"com.example.target"}""").contains("\"isError\":false"))
        var outputs = ""
        // The dump lists its outputs asynchronously, so the test polls up to 50 times at 100 ms
        // until classes2.dex appears.
        for (attempt in 1..50) { outputs = call(port, "ebpfdex_outputs"); if (outputs.contains("classes2.dex")) break; Thread.sleep(100) }
        assertTrue(outputs, outputs.contains("com.example.target/classes.dex"))
        assertTrue(call(port, "ebpfdex_stop_dump").contains("dump 已停止"))
        val fixed = call(port, "ebpfdex_fix")
        // The fix repairs one file and reports the other as having no DEX magic.
        assertTrue(fixed, fixed.contains("1 file(s) fixed") && fixed.contains("no DEX magic"))
        assertTrue(call(port, "ebpfdex_logs").contains("[dump] stopped"))
        // An unknown command argument is a tool error.
        assertTrue(call(port, "ebpfdex_command", """{"args":"bogus"}""").contains("\"isError\":true"))
    }

    /** The R2 tools run radare2 on a program built here; the session shows in R2SessionManager until it is closed. */
    @Test
    fun r2ToolsAnalyseAProgramBuiltHere() = serve(R2ServiceForeground::class.java, { R2AIConfig.r2McpPort = it }, R2ServiceForeground.ACTION_START_R2) { port ->
        val dir = Files.createTempDirectory("r2").toFile()
        // The program's functions, strings, JNI-style symbol and constant each give one of the
        // checks below something known to find.
        File(dir, "probe.c").writeText("""
            #include <stdio.h>
            unsigned int tea_delta = 0x9e3779b9;
            char secret[] = "HELLO";
            int add(int a, int b) { return a + b; }
            int Java_com_example_Probe_add(void *env, void *self, int a, int b) { return add(a, b); }
            void decode(char *s) { for (; *s; s++) *s ^= 0x20; }
            int main(void) { puts("hello-r2-probe"); decode(secret); return add(1, 2); }
        """.trimIndent())
        check(ProcessBuilder("gcc", "-O0", "-o", "probe", "probe.c").directory(dir).inheritIO().start().waitFor() == 0)
        val binary = File(dir, "probe").path
        val opened = call(port, "r2_open_file", """{"file_path":"$binary"}""")
        val session = Regex("session_id\\W+([0-9a-f-]{36})").find(opened)?.groupValues?.get(1) ?: error(opened)
        // Opening a file registers a session in R2SessionManager under the returned id, along with
        // its path.
        assertTrue(R2SessionManager.getAllSessionsList().any { it.id == session && it.filePath == binary })
        // The helper puts session_id first, so extra arguments must begin with a comma.
        fun r2(name: String, arguments: String = "") = call(port, name, """{"session_id":"$session"$arguments}""")

        // Analysis runs first so that the function list holds sym.add and sym.decode.
        r2("r2_analyze_file")
        assertTrue(r2("r2_list_functions").let { it.contains("sym.add") && it.contains("sym.decode") })
        assertTrue(r2("r2_list_strings").contains("hello-r2-probe"))
        assertTrue(r2("r2_disassemble", ""","address":"sym.add","count":12""").contains("ret"))
        assertTrue(r2("r2_decompile_function", ""","address":"sym.add"""").contains("sym.add ("))
        // main calls add, so the xrefs to sym.add include main.
        assertTrue(r2("r2_get_xrefs", ""","address":"sym.add"""").contains("main"))
        assertTrue(r2("find_jni_methods").contains("Java_com_example_Probe_add"))
        // The tea_delta constant in the data is what the signature scan should report.
        assertTrue(r2("scan_crypto_signatures").contains("TEA / XTEA delta"))
        // An unknown strategy name is a tool error.
        assertTrue(r2("r2_analyze_target", ""","strategy":"sideways"""").contains("\"isError\":true"))

        assertTrue(r2("apply_hex_patch", ""","address":"sym.main","hex":"c3"""").contains("c3"))
        // Asks r2 for sym.main's file offset and reads that byte from the file on disk, which must
        // now be the 0xc3 written by the patch.
        assertEquals(0xc3.toByte(), File(binary).readBytes()[Regex("0x([0-9a-f]+)").find(r2("r2_run_command", ""","command":"?p sym.main""""))!!.groupValues[1].toInt(16)])
        // decode XORs each byte with 0x20, so running it over "HELLO" gives "hello".
        assertTrue(r2("batch_decrypt_strings", ""","function":"sym.decode","addresses":["obj.secret"]""").contains("obj.secret: hello"))
        r2("rename_function", ""","address":"sym.add","new_name":"plus"""")
        // After the rename, the function is listed under its new name.
        assertTrue(r2("r2_list_functions", ""","filter":"plus"""").contains("plus"))

        assertTrue(r2("r2_close_session").contains("closed"))
        // Closing removes the session from R2SessionManager, after which any call with its id is
        // an error.
        assertTrue(R2SessionManager.getAllSessionsList().none { it.id == session })
        assertTrue(r2("r2_get_info").contains("\"isError\":true"))
    }

    /** In aggregate mode the R2 port serves the system tools and every other group, eDBG's forwarded to the eDBG it starts. */
    @Test
    fun r2PortServesSystemToolsAndAggregatesTheOthers() {
        val dir = Files.createTempDirectory("sys").toFile()
        val db = File(dir, "probe.db").path
        // The table holds rows ('a', 1) and ('b', 2).
        SQLiteDatabase.openOrCreateDatabase(db, null).use { it.execSQL("CREATE TABLE t(name TEXT, n INTEGER)"); it.execSQL("INSERT INTO t VALUES ('a', 1), ('b', 2)") }
        try {
            // Aggregate mode and an eDBG port are set before the R2 service starts, so that one
            // port serves every tool group.
            serve(R2ServiceForeground::class.java, { R2AIConfig.r2McpPort = it; R2AIConfig.isAggregateMcpEnabled = true; R2AIConfig.edbgMcpPort = ServerSocket(0).use { s -> s.localPort } }, R2ServiceForeground.ACTION_START_R2) { port ->
                assertTrue(post(port, """{"jsonrpc":"2.0","id":1,"method":"tools/list"}""").contains("edbg_ps"))
                // Calling an eDBG tool makes the R2 port start eDBG, which then reports its pid.
                assertTrue(call(port, "edbg_status").contains("running pid="))
                assertTrue(call(port, "termux_save_script", """{"path":"${dir.path}/s.sh","content":"echo saved-script"}""").contains("\"isError\":false"))
                assertTrue(call(port, "termux_command", """{"command":"sh ${dir.path}/s.sh"}""").contains("saved-script"))
                assertTrue(call(port, "os_list_dir", """{"path":"${dir.path}"}""").contains("probe.db"))
                assertTrue(call(port, "os_read_file", """{"path":"${dir.path}/s.sh"}""").contains("echo saved-script"))
                val rows = call(port, "sqlite_query", """{"db_path":"$db","sql":"SELECT name FROM t WHERE n > ?","args":[1]}""")
                // n > 1 keeps only row b; the result text is the column header followed by one
                // line per row.
                assertTrue(rows, rows.contains("\"text\":\"name\\nb\\n\""))
                // An unknown column comes back as a tool error, not as an exception.
                assertTrue(call(port, "sqlite_query", """{"db_path":"$db","sql":"SELECT nope FROM t"}""").contains("\"isError\":true"))
                assertTrue(call(port, "logfox_status").contains("LogFoxRuntimeState"))
                assertTrue(call(port, "unidbg_status").contains("backend loaded"))
            }
        } finally {
            // Both resets run even when the test fails, so the aggregate flag and the eDBG process
            // do not outlive it.
            R2AIConfig.isAggregateMcpEnabled = false
            ShellUtils.EDBG.stop(app)
        }
    }
}
