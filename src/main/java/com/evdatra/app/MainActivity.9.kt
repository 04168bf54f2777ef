package com.evdatra.app

import android.net.Uri
import android.util.Log
import android.view.HapticFeedbackConstants
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/*
 * This file shows one part of the MainActivity class. This part handles the
 * native live-publisher flow: reading and normalising the publish config, filling
 * missing ingest data from the server, and starting the publisher screen.
 *
 * Members used here but declared in other parts of the class:
 *   private fun normalizeInAppUrl(raw: String?): String?
 *   fun isCameraGranted(): Boolean
 *   fun isMicGranted(): Boolean
 *   fun openNativeLiveRoom(url: String): Boolean
 *   fun requestLiveMediaPermissions(showPrompt: Boolean)
 *   private fun openNativeLivePublisherIntent(obj: JSONObject)
 *   private fun prepareManagedLiveIfNeeded(resolved: JSONObject, storeId: Int): Boolean
 */
class MainActivity : ComponentActivity() {
    private var mainWebView: WebView? = null
    private var pendingNativeLivePublishConfig: String? = null

    fun openNativeLiveRoomFromJs(url: String?) {
        val resolved = normalizeInAppUrl(url) ?: return
        openNativeLiveRoom(resolved)
    }

    fun liveToast(message: String?) {
        Toast.makeText(this, message?.takeIf { it.isNotBlank() }.orEmpty(), Toast.LENGTH_SHORT).show()
    }

    fun vibrateShort() {
        try {
            mainWebView?.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        } catch (e: Exception) {}
    }

    fun launchNativeLivePublisher(configJson: String?) {
        val normalized = normalizeNativeLivePublishConfig(configJson)
        if (isCameraGranted() && isMicGranted()) {
            lifecycleScope.launch {
                try {
                    val resolved = withContext(Dispatchers.IO) {
                        resolveNativeLivePublishConfig(normalized)
                    }
                    openNativeLivePublisherIntent(resolved)
                } catch (e: Exception) {
                    Log.e("MainActivity", "launchNativeLivePublisher error", e)
                    Toast.makeText(this@MainActivity, "Không mở được bộ phát live native", Toast.LENGTH_SHORT).show()
                }
            }
            return
        }
        pendingNativeLivePublishConfig = normalized.toString()
        requestLiveMediaPermissions(showPrompt = true)
        Toast.makeText(this, "Đang xin quyền camera/micro để mở bộ phát live", Toast.LENGTH_SHORT).show()
    }

    private fun normalizeNativeLivePublishConfig(configJson: String?): JSONObject {
        val root = try {
            val raw = configJson?.trim().orEmpty()
            if (raw.isNotEmpty()) JSONObject(raw) else JSONObject()
        } catch (e: Exception) {
            JSONObject()
        }
        val source = when {
            root.has("live") && root.optJSONObject("live") != null -> root.optJSONObject("live") ?: root
            root.has("payload") && root.optJSONObject("payload") != null -> root.optJSONObject("payload") ?: root
            else -> root
        }
        val currentUrl = normalizeInAppUrl(mainWebView?.url)?.trim().orEmpty()
        fun pickText(vararg keys: String): String {
            for (key in keys) {
                val value = source.optString(key, root.optString(key, "")).trim()
                if (value.isNotBlank()) return value
            }
            return ""
        }
        fun pickInt(vararg keys: String): Int {
            for (key in keys) {
                source.optInt(key, Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE }?.let {
                    if (it > 0) return it
                }
                root.optInt(key, Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE }?.let {
                    if (it > 0) return it
                }
                val raw = source.optString(key, root.optString(key, "")).trim().toIntOrNull() ?: 0
                if (raw > 0) return raw
            }
            return 0
        }
        return JSONObject().apply {
            put("ingestUrl", pickText("ingestUrl", "ingest_url", "server", "ingest"))
            put("streamKey", pickText("streamKey", "stream_key", "key"))
            put("playbackUrl", pickText("playbackUrl", "playback_url", "playback"))
            put("title", pickText("title", "liveTitle", "live_title").ifBlank { "" })
            put("roomUrl", pickText("roomUrl", "room_url", "shareUrl", "share_url").ifBlank { currentUrl })
            put("liveId", pickInt("liveId", "live_id", ""))
            put("storeId", pickInt("storeId", "store_id"))
            put("", pickText("", "", "token"))
            put("videoResolution", pickText("videoResolution", "video_resolution").ifBlank { "" })
            put("fps", source.optInt("fps", root.optInt("fps", 30)).coerceAtLeast(1))
            put("videoBitrateKbps", source.optInt("videoBitrateKbps", root.optInt("videoBitrateKbps", 2500)).coerceAtLeast(300))
            put("audioBitrateKbps", source.optInt("audioBitrateKbps", root.optInt("audioBitrateKbps", 128)).coerceAtLeast(32))
            put("keyframeSeconds", source.optInt("keyframeSeconds", root.optInt("keyframeSeconds", 2)).coerceAtLeast(1))
        }
    }

