/*
 * Serializable wrapper that holds a list of ToolInfo entries for a tools listing.
 */
package com.velsazo.mcp

import kotlinx.serialization.Serializable

@Serializable
data class ToolsListResult(
    val tools: List<ToolInfo>,
)
