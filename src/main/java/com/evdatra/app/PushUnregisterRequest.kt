/*
 * Asks the backend to drop this device's push registration by posting a small JSON body, then logs
 * the HTTP status and response text. Every failure is caught and logged rather than thrown, so
 * callers get no result. The network I/O blocks, so this must run off the Android main thread.
 */
package com.evdatra.app

import android.util.Log

import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

fun sendPushUnregister(deviceId: String?, token: String?) {
    try {
        val unregisterUrl = URL("${BuildConfig.BACKEND_URL}/api/push_unregister.php")
        val unregConn = (unregisterUrl.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connectTimeout = 15000
            readTimeout = 15000
        }

        val payload = JSONObject().apply {
            put("platform", "android")
            // Null or blank values are left out rather than sent as empty strings, so with both
            // missing the body carries only the platform.
            if (!deviceId.isNullOrBlank()) put("device_id", deviceId)
            if (!token.isNullOrBlank()) put("token", token)
        }

        try {
            BufferedOutputStream(unregConn.outputStream).use { os ->
                os.write(payload.toString().toByteArray(Charsets.UTF_8))
                os.flush()
            }

            val code = unregConn.responseCode
            val resp = try {
                // For a non-2xx status the error stream is read; if it is null, inputStream throws
                // for error codes, and the catch turns that into an empty body.
                val stream = if (code in 200..299) unregConn.inputStream else (unregConn.errorStream ?: unregConn.inputStream)
                BufferedReader(InputStreamReader(stream)).use { it.readText() }
            } catch (_: Exception) {
                ""
            }
            Log.d("PushUnregister", "HTTP $code, body=$resp")
        } finally {
            // disconnect runs in finally so the connection is freed even when writing or reading
            // fails.
            unregConn.disconnect()
        }
    } catch (e: Exception) {
        Log.e("PushUnregister", "Lỗi call /api/push_unregister.php", e)
    }
}
