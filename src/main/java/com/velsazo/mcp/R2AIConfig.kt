/*
 * Keeps the app's settings (output limits, MCP server ports, theme, the aggregate-MCP flag and the
 * floating ball's state and position) in a private SharedPreferences file, exposed as properties
 * of a singleton. init must run first, because every accessor reads the lateinit prefs. Setters
 * validate before writing: limits are clamped, and out-of-range ports fall back to their defaults.
 * Most getters return the default when the read throws, but unidbgMcpPort, themeMode and the
 * floating-ball members do not catch. Writes use apply, so they are asynchronous.
 */
package com.velsazo.mcp

import android.content.Context
import android.content.SharedPreferences
import com.velsazo.logfox.LogFoxStore

object R2AIConfig {
    private lateinit var prefs: SharedPreferences
    private const val PREFS_NAME = "r2ai_config"
    private const val KEY_MAX_LINES = "max_lines"
    private const val KEY_MAX_CHARS = "max_chars"
    private const val KEY_R2_MCP_PORT = "r2_mcp_port"
    private const val KEY_THEME_MODE = "theme_mode"
    private const val KEY_LOGFOX_MCP_PORT = "logfox_mcp_port"
    private const val KEY_EDBG_MCP_PORT = "edbg_mcp_port"
    private const val KEY_EBPFDEX_MCP_PORT = "ebpfdex_mcp_port"
    private const val KEY_AGGREGATE_MCP = "aggregate_mcp"
    private const val KEY_BLUTTER_MCP_PORT = "blutter_mcp_port"
    private const val KEY_UNIDBG_MCP_PORT = "unidbg_mcp_port"
    private const val KEY_FLOATING_BALL = "floating_ball"
    private const val KEY_FLOATING_BALL_X = "floating_ball_x"
    private const val KEY_FLOATING_BALL_Y = "floating_ball_y"

    private const val DEFAULT_MAX_LINES = 800
    private const val DEFAULT_MAX_CHARS = 32000
    private const val DEFAULT_R2_MCP_PORT = 5050
    private const val DEFAULT_LOGFOX_MCP_PORT = 5051
    private const val DEFAULT_EDBG_MCP_PORT = 19810
    private const val DEFAULT_EBPFDEX_MCP_PORT = 5052
    private const val DEFAULT_BLUTTER_MCP_PORT = 5053
    private const val DEFAULT_UNIDBG_MCP_PORT = 5056

    private const val KEY_PORT_SCHEMA_VERSION = "port_schema_version"

