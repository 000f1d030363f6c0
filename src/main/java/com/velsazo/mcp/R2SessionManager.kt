package com.velsazo.mcp

import java.util.concurrent.ConcurrentHashMap

/** The open R2 sessions, each on one file; corePtr is the session's handle. */
object R2SessionManager {
    data class R2Session(val id: String, val filePath: String, val createdAt: Long, val corePtr: Long)

    private val sessions = ConcurrentHashMap<String, R2Session>()

    fun open(id: String, filePath: String, corePtr: Long): R2Session =
        R2Session(id, filePath, System.currentTimeMillis(), corePtr).also { sessions[id] = it }

    fun close(id: String): Boolean = sessions.remove(id) != null

    fun getAllSessionsList(): List<R2Session> = sessions.values.sortedBy { it.createdAt }
}
