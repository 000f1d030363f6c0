/*
 * Immutable record of one service's key, texts and three boolean flags.
 */
package com.velsazo.floatball

data class FloatServiceState(
    val key: String,
    val title: String,
    val subtitle: String,
    val running: Boolean,
    val requiresRoot: Boolean,
    val aggregateBound: Boolean
)
