/*
 * Sends a Zalo OAuth code and its code verifier to the backend as a JSON POST and acts on the JSON
 * reply. The blocking network I/O runs on whatever context the caller uses, and only the UI steps
 * switch to the main dispatcher. A reply whose ok field is 1 goes to handleSocialLoginResponseR14
 * tagged "Zalo". Any other reply shows a toast with the server's error text. Connection, I/O and
 * parse failures are logged and end in a generic connection-error toast.
 */
package com.evdatra.app

import android.util.Log
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.BufferedOutputStream
import java.net.HttpURLConnection
import java.net.URL

suspend fun MainActivity.postZaloLoginToBackend(
    oauthCode: String,
    codeVerifier: String
) {
    try {
        val url = URL(BASE_URL + "/api/login_zalo_native.php")
        val conn =
            url.openConnection() as HttpURLConnection
        // The inner try/finally disconnects the connection on every path, including exceptions
        // that the outer catch then handles.
        try {

        conn.requestMethod =
            "POST"

        conn.doOutput =
            true

        conn.setRequestProperty(
            "Content-Type",
            "application/json; charset=utf-8"
        )

        conn.setRequestProperty(
            "Accept",
            "application/json"
        )

        /* Transport auth-session handoff header */
        conn.setRequestProperty(
            "X-LK24H-Auth-Session-Handoff",
            "LK24H_AUTH_SESSION_HANDOFF_LOGOUT_CONTRACT_V1"
        )

        // One-time login token integrity handoff marker
        conn.setRequestProperty(
            "X-LK24H-One-Time-Login-Integrity",
            "LK24H_ONE_TIME_LOGIN_TOKEN_INTEGRITY_CONTRACT_V1"
        )

        // Post-body login handoff marker for native social login.
        conn.setRequestProperty(
            "X-LK24H-Post-Body-Login",
            "LK24H_POST_BODY_LOGIN_HANDOFF_CONTRACT_V1"
        )

        // Both timeouts are 15 seconds, so a stalled connect or read throws and lands in the outer
        // catch.
        conn.connectTimeout =
            15000

        conn.readTimeout =
            15000

        val body =
            JSONObject().apply {

                put(
                    "oauth_code",
                    oauthCode
                )

                put(
                    "code_verifier",
                    codeVerifier
                )
            }

        BufferedOutputStream(
            conn.outputStream
        ).use {

            it.write(
                body.toString()
                    .toByteArray(
                        Charsets.UTF_8
                    )
            )

            it.flush()
        }

        val code =
            conn.responseCode

        // A non-2xx status is read from errorStream so the server's JSON error body is still
        // parsed; if errorStream is null, inputStream is used.
        val input = if (code in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
        val resText = AuthSessionHandoffB34.readBounded(input)

        // A body that is not valid JSON throws here and reaches the generic error path, not the
        // server-rejection toast.
        val json = JSONObject(resText)

        // optInt returns 0 when ok is missing or not a number, so such replies fall into the
        // rejection branch.
        if (
            json.optInt("ok") == 1
        ) {

            withContext(
                Dispatchers.Main
            ) {

                handleSocialLoginResponseR14(
                    "Zalo",
                    json
                )
            }

        } else {
            // Falls back to "login_failed" when the reply has no error field.
            val err = json.optString("error", "login_failed")

            withContext(
                Dispatchers.Main
            ) {

                Toast.makeText(
                    this@postZaloLoginToBackend,
                    "Server Zalo native từ chối: $err",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        } finally {
            conn.disconnect()
        }

    } catch (e: Exception) {

        Log.e(
            "ZaloLoginNative",
            "Error",
            e
        )

        withContext(
            Dispatchers.Main
        ) {

            Toast.makeText(
                this@postZaloLoginToBackend,
                "Lỗi kết nối server (Zalo)",
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
