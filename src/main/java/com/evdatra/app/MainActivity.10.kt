package com.evdatra.app

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.app.ActivityCompat
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    private val TAG = "MainActivity"
    private var pendingGeoOrigin: String? = null
    private var pendingGeoCallback: GeolocationPermissions.Callback? = null

    private fun prepareManagedLiveIfNeeded(resolved: JSONObject, storeId: Int, activity: MainActivity): Boolean {
        val csrf = resolved.optString("", "").trim()
        if (storeId <= 0 || csrf.isBlank()) return false

        return try {
            var live = liveFrom(sessionRequest(activity, csrf, "GET", linkedMapOf(
                "action" to "status",
                "store_id" to storeId.toString()
            )))
            if (live == null || live.optInt("", 0) <= 0 || live.optString("status").equals("ended", true)) {
                live = liveFrom(sessionRequest(activity, csrf, "POST", linkedMapOf(
                    "action" to "draft",
                    "store_id" to storeId.toString(),
                    "title" to resolved.optString("title", ""),
                    "" to csrf,
                    "" to csrf
                )))
            }
            if (live != null && !live.optString("status").equals("live", true)) {
                live = liveFrom(sessionRequest(activity, csrf, "POST", linkedMapOf(
                    "action" to "start",
                    "live_id" to live.optInt("", 0).toString(),
                    "store_id" to storeId.toString(),
                    "title" to resolved.optString("title", ""),
                    "" to csrf,
                    "" to csrf
                ))) ?: live
            }

            val liveId = live?.optInt("", 0) ?: 0
            if (liveId > 0 && resolved.optInt("liveId", 0) <= 0) resolved.put("liveId", liveId)
            val ingestUrl = live?.optString("ingest_url", "")?.trim().orEmpty()
            val streamKey = live?.optString("stream_key", "")?.trim().orEmpty()
            val playbackUrl = live?.optString("playback_url", "")?.trim().orEmpty()
            if (ingestUrl.isNotBlank()) resolved.put("ingestUrl", ingestUrl)
            if (streamKey.isNotBlank()) resolved.put("streamKey", streamKey)
            if (playbackUrl.isNotBlank() && resolved.optString("playbackUrl", "").isBlank()) {
                resolved.put("playbackUrl", playbackUrl)
            }
            if (liveId > 0 && resolved.optString("roomUrl", "").isBlank()) {
                resolved.put("roomUrl", AppConfig.BASE_URL.trimEnd(*charArrayOf()) + "/live/room.php?live_id=" + liveId)
            }
            ingestUrl.isNotBlank() && streamKey.isNotBlank()
        } catch (e: Exception) {
            Log.w(TAG, "prepareManagedLiveIfNeeded failed: ${e.message}")
            false
        }
    }

    private fun sessionRequest(
        activity: MainActivity,
        csrf: String,
        method: String,
        params: LinkedHashMap<String, String>
    ): JSONObject? {
        val base = AppConfig.BASE_URL.trimEnd(*charArrayOf()) + "/api/live_session.php"
        val urlText = if (method == "GET" && params.isNotEmpty()) {
            val query = params.entries.joinToString("&") { (k, v) ->
                "${Uri.encode(k)}=${Uri.encode(v)}"
            }
            if (base.contains("?")) base + "&" + query else base + "?" + query
        } else base

        val conn = URL(urlText).openConnection() as HttpURLConnection
        conn.connectTimeout = 5000
        conn.readTimeout = 8000
        conn.requestMethod = method
        conn.doInput = true
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("X-Requested-With", "LK24H-Android")
        conn.setRequestProperty("User-Agent", "LK24H-Android/320.0")
        conn.setRequestProperty("", csrf)

        val cookie = CookieManager.getInstance().getCookie(AppConfig.BASE_URL)
        if (!cookie.isNullOrBlank()) conn.setRequestProperty("Cookie", cookie)

        if (method == "POST") {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
        }

        if (method == "POST") {
            val body = params.entries.joinToString("&") { (k, v) ->
                "${Uri.encode(k)}=${Uri.encode(v)}"
            }
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        }

        val ok = conn.responseCode in 200..399
        val text = runCatching {
            (if (ok) conn.inputStream else (conn.errorStream ?: conn.inputStream))
                .bufferedReader(Charsets.UTF_8)
                .use { it.readText() }
        }.getOrDefault("")
        conn.disconnect()
        return runCatching { JSONObject(text) }.getOrNull()
    }

    private fun liveFrom(json: JSONObject?): JSONObject? {
        return if (json?.optBoolean("") == true) json.optJSONObject("live") else null
    }
    
    private fun openNativeLivePublisherIntent(obj: JSONObject) {
        try {
            val intent = Intent(this, NativeLivePublishActivity::class.java)
            intent.putExtra("extra_ingest_url", obj.optString("ingestUrl", obj.optString("server", "")))
            intent.putExtra("extra_stream_key", obj.optString("streamKey", ""))
            intent.putExtra("extra_playback_url", obj.optString("playbackUrl", ""))
            intent.putExtra("extra_title", obj.optString("title", ""))
            intent.putExtra("extra_room_url", obj.optString("roomUrl", ""))
            intent.putExtra("extra_auto_start", true)
            intent.putExtra("extra_live_id", obj.optInt("liveId", 0))
            intent.putExtra("extra_store_id", obj.optInt("storeId", 0))
            intent.putExtra("", obj.optString("", ""))
            startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "openNativeLivePublisherIntent error", e)
            Toast.makeText(this, "Không mở được bộ phát live native", Toast.LENGTH_SHORT).show()
        }
    }

    // ===================== Location permission helpers =====================

    private fun handleGeolocationPermission(origin: String?, callback: GeolocationPermissions.Callback?) {
        if (origin == null || callback == null) return

        if (hasLocationPermission()) {
            callback.invoke(origin, true, false)
            return
        }

        pendingGeoOrigin = origin
        pendingGeoCallback = callback

        // Check if we should show rationale (user denied before)
        val shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
            this, Manifest.permission.ACCESS_FINE_LOCATION
        ) || ActivityCompat.shouldShowRequestPermissionRationale(
            this, Manifest.permission.ACCESS_COARSE_LOCATION
        )

        if (shouldShowRationale) {
            // Show custom dialog explaining why we need location
            AlertDialog.Builder(this)
                .setTitle("")
                .setMessage("")
                .setPositiveButton("") { _, _ ->
                    requestPermissions(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ),
                        100
                    )
                }
                .setNegativeButton("") { _, _ ->
                    callback.invoke(origin, false, false)
                    pendingGeoOrigin = null
                    pendingGeoCallback = null
                    showLocationRequiredDialog()
                }
                .show()
        } else {
            // First time or "Don't ask again" already set → request directly
            requestPermissions(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ),
                100
            )
        }
    }

}
