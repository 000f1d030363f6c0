package com.velsazo.mcp

import com.velsazo.ShellUtils
import com.velsazo.mcp.MCPServer.toolResult
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The eDBG tools in aggregate mode: the eDBG binary serves them at 127.0.0.1:edbgMcpPort/mcp, so
 * tools/list and tools/call are forwarded there. The first request starts eDBG (it needs root);
 * without it, no eDBG tools are listed.
 */
object EdbgTools : McpToolGroup {
    private fun forward(method: String, params: JsonObject): JsonObject? {
        val context = MCPServer.androidContext ?: return null
        if (!ShellUtils.EDBG.start(context)) return null
        val connection = URL("http://127.0.0.1:${R2AIConfig.edbgMcpPort}/mcp").openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            val request = buildJsonObject { put("jsonrpc", "2.0"); put("id", 1); put("method", method); put("params", params) }
            connection.outputStream.use { it.write(request.toString().toByteArray()) }
            Json.parseToJsonElement(connection.inputStream.bufferedReader().use { it.readText() }).jsonObject
        } finally {
            connection.disconnect()
        }
    }

    override fun tools(): List<JsonObject> =
        runCatching { forward("tools/list", JsonObject(emptyMap()))?.get("result")?.jsonObject?.get("tools")?.jsonArray?.map { it.jsonObject } }
            .getOrNull().orEmpty()

    override suspend fun call(name: String, args: JsonObject): JsonElement? {
        if (tools().none { it["name"]?.jsonPrimitive?.content == name }) return null
        val answer = forward("tools/call", buildJsonObject { put("name", name); put("arguments", args) }) ?: return toolResult("eDBG 未运行", true)
        return answer["result"] ?: toolResult(answer["error"]?.jsonObject?.get("message")?.jsonPrimitive?.content ?: answer.toString(), true)
    }
}
