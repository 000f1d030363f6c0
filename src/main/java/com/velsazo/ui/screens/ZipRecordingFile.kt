/*
 * Suspending wrapper that returns LogFoxStore.zipRecording's File, or null, for the recording's
 * id.
 */
package com.velsazo.ui.screens

import com.velsazo.logfox.LogFoxStore
import com.velsazo.logfox.LogcatRecording
import java.io.File

internal suspend fun zipRecordingFile(recording: LogcatRecording): File? {
    return LogFoxStore.zipRecording(recording.id)
}
