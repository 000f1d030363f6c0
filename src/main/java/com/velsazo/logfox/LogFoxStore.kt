/*
 * Keeps logcat lines in a bounded in-memory buffer, spots crashes among them, and stores user
 * filters, settings, active recordings, crash files and exports on disk. Each new entry goes
 * through add: its package is filled in from the line or from a pid-to-package map, it is buffered
 * and appended to any open recording, and then crash detection either opens a new crash record or
 * extends the active one for a fixed number of lines. Most state-touching methods take the one
 * lock, and the private "Locked" helpers expect the caller to hold it already. init must run
 * first, because the directory and preference helpers need the stored context. Crash records are
 * saved one file each and reloaded at init, filters are kept as JSON in shared preferences, and
 * settings are kept as single preference keys.
 */
package com.velsazo.logfox

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.os.Build
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

object LogFoxStore {
    /**
     * Caps the in-memory crash list and the number of crash files reloaded at init, and is the
     * upper bound for the listCrashes limit.
     */
    private const val MAX_CRASHES = 300
    /**
     * Number of follow-up lines a crash takes after the line that opened it, so a crash record
     * holds at most 121 lines.
     */
    private const val CRASH_CAPTURE_LINES = 120
    /**
     * Used only when preferences hold no stored limit; the value still passes through the
     * 500..20000 clamp.
     */
    private const val DEFAULT_MAX_LOGS = 3_000

    /**
     * Guards every mutable field below; the AtomicLong is also bumped inside it during loading.
     */
    private val lock = Any()
    /**
     * Seeded with the wall-clock time at class load. loadCrashesLocked raises it past every
     * reloaded id, so new crash ids stay above persisted ones.
     */
    private val nextCrashId = AtomicLong(System.currentTimeMillis())
    /**
     * Oldest entry first; add drops entries from the front once the limit is exceeded.
     */
    private val logs = ArrayDeque<LogcatEntry>()
    /**
     * Newest crash first, because new records are inserted at index 0; loading keeps the same
     * order.
     */
    private val crashes = mutableListOf<MutableCrashRecord>()
    /**
     * New filters are inserted at the front, and saved ones keep their position when replaced.
     */
    private val filters = mutableListOf<LogcatFilter>()
    /**
     * Maps a pid string to the package last seen named on a line from that pid. enrichPackage
     * fills it and reads from it.
     */
    private val pidPackages = LinkedHashMap<String, String>()

    /**
     * Replaced as a whole by updateSettings or loading, never changed field by field.
     */
    private var settings = LogFoxSettings()

    /**
     * Null until init. recordingsDir and prefs fail through checkNotNull while it is unset.
     */
    private var context: Context? = null
    /**
     * A non-null value means a recording is active, and add appends every entry to this file.
     */
    private var recordingFile: File? = null
    private var recordingTitle: String? = null
    /**
     * Counts only the appends that succeeded since the current recording started.
     */
    private var recordingLineCount = 0

    /**
     * Id of the crash that is still taking follow-up lines, or null when none is open.
     */
    private var activeCrashId: Long? = null
    /**
     * Follow-up lines left for the active crash; it reaches 0 when the capture ends.
     */
    private var activeCrashRemaining = 0

    /**
     * Only the first call has any effect. Storing the application context keeps no Activity alive.
     * The directories are created before the crash files are read from them.
     */
    fun init(context: Context) {
        synchronized(lock) {
            if (this.context != null) return
            this.context = context.applicationContext
            ensureDirs()
            loadSettingsLocked()
            loadFiltersLocked()
            loadCrashesLocked()
        }
    }

    /**
     * Returns the current immutable settings object; later updates swap in a new one instead of
     * changing it.
     */
    fun getSettings(): LogFoxSettings = synchronized(lock) { settings }

    fun updateSettings(newSettings: LogFoxSettings) {
        synchronized(lock) {
            // Clamps the log limit before saving, so 100 is stored as 500 and 50000 as 20000.
            settings = newSettings.copy(maxInMemoryLogs = newSettings.maxInMemoryLogs.coerceIn(500, 20_000))
            saveSettingsLocked()
        }
    }

