/*
 * Fetches notification prefs from the server with the WebView's cookies for AppConfig.BASE_URL and
 * stores changed ones through NotifyPrefsStore.save. A call does nothing if the last sync finished
 * under a minute ago or no cookie exists; otherwise it makes a blocking HTTP GET on the calling
 * thread.
 */
package com.evdatra.app

import android.content.Context
import android.util.Log
import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Pulls server-driven notification prefs into [NotifyPrefsStore], using the WebView's session cookie.
 */
object NotifyPrefsSync {

  private const val TAG = "NotifyPrefsSync"
  private const val COOLDOWN_MS = 60_000L

  fun syncIfNeeded(ctx: Context) {
    try {
      val now = System.currentTimeMillis()
      val last = NotifyPrefsStore.getLastSyncMs(ctx)
      // Zero means never synced; a sync 30_000 ms ago returns here, one 60_000 ms ago proceeds.
      if (last > 0L && now - last < COOLDOWN_MS) return

      val base = AppConfig.BASE_URL.trimEnd('/')
      val cookie = CookieManager.getInstance().getCookie(base).orEmpty()
      // The timestamp is not marked here, so the next call retries at once.
      if (cookie.isBlank()) return

      val url = "$base/api/app_user_settings.php?action=notify_prefs_get"
      val conn = URL(url).openConnection() as HttpURLConnection
      conn.connectTimeout = 10_000
      conn.readTimeout = 12_000
      conn.requestMethod = "GET"
      conn.setRequestProperty("Accept", "application/json")
      conn.setRequestProperty("Cookie", cookie)

      val code = conn.responseCode
      val stream = if (code in 200..299) conn.inputStream else conn.errorStream
      val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
      if (body.isBlank()) {
        NotifyPrefsStore.markLastSyncNow(ctx)
        return
      }
      // A body that is not JSON throws into the catch without marking, so the next call retries.
      val root = JSONObject(body)
      if (!root.optBoolean("ok", false)) {
        NotifyPrefsStore.markLastSyncNow(ctx)
        return
      }
      val ver = root.optInt("notify_prefs_version", 0)
      val prefsObj = root.optJSONObject("notify_prefs")
      // Prefs may arrive as a nested object, a JSON string or another value turned to text.
      val prefsJson = when {
        prefsObj != null -> prefsObj.toString()
        root.has("notify_prefs_json") -> root.optString("notify_prefs_json", "")
        root.has("notify_prefs") -> root.opt("notify_prefs")?.toString().orEmpty()
        else -> ""
      }.trim()

      if (ver > 0 && prefsJson.isNotBlank()) {
        val old = NotifyPrefsStore.load(ctx)
        // Saving only on a change avoids rewriting prefs and re-running MoneyVoicePrefs.
        if (ver != old.version || prefsJson != old.json) {
          NotifyPrefsStore.save(ctx, ver, prefsJson)
          Log.d(TAG, "notify prefs updated ver=$ver")
        }
      }
      NotifyPrefsStore.markLastSyncNow(ctx)
    } catch (e: Exception) {
      Log.w(TAG, "syncIfNeeded failed: ${e.message}")
    }
  }
}