    /**
     * The migration runs on every init, but it only does work until the schema version has been
     * written.
     */
    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        migrateLegacyEnginePorts()
    }

    // One-time move of the unidbg port from the legacy 5062 value to the current default.
    private fun migrateLegacyEnginePorts() {
        // On a fresh install the version reads 0, so the migration also runs there and writes the
        // unidbg port as 5056.
        if (prefs.getInt(KEY_PORT_SCHEMA_VERSION, 0) >= 1) return
        val editor = prefs.edit()
        // The default of 5062 here makes an absent key and a stored 5062 both count as legacy. Any
        // other stored port is left as is.
        if (prefs.getInt(KEY_UNIDBG_MCP_PORT, 5062) == 5062) {
            editor.putInt(KEY_UNIDBG_MCP_PORT, DEFAULT_UNIDBG_MCP_PORT)
        }
        // The version is written in the same editor as the port, so both changes are applied
        // together.
        editor.putInt(KEY_PORT_SCHEMA_VERSION, 1).apply()
    }

    var maxLines: Int
        get() = try { prefs.getInt(KEY_MAX_LINES, DEFAULT_MAX_LINES) } catch (e: Exception) { DEFAULT_MAX_LINES }
        set(value) { prefs.edit().putInt(KEY_MAX_LINES, value.coerceIn(200, 50000)).apply() }

    var maxChars: Int
        get() = try { prefs.getInt(KEY_MAX_CHARS, DEFAULT_MAX_CHARS) } catch (e: Exception) { DEFAULT_MAX_CHARS }
        set(value) { prefs.edit().putInt(KEY_MAX_CHARS, value.coerceIn(12000, 500000)).apply() }

    var r2McpPort: Int
        get() = try { prefs.getInt(KEY_R2_MCP_PORT, DEFAULT_R2_MCP_PORT) } catch (e: Exception) { DEFAULT_R2_MCP_PORT }
        set(value) { prefs.edit().putInt(KEY_R2_MCP_PORT, normalizePort(value, DEFAULT_R2_MCP_PORT)).apply() }

    var logFoxMcpPort: Int
        get() = try { prefs.getInt(KEY_LOGFOX_MCP_PORT, DEFAULT_LOGFOX_MCP_PORT) } catch (e: Exception) { DEFAULT_LOGFOX_MCP_PORT }
        set(value) { prefs.edit().putInt(KEY_LOGFOX_MCP_PORT, normalizePort(value, DEFAULT_LOGFOX_MCP_PORT)).apply() }

    var edbgMcpPort: Int
        get() = try { prefs.getInt(KEY_EDBG_MCP_PORT, DEFAULT_EDBG_MCP_PORT) } catch (e: Exception) { DEFAULT_EDBG_MCP_PORT }
        set(value) { prefs.edit().putInt(KEY_EDBG_MCP_PORT, normalizePort(value, DEFAULT_EDBG_MCP_PORT)).apply() }

    var ebpfDexMcpPort: Int
        get() = try { prefs.getInt(KEY_EBPFDEX_MCP_PORT, DEFAULT_EBPFDEX_MCP_PORT) } catch (e: Exception) { DEFAULT_EBPFDEX_MCP_PORT }
        set(value) { prefs.edit().putInt(KEY_EBPFDEX_MCP_PORT, normalizePort(value, DEFAULT_EBPFDEX_MCP_PORT)).apply() }

    var themeMode: String
        get() = when (prefs.getString(KEY_THEME_MODE, THEME_LIGHT)) {
            THEME_DARK -> THEME_DARK
            else -> THEME_LIGHT
        }
        set(value) { prefs.edit().putString(KEY_THEME_MODE, if (value == THEME_DARK) THEME_DARK else THEME_LIGHT).apply() }

    const val THEME_DARK: String = "dark"
    const val THEME_LIGHT: String = "light"

    var isAggregateMcpEnabled: Boolean
        get() = try { prefs.getBoolean(KEY_AGGREGATE_MCP, false) } catch (e: Exception) { false }
        set(value) { prefs.edit().putBoolean(KEY_AGGREGATE_MCP, value).apply() }

    var blutterMcpPort: Int
        get() = try { prefs.getInt(KEY_BLUTTER_MCP_PORT, DEFAULT_BLUTTER_MCP_PORT) } catch (e: Exception) { DEFAULT_BLUTTER_MCP_PORT }
        set(value) { prefs.edit().putInt(KEY_BLUTTER_MCP_PORT, normalizePort(value, DEFAULT_BLUTTER_MCP_PORT)).apply() }

    var unidbgMcpPort: Int
        get() = prefs.getInt(KEY_UNIDBG_MCP_PORT, DEFAULT_UNIDBG_MCP_PORT)
        set(value) { prefs.edit().putInt(KEY_UNIDBG_MCP_PORT, normalizePort(value, DEFAULT_UNIDBG_MCP_PORT)).apply() }

    var isFloatingBallEnabled: Boolean
        get() = prefs.getBoolean(KEY_FLOATING_BALL, false)
        set(value) { prefs.edit().putBoolean(KEY_FLOATING_BALL, value).apply() }

    /**
     * Both coordinates read as -1 until setFloatingBallPosition has stored them.
     */
    val floatingBallX: Int get() = prefs.getInt(KEY_FLOATING_BALL_X, -1)
    val floatingBallY: Int get() = prefs.getInt(KEY_FLOATING_BALL_Y, -1)

    fun setFloatingBallPosition(x: Int, y: Int) {
        prefs.edit().putInt(KEY_FLOATING_BALL_X, x).putInt(KEY_FLOATING_BALL_Y, y).apply()
    }

    /**
     * Returns true when the floating ball is enabled. Otherwise it returns LogFox's
     * backgroundLogging setting, or false if reading those settings throws.
     */
    fun shouldKeepServicesAlive(): Boolean {
        if (isFloatingBallEnabled) return true
        return try { LogFoxStore.getSettings().backgroundLogging } catch (_: Exception) { false }
    }

    private fun normalizePort(value: Int, fallback: Int): Int {
        // The range is inclusive, so 1024 and 65535 are accepted and 1023 falls back.
        return if (value in 1024..65535) value else fallback
    }
}
