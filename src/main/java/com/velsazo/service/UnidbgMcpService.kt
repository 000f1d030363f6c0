/*
 * Supplies the settings that BaseEngineMcpService needs for the unidbg engine: engine kind, port
 * from R2AIConfig, notification id and stop action string.
 */
package com.velsazo.service

import com.velsazo.engines.EngineKind
import com.velsazo.mcp.R2AIConfig

/**
 * MCP service backed by the unidbg engine.
 */
class UnidbgMcpService : BaseEngineMcpService() {

    override val kind = EngineKind.UNIDBG
    /**
     * Reads R2AIConfig on every call instead of storing the port when the service is built.
     */
    override fun configuredPort() = R2AIConfig.unidbgMcpPort
    override val notificationId = 5062
    override val stoppedAction = ACTION_STOPPED

    companion object {
        const val ACTION_STOPPED = "com.nexusbridge.app.UNIDBG_MCP_STOPPED"
    }
}
