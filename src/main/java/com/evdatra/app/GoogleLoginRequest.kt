/*
 * Posts a Google ID token as JSON to the server's native login endpoint and hands the parsed reply
 * to a UI handler on the main thread. A reply whose ok is 1 goes to the success handler. Any other
 * reply goes to the error toast with the server's error text. Any exception, including network
 * failure or unparsable JSON, goes to the connection-error toast.
 */
package com.evdatra.app

import android.util.Log
import java.io.BufferedOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class GoogleLoginRequest(
    private val idToken: String,
    private val activity: MainActivity,
) {
    suspend operator fun invoke() {
        try {
            val url = URL("$BASE_URL/api/login_google_native.php")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                setRequestProperty(
                    "X-LK24H-Auth-Session-Handoff",
                    "LK24H_AUTH_SESSION_HANDOFF_LOGOUT_CONTRACT_V1",
                )
                setRequestProperty(
                    "X-LK24H-One-Time-Login-Integrity",
                    "LK24H_ONE_TIME_LOGIN_TOKEN_INTEGRITY_CONTRACT_V1",
                )
                setRequestProperty(
                    "X-LK24H-Post-Body-Login",
                    "LK24H_POST_BODY_LOGIN_HANDOFF_CONTRACT_V1",
                )
                // Timeouts are in milliseconds, so connecting and reading each give up after 15
                // seconds and land in the catch block.
                connectTimeout = 15000
                readTimeout = 15000
            }
            try {
            val payload = JSONObject().apply { put("id_token", idToken) }
            BufferedOutputStream(conn.outputStream).use { it.write(payload.toString().toByteArray(Charsets.UTF_8)); it.flush() }
            val code = conn.responseCode
            // Non-2xx replies are read from the error stream, falling back to the input stream
            // when that is null.
            val body = AuthSessionHandoffB34.readBounded(
                if (code in 200..299) conn.inputStream else conn.errorStream ?: conn.inputStream
            )
            val json = JSONObject(body)
            if (json.optInt("ok") == 1) {
                withContext(Dispatchers.Main) { HandleGoogleLoginSuccess(activity, json).invoke() }
            } else {
                // A reply with no error field shows the fallback text login_failed.
                val err = json.optString("error", "login_failed")
                withContext(Dispatchers.Main) { ShowGoogleLoginError(activity, err).invoke() }
            }
            } finally {
                // Runs on success and on failure, once the connection object exists.
                conn.disconnect()
            }
        } catch (e: Exception) {
            Log.e("GoogleLoginNative", "Error", e)
            withContext(Dispatchers.Main) { ShowGoogleLoginConnectionError(activity).invoke() }
        }
    }
}
