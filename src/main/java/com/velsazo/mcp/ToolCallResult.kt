/*
 * Serializable tool-call outcome: a success flag, optional output text and optional error text.
 */
package com.velsazo.mcp

import kotlinx.serialization.Serializable

@Serializable
data class ToolCallResult(
    val success: Boolean,
    val output: String? = null,
    val error: String? = null,
)
