/*
 * Sends a blocking HTTP request on the calling thread and wraps the status code, the parsed JSON
 * object and the raw text in a JsonResult. GET parameters go into the query string and POST
 * parameters into a form-encoded body. The WebView cookie for AppConfig.BASE_URL is attached, so
 * the request shares the web session. An exception anywhere returns null. A failed read or parse
 * still yields a result, with empty raw text or a null body.
 */
package com.evdatra.app

import android.webkit.CookieManager
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal fun NativeLiveRoomActivity.requestJsonBody(
    method: String,
    params: Map<String, String>,
    url: String,
): NativeLiveRoomActivity.JsonResult? {
    return try {
        // Only a GET with parameters changes the URL, and each key and value goes through encode.
        // The separator depends on an existing query: "a?x=1" with {y: 2} becomes "a?x=1&y=2".
        val targetUrl = if (method == "GET" && params.isNotEmpty()) {
            val query = params.entries.joinToString("&") { "${encode(it.key)}=${encode(it.value)}" }
            if (url.contains("?")) "$url&$query" else "$url?$query"
        } else {
            url
        }
        val conn = URL(targetUrl).openConnection() as HttpURLConnection
        conn.connectTimeout = 9000
        conn.readTimeout = 14000
        conn.requestMethod = method
        conn.doInput = true
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("X-Requested-With", "LK24H-Android")
        conn.setRequestProperty("User-Agent", "LK24H-Android/689.0-driver-native-presence-r1")
        // Cookies are read for the base URL, not for targetUrl, so a request to another host still
        // carries the base site's cookies.
        val cookie = CookieManager.getInstance().getCookie(AppConfig.BASE_URL)
        if (!cookie.isNullOrBlank()) conn.setRequestProperty("Cookie", cookie)
        if (method == "POST") {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            val body = params.entries.joinToString("&") { "${encode(it.key)}=${encode(it.value)}" }
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        }
        // Reading responseCode sends the request, so any POST body must be written before this
        // line.
        val code = conn.responseCode
        val raw = try {
            // For status 400 and above, errorStream is used when present. Otherwise inputStream is
            // used, which throws for error codes; the catch below turns that into empty raw text.
            val stream = if (code in 200..399) conn.inputStream else conn.errorStream ?: conn.inputStream
            BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
        } catch (_: Throwable) {
            ""
        }
        // body is null whenever raw is not a JSON object, for example an empty reply, an array or
        // HTML.
        NativeLiveRoomActivity.JsonResult(
            httpCode = code,
            body = runCatching { JSONObject(raw) }.getOrNull(),
            raw = raw,
        )
    } catch (_: Throwable) {
        // A null result means no status was obtained at all, unlike a JsonResult carrying an HTTP
        // error code.
        null
    }
}
