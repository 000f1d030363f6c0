package com.velsazo.mcp

import android.content.Context
import com.velsazo.engines.EngineKind
import com.velsazo.engines.EngineRuntime
import io.ktor.server.application.Application
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Serves one engine's tools of EngineRuntime through the MCP endpoint. */
object EngineMcpServer {
    fun group(kind: EngineKind) = object : McpToolGroup {
        override fun tools(): List<JsonObject> = EngineRuntime.tools(kind)
        override suspend fun call(name: String, args: JsonObject): JsonElement? =
            if (tools().any { it["name"]?.jsonPrimitive?.content == name }) EngineRuntime.call(name, args) else null
    }

    fun configure(application: Application, context: Context, kind: EngineKind, onStatus: (String) -> Unit) {
        EngineRuntime.init(context)
        MCPServer.setAndroidContext(context)
        MCPServer.serve(application, "${kind.title} MCP", onStatus) { listOf(group(kind)) }
    }
}
