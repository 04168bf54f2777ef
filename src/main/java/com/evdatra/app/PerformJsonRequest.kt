/*
 * Runs an HTTP request on the IO dispatcher and returns the status, parsed JSON and raw text as a
 * JsonResult. For GET the params go into the query string, and for POST they become a form-encoded
 * UTF-8 body. The WebView cookie for BuildConfig.APP_URL is sent when one exists.
 */
package com.evdatra.app

import android.webkit.CookieManager
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun NativeLiveRoomActivity.performJsonRequest(
    method: String,
    params: Map<String, String>,
    url: String
): NativeLiveRoomActivity.JsonResult? = withContext(Dispatchers.IO) {
    // Any exception, such as a malformed URL or a connect timeout, makes the whole call return
    // null instead of throwing.
    runCatching {
        var targetUrl = url
        if (method == "GET" && params.isNotEmpty()) {
            val query = params.entries.joinToString("&") { "${encode(it.key)}=${encode(it.value)}" }
            // Appends with "&" when a query already exists, so "a?x=1" plus "y=2" becomes
            // "a?x=1&y=2".
            targetUrl = if (targetUrl.contains("?")) "$targetUrl&$query" else "$targetUrl?$query"
        }
        val conn = (URL(targetUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = 9000
            readTimeout = 14000
            requestMethod = method
            doInput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-Requested-With", "LK24H-Android")
            setRequestProperty("User-Agent", "LK24H-Android/320.0")
            val cookie = CookieManager.getInstance().getCookie(BuildConfig.APP_URL)
            if (!cookie.isNullOrBlank()) setRequestProperty("Cookie", cookie)
            if (method == "POST") {
                doOutput = true
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            }
        }
        if (method == "POST") {
            val body = params.entries.joinToString("&") { "${encode(it.key)}=${encode(it.value)}" }
            // The body must be written before responseCode is read, because that read sends the
            // request.
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        }
        val status = conn.responseCode
        val text = try {
            // A status outside 200..399 reads errorStream, and falls back to inputStream when
            // errorStream is null.
            val stream = if (status in 200..399) conn.inputStream else (conn.errorStream ?: conn.inputStream)
            BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
        } catch (e: Throwable) { "" }
        // If the text is not valid JSON, the json field is null while the raw text is still
        // returned.
        NativeLiveRoomActivity.JsonResult(status, runCatching {
            JSONObject(text)
        }.getOrNull(), text)
    }.getOrNull()
}