    /**
     * Fills in the package before buffering, so the buffer, the recording and crash detection all
     * see the same enriched entry. The update carries a snapshot, so callers can't change the live
     * crash record, and crashStarted is true only for the line that opened it.
     */
    fun add(entry: LogcatEntry): LogFoxStoreUpdate {
        synchronized(lock) {
            val enriched = enrichPackage(entry)
            logs.addLast(enriched)
            // With a limit of 3000, adding the 3001st entry drops the oldest one. The
            // coerceAtLeast keeps at least 500 entries even if settings held a smaller value.
            while (logs.size > settings.maxInMemoryLogs.coerceAtLeast(500)) {
                logs.removeFirst()
            }
            appendRecordingLocked(enriched)

            val (crash, crashStarted) = processCrashLocked(enriched)
            return LogFoxStoreUpdate(
                crash = crash?.snapshot(),
                crashStarted = crashStarted,
            )
        }
    }

    fun clearLogs() = synchronized(lock) { logs.clear() }

    /**
     * Returns a copy, so callers can iterate it while add keeps changing the deque.
     */
    fun allLogs(): List<LogcatEntry> = synchronized(lock) { logs.toList() }

    /**
     * Applies level, package, free-text and saved-filter checks in that order, then keeps the
     * newest matches in oldest-first order. limit is clamped to 1..5000, so 0 returns one entry.
     * The whole buffer is scanned before trimming, so the cost grows with the buffer size, not
     * with limit.
     */
    fun recentLogs(
        limit: Int = 100,
        level: String? = null,
        packageName: String? = null,
        query: String? = null,
        caseSensitive: Boolean = false,
        filterIds: List<Long> = emptyList(),
    ): List<LogcatEntry> = synchronized(lock) {
        // An empty id list means no saved filters apply. Ids that are unknown or disabled are
        // simply ignored. Unlike applyFilters, filters with blank rules are not dropped here.
        val activeFilters = if (filterIds.isEmpty()) emptyList() else filters.filter { it.id in filterIds && it.enabled }
        // A level matches either the entry's own level string or the name LogcatFilter.levelName
        // gives for it. Package and query checks are substring matches on the raw line, and the
        // package also matches against the entry's packageName.
        logs.asSequence()
            .filter { level == null || it.level.equals(level, ignoreCase = true) || LogcatFilter.levelName(it.level).equals(level, ignoreCase = true) }
            .filter { packageName == null || it.raw.contains(packageName, ignoreCase = true) || it.packageName?.contains(packageName, ignoreCase = true) == true }
            .filter { query == null || it.raw.contains(query, ignoreCase = !caseSensitive) }
            .filter { entry -> activeFilters.all { it.matches(entry) } }
            .toList()
            .takeLast(limit.coerceIn(1, 5_000))
    }

    /**
     * Same as recentLogs with only the text query set, so saved filters are not applied.
     */
    fun searchLogs(query: String, limit: Int = 100, caseSensitive: Boolean = false): List<LogcatEntry> =
        recentLogs(limit = limit, query = query, caseSensitive = caseSensitive)

    /**
     * The default filterIds takes the lock once, and the filter lookup takes it again. Matching
     * then runs on the caller's list outside the lock. Filters with blank rules are skipped, and
     * when nothing is left the input list itself is returned.
     */
    fun applyFilters(entries: List<LogcatEntry>, filterIds: List<Long> = enabledFilters().map { it.id }): List<LogcatEntry> {
        val active = synchronized(lock) { filters.filter { it.id in filterIds && it.enabled && !it.isBlankRule() } }
        if (active.isEmpty()) return entries
        return entries.filter { entry -> active.all { it.matches(entry) } }
    }

    fun filters(): List<LogcatFilter> = synchronized(lock) { filters.toList() }

    fun enabledFilters(): List<LogcatFilter> = synchronized(lock) { filters.filter { it.enabled } }

    /**
     * A missing or non-positive id is replaced by the current time in millis. A blank name is
     * replaced by one built from filters.size + 1, and the result is persisted before it is
     * returned.
     */
    fun saveFilter(filter: LogcatFilter): LogcatFilter {
        synchronized(lock) {
            val safe = filter.copy(
                id = filter.id.takeIf { it > 0 } ?: System.currentTimeMillis(),
                name = filter.name.ifBlank { "" + (filters.size + 1) },
                level = filter.level.ifBlank { "" },
            )
            // An existing id is replaced in place, keeping its position, while a new one goes to
            // the front of the list.
            val index = filters.indexOfFirst { it.id == safe.id }
            if (index >= 0) filters[index] = safe else filters.add(0, safe)
            saveFiltersLocked()
            return safe
        }
    }

    /**
     * Rewrites preferences only when at least one filter with that id was removed.
     */
    fun deleteFilter(id: Long): Boolean {
        synchronized(lock) {
            val removed = filters.removeAll { it.id == id }
            if (removed) saveFiltersLocked()
            return removed
        }
    }

