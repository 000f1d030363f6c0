/*
 * A serializable error with a numeric code, a message and optional arbitrary JSON data.
 */
package com.velsazo.mcp

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class MCPError(
    val code: Int,
    val message: String,
    val data: JsonElement? = null,
)
