/*
 * Pairs a tool name with its JSON object arguments for serialization.
 */
package com.velsazo.mcp

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Neither field has a default, so decoding fails if either is missing.
 */
@Serializable
data class ToolCallParams(
    val name: String,
    val arguments: JsonObject
)