    /**
     * Returns false for an unknown id without touching preferences.
     */
    fun setFilterEnabled(id: Long, enabled: Boolean): Boolean {
        synchronized(lock) {
            val index = filters.indexOfFirst { it.id == id }
            if (index < 0) return false
            filters[index] = filters[index].copy(enabled = enabled)
            saveFiltersLocked()
            return true
        }
    }

    /**
     * Newest first, with the limit clamped to 1..MAX_CRASHES, as snapshots the caller can keep.
     */
    fun listCrashes(limit: Int = 50): List<LogcatCrashRecord> = synchronized(lock) {
        crashes.take(limit.coerceIn(1, MAX_CRASHES)).map { it.snapshot() }
    }

    fun getCrash(id: Long): LogcatCrashRecord? = synchronized(lock) {
        crashes.firstOrNull { it.id == id }?.snapshot()
    }

    /**
     * Resetting the active crash stops later lines from being added to a record that is gone.
     * Every file in the crashes directory is deleted, and the result is null when the directory
     * can't be listed.
     */
    fun clearCrashes(): Unit? = synchronized(lock) {
        crashes.clear()
        activeCrashId = null
        activeCrashRemaining = 0
        crashesDir().listFiles()?.forEach { file ->
            runCatching { file.delete() }
        }
    }

    /**
     * Reports success if either the memory record or its file went away. A file can exist without
     * a memory record, for example when it was not among the newest files loaded at init.
     */
    fun deleteCrash(id: Long): Boolean {
        synchronized(lock) {
            val removedMemory = crashes.removeAll { it.id == id }
            val removedFile = runCatching { File(crashesDir(), "crash-$id.log").delete() }.getOrDefault(false)
            if (activeCrashId == id) {
                activeCrashId = null
                activeCrashRemaining = 0
            }
            return removedMemory || removedFile
        }
    }

    /**
     * Returns null for an unknown id. The zip form holds the crash lines and a device.txt, while
     * the plain form holds only the lines. Either one overwrites an earlier export of the same
     * crash.
     */
    fun exportCrash(id: Long, zip: Boolean = false): File? {
        synchronized(lock) {
            val crash = crashes.firstOrNull { it.id == id }?.snapshot() ?: return null
            val dir = exportsDir().apply { mkdirs() }
            return if (zip) {
                File(dir, "crash-${crash.id}.zip").also { target ->
                    ZipOutputStream(FileOutputStream(target)).use { output ->
                        output.putNextEntry(ZipEntry("crash-${crash.id}.log"))
                        output.write(crash.lines.joinToString("\n").toByteArray(Charsets.UTF_8))
                        output.closeEntry()
                        output.putNextEntry(ZipEntry("device.txt"))
                        output.write(deviceInfo().toByteArray(Charsets.UTF_8))
                        output.closeEntry()
                    }
                }
            } else {
                File(dir, "crash-${crash.id}.log").also { it.writeText(crash.lines.joinToString("\n")) }
            }
        }
    }

    /**
     * Prefers the app-specific external directory and falls back to internal storage when
     * getExternalFilesDir returns null. It runs without the lock and fails if init has not run.
     */
    fun recordingsDir(): File {
        val ctx = checkNotNull(context) { "" }
        val base = ctx.getExternalFilesDir("logfox") ?: File(ctx.filesDir, "logfox")
        return base.apply { mkdirs() }
    }

    /**
     * Any current recording is stopped first and its summary is dropped. The default for device
     * info is read from settings when the call is made. Only the header is written here, and add
     * appends each later line.
     */
    fun startRecording(title: String? = null, includeDeviceInfo: Boolean = settings.includeDeviceInfoInExports): File {
        synchronized(lock) {
            stopRecordingLocked()
            val safeTitle = title?.ifBlank { null } ?: "logcat-${System.currentTimeMillis()}"
            val file = File(recordingsDir(), safeFileName(safeTitle, "log"))
            recordingFile = file
            recordingTitle = safeTitle
            recordingLineCount = 0
            val header = buildString {
                appendLine("NexusBridge LogFox recording")
                appendLine("title=$safeTitle")
                appendLine("started=${Date()}")
                context?.let { appendLine("package=${it.packageName}") }
                if (includeDeviceInfo) {
                    appendLine("---- device ----")
                    append(deviceInfo())
                }
                appendLine("---- logcat ----")
            }
            file.writeText(header)
            return file
        }
    }

    /**
     * Returns null when no recording is active.
     */
    fun stopRecording(): LogcatRecording? = synchronized(lock) {
        stopRecordingLocked()
    }

    fun activeRecordingTitle(): String? = synchronized(lock) { recordingTitle }

