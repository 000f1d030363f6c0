package com.velsazo.mcp

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** The ebpfdex_* tools (not yet written: the group serves none). */
object EbpfDexTools : McpToolGroup {
    override fun tools(): List<JsonObject> = emptyList()
    override suspend fun call(name: String, args: JsonObject): JsonElement? = null
}
