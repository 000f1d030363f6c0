/*
 * Holds a named prompt's description and text as an immutable value.
 */
package com.velsazo.mcp

data class R2Prompt(
    val name: String,
    val description: String,
    val promptText: String
)
