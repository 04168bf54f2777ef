/*
 * Sends an HTTP request and wraps the status code, the raw body text and, when it parses, a JSON
 * object into a JsonResult. GET params go into the query string, POST params into a form-encoded
 * UTF-8 body, and other methods send no params. Any failure before a status code is read returns
 * null instead of throwing.
 */
package com.evdatra.app

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

internal fun NativeLivePublishActivity.requestJsonBody(method: String, params: Map<String, String>, url: String): NativeLivePublishActivity.JsonResult? {
    return try {
        // The query is joined with & when the URL already has one, so a?x=1 plus y=2 gives
        // a?x=1&y=2.
        val targetUrl = if (method == "GET" && params.isNotEmpty()) {
            val qs = params.entries.joinToString("&") { encode(it.key) + "=" + encode(it.value) }
            if (url.contains("?")) "$url&$qs" else "$url?$qs"
        } else url
        val conn = (URL(targetUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = 9000
            readTimeout = 14000
            requestMethod = method
            doInput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("X-Requested-With", "LK24H-Android")
            setRequestProperty("User-Agent", "LK24H-Android/689.0-driver-native-presence-r1")
            buildCookieHeader(targetUrl).takeIf { it.isNotBlank() }?.let { setRequestProperty("Cookie", it) }
            if (method == "POST") {
                doOutput = true
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                val body = params.entries.joinToString("&") { encode(it.key) + "=" + encode(it.value) }
                outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
        }
        val code = conn.responseCode
        // An unreadable response body still yields a result, with an empty body
        val raw = try {
            // Error statuses read errorStream and fall back to inputStream when it is null.
            val stream = if (code in 200..399) conn.inputStream else (conn.errorStream ?: conn.inputStream)
            BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
        } catch (e: Throwable) {
            ""
        }
        // A body that is not a JSON object gives a null parsed object, while the raw text is kept.
        NativeLivePublishActivity.JsonResult(code, runCatching { JSONObject(raw) }.getOrNull(), raw)
    } catch (e: Throwable) {
        null
    }
}
