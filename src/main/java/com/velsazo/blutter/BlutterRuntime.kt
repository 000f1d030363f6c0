package com.velsazo.blutter

import android.content.Context
import java.io.File

/** Holds the Blutter work folder (context.filesDir/blutter), where prepared targets and exports go. */
object BlutterRuntime {
    fun workDir(context: Context): File = File(context.filesDir, "blutter").apply { mkdirs() }

    /** Empties the work folder and keeps the folder itself. */
    fun cleanup(context: Context): Boolean =
        workDir(context).listFiles().orEmpty().fold(true) { ok, file -> file.deleteRecursively() && ok }
}
