/*
 * Asks the server to end the session named by a cookie header and reports whether that worked. A
 * blank header returns true without sending any request. Otherwise a GET to the logout endpoint
 * counts as success only on a 2xx or 3xx status. Any exception yields false, and only the
 * exception's class name is logged.
 */
package com.evdatra.app

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL

class ServerSessionInvalidation(
    private val cookieHeader: String,
) {
    suspend operator fun invoke(): Boolean {
        if (cookieHeader.isBlank()) return true
        return try {
            val connection = URL("${AppConfig.BASE_URL}/logout.php?native_app=1").openConnection() as HttpURLConnection
            try {
            connection.requestMethod = "GET"
            // Redirects are not followed, so a 3xx is judged by its own status.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("Accept", "text/html,application/json")
            connection.setRequestProperty("Cache-Control", "no-store")
            connection.setRequestProperty("Cookie", cookieHeader)
            connection.setRequestProperty(
                "X-LK24H-App-Logout-Contract",
                "LK24H_AUTHENTICATED_LOGOUT_SESSION_TEARDOWN_CONTRACT_V1",
            )
            // Timeouts of 3000 ms keep a slow server from stalling logout for long.
            connection.connectTimeout = 3000
            connection.readTimeout = 3000
            val code = connection.responseCode
            // Drain the response body; its content is not used.
            runCatching {
                AuthSessionHandoffB34.readBounded(
                    if (code in 200..399) connection.inputStream else connection.errorStream ?: connection.inputStream
                )
            }
            code in 200..399
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            Log.w("NativeLogout", "server invalidation failed: ${e.javaClass.simpleName}")
            false
        }
    }
}
