/*
 * Keeps a small local log of runtime events as JSON lines in one file under the app's files
 * directory, holding only the newest 128 rows. Writes go through record, either directly or
 * through recordAsync on a single background thread. Every read and rewrite of the file happens
 * under one lock, so two writers cannot both read the old rows and drop each other's row. snapshot
 * turns the stored rows into per-event counts and a few named counters, and exportText renders
 * them as a tab-separated text report.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal object RuntimeBreadcrumbStoreB46 {

    private val lock = Any()
    private const val FILE_NAME = "runtime-breadcrumbs.jsonl"

    private const val DIRECTORY = "b46"

    private const val MAX_DETAIL = 120
    /**
     * One daemon thread runs queued records one at a time in submission order and does not keep
     * the process alive.
     */
    private val asyncWriter: ExecutorService =
        Executors.newSingleThreadExecutor { r ->
            Thread(r, "webapp-b46-breadcrumb-io").apply { isDaemon = true }
        }

    fun initialize(context: Context) {
        recordAsync(context, "APP_START", "process")
    }

    fun recordAsync(context: Context, event: String, detail: String = "") {
        // The application context is captured so the queued task holds no reference to an
        // activity.
        val app = context.applicationContext
        asyncWriter.execute {
            runCatching { record(app, event, detail) }
        }
    }

    /**
     * Normalizes the event name, flattens and masks the detail, then rewrites the whole file under
     * the lock with the new row appended. For example, detail "token: Bearer abc123" is stored as
     * "token=[redacted]", and masking runs before the 120-character cut so a secret is not half
     * kept.
     */
    fun record(context: Context, event: String, detail: String = "") {
        val safeEvent = event
            .trim()
            .uppercase(Locale.ROOT)
            .replace(Regex("[^A-Z0-9_]+"), "_")
            .take(48)
        // A whitespace-only event trims to empty and is dropped. A punctuation-only event such as
        // "!!" becomes "_" and is still stored.
        if (safeEvent.isBlank()) return

        // Single-line detail with credential-like values masked
        val safeDetail = detail
            .replace(Regex("[\\r\\n\\t]+"), " ")
            .replace(Regex("(?i)(token|cookie|authorization|password|payload)\\s*[:=]\\s*(?:(?:bearer|basic|digest|negotiate|token)\\s+)?\\S+"), "$1=[redacted]")
            .take(MAX_DETAIL)

        val row = JSONObject()
            .put("at_ms", System.currentTimeMillis())
            .put("event", safeEvent)
            .put("detail", safeDetail)
            .toString()

        synchronized(lock) {
            val file = file(context)
            // If the read fails, the list falls back to empty, so an unreadable file is replaced
            // by just the new row.
            val rows = runCatching {
                if (file.isFile) file.readLines() else emptyList()
            }.getOrDefault(emptyList()) + row
            val bounded = rows.takeLast(128)
            file.parentFile?.mkdirs()
            // Writes to a temp file and then renames it over the log. If the rename fails, the
            // temp contents are copied in and the temp file is removed.
            val temp = File(file.parentFile, "$FILE_NAME.tmp")
            // Write failures are swallowed, so record never throws for I/O.
            runCatching {
                temp.writeText(bounded.joinToString("\n", postfix = if (bounded.isEmpty()) "" else "\n"))
                if (!temp.renameTo(file)) {
                    file.writeText(temp.readText())
                    temp.delete()
                }
            }
        }
    }

    /**
     * Counts rows per event name. For example, three MAIN_THREAD_STALL rows give counts
     * {"MAIN_THREAD_STALL":3} and main_thread_stalls=3.
     */
    fun snapshot(context: Context): JSONObject {
        val rows = readRows(context)
        val counts = JSONObject()
        rows.forEach { row ->
            val event = row.optString("event", "UNKNOWN")
            counts.put(event, counts.optInt(event, 0) + 1)
        }
        // With an empty log, last_event is "" and last_at_ms is 0.
        val last = rows.lastOrNull() ?: JSONObject()
        return JSONObject()
            .put("entries", rows.size)
            .put("max_entries", 128)
            .put("last_event", last.optString("event", ""))
            .put("last_at_ms", last.optLong("at_ms", 0L))
            .put("main_thread_stalls", counts.optInt("MAIN_THREAD_STALL", 0))
            .put("renderer_deaths", counts.optInt("WEBVIEW_RENDERER_DIED", 0))
            .put("crash_markers", counts.optInt("CRASH_LAST_STAGE", 0))
            .put("counts", counts)
            .put("local_only", true)
            .put("raw_payload_storage", false)
    }

    /**
     * Produces three header lines, then one line per row in the form at_ms, TAB, event, TAB,
     * detail.
     */
    fun exportText(context: Context): String {
        val rows = readRows(context)
        return buildString {
            appendLine("LK24H B46 PERFORMANCE BREADCRUMBS")
            appendLine("contract=LK24H_PRODUCTION_PERFORMANCE_STABILITY_CERTIFICATION_CONTRACT_V1")
            appendLine("entries=${rows.size}")
            rows.forEach { row ->
                append(row.optLong("at_ms", 0L))
                append('\t')
                append(row.optString("event", ""))
                append('\t')
                appendLine(row.optString("detail", ""))
            }
        }
    }

    /**
     * Runs under the same lock as record, so it never sees a half-written file. A missing file
     * gives an empty list, and lines that are not valid JSON are skipped.
     */
    private fun readRows(context: Context): List<JSONObject> = synchronized(lock) {
        val file = file(context)
        runCatching {
            if (!file.isFile) return emptyList()
            file.readLines()
                .takeLast(128)
                .mapNotNull { line -> runCatching { JSONObject(line) }.getOrNull() }
        }.getOrDefault(emptyList())
    }

    private fun file(context: Context): File =
        File(File(context.applicationContext.filesDir, DIRECTORY), FILE_NAME)
}
