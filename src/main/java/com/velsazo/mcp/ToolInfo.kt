/*
 * Serializable tool entry: name, description and input schema as a JSON object.
 */
package com.velsazo.mcp

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class ToolInfo(
    val name: String,
    val description: String,
    val inputSchema: JsonObject,
)
