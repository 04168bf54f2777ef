/*
 * Sends a Google ID token as JSON to the portal's native login endpoint and passes the result to
 * MainActivity UI handlers. The blocking HTTP work runs in the caller's coroutine context, and
 * only the UI callbacks switch to Dispatchers.Main. A reply with ok equal to 1 opens the returned
 * login URL. Any other reply shows the server's error. Any exception is logged and reported as a
 * generic failure.
 */
package com.evdatra.app

import android.util.Log
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

private suspend fun MainActivity.loginToBackendWithGoogle(idToken: String) {
    try {
        val url = URL("https://portal.example/api/login_google_native.php")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connectTimeout = 15000
            // A connect or read timeout throws, which lands in the outer catch as a generic
            // failure.
            readTimeout = 15000
        }

        // The inner try makes sure the connection is disconnected on every path, while exceptions
        // still reach the outer catch.
        try {
        val body = JSONObject().apply {
            put("id_token", idToken)
        }

        BufferedOutputStream(conn.outputStream).use { os ->
            os.write(body.toString().toByteArray(Charsets.UTF_8))
            os.flush()
        }

        val code = conn.responseCode
        // Non-2xx responses are read from the error stream when the server provides one
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream ?: conn.inputStream
        val responseText = BufferedReader(InputStreamReader(stream)).use { reader ->
            reader.readText()
        }

        // A body that is not JSON throws JSONException and ends in the generic failure path.
        val json = JSONObject(responseText)
        // A missing or non-numeric "ok" reads as 0 and counts as failure.
        if (json.optInt("ok", 0) == 1) {
            // A missing login_url is passed on as an empty string.
            val loginUrl = json.optString("login_url", "")
            withContext(Dispatchers.Main) {
                openGoogleLoginUrl(loginUrl)
            }
        } else {
            val err = json.optString("error", "login_failed")
            withContext(Dispatchers.Main) {
                showGoogleLoginError(err)
            }
        }

        } finally {
            conn.disconnect()
        }
    } catch (e: Exception) {
        Log.e("GoogleLoginNative", "Error", e)
        withContext(Dispatchers.Main) {
            showGoogleLoginFailed()
        }
    }
}