    /**
     * Only top-level .log and .zip files are listed, so the crashes and exports subdirectories are
     * left out. Results are newest first by modified time, with the limit clamped to 1..500, and
     * lineCount is 0 because no count is known from the file.
     */
    fun listRecordings(limit: Int = 50): List<LogcatRecording> {
        val files = recordingsDir().listFiles { file ->
            file.isFile && (file.name.endsWith(".log") || file.name.endsWith(".zip"))
        } ?: return emptyList()
        return files.sortedByDescending { it.lastModified() }
            .take(limit.coerceIn(1, 500))
            .map { recordingFromFile(it) }
    }

    /**
     * Looks up the id among the newest 500 recordings. A zip or a vanished file yields the record
     * with null text. Text files are read in full, then cut to maxChars clamped to 1..1,000,000.
     */
    @Throws(FileNotFoundException::class)
    fun getRecording(id: Long, maxChars: Int): Pair<LogcatRecording?, String?> {
        val record = listRecordings(500).firstOrNull { it.id == id } ?: return null to null
        val file = File(record.file)
        if (!file.exists()) return record to null
        if (file.extension.equals("zip", ignoreCase = true)) return record to null
        return record to file.readText().take(maxChars.coerceIn(1, 1_000_000))
    }

    /**
     * Returns false when the id is not among the newest 500 recordings or the delete fails or
     * throws.
     */
    fun deleteRecording(id: Long): Boolean {
        val record = listRecordings(500).firstOrNull { it.id == id } ?: return false
        return runCatching { File(record.file).delete() }.getOrDefault(false)
    }

    /**
     * Writes into the recordings directory, so the export shows up in listRecordings. In zip form
     * with device info, the device block appears both in the log header and in device.txt.
     */
    fun exportLogs(title: String, entries: List<LogcatEntry>, zip: Boolean = false, includeDeviceInfo: Boolean = settings.includeDeviceInfoInExports): File {
        val dir = recordingsDir()
        val fileName = safeFileName(title.ifBlank { "logcat-${System.currentTimeMillis()}" }, if (zip) "zip" else "log")
        val target = File(dir, fileName)
        val text = buildString {
            appendLine("NexusBridge LogFox export")
            appendLine("time=${Date()}")
            appendLine("lines=${entries.size}")
            context?.let { appendLine("package=${it.packageName}") }
            if (includeDeviceInfo) {
                appendLine("---- device ----")
                append(deviceInfo())
            }
            appendLine("---- logcat ----")
            // Only raw lines are written, joined without a trailing newline.
            append(entries.joinToString("\n") { it.raw })
        }
        if (zip) {
            ZipOutputStream(FileOutputStream(target)).use { output ->
                output.putNextEntry(ZipEntry("${target.nameWithoutExtension}.log"))
                output.write(text.toByteArray(Charsets.UTF_8))
                output.closeEntry()
                if (includeDeviceInfo) {
                    output.putNextEntry(ZipEntry("device.txt"))
                    output.write(deviceInfo().toByteArray(Charsets.UTF_8))
                    output.closeEntry()
                }
            }
        } else {
            target.writeText(text)
        }
        return target
    }

    /**
     * An existing zip is returned as it is. Otherwise a zip with the same base name is written
     * next to the source, and the source is kept, so both are listed. device.txt is always added,
     * whatever the settings say.
     */
    fun zipRecording(id: Long): File? {
        val record = listRecordings(500).firstOrNull { it.id == id } ?: return null
        val source = File(record.file)
        if (!source.exists()) return null
        if (source.extension.equals("zip", true)) return source
        val target = File(source.parentFile ?: recordingsDir(), "${source.nameWithoutExtension}.zip")
        ZipOutputStream(FileOutputStream(target)).use { output ->
            output.putNextEntry(ZipEntry(source.name))
            source.inputStream().use { input -> input.copyTo(output) }
            output.closeEntry()
            output.putNextEntry(ZipEntry("device.txt"))
            output.write(deviceInfo().toByteArray(Charsets.UTF_8))
            output.closeEntry()
        }
        return target
    }

    /**
     * Uses the passed context, not the stored one, so it works before init. User apps sort before
     * system apps, each group alphabetically ignoring case, and the label falls back to the
     * package name if the lookup throws.
     */
    fun installedApps(context: Context): List<InstalledAppInfo> {
        val pm = context.packageManager
        return pm.getInstalledApplications(0)
            .map { app ->
                InstalledAppInfo(
                    label = runCatching { pm.getApplicationLabel(app).toString() }.getOrDefault(app.packageName),
                    packageName = app.packageName,
                    isSystemApp = app.flags and ApplicationInfo.FLAG_SYSTEM != 0,
                )
            }
            .sortedWith(compareBy<InstalledAppInfo> { it.isSystemApp }.thenBy { it.label.lowercase(Locale.ROOT) })
    }

