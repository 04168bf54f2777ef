/*
 * Sends an accept or reject decision for a store order to the backend, using the cookie the
 * WebView already holds for the base URL. `accept` and `reject` both go through `updateStatus`,
 * which checks the ids and reads the cookie. It then calls `fetchCsrf` to load the store orders
 * page and pull a token from it with `extractCsrf`. After that it posts the JSON status change,
 * and `parseResponse` and `friendlyError` turn the reply into a `Result`. Nothing is shared
 * between calls except the single `OkHttpClient`, so each action fetches a fresh token.
 */
package com.evdatra.app

import android.content.Context
import android.webkit.CookieManager
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Accepts or rejects a store order directly, reusing the store's web session cookie and the
 * CSRF token read from the store orders page.
 */
class StoreOrderActionClientR676(context: Context) {
    /**
     * Only the application context is kept, so this client holds no reference to an Activity.
     */
    private val appContext = context.applicationContext
    /**
     * One client per instance is reused for both the token page request and the status post.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(12, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    /**
     * A `Result` from `fetchCsrf` reuses this shape and carries the token in `message` when `ok`
     * is true.
     */
    data class Result(
        val ok: Boolean,
        val code: String,
        val message: String,
        val orderId: Long,
        val status: String = "",
        val idempotent: Boolean = false,
    )

    suspend fun accept(orderId: Long, storeId: Long): Result =
        updateStatus(orderId, storeId, "accepted")

    suspend fun reject(orderId: Long, storeId: Long): Result =
        updateStatus(orderId, storeId, "cancelled")

    /**
     * The work runs on `Dispatchers.IO` because `fetchCsrf` and the post use OkHttp's blocking
     * `execute`.
     */
    private suspend fun updateStatus(orderId: Long, storeId: Long, targetStatus: String): Result =
        withContext(Dispatchers.IO) {
            if (orderId <= 0L) {
                return@withContext Result(false, "missing_order", "Thiếu mã đơn hàng.", orderId)
            }
            if (storeId <= 0L) {
                return@withContext Result(false, "missing_store", "Thiếu thông tin cửa hàng của đơn.", orderId)
            }

            val base = AppConfig.BASE_URL.trimEnd('/')
            // If `getCookie` throws, `runCatching` turns that into an empty string, so the caller
            // gets `session_missing` rather than a crash.
            val cookie = runCatching { CookieManager.getInstance().getCookie(base) }
                .getOrNull()
                ?.trim()
                .orEmpty()
            if (cookie.isBlank()) {
                return@withContext Result(
                    false,
                    "session_missing",
                    "Phiên đăng nhập cửa hàng đã hết. Vui lòng mở lại Yoren.",
                    orderId,
                )
            }

            // `orderId` is passed to the page URL only as the store id, and the token request is
            // made before every update.
            fetchCsrf(
                pageUrl = "$base/store_orders.php?id=$storeId",
                cookie = cookie,
            ).let { csrfResult ->
                if (!csrfResult.ok) {
                    // Failures from `fetchCsrf` carry order id 0, so they are rebuilt here with
                    // the real order id.
                    return@withContext Result(false, csrfResult.code, csrfResult.message, orderId)
                }

                val payload = JSONObject()
                    .put("order_id", orderId)
                    .put("status", targetStatus)
                    .put("source", "android_r676_incoming_order")
                    .put("device_id", CanonicalDeviceIdentity.getOrCreate(appContext))

                val request = Request.Builder()
                    .url("$base/api/order_update_status.php")
                    .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .header("Cookie", cookie)
                    .header("X-CSRF-Token", csrfResult.message)
                    .header("X-Requested-With", "XMLHttpRequest")
                    .header("X-LK24H-App-Version", "689")
                    .header("Accept", "application/json")
                    .build()

                // Two attempts on I/O failure, with a short pause after the first one.
                var lastError: IOException? = null
                // If the first attempt throws `IOException`, the code waits 350 ms and tries once
                // more. A second `IOException` leaves the loop and falls through to the generic
                // `network_error` result below it. Any other throwable returns `network_error` at
                // once, with no retry.
                repeat(2) { attempt ->
                    try {
                        // Every HTTP status, 4xx and 5xx included, is returned through
                        // `parseResponse` and never retried. Returning inside `use` still closes
                        // the response.
                        client.newCall(request).execute().use { response ->
                            return@withContext parseResponse(response.body?.string().orEmpty(), response.code, orderId, targetStatus)
                        }
                    } catch (e: IOException) {
                        lastError = e
                        if (attempt == 0) delay(350)
                    } catch (e: Throwable) {
                        return@withContext Result(
                            false,
                            "network_error",
                            "Không kết nối được máy chủ. Vui lòng kiểm tra mạng và thử lại.",
                            orderId,
                        )
                    }
                }
                Result(
                    false,
                    "network_error",
                    "Không kết nối được máy chủ. Vui lòng kiểm tra mạng và thử lại.",
                    orderId,
                )
            }
        }

