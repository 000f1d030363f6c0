/*
 * Wraps the installed-apps card as a lazy-list item over shared state. The search text is read
 * from appSearch and edits are written back to it, while picking an app sets packageFilter to that
 * app's package name and switches tab to LOGS.
 */
package com.velsazo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.velsazo.logfox.InstalledAppInfo

internal class LogsAppsItem(
    private val apps: SnapshotStateList<InstalledAppInfo>,
    private val appSearch: MutableState<String>,
    private val packageFilter: MutableState<String>,
    private val tab: MutableState<LogFoxTab>,
) {
    @Composable
    fun LazyItemScope.invoke() {
        // The card receives the query as a plain String, so it always shows the latest appSearch
        // value when this item recomposes.
        AppsCard(
            apps = apps,
            appSearch = appSearch.value,
            onAppSearchChange = { value -> appSearch.value = value },
            onAppSelect = { selected ->
                packageFilter.value = selected.packageName
                tab.value = LogFoxTab.LOGS
            },
        )
    }
}