    /**
     * key=value lines ending with the current time, so two calls rarely return the same text.
     */
    fun deviceInfo(): String = buildString {
        appendLine("manufacturer=${Build.MANUFACTURER}")
        appendLine("model=${Build.MODEL}")
        appendLine("brand=${Build.BRAND}")
        appendLine("device=${Build.DEVICE}")
        appendLine("sdk=${Build.VERSION.SDK_INT}")
        appendLine("release=${Build.VERSION.RELEASE}")
        appendLine("abis=${Build.SUPPORTED_ABIS.joinToString()}")
        appendLine("time=${Date()}")
    }

    /**
     * Failures are ignored. crashesDir and exportsDir also create their folders on every call.
     */
    private fun ensureDirs() {
        runCatching { recordingsDir().mkdirs() }
        runCatching { crashesDir().mkdirs() }
        runCatching { exportsDir().mkdirs() }
    }

    // Noise only prevents a new crash from starting; lines still go to an active crash.
    private fun processCrashLocked(entry: LogcatEntry): Pair<MutableCrashRecord?, Boolean> {
        // A header line starts a new crash even while one is active. A crash-flagged line that
        // only looks fatal starts one only when none is active, and otherwise goes into the active
        // record.
        val starts = !isCrashNoise(entry) &&
            (isCrashHeader(entry.raw) || (entry.isCrash && activeCrashId == null && looksLikeFatalException(entry.raw)))
        if (starts) {
            val crash = MutableCrashRecord(
                id = nextCrashId.incrementAndGet(),
                timeMillis = System.currentTimeMillis(),
                title = crashTitle(entry),
                packageName = extractPackageName(entry.raw) ?: entry.packageName,
                type = crashType(entry.raw),
                firstPid = entry.pid,
                firstTag = entry.tag,
                lines = mutableListOf(entry.raw),
            )
            // Trimming drops the oldest record from memory only, and its file stays on disk.
            crashes.add(0, crash)
            while (crashes.size > MAX_CRASHES) crashes.removeAt(crashes.lastIndex)
            activeCrashId = crash.id
            activeCrashRemaining = CRASH_CAPTURE_LINES
            persistCrashLocked(crash)
            return crash to true
        }

        // Example: after a header the budget is 120, and each follow-up line is added and counts
        // it down. After 120 lines it hits 0 and the capture closes, so the 121st follow-up is
        // ignored.
        val activeId = activeCrashId
        if (activeId != null && activeCrashRemaining > 0) {
            val active = crashes.firstOrNull { it.id == activeId }
            if (active != null) {
                active.lines.add(entry.raw)
                // Another process's line only fills a package that the crash's own lines left unknown.
                (extractPackageName(entry.raw) ?: entry.packageName)?.let { if (entry.pid == active.firstPid || active.packageName == null) active.packageName = it }
            }
            activeCrashRemaining -= 1
            if (activeCrashRemaining <= 0) activeCrashId = null
            // The whole file is rewritten for each added line, so one crash is written up to 121
            // times.
            if (active != null) persistCrashLocked(active)
            return active to false
        }
        return null to false
    }

    /**
     * A package named in the line wins and is remembered for its pid. Otherwise a remembered
     * package is used only when the entry has none, and lines with a blank pid are neither stored
     * nor looked up.
     */
    private fun enrichPackage(entry: LogcatEntry): LogcatEntry {
        val explicit = extractPackageName(entry.raw)
        if (!explicit.isNullOrBlank()) {
            if (entry.pid.isNotBlank()) pidPackages[entry.pid] = explicit
            return entry.copy(packageName = explicit, resolvedPackageName = explicit)
        }
        val remembered = entry.pid.takeIf { it.isNotBlank() }?.let { pidPackages[it] }
        if (!remembered.isNullOrBlank() && entry.packageName.isNullOrBlank()) {
            return entry.copy(packageName = remembered, resolvedPackageName = remembered)
        }
        return entry
    }

    /**
     * Opens and closes the file for each line. Write failures are swallowed, and the counter rises
     * only after an append succeeds.
     */
    private fun appendRecordingLocked(entry: LogcatEntry) {
        val file = recordingFile ?: return
        runCatching {
            file.appendText(entry.raw + System.lineSeparator())
            recordingLineCount += 1
        }
    }

