/*
 * A saved logcat recording; zipped defaults to whether the file name ends in .zip, ignoring case.
 */
package com.velsazo.logfox

data class LogcatRecording(
    val id: Long,
    val title: String,
    val dateAndTime: String,
    val file: String,
    val fileSize: Long,
    val lineCount: Int = 0,
    val zipped: Boolean = file.endsWith(".zip", ignoreCase = true),
)
