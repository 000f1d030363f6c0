package com.velsazo.mcp

import com.velsazo.engines.EngineKind

/** What one MCP port serves. R2 serves the R2 and system tools, and every group (eDBG's forwarded) when aggregate mode is on. */
enum class MCPServerProfile(val title: String) {
    R2("R2 MCP"), LOGFOX("LogFox MCP"), BLUTTER("Blutter MCP"), EBPFDEX("eBPF DEX MCP");

    fun groups(): List<McpToolGroup> = when (this) {
        LOGFOX -> listOf(LogFoxTools)
        BLUTTER -> listOf(BlutterTools)
        EBPFDEX -> listOf(EbpfDexTools)
        R2 -> listOf(R2Tools, SystemTools) + if (R2AIConfig.isAggregateMcpEnabled) {
            listOf(LogFoxTools, BlutterTools, EbpfDexTools) + EngineKind.entries.map { EngineMcpServer.group(it) } + EdbgTools
        } else emptyList()
    }
}