    /**
     * Builds the summary from the file's current size and time plus the counted lines, then clears
     * all recording state.
     */
    private fun stopRecordingLocked(): LogcatRecording? {
        val file = recordingFile ?: return null
        recordingFile = null
        val record = recordingFromFile(file, recordingLineCount)
        recordingTitle = null
        recordingLineCount = 0
        return record
    }

    /**
     * The title is the file name, not the title given to startRecording, and a hint of 0 or less
     * gives a count of 0.
     */
    private fun recordingFromFile(file: File, lineCountHint: Int = 0): LogcatRecording = LogcatRecording(
        id = stableId(file),
        title = file.name,
        dateAndTime = formatDate(file.lastModified()),
        file = file.absolutePath,
        fileSize = file.length(),
        lineCount = lineCountHint.takeIf { it > 0 } ?: 0,
        zipped = file.extension.equals("zip", ignoreCase = true),
    )

    // Header lines of key=value pairs, a "----" separator, then the raw crash lines.
    private fun persistCrashLocked(crash: MutableCrashRecord) {
        // Rewrites the whole file each time, and failures are ignored. A null package is written
        // as a blank value, which loading turns back into null.
        runCatching {
            val file = File(crashesDir(), "crash-${crash.id}.log")
            val header = buildString {
                appendLine("" + crash.id)
                appendLine("timeMillis=${crash.timeMillis}")
                appendLine("title=${crash.title}")
                appendLine("packageName=${crash.packageName ?: ""}")
                appendLine("type=${crash.type}")
                appendLine("firstPid=${crash.firstPid}")
                appendLine("firstTag=${crash.firstTag}")
                appendLine("----")
            }
            file.writeText(header + crash.lines.joinToString("\n"))
        }
    }

    /**
     * Reads the newest MAX_CRASHES files. Everything before the first "----" line is metadata, and
     * lines without '=' or starting with it are skipped. Without a separator the metadata is empty
     * and the whole file becomes crash lines.
     */
    private fun loadCrashesLocked() {
        crashes.clear()
        val files = crashesDir().listFiles { file -> file.name.startsWith("crash-") && file.name.endsWith(".log") } ?: return
        files.sortedByDescending { it.lastModified() }
            .take(MAX_CRASHES)
            .forEach { file ->
                runCatching {
                    val lines = file.readLines()
                    val headerEnd = lines.indexOf("----")
                    val metadata = lines.take(if (headerEnd >= 0) headerEnd else 0)
                        .mapNotNull { line ->
                            val index = line.indexOf('=')
                            if (index <= 0) null else line.substring(0, index) to line.substring(index + 1)
                        }.toMap()
                    // Falls back to the digits in the file name, so "crash-1700.log" gives 1700,
                    // and files that give no id are skipped.
                    val id = metadata[""]?.toLongOrNull() ?: file.name.filter { it.isDigit() }.toLongOrNull() ?: return@runCatching
                    // Example: the counter is at 1000 and a loaded id is 5000, so the counter
                    // becomes 5001 and the next new crash gets 5002.
                    nextCrashId.updateAndGet { old -> maxOf(old, id + 1) }
                    crashes.add(
                        MutableCrashRecord(
                            id = id,
                            timeMillis = metadata["timeMillis"]?.toLongOrNull() ?: file.lastModified(),
                            title = metadata["title"].orEmpty().ifBlank { file.name },
                            packageName = metadata["packageName"].orEmpty().ifBlank { null },
                            type = metadata["type"].orEmpty().ifBlank { "ERROR" },
                            firstPid = metadata["firstPid"].orEmpty(),
                            firstTag = metadata["firstTag"].orEmpty(),
                            lines = lines.drop(if (headerEnd >= 0) headerEnd + 1 else 0).toMutableList(),
                        ),
                    )
                }
            }
    }

    /**
     * Each key falls back to its default when missing, and the log limit gets the same 500..20000
     * clamp as updateSettings.
     */
    private fun loadSettingsLocked() {
        val prefs = prefs()
        settings = LogFoxSettings(
            terminalMode = LogcatTerminalMode.fromKey(prefs.getString("terminalMode", LogcatTerminalMode.AUTO.key)),
            notifyCrashes = prefs.getBoolean("notifyCrashes", true),
            backgroundLogging = prefs.getBoolean("backgroundLogging", false),
            startOnBoot = prefs.getBoolean("startOnBoot", false),
            includeDeviceInfoInExports = prefs.getBoolean("includeDeviceInfoInExports", true),
            maxInMemoryLogs = prefs.getInt("maxInMemoryLogs", DEFAULT_MAX_LOGS).coerceIn(500, 20_000),
        )
    }

