/*
 * Shows the crash-actions card inside a lazy list, with the current number of crash snapshots and
 * a clear action. The clear action runs in one coroutine on the supplied scope. It wipes the store
 * on a background dispatcher, then refreshes every shared state holder, then shows a toast.
 */
package com.velsazo.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.velsazo.logfox.LogFoxRuntimeState
import com.velsazo.logfox.LogFoxSettings
import com.velsazo.logfox.LogFoxStore
import com.velsazo.logfox.LogcatCrashRecord
import com.velsazo.logfox.LogcatEntry
import com.velsazo.logfox.LogcatFilter
import com.velsazo.logfox.LogcatRecording
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class CrashActionsItem(
    private val crashSnapshots: SnapshotStateList<LogcatCrashRecord>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val logcatLogs: SnapshotStateList<LogcatEntry>,
    private val savedFilters: SnapshotStateList<LogcatFilter>,
    private val recordings: SnapshotStateList<LogcatRecording>,
    private val settings: MutableState<LogFoxSettings>,
    private val runtimeState: MutableState<LogFoxRuntimeState>
) {
    @Composable
    fun LazyItemScope.Content() {
        CrashActionsCard(
            crashCount = crashSnapshots.size,
            onClearCrashes = {
                scope.launch {
                    // The store clear runs on Dispatchers.Default to keep that work off the
                    // caller's thread, and the coroutine suspends here until the clear returns.
                    withContext(Dispatchers.Default) { LogFoxStore.clearCrashes() }
                    // The refresh starts only after the clear has finished, so it reads the
                    // store's state after the wipe instead of racing it.
                    refreshAsync(logcatLogs, crashSnapshots, savedFilters, recordings, settings, runtimeState)
                    toast(context, "已一键清理全部崩溃记录")
                }
            }
        )
    }
}
