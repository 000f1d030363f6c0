package com.velsazo.engines

/** The engines that EngineRuntime serves; each owns the tools whose names start with its prefix. */
enum class EngineKind(val prefix: String, val title: String) {
    UNIDBG("unidbg_", "unidbg")
}
