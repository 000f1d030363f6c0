package com.velsazo

import android.content.Intent
import com.velsazo.logfox.LogFoxStore
import com.velsazo.logfox.LogcatParser
import com.velsazo.mcp.R2AIConfig
import com.velsazo.service.LogFoxMCPService
import com.velsazo.service.UnidbgMcpService
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The LogFox MCP service, started through its own class, answers JSON-RPC on its configured port. */
@RunWith(RobolectricTestRunner::class)
class McpServiceTest {
    private fun post(port: Int, body: String): String {
        val request = HttpRequest.newBuilder(URI("http://127.0.0.1:$port/mcp"))
            .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build()
        repeat(100) {
            runCatching { return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body() }
            Thread.sleep(100)
        }
        error("no answer on $port")
    }

    @Test
    fun logFoxToolsAnswerOverHttp() {
        val app = RuntimeEnvironment.getApplication()
        R2AIConfig.init(app)
        LogFoxStore.init(app)
        val port = ServerSocket(0).use { it.localPort }
        R2AIConfig.logFoxMcpPort = port
        LogFoxStore.add(LogcatParser.parse("01-02 03:04:05.678  123  456 I Probe: hello from the test"))
        val service = Robolectric.buildService(LogFoxMCPService::class.java, Intent(app, LogFoxMCPService::class.java)).create().startCommand(0, 1)
        try {
            assertTrue(post(port, """{"jsonrpc":"2.0","id":1,"method":"tools/list"}""").contains("logfox_search_logs"))
            val found = post(port, """{"jsonrpc":"2.0","id":2,"method":"tools/call","params":{"name":"logfox_search_logs","arguments":{"query":"hello from"}}}""")
            assertTrue(found, found.contains("Probe"))
            assertTrue(post(port, """{"jsonrpc":"2.0","id":3,"method":"no/such"}""").contains("-32601"))
            assertTrue(post(port, """{"jsonrpc":"2.0","id":4,"method":"tools/call","params":{"name":"nope"}}""").contains("\"error\""))
        } finally {
            service.destroy()
        }
    }

    /** An ARM64 shared library made here by Debian's cross compiler, without a C library. */
    private fun buildArm64Library(source: String): File {
        val dir = Files.createTempDirectory("so").toFile()
        File(dir, "probe.c").writeText(source)
        val gcc = ProcessBuilder("aarch64-linux-gnu-gcc", "-nostdlib", "-shared", "-fPIC", "-O1", "-o", "libprobe.so", "probe.c")
            .directory(dir).redirectErrorStream(true).start()
        val output = gcc.inputStream.bufferedReader().readText()
        check(gcc.waitFor() == 0) { output }
        return File(dir, "libprobe.so")
    }

    @Test
    fun unidbgServiceListsAndRunsItsTools() {
        val app = RuntimeEnvironment.getApplication()
        R2AIConfig.init(app)
        val port = ServerSocket(0).use { it.localPort }
        R2AIConfig.unidbgMcpPort = port
        val service = Robolectric.buildService(UnidbgMcpService::class.java, Intent(app, UnidbgMcpService::class.java)).create().startCommand(0, 1)
        try {
            assertTrue(post(port, """{"jsonrpc":"2.0","id":1,"method":"tools/list"}""").contains("unidbg_call_function"))
            val status = post(port, """{"jsonrpc":"2.0","id":2,"method":"tools/call","params":{"name":"unidbg_status","arguments":{}}}""")
            assertTrue(status, status.contains("backend loaded"))
            val missing = post(port, """{"jsonrpc":"2.0","id":3,"method":"tools/call","params":{"name":"unidbg_load_library","arguments":{"so_path":"/no/such.so"}}}""")
            assertTrue(missing, missing.contains("\"isError\":true"))

            val so = buildArm64Library("int plus(int a, int b) { return a + b; }\nint text_sum(const char *s) { int n = 0; while (*s) n += *s++; return n; }\n")
            fun call(name: String, arguments: String) =
                post(port, """{"jsonrpc":"2.0","id":5,"method":"tools/call","params":{"name":"$name","arguments":$arguments}}""")
            val loaded = call("unidbg_load_library", """{"so_path":"$so"}""")
            val session = Regex("session_id\\W+([0-9a-f-]{36})").find(loaded)?.groupValues?.get(1) ?: error(loaded)
            val symbols = call("unidbg_list_symbols", """{"session_id":"$session","filter":"SUM"}""")
            assertTrue(symbols, symbols.contains("text_sum") && !symbols.contains("plus"))
            assertTrue(call("unidbg_call_function", """{"session_id":"$session","symbol":"plus","arguments":[2,40]}""").contains("value\\\":42"))
            assertTrue(call("unidbg_call_function", """{"session_id":"$session","symbol":"text_sum","arguments":["AB"]}""").contains("value\\\":131"))
            assertTrue(call("unidbg_close_session", """{"session_id":"$session"}""").contains("\"isError\":false"))
            assertTrue(call("unidbg_list_symbols", """{"session_id":"$session"}""").contains("\"isError\":true"))
        } finally {
            service.destroy()
        }
    }
}
