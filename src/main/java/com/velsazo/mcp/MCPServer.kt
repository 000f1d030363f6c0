package com.velsazo.mcp

import android.content.Context
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** A set of MCP tools: its tool descriptions and the call of one of them (null: not its tool). */
interface McpToolGroup {
    fun tools(): List<JsonObject>
    suspend fun call(name: String, args: JsonObject): JsonElement?
}

/** The MCP endpoint: JSON-RPC 2.0 at POST /mcp with initialize, tools/list and tools/call. */
object MCPServer {
    @Volatile var androidContext: Context? = null
        private set
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    fun setAndroidContext(context: Context) { androidContext = context.applicationContext ?: context }

    fun configure(application: Application, profile: MCPServerProfile, onStatus: (String) -> Unit) =
        serve(application, profile.title, onStatus) { profile.groups() }

    internal fun serve(application: Application, title: String, onStatus: (String) -> Unit = {}, groups: () -> List<McpToolGroup>) {
        application.routing {
            post("/mcp") {
                val answer = handle(call.receiveText(), title, groups(), onStatus)
                if (answer == null) call.respond(HttpStatusCode.Accepted, "")
                else call.respondText(answer.toString(), ContentType.Application.Json)
            }
        }
    }

    private fun error(id: JsonElement, code: Int, message: String) = buildJsonObject {
        put("jsonrpc", "2.0"); put("id", id); put("error", json.encodeToJsonElement(MCPError(code, message)))
    }

    /** The JSON-RPC answer to one request, or null for a notification. */
    suspend fun handle(body: String, title: String, groups: List<McpToolGroup>, onStatus: (String) -> Unit): JsonObject? {
        val request = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull()
            ?: return error(JsonNull, -32700, "Parse error")
        val id = request["id"] ?: return null
        val method = request["method"]?.jsonPrimitive?.contentOrNull ?: return error(id, -32600, "Invalid Request")
        onStatus("MCP $method")
        val result: JsonElement = when (method) {
            "initialize" -> buildJsonObject {
                put("protocolVersion", request["params"]?.jsonObject?.get("protocolVersion")?.jsonPrimitive?.contentOrNull ?: "2024-11-05")
                put("capabilities", buildJsonObject { put("tools", JsonObject(emptyMap())) })
                put("serverInfo", buildJsonObject { put("name", title); put("version", "1.0") })
            }
            "ping" -> JsonObject(emptyMap())
            "tools/list" -> buildJsonObject { put("tools", JsonArray(groups.flatMap { it.tools() })) }
            "tools/call" -> {
                val params = runCatching {
                    val raw = request["params"]!!.jsonObject
                    json.decodeFromJsonElement<ToolCallParams>(JsonObject(raw + ("arguments" to (raw["arguments"] ?: JsonObject(emptyMap())))))
                }.getOrNull() ?: return error(id, -32602, "Invalid params")
                onStatus("调用工具: ${params.name}")
                try {
                    groups.firstNotNullOfOrNull { it.call(params.name, params.arguments) }
                } catch (e: Exception) {
                    toolResult(e.message ?: e.toString(), true)
                } ?: return error(id, -32602, "Unknown tool: ${params.name}")
            }
            else -> return error(id, -32601, "Method not found: $method")
        }
        return buildJsonObject { put("jsonrpc", "2.0"); put("id", id); put("result", result) }
    }

    fun toolResult(text: String, isError: Boolean = false) = buildJsonObject {
        put("content", JsonArray(listOf(buildJsonObject { put("type", "text"); put("text", text) }))); put("isError", isError)
    }

    fun tool(name: String, description: String, vararg properties: Pair<String, String>, required: List<String> = emptyList()) =
        json.encodeToJsonElement(ToolInfo(name, description, buildJsonObject {
            put("type", "object")
            put("properties", JsonObject(properties.associate { (key, type) -> key to buildJsonObject { put("type", type) } }))
            put("required", JsonArray(required.map { JsonPrimitive(it) }))
        })).jsonObject
}