    private fun resolveNativeLivePublishConfig(input: JSONObject): JSONObject {
        val resolved = JSONObject(input.toString())
        val hasIngest = resolved.optString("ingestUrl", "").trim().isNotBlank()
        val hasKey = resolved.optString("streamKey", "").trim().isNotBlank()
        if (hasIngest && hasKey) return resolved

        val roomUrl = normalizeInAppUrl(resolved.optString("roomUrl", "")).orEmpty()
            .ifBlank { normalizeInAppUrl(mainWebView?.url).orEmpty() }
        val uri = runCatching { Uri.parse(roomUrl) }.getOrNull()
        val liveId = resolved.optInt("liveId", 0).takeIf { it > 0 }
            ?: uri?.getQueryParameter("live_id")?.toIntOrNull()
            ?: uri?.getQueryParameter("")?.toIntOrNull()
            ?: 0
        val storeId = resolved.optInt("storeId", 0).takeIf { it > 0 }
            ?: uri?.getQueryParameter("store_id")?.toIntOrNull()
            ?: 0

        val feedEndpoint = when {
            liveId > 0 -> AppConfig.BASE_URL.trimEnd(*charArrayOf()) + "/api/live_feed.php?limit=1&live_id=" + liveId
            storeId > 0 -> AppConfig.BASE_URL.trimEnd(*charArrayOf()) + "/api/live_feed.php?limit=1&store_id=" + storeId
            else -> ""
        }

        if (resolved.optString("ingestUrl", "").isBlank() || resolved.optString("streamKey", "").isBlank()) {
            prepareManagedLiveIfNeeded(resolved, storeId)
        }

        if (resolved.optString("ingestUrl", "").isNotBlank() &&
            resolved.optString("streamKey", "").isNotBlank()
        ) {
            if (resolved.optString("roomUrl", "").isBlank() && resolved.optInt("liveId", 0) > 0) {
                resolved.put("roomUrl", AppConfig.BASE_URL.trimEnd(*charArrayOf()) + "/live/room.php?live_id=" + resolved.optInt("liveId", 0))
            }
            return resolved
        }

        if (feedEndpoint.isBlank()) return resolved
        // Fill the missing ingest data from the live feed of the live or store.
        return try {
            val conn = (URL(feedEndpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 4000
                readTimeout = 4000
                instanceFollowRedirects = true
                setRequestProperty("Accept", "application/json")
                val cookie = CookieManager.getInstance().getCookie(AppConfig.BASE_URL)
                if (!cookie.isNullOrBlank()) setRequestProperty("Cookie", cookie)
            }
            conn.connect()
            val body = if (conn.responseCode in 200..299) conn.inputStream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
            else conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
            conn.disconnect()
            if (body.isBlank()) return resolved

            val payload = JSONObject(body)
            val items = payload.optJSONArray("items")
            val item = items?.optJSONObject(0)
                ?: payload.optJSONObject("item")
                ?: return resolved

            val ingestUrl = item.optString("ingest_url", item.optString("ingestUrl", "")).trim()
            val streamKey = item.optString("stream_key", item.optString("streamKey", "")).trim()
            if (ingestUrl.isNotBlank()) resolved.put("ingestUrl", ingestUrl)
            if (streamKey.isNotBlank()) resolved.put("streamKey", streamKey)
            if (resolved.optString("playbackUrl", "").isBlank()) {
                val playbackUrl = item.optString("playback_url", item.optString("playbackUrl", "")).trim()
                if (playbackUrl.isNotBlank()) resolved.put("playbackUrl", playbackUrl)
            }
            if (resolved.optString("title", "").isBlank() || resolved.optString("title") == "") {
                val title = item.optString("title", "").trim()
                if (title.isNotBlank()) resolved.put("title", title)
            }
            val resolvedLiveId = item.optInt("", 0)
            val resolvedStoreId = item.optInt("store_id", 0)
            if (resolved.optInt("liveId", 0) <= 0 && resolvedLiveId > 0) resolved.put("liveId", resolvedLiveId)
            if (resolved.optInt("storeId", 0) <= 0 && resolvedStoreId > 0) resolved.put("storeId", resolvedStoreId)
            if (resolved.optString("roomUrl", "").isBlank() && resolvedLiveId > 0) {
                resolved.put("roomUrl", AppConfig.BASE_URL.trimEnd(*charArrayOf()) + "/live/room.php?live_id=" + resolvedLiveId)
            }
            resolved
        } catch (e: Exception) {
            Log.w("MainActivity", "resolveNativeLivePublishConfig failed: ${e.message}")
            resolved
        }
    }
}
