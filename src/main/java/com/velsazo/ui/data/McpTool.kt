package com.velsazo.ui.data

/** Static MCP capability metadata used by the in-app tool catalog. */
data class McpTool(
    val name: String,
    val category: String,
    val summary: String
)
