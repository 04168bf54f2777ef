package com.evdatra.app

import android.util.Log
import androidx.activity.ComponentActivity
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.Normalizer
import org.json.JSONObject

class MainActivity : ComponentActivity() {

    companion object {
        private const val TAG = "MainActivity"
    }

    private fun getDeviceLocalProofsDir(jobId: String?, userId: Long): File {
        // For example, "a/b c" gives "job_a_b_c", and null or blank gives "job_unknown".
        val clean = (jobId ?: "unknown").trim().ifBlank { "unknown" }.replace(Regex("[^A-Za-z0-9_.-]+"), "_")
        val base = getDeviceLocalProofsUserDir(userId)
        return File(base, "job_$clean").apply { if (!exists()) mkdirs() }
    }

    private fun migrateLegacyLocalDownloadsToUser(userId: Long) {
        if (userId <= 0L) return
        val root = getDeviceLocalDownloadsRootDir()
        val nsDir = getDeviceLocalDownloadsDir(userId)
        root.listFiles()?.forEach { item ->
            if (item.name == currentRetentionNamespace(userId)) return@forEach
            if (!item.isFile) return@forEach
            try {
                val target = File(nsDir, item.name)
                // An existing target wins. The legacy item then stays in the root, and a failed
                // rename is ignored.
                if (!target.exists()) item.renameTo(target)
            } catch (_: Exception) {}
        }
    }

    private fun migrateLegacyLocalProofsToUser(userId: Long) {
        if (userId <= 0L) return
        val root = getDeviceLocalProofsRootDir()
        val nsDir = getDeviceLocalProofsUserDir(userId)
        root.listFiles()?.forEach { item ->
            if (item.name == currentRetentionNamespace(userId)) return@forEach
            if (!item.isDirectory) return@forEach
            if (!item.name.startsWith("job_")) return@forEach
            try {
                val target = File(nsDir, item.name)
                if (!target.exists()) item.renameTo(target)
            } catch (_: Exception) {}
        }
    }

    private fun migrateLegacyScopePrefsToUser(userId: Long) {
        if (userId <= 0L) return
        listOf("mess", "calls", "orders", "jobs", "notifications").forEach { scope ->
            val scopedKey = scopePrefKey(scope, userId)
            // A user's existing scoped value is never overwritten by the shared legacy key.
            if (getPrefs().contains(scopedKey)) return@forEach
            val legacyUrl = getPrefs().getString("last_scope_url_$scope", null)?.trim().orEmpty()
            if (legacyUrl.isNotEmpty()) {
                getPrefs().edit().putString(scopedKey, legacyUrl).apply()
            }
        }
    }

    fun updateCurrentRetentionUserId(rawUserId: String?) {
        // Null, blank or non-numeric input becomes 0, and negative ids are clamped to 0, which
        // skips every migration below.
        val newUserId = rawUserId?.trim()?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
        val oldUserId = getCurrentRetentionUserId()
        // Equal ids return before migrating or dispatching, so repeated calls with the same user
        // do nothing.
        if (oldUserId == newUserId) return
        setCurrentRetentionUserId(newUserId)
        if (newUserId > 0L) {
            migrateLegacyLocalDownloadsToUser(newUserId)
            migrateLegacyLocalProofsToUser(newUserId)
            migrateLegacyScopePrefsToUser(newUserId)
        }
        dispatchDeviceRetentionChanged()
    }

    // Recursion stops below 16 levels of nesting.
    private fun countFilesRecursive(file: File?, depth: Int = 0): Long {
        if (file == null || !file.exists() || depth > 16) return 0L
        return try {
            // Only regular files count, so directories add 0 but their children are summed. Any
            // exception makes this subtree count 0.
            if (file.isFile) 1L else 0L + (file.listFiles()?.sumOf { countFilesRecursive(it, depth + 1) } ?: 0L)
        } catch (_: Exception) {
            0L
        }
    }

    private fun clearDirContents(dir: File?): Boolean {
        // A missing directory counts as success. The directory itself is always kept.
        if (dir == null || !dir.exists()) return true
        var ok = true
        try {
            dir.listFiles()?.forEach { item ->
                ok = if (item.isDirectory) {
                    // Contents go first because a non-empty directory cannot be deleted; if they
                    // fail, the && stops before delete(). With ok last, later items are still
                    // tried after a failure.
                    clearDirContents(item) && item.delete() && ok
                } else {
                    item.delete() && ok
                }
            }
        } catch (_: Exception) {
            ok = false
        }
        return ok
    }

