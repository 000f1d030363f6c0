/*
 * Callable with no arguments: each invoke passes the recording's file to copyText under a fixed
 * label, then calls toast.
 */
package com.velsazo.ui.screens

import android.content.Context
import com.velsazo.logfox.LogcatRecording

internal class CopyRecordingPathAction(
    private val context: Context,
    private val recording: LogcatRecording
) : () -> Unit {
    override fun invoke() {
        copyText(context, "logfox_recording_path", recording.file)
        toast(context, "已复制路径")
    }
}
