/*
 * Sends accept or reject requests for an incoming call to the server's call API, authenticated
 * with the WebView session cookie, and turns each JSON reply into a Result. execute builds a form
 * with a deterministic action id, which is also sent as the idempotency key, plus an optional
 * coordination hash, then posts it once. A success reply records its authority receipt locally
 * and, for accepts, resolves a call URL. Some conflict errors trigger a follow-up status query
 * through reconcile, so a call already handled elsewhere is reported as terminal instead of as a
 * plain failure.
 */
package com.evdatra.app

import android.content.Context
import android.webkit.CookieManager
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Asks the call endpoint to authorise accepting or rejecting an incoming call.
 */
class CallActionAuthorityClientR615A2(context: Context) {
    /**
     * On success, code is the lowercased final state and state is its uppercase form; terminal is
     * true only for success or for a call handled elsewhere.
     */
    data class Result(
        val ok: Boolean,
        val code: String,
        val message: String,
        val state: String = "",
        val terminal: Boolean = false,
        val receipt: JSONObject = JSONObject(),
        val callUrl: String = ""
    )

    private val app = context.applicationContext
    /**
     * Redirects are not followed, so a redirect reply is parsed as whatever body it carries,
     * together with its HTTP code.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()

    suspend fun accept(callId: Long, roomKey: String, inboxEventId: String): Result =
        execute("call_accept", "ACCEPTED", callId, roomKey, inboxEventId)

    suspend fun reject(callId: Long, roomKey: String, inboxEventId: String): Result =
        execute("call_reject", "REJECTED", callId, roomKey, inboxEventId)

    /**
     * Runs on the IO dispatcher because both HTTP calls block.
     */
    private suspend fun execute(action: String, desiredState: String, callId: Long, roomKey: String, inboxEventId: String): Result = withContext(Dispatchers.IO) {
        // Either identifier is enough: callId 0 with roomKey "r1" proceeds and sends an empty
        // call_id.
        if (callId <= 0L && roomKey.isBlank()) return@withContext Result(false, "missing_call", "Thiếu thông tin cuộc gọi.")
        val base = AppConfig.BASE_URL.trimEnd(*charArrayOf())
        // A failure to read the cookie store is treated like having no cookie, and the request is
        // then refused as session_missing.
        val cookie = runCatching { CookieManager.getInstance().getCookie(base) }.getOrNull().orEmpty().trim()
        if (cookie.isBlank()) return@withContext Result(false, "session_missing", "Phiên đăng nhập đã hết. Vui lòng mở lại ứng dụng.")
        // The id depends only on action, callId and room key, so repeating the same accept reuses
        // the same id.
        val actionId = stableActionId(action, callId, roomKey)
        // The hash is added to the form only when an inbox event id was given.
        val eventHash = inboxEventId.takeIf { it.isNotBlank() }?.let { OfflineActionQueueStore.coordinationEntityHash(app, it) }.orEmpty()
        val form = FormBody.Builder()
            .add("action", action)
            .add("call_id", if (callId > 0L) callId.toString() else "")
            .add("room_key", roomKey.take(191))
            .add("device_id", CanonicalDeviceIdentity.getOrCreate(app))
            .add("action_id", actionId)
            .apply { if (eventHash.isNotBlank()) add("coordination_event_hash", eventHash) }
            .build()
        val request = Request.Builder()
            .url("$base/api/apicall.php")
            .post(form)
            .header("Cookie", cookie)
            .header("Accept", "application/json")
            .header("X-Idempotency-Key", actionId)
            .header("X-LK24H-App-Version", "689")
            .build()
        // The body is cut to 65536 characters before parsing; any transport exception yields
        // network_error.
        val json = runCatching {
            http.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty().take(65536)
                // An unparsable body still yields an object carrying the HTTP code
                runCatching { JSONObject(raw) }.getOrDefault(JSONObject()).put("http_code", response.code)
            }
        }.getOrNull() ?: return@withContext Result(false, "network_error", "")
        val ok = json.optBoolean("", false)
        val receipt = json.optJSONObject("action_authority_receipt") ?: JSONObject()
        if (ok) {
            // Prefers the receipt's state, then the top-level state, then the requested one, so a
            // reply with neither gives ACCEPTED for accept.
            val state = receipt.optString("state", json.optString("state", desiredState)).uppercase(Locale.ROOT)
            // An empty receipt is not stored.
            if (receipt.length() > 0) EventActionAuthorityStoreR615A2.recordLocalReceipt(app, receipt)
            // Only accepts resolve a call URL, falling back to the local room key when the reply's
            // room_key is blank.
            val callUrl = if (action == "call_accept") {
                CallConnectionPolicyR686.authoritativeUrl(
                    base,
                    json.optString("call_url"),
                    json.optString("room_key", roomKey).ifBlank { roomKey }
                ).orEmpty()
            } else ""
            return@withContext Result(
                true,
                state.lowercase(Locale.ROOT),
                if (state == "ACCEPTED") "" else "Đã từ chối cuộc gọi.",
                state,
                true,
                receipt,
                callUrl
            )
        }
        var authoritative = ""
        // Only these three errors trigger the extra status request; other failures skip it.
        when (json.optString("error")) {
            "handled_by_other_tab", "state_version_conflict", "call_already_ended" -> authoritative = reconcile(callId, roomKey, cookie)
        }
        // A reconciled ACCEPTED or REJECTED, if listed by the contract, is reported as terminal
        // even though this request failed.
        if (EventActionAuthorityContractR615A2.STATES.contains(authoritative)) {
            return@withContext Result(false, "handled_by_other_device", "Cuộc gọi đã được xử lý trên thiết bị khác.", authoritative, true)
        }
        val code = json.optString("error", "request_failed")
        // http_code comes from the parse step, so a missing value maps to 0 and gets the generic
        // retry message.
        Result(false, code, friendly(code, json.optInt("http_code", 0)))
    }

    /**
     * Queries call_status and maps the server wording to two states, for example "declined" to
     * REJECTED and "in_call" to ACCEPTED; unknown states, parse errors or network errors return an
     * empty string.
     */
    private fun reconcile(callId: Long, roomKey: String, cookie: String): String {
        val form = FormBody.Builder().add("action", "call_status").add("call_id", if (callId > 0L) callId.toString() else "").add("room_key", roomKey.take(191)).build()
        val request = Request.Builder().url(AppConfig.BASE_URL.trimEnd(*charArrayOf()) + "/api/apicall.php").post(form).header("Cookie", cookie).header("Accept", "application/json").build()
        return runCatching {
            http.newCall(request).execute().use { response ->
                val json = JSONObject(response.body?.string().orEmpty())
                val state = json.optString("state", json.optString("status")).lowercase(Locale.ROOT)
                when (state) {
                    "accepted", "connected", "answered", "in_call" -> "ACCEPTED"
                    "missed", "timeout", "rejected", "declined", "ended", "cancelled" -> "REJECTED"
                    else -> ""
                }
            }
        }.getOrDefault("")
    }

    /**
     * Known error codes get fixed messages; unknown codes get a retry hint unless the HTTP code is
     * 500 to 599.
     */
    private fun friendly(error: String, httpCode: Int): String = when (error) {
        "unauthorized" -> "Phiên đăng nhập đã hết."
        "callee_only" -> "Tài khoản này không phải người nhận cuộc gọi."
        "call_not_found" -> ""
        "handled_by_other_tab" -> "Cuộc gọi đã được xử lý trên thiết bị khác."
        else -> if (httpCode in 500..599) "" else "Không thể xử lý cuộc gọi. Vui lòng thử lại."
    }

    /**
     * Hashes the string action|callId|roomKey, for example "call_accept|42|" when the room key is
     * blank, and keeps the first 48 characters.
     */
    private fun stableActionId(action: String, callId: Long, roomKey: String): String = sha256("$action|$callId|${roomKey.take(191)}").take(48)
    private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "".format(it) }
}
