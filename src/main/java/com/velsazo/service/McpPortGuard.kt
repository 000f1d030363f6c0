package com.velsazo.service

import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.SocketException

object McpPortGuard {
    @Throws(IOException::class)
    fun requireAvailable(port: Int) {
        // Binds and releases the port at once, as the server binds it (reuseAddress, so a port left in
        // TIME_WAIT passes); throws if it cannot be bound, as when another socket listens on it.
        ServerSocket().use { socket ->
            socket.reuseAddress = true
            socket.bind(InetSocketAddress("0.0.0.0", port))
        }
    }

    fun failure(service: String, port: Int, error: Throwable): String {
        val socketError = generateSequence(error) { it.cause }.filterIsInstance<SocketException>().firstOrNull()
        val message = socketError?.message ?: error.message ?: error.javaClass.simpleName
        val detail = when {
            message.contains("Address already in use", true) -> "端口已被占用"
            message.contains("Operation not permitted", true) -> "系统不允许绑定该端口"
            message.contains("Permission denied", true) -> "没有端口绑定权限"
            else -> message
        }
        return "$service 启动失败: $port · $detail"
    }
}
