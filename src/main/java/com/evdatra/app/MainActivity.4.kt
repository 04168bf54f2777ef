package com.evdatra.app

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Saving and clearing delivery proof images and device-local downloads, and remembering,
// looking up and restoring the last URL per retention scope.
class MainActivity : ComponentActivity() {

    var mainWebView: WebView? = null
        private set

    fun saveDeliveryProofUrls(jobId: String?, urlsJson: String?) {
        // A null or blank job id files proofs under job "0".
        val normalizedJobId = (jobId ?: "0").trim().ifBlank { "0" }
        val currentUserId = getCurrentRetentionUserId()
        val urls = try {
            val arr = JSONArray(urlsJson ?: "[]")
            buildList {
                for (i in 0 until arr.length()) {
                    val item = arr.optString(i).trim()
                    if (item.isNotBlank()) add(item)
                }
            }
        } catch (_: Throwable) {
            // Malformed JSON is treated like an empty list, so nothing is launched and no toast is
            // shown.
            emptyList()
        }

        if (urls.isEmpty()) return

        lifecycleScope.launch(Dispatchers.IO) {
            val targetDir = getDeviceLocalProofsDir(normalizedJobId, currentUserId)
            val userAgent = runCatching { mainWebView?.settings?.userAgentString }.getOrNull()
            var savedCount = 0

            // A failing item is logged and skipped; only successful downloads are counted.
            urls.forEachIndexed { index, rawUrl ->
                try {
                    // Relative entries are resolved against the app host; absolute URLs keep their
                    // own host.
                    val absoluteUrl = URL(URL("https://apphub.example"), rawUrl).toString()
                    val cookie = runCatching { CookieManager.getInstance().getCookie(absoluteUrl) }.getOrNull()
                    val preferredName = URLUtil.guessFileName(absoluteUrl, null, null)
                        .ifBlank { "proof_${normalizedJobId}_${index + 1}.webp" }
                    val targetFile = uniqueFileInDir(targetDir, preferredName)
                    if (downloadToAppScopedFile(absoluteUrl, targetFile, userAgent, cookie)) {
                        savedCount += 1
                    }
                } catch (e: Exception) {
                    Log.w("MainActivity", "saveDeliveryProofUrls item failed: ${e.message}")
                }
            }

            // Fires even when nothing was saved, so listeners refresh after every attempt.
            dispatchDeviceRetentionChanged()
            // Toast must be shown on the main thread, not the IO dispatcher.
            withContext(Dispatchers.Main) {
                Toast.makeText(
                    this@MainActivity,
                    "Đã lưu $savedCount ảnh proof vào thiết bị",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    fun clearLocalProofs(jobId: String?) {
        val currentUserId = getCurrentRetentionUserId()
        val userRoot = getDeviceLocalProofsUserDir(currentUserId)
        val target = if (!jobId.isNullOrBlank()) {
            getDeviceLocalProofsDir(jobId, currentUserId)
        } else {
            userRoot
        }
        // The user root is only emptied; a job directory is emptied and removed.
        val ok = if (target.absolutePath == userRoot.absolutePath) {
            clearDirContents(target)
        } else {
            clearDirContents(target) && target.delete()
        }
        dispatchDeviceRetentionChanged()
        Toast.makeText(
            this,
            if (ok) "Đã xóa ảnh proof local trên thiết bị" else "Không xóa được proof local",
            Toast.LENGTH_SHORT
        ).show()
    }

    fun enqueueDeviceLocalDownload(url: String, userAgent: String?, contentDisposition: String?, mimeType: String?) {
        try {
            val targetDir = getDeviceLocalDownloadsDir(getCurrentRetentionUserId())
            val preferredName = URLUtil.guessFileName(url, contentDisposition, mimeType)
            val targetFile = uniqueFileInDir(targetDir, preferredName)
            val req = DownloadManager.Request(Uri.parse(url)).apply {
                setTitle(targetFile.name)
                setDescription("AppHub lưu vào thiết bị")
                setAllowedOverMetered(true)
                setAllowedOverRoaming(true)
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // Without a supplied MIME type, it is guessed from the file extension. Locale.ROOT
                // keeps lowercasing independent of the device language.
                val resolvedMime = if (mimeType.isNullOrBlank()) {
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(targetFile.extension.lowercase(Locale.ROOT))
                } else {
                    mimeType
                }
                if (!resolvedMime.isNullOrBlank()) {
                    setMimeType(resolvedMime)
                }
                val cookie = CookieManager.getInstance().getCookie(url)
                if (!cookie.isNullOrBlank()) addRequestHeader("Cookie", cookie)
                if (!userAgent.isNullOrBlank()) addRequestHeader("User-Agent", userAgent)
                addRequestHeader("Referer", "https://apphub.example")
                setDestinationUri(Uri.fromFile(targetFile))
            }
            // Safe cast, so a missing service ends with a toast instead of a ClassCastException.
            val dm = getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
            if (dm == null) {
                Toast.makeText(this, "Thiết bị không hỗ trợ tải tệp", Toast.LENGTH_SHORT).show()
                return
            }
            dm.enqueue(req)
            Toast.makeText(this, "Đang lưu tệp vào thiết bị: ${targetFile.name}", Toast.LENGTH_LONG).show()
            // Signals after enqueueing, before the file has actually finished downloading.
            dispatchDeviceRetentionChanged()
        } catch (e: Exception) {
            Log.e("MainActivity", "enqueueDeviceLocalDownload error", e)
            Toast.makeText(this, "Không tải được tệp về máy", Toast.LENGTH_SHORT).show()
        }
    }

    fun openLatestLocalDownload() {
        try {
            val dir = getDeviceLocalDownloadsDir()
            // Searches subdirectories too and picks the most recently modified file.
            val latest = dir.walkTopDown()
                .filter { it.isFile }
                .maxByOrNull { it.lastModified() }
            if (latest == null) {
                Toast.makeText(this, "Chưa có tệp local nào trên thiết bị", Toast.LENGTH_SHORT).show()
                return
            }

            val uri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", latest)
            val ext = latest.extension.lowercase(Locale.ROOT)
            val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "*/*"
            val viewIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mime)
                // The receiving app needs this grant to read the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(Intent.createChooser(viewIntent, latest.name))
        } catch (e: Exception) {
            Log.e("MainActivity", "openLatestLocalDownload error", e)
            Toast.makeText(this, "Không mở được tệp local", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Maps aliases to canonical scope names; unrecognized or null input gives null, which makes
     * callers return early.
     */
    private fun normalizeRetentionScope(scope: String?): String? {
        return when (scope?.trim()?.lowercase(Locale.ROOT)) {
            "mess", "chat", "messages" -> "mess"
            "calls", "call" -> "calls"
            "orders", "order" -> "orders"
            "jobs", "job", "driver", "trip", "trips" -> "jobs"
            "notifications", "notification", "alerts", "alert" -> "notifications"
            else -> null
        }
    }

    private fun classifyRetentionScope(url: String?): String? {
        // Lowercased first, so path matching is case-insensitive. A URL rejected by normalization
        // yields no scope.
        val safeUrl = normalizeInAppUrl(url)?.lowercase(Locale.ROOT).orEmpty()
        if (safeUrl.isBlank()) return null
        return when {
            // Order of checks decides overlaps: a URL containing both "/chat" and "/order" is
            // "mess". "/call" already matches "/calls".
            safeUrl.contains("/mess") || safeUrl.contains("/chat") -> "mess"
            safeUrl.contains("/call") || safeUrl.contains("/calls") -> "calls"
            // Driver paths must be tested before the generic "/orders" check, or "/driver/orders"
            // would be classified as "orders" instead of "jobs".
            safeUrl.contains("/driver/orders")
                || safeUrl.contains("/history_order_driver")
                || safeUrl.contains("/driver/jobs")
                || safeUrl.contains("/driver/trips") -> "jobs"
            safeUrl.contains("/orders") || safeUrl.contains("/order") -> "orders"
            safeUrl.contains("/notifications") || safeUrl.contains("/alerts") -> "notifications"
            else -> null
        }
    }

    fun rememberLastScopeUrl(url: String?) {
        try {
            // Only URLs that both normalize and map to a scope are stored; failures are ignored
            // silently.
            val safeUrl = normalizeInAppUrl(url) ?: return
            val scope = classifyRetentionScope(safeUrl) ?: return
            getPrefs().edit().putString(scopePrefKey(scope), safeUrl).apply()
        } catch (_: Exception) {
        }
    }

    fun getLastScopeUrl(scope: String?): String? {
        val normalizedScope = normalizeRetentionScope(scope) ?: return null
        return try {
            // A stored value that is blank after trimming is reported as absent.
            getPrefs().getString(scopePrefKey(normalizedScope), null)?.trim()?.takeIf { it.isNotEmpty() }
        } catch (_: Exception) {
            null
        }
    }

    fun clearLastScopeUrl(scope: String?) {
        val normalizedScope = normalizeRetentionScope(scope) ?: return
        try {
            getPrefs().edit().remove(scopePrefKey(normalizedScope)).apply()
            dispatchDeviceRetentionChanged()
        } catch (_: Exception) {
        }
    }

    fun restoreLastScope(scope: String?) {
        val normalizedScope = normalizeRetentionScope(scope) ?: return
        // Passing the canonical name is fine, since normalization maps it to itself.
        val lastUrl = getLastScopeUrl(normalizedScope)
        if (!lastUrl.isNullOrBlank()) {
            openUrlInMainWebView(lastUrl)
        } else {
            Toast.makeText(this, "Chưa có dữ liệu local gần nhất cho mục này", Toast.LENGTH_SHORT).show()
        }
    }

    private fun buildLastScopeUrlsObject(): JSONObject {
        return JSONObject().apply {
            // JSONObject.NULL keeps every scope key present even when no URL is stored.
            listOf("mess", "calls", "orders", "jobs", "notifications").forEach { scope ->
                put(scope, getLastScopeUrl(scope) ?: JSONObject.NULL)
            }
        }
    }

}