    private fun getLocalDownloadsInfoObject(): JSONObject {
        val userId = getCurrentRetentionUserId()
        val localDir = getDeviceLocalDownloadsDir(userId)
        val localBytes = safeDirSize(localDir)
        val localFiles = countFilesRecursive(localDir)
        val latestFile = runCatching {
            // Unlike countFilesRecursive, this walk has no depth limit. Any error makes
            // latest_name and latest_mtime null.
            localDir.walkTopDown().filter { it.isFile }.maxByOrNull { it.lastModified() }
        }.getOrNull()
        return JSONObject().apply {
            put("ok", true)
            put("dir", localDir.absolutePath)
            put("current_user_id", userId)
            put("local_namespace", currentRetentionNamespace(userId))
            put("total_files", localFiles)
            put("total_bytes", localBytes)
            // JSONObject.NULL keeps the key present, because put with null would remove it.
            put("latest_name", latestFile?.name ?: JSONObject.NULL)
            put("latest_mtime", latestFile?.lastModified() ?: JSONObject.NULL)
        }
    }

    fun getLocalDownloadsInfoJson(): String {
        return try {
            getLocalDownloadsInfoObject().toString()
        } catch (_: Exception) {
            "{\"ok\":false}"
        }
    }

    private fun sanitizeDownloadFileName(raw: String?): String {
        val base = raw?.trim().orEmpty().ifBlank { "tep_tai_xuong" }
        // Each run of reserved characters becomes one underscore, and whitespace runs become one
        // space.
        val cleaned = base.replace(Regex("[\\/:*?\"<>|]+"), "_").replace(Regex("\\s+"), " ").trim()
        val fallback = cleaned.ifBlank { "tep_tai_xuong" }
        return runCatching {
            Normalizer.normalize(fallback, Normalizer.Form.NFKC)
        }.getOrNull()?.take(120) ?: fallback.take(120)
    }

    private fun uniqueFileInDir(dir: File, preferred: String?): File {
        val clean = sanitizeDownloadFileName(preferred)
        val dotIndex = clean.lastIndexOf('.')
        // dotIndex > 0 keeps a leading-dot name like ".env" whole as the base. If "report.pdf"
        // exists, the next tries are "report_1.pdf", then "report_2.pdf".
        val name = if (dotIndex > 0) clean.substring(0, dotIndex) else clean
        val ext = if (dotIndex > 0) clean.substring(dotIndex) else ""
        var candidate = File(dir, clean)
        var i = 1
        while (candidate.exists()) {
            candidate = File(dir, "${name}_${i}${ext}")
            i++
        }
        return candidate
    }

    private fun getLocalProofsInfoObject(): JSONObject {
        val userId = getCurrentRetentionUserId()
        val dir = getDeviceLocalProofsUserDir(userId)
        val bytes = safeDirSize(dir)
        val files = countFilesRecursive(dir)
        return JSONObject().apply {
            put("ok", true)
            put("dir", dir.absolutePath)
            put("current_user_id", userId)
            put("local_namespace", currentRetentionNamespace(userId))
            put("total_files", files)
            put("total_bytes", bytes)
        }
    }

    fun getLocalProofsInfoJson(): String {
        return try {
            getLocalProofsInfoObject().toString()
        } catch (_: Exception) {
            "{\"ok\":false}"
        }
    }

    private fun downloadToAppScopedFile(url: String, target: File, webUserAgent: String?, cookieHeader: String?): Boolean {
        var connection: HttpURLConnection? = null
        return try {
            // A URL that opens a non-HTTP connection returns false.
            connection = (URL(url).openConnection() as? HttpURLConnection) ?: return false
            connection.instanceFollowRedirects = true
            connection.connectTimeout = 20000
            connection.readTimeout = 30000
            connection.requestMethod = "GET"
            connection.setRequestProperty("Accept", "*/*")
            connection.setRequestProperty("Referer", "https://webportal.example")
            if (!webUserAgent.isNullOrBlank()) connection.setRequestProperty("User-Agent", webUserAgent)
            if (!cookieHeader.isNullOrBlank()) connection.setRequestProperty("Cookie", cookieHeader)
            connection.connect()
            val status = connection.responseCode
            // A non-2xx status returns before the target file is created.
            if (status !in 200..299) return false
            target.parentFile?.mkdirs()
            connection.inputStream.use { input ->
                FileOutputStream(target).use { output ->
                    input.copyTo(output)
                }
            }
            // An empty body counts as failure even though the file now exists.
            target.exists() && target.length() > 0L
        } catch (e: Exception) {
            Log.w(TAG, "downloadToAppScopedFile failed: ${e.message}")
            false
        } finally {
            try { connection?.disconnect() } catch (_: Exception) {}
        }
    }

}
