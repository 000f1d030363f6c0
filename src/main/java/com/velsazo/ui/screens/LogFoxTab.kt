/*
 * Defines the screen's six tabs in display order, each with its title.
 */
package com.velsazo.ui.screens

internal enum class LogFoxTab(val title: String) {
    LOGS("日志"),
    FILTERS("过滤"),
    CRASHES("崩溃"),
    RECORDINGS("录制"),
    APPS("应用"),
    SETTINGS("设置"),
}
