/*
 * Names the pages of the settings screen.
 */
package com.velsazo.ui.screens

enum class SettingsPage { Main, OutputLimit, McpPorts, About }