    /**
     * This call blocks, so it depends on the caller already being on the IO dispatcher.
     */
    private fun fetchCsrf(pageUrl: String, cookie: String): Result {
        val request = Request.Builder()
            .url(pageUrl)
            .get()
            .header("Cookie", cookie)
            .header("Accept", "text/html,application/xhtml+xml")
            .build()
        return try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    return Result(false, "session_check_failed", "Không kiểm tra được phiên cửa hàng (${response.code}).", 0L)
                }
                val html = response.body?.string().orEmpty()
                val token = extractCsrf(html)
                // A successful page with no usable token is treated as an expired session or lost
                // permission.
                if (token.isBlank()) {
                    Result(false, "session_expired", "Phiên cửa hàng đã hết hoặc bạn không còn quyền xử lý đơn.", 0L)
                } else {
                    Result(true, "csrf_ready", token, 0L)
                }
            }
        } catch (e: Throwable) {
            Result(false, "network_error", "Không kết nối được máy chủ để xác minh phiên cửa hàng.", 0L)
        }
    }

    /**
     * Two patterns cover a `csrf-token` meta tag written with `name` before `content` or the other
     * way round. A match is used only if its trimmed length is between 8 and 256. For example, a
     * 5-character value is skipped and the next pattern is tried. If neither pattern yields a
     * token of valid length, the result is an empty string.
     */
    private fun extractCsrf(html: String): String {
        val patterns = listOf(
            Regex("<meta\\s+[^>]*name=[\\\"']csrf-token[\\\"'][^>]*content=[\\\"']([^\\\"']+)[\\\"']", RegexOption.IGNORE_CASE),
            Regex("<meta\\s+[^>]*content=[\\\"']([^\\\"']+)[\\\"'][^>]*name=[\\\"']csrf-token[\\\"']", RegexOption.IGNORE_CASE),
        )
        for (pattern in patterns) {
            val token = pattern.find(html)?.groupValues?.getOrNull(1)?.trim().orEmpty()
            if (token.length in 8..256) return token
        }
        return ""
    }

    private fun parseResponse(raw: String, httpCode: Int, orderId: Long, requestedStatus: String): Result {
        // A body that is not a JSON object, such as an HTML error page, becomes
        // `invalid_response`.
        val json = runCatching { JSONObject(raw) }.getOrNull()
            ?: return Result(false, "invalid_response", "Máy chủ trả dữ liệu không hợp lệ.", orderId)
        // The `success` field is read first. If it is absent, `ok` is used instead, and if both
        // are absent the result is false.
        val ok = json.optBoolean("success", json.optBoolean("ok", false))
        // The status defaults to the requested one. For example,
        // `{"success":true,"status":"Cancelled"}` with HTTP 200 gives status `cancelled` and code
        // `rejected`. Any other status gives `accepted`.
        val status = json.optString("status", requestedStatus).lowercase(Locale.ROOT)
        if (ok && httpCode in 200..299) {
            return Result(
                ok = true,
                code = if (status == "cancelled") "rejected" else "accepted",
                message = if (status == "cancelled") "Đã từ chối đơn." else "Đã nhận đơn.",
                orderId = orderId,
                status = status,
                idempotent = json.optBoolean("idempotent", json.optBoolean("idempotent_replay", false)),
            )
        }

        // The error code is taken from `error`, then `code`, then falls back to `request_failed`.
        // The message is taken from `message`, then `msg`, then a text built from that code.
        val code = json.optString("error").ifBlank { json.optString("code") }.ifBlank { "request_failed" }
        val message = json.optString("message").ifBlank { json.optString("msg") }.ifBlank { friendlyError(code, httpCode) }
        return Result(false, code, message, orderId, status = status)
    }

    /**
     * Matching ignores case. For an unknown code, the HTTP status is included in the message only
     * when it is between 400 and 599. For example, `request_failed` with HTTP 502 produces a
     * message that mentions 502.
     */
    private fun friendlyError(code: String, httpCode: Int): String = when (code.lowercase(Locale.ROOT)) {
        "unauthenticated", "session_missing", "session_expired", "bad_csrf" ->
            "Phiên đăng nhập đã hết. Vui lòng mở lại Yoren."
        "forbidden", "only_cancel_allowed" ->
            "Tài khoản hiện tại không có quyền xử lý đơn này."
        "order_not_found" ->
            "Đơn hàng không còn tồn tại."
        "invalid_order_transition", "cannot_cancel_now" ->
            "Đơn đã được xử lý ở trạng thái khác. Hãy mở chi tiết để xem trạng thái mới nhất."
        "insufficient_stock" ->
            "Không thể cập nhật đơn vì tồn kho không đủ theo trạng thái hiện tại."
        else -> if (httpCode in 400..599) {
            "Không xử lý được đơn hàng (mã ${httpCode})."
        } else {
            "Không xử lý được đơn hàng."
        }
    }
}