    /**
     * apply writes in the background. The key names must match loadSettingsLocked or values are
     * lost on the next load.
     */
    private fun saveSettingsLocked() {
        prefs().edit()
            .putString("terminalMode", settings.terminalMode.key)
            .putBoolean("notifyCrashes", settings.notifyCrashes)
            .putBoolean("backgroundLogging", settings.backgroundLogging)
            .putBoolean("startOnBoot", settings.startOnBoot)
            .putBoolean("includeDeviceInfoInExports", settings.includeDeviceInfoInExports)
            .putInt("maxInMemoryLogs", settings.maxInMemoryLogs)
            .apply()
    }

    /**
     * A parse error stops the loop but keeps the filters read so far. A missing id key becomes the
     * current time plus the item index, so filters loaded together still get distinct ids.
     */
    private fun loadFiltersLocked() {
        filters.clear()
        val raw = prefs().getString("filters", null) ?: return
        runCatching {
            val array = JSONArray(raw)
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                filters.add(
                    LogcatFilter(
                        id = item.optLong("", System.currentTimeMillis() + index),
                        name = item.optString("name", ""),
                        query = item.optString("query", ""),
                        level = item.optString("level", ""),
                        tag = item.optString("tag", ""),
                        packageName = item.optString("packageName", ""),
                        pid = item.optString("pid", ""),
                        regex = item.optBoolean("regex", false),
                        caseSensitive = item.optBoolean("caseSensitive", false),
                        crashOnly = item.optBoolean("crashOnly", false),
                        enabled = item.optBoolean("enabled", true),
                    )
                )
            }
        }
    }

    /**
     * The whole list is written again on every change, under the same id key that
     * loadFiltersLocked reads.
     */
    private fun saveFiltersLocked() {
        val array = JSONArray()
        filters.forEach { filter ->
            array.put(
                JSONObject()
                    .put("", filter.id)
                    .put("name", filter.name)
                    .put("query", filter.query)
                    .put("level", filter.level)
                    .put("tag", filter.tag)
                    .put("packageName", filter.packageName)
                    .put("pid", filter.pid)
                    .put("regex", filter.regex)
                    .put("caseSensitive", filter.caseSensitive)
                    .put("crashOnly", filter.crashOnly)
                    .put("enabled", filter.enabled),
            )
        }
        prefs().edit().putString("filters", array.toString()).apply()
    }

    /**
     * Fails if init has not stored a context yet.
     */
    private fun prefs(): SharedPreferences = checkNotNull(context) { "" }.getSharedPreferences("logfox", Context.MODE_PRIVATE)

    /**
     * Lives under the recordings directory, so clearing that directory also removes crash files.
     */
    private fun crashesDir(): File = File(recordingsDir(), "crashes").apply { mkdirs() }

    private fun exportsDir(): File = File(recordingsDir(), "exports").apply { mkdirs() }

    // Derived from the path alone, so the same file keeps its id across listings, also while it is recorded to.
    private fun stableId(file: File): Long = abs(file.absolutePath.hashCode().toLong())

    /**
     * The result is the cleaned title, a timestamp and the extension, and a blank cleaned title
     * becomes "logcat".
     */
    private fun safeFileName(title: String, extension: String): String {
        val base = title.replace(Regex(""), "_").trim(*charArrayOf()).ifBlank { "logcat" }
        val stamp = SimpleDateFormat("", Locale.US).format(Date())
        return "$base-$stamp.$extension"
    }

    /**
     * Case-insensitive substring checks. Any match opens a new crash, even while another is
     * active, unless the line is noise.
     */
    private fun isCrashHeader(raw: String): Boolean {
        return raw.contains("FATAL EXCEPTION", ignoreCase = true) ||
            raw.contains("Fatal signal", ignoreCase = true) ||
            raw.contains("", ignoreCase = true) ||
            raw.contains("UnsatisfiedLinkError", ignoreCase = true) ||
            raw.contains("AndroidRuntime: FATAL EXCEPTION", ignoreCase = true)
    }

    /**
     * Consulted only for entries already flagged isCrash while no crash is active, and it also
     * accepts lines with "E AndroidRuntime" or SIGABRT.
     */
    private fun looksLikeFatalException(raw: String): Boolean {
        return raw.contains("FATAL EXCEPTION", ignoreCase = true) ||
            raw.contains("Fatal signal", ignoreCase = true) ||
            raw.contains("", ignoreCase = true) ||
            raw.contains("", ignoreCase = true) ||
            raw.contains("SIGABRT", ignoreCase = true) ||
            raw.contains("UnsatisfiedLinkError", ignoreCase = true) ||
            raw.contains("E AndroidRuntime", ignoreCase = true)
    }

    /**
     * Flags notification-related tags and classes. The last check needs both the container name
     * and a java.lang.Exception mention on the same line.
     */
    private fun isCrashNoise(entry: LogcatEntry): Boolean {
        val raw = entry.raw
        val tag = entry.tag
        if (tag.contains("NotificationChildrenContainer", ignoreCase = true)) return true
        if (tag.contains("SystemUi--Notification", ignoreCase = true)) return true
        if (tag.contains("OplusNotification", ignoreCase = true)) return true
        if (raw.contains("com.android.systemui.statusbar.notification", ignoreCase = true)) return true
        if (raw.contains("OplusNotificationGroupExtImpl", ignoreCase = true)) return true
        if (raw.contains("NotificationChildrenContainer", ignoreCase = true) && raw.contains("java.lang.Exception", ignoreCase = true)) return true
        return false
    }

    /**
     * The first match wins, so a line with both "FATAL EXCEPTION" and "UnsatisfiedLinkError" gets
     * the first title.
     */
    private fun crashTitle(entry: LogcatEntry): String {
        return when {
            entry.raw.contains("FATAL EXCEPTION", ignoreCase = true) -> "" + entry.tag.ifBlank { "AndroidRuntime" }
            entry.raw.contains("Fatal signal", ignoreCase = true) -> "Native 崩溃: Fatal signal"
            entry.raw.contains("", ignoreCase = true) -> ""
            entry.raw.contains("UnsatisfiedLinkError", ignoreCase = true) -> "JNI 加载失败: UnsatisfiedLinkError"
            entry.raw.contains("AndroidRuntime", ignoreCase = true) -> "AndroidRuntime 错误"
            entry.raw.contains("Exception", ignoreCase = true) -> "异常: Exception"
            else -> ""
        }
    }

    /**
     * The first matching case wins, and the "ERROR" fallback is also the type loading uses when
     * none was saved.
     */
    private fun crashType(raw: String): String = when {
        raw.contains("", ignoreCase = true) -> ""
        raw.contains("Fatal signal", ignoreCase = true) || raw.contains("", ignoreCase = true) -> "NATIVE"
        raw.contains("UnsatisfiedLinkError", ignoreCase = true) -> "JNI"
        raw.contains("Exception", ignoreCase = true) || raw.contains("AndroidRuntime", ignoreCase = true) -> "JAVA"
        else -> "ERROR"
    }

    /**
     * The "Process:" form is tried first: "Process: com.example.app, PID: 1234" gives
     * "com.example.app", because reading stops at the comma.
     */
    private fun extractPackageName(raw: String): String? {
        val processIndex = raw.indexOf("Process:")
        if (processIndex >= 0) {
            return raw.substring(processIndex + "Process:".length).trimStart()
                .takeWhile { it != ',' && !it.isWhitespace() }
                .takeIf { it.isNotBlank() }
        }
        val marker = raw.indexOf("", ignoreCase = true)
        if (marker >= 0) {
            val candidate = raw.substring(marker + 6).trimStart()
                .takeWhile { !it.isWhitespace() && it != '(' && it != ':' }
            return candidate.takeIf { it.contains('.') }
        }
        val pattern = Regex("")
        return pattern.find(raw)?.groupValues?.getOrNull(1)?.takeIf { it.contains('.') }
            ?: raw.indexOf("pid:", ignoreCase = true).takeIf { it >= 0 }?.let {
                raw.substring(it).split(*charArrayOf(), limit = 16).firstOrNull { token -> token.contains('.') && !token.contains(':') }
            }
    }

    /**
     * A new formatter is created on each call, since SimpleDateFormat instances are not safe to
     * share across threads.
     */
    private fun formatDate(time: Long): String {
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(time))
    }

    /**
     * Live record changed by processCrashLocked under the lock. snapshot copies the lines, so
     * callers get a view that doesn't change.
     */
    private data class MutableCrashRecord(
        val id: Long,
        val timeMillis: Long,
        var title: String,
        var packageName: String?,
        var type: String,
        var firstPid: String,
        var firstTag: String,
        val lines: MutableList<String>,
    ) {
        fun snapshot(): LogcatCrashRecord = LogcatCrashRecord(
            id = id,
            timeMillis = timeMillis,
            title = title,
            packageName = packageName,
            type = type,
            lines = lines.toList(),
            firstPid = firstPid,
            firstTag = firstTag,
        )
    }
}
