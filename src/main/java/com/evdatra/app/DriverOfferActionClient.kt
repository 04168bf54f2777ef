/*
 * Sends a driver's accept or reject decision for a ride offer to the web backend, reusing the
 * WebView login cookie and a CSRF token read from the dashboard page. execute runs the sequence:
 * it derives a deterministic action id, marks it begun in DriverOfferActionReceiptStore, fetches
 * the CSRF token, and looks up a missing offer id from the offers list. It then POSTs the action,
 * parses the reply and, on ambiguous failures, checks the offer's server status. The paths that
 * return a Result after the begin call record either complete or fail in the receipt store under
 * that same action id.
 */
package com.evdatra.app

import android.content.Context
import android.webkit.CookieManager
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

internal class DriverOfferActionClient(context: Context) {
    /**
     * Outcome type for both the public calls and the internal steps. In fetchCsrf a successful
     * Result carries the token in message rather than user-facing text.
     */
    data class Result(
        val ok: Boolean,
        val code: String,
        val message: String,
        val jobId: Long = 0L,
        val offerId: Long = 0L,
        val actionId: String = "",
        val receiptId: String = "",
        val idempotentReplay: Boolean = false,
        val authorityState: String = "",
        val authorityReceipt: JSONObject = JSONObject()
    )

    private val appContext = context.applicationContext
    /**
     * One client serves the CSRF fetch, the offer lookup, the POST and the status check. Redirects
     * are followed, so fetchCsrf judges whatever page the dashboard URL finally reaches.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(18, TimeUnit.SECONDS)
        .writeTimeout(12, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    /**
     * Thin wrapper. With the default blank coordinationEventId, no coordination hash is sent.
     */
    suspend fun accept(jobId: Long, offerId: Long, coordinationEventId: String = ""): Result =
        execute("offer.accept", jobId, offerId, coordinationEventId)

    suspend fun reject(jobId: Long, offerId: Long, coordinationEventId: String = ""): Result =
        execute("offer.reject", jobId, offerId, coordinationEventId)

    /**
     * Runs on Dispatchers.IO because every OkHttp call here uses the blocking execute().
     */
    private suspend fun execute(action: String, jobId: Long, offerId: Long, coordinationEventId: String): Result = withContext(Dispatchers.IO) {
        // Fails only when both ids are non-positive. A job id alone leads to an offer lookup; an
        // offer id alone just omits job_id from the form. This exit comes before begin, so the
        // receipt store sees nothing.
        if (jobId <= 0L && offerId <= 0L) {
            return@withContext Result(false, "missing_offer", "Thiếu thông tin cuốc xe.")
        }
        // Hashes the ids as passed in, not the resolved offer id. For example, accept(42, 0)
        // always yields the same key even after the lookup finds offer 7, so repeats send an
        // identical action_id and X-Idempotency-Key.
        val actionId = stableActionId(action, jobId, offerId)
        DriverOfferActionReceiptStore.begin(appContext, actionId, action, jobId, offerId)

        val base = AppConfig.BASE_URL.trimEnd('/')
        val dashboardUrl = "$base/driver/dashboard.php"
        val apiUrl = "$base/driver/web_api.php"
        // Any exception from CookieManager becomes an empty string and is reported as a missing
        // session.
        val cookie = runCatching { CookieManager.getInstance().getCookie(base).orEmpty() }.getOrDefault("").trim()
        if (cookie.isBlank()) {
            return@withContext failResult(actionId, action, jobId, offerId, "session_missing", "Phiên đăng nhập tài xế đã hết. Vui lòng mở lại ứng dụng.")
        }

        val csrfResult = fetchCsrf(dashboardUrl, cookie)
        if (!csrfResult.ok) {
            return@withContext failResult(actionId, action, jobId, offerId, csrfResult.code, csrfResult.message)
        }
        // On success fetchCsrf puts the token itself in message.
        val csrf = csrfResult.message
        val resolvedOfferId = when {
            offerId > 0L -> offerId
            else -> resolveOfferId(apiUrl, cookie, csrf, jobId)
        }
        // resolveOfferId returns 0 for HTTP errors, unparsable JSON and no matching job alike. All
        // three are reported as offer_not_available and recorded with offer id 0.
        if (resolvedOfferId <= 0L) {
            return@withContext failResult(actionId, action, jobId, 0L, "offer_not_available", "Cuốc không còn khả dụng hoặc đã được tài xế khác nhận.")
        }

        val bodyBuilder = FormBody.Builder()
            .add("action", action)
            .add("csrf", csrf)
            .add("offer_id", resolvedOfferId.toString())
        if (jobId > 0L) bodyBuilder.add("job_id", jobId.toString())
        bodyBuilder.add("action_id", actionId)
            .add("device_id", CanonicalDeviceIdentity.getOrCreate(appContext))
        if (coordinationEventId.isNotBlank()) {
            // The hash field is added only when the store yields a non-blank value for the event.
            val eventHash = OfflineActionQueueStore.coordinationEntityHash(appContext, coordinationEventId)
            if (eventHash.isNotBlank()) {
                bodyBuilder.add("coordination_event_hash", eventHash)
            }
        }
        if (action == "offer.reject") bodyBuilder.add("reason", "driver_declined_from_incoming_screen")
        // The token goes in the form field and in two header names, so either server-side check
        // can find it.
        val request = Request.Builder()
            .url(apiUrl)
            .post(bodyBuilder.build())
            .header("Cookie", cookie)
            .header("X-CSRF", csrf)
            .header("X-CSRF-Token", csrf)
            .header("X-Requested-With", "XMLHttpRequest")
            .header("X-Idempotency-Key", actionId)
            .header("Accept", "application/json")
            .build()

        // Two attempts; only I/O failures are retried, with a short pause after the first.
        for (attempt in 1..2) {
            try {
                // The same built Request is reused on the second attempt.
                client.newCall(request).execute().use { response ->
                    val raw = response.body?.string().orEmpty()
                    val parsed = parseResponse(raw, response.code, action, jobId, resolvedOfferId, actionId)
                    // A non-2xx reply whose body still says ok is downgraded. For example, HTTP
                    // 500 with {"ok":true} becomes ok=false with code http_500. Failures already
                    // parsed keep their own code.
                    val normalized = if (response.isSuccessful || !parsed.ok) parsed else {
                        parsed.copy(ok = false, code = "http_${response.code}", message = "Máy chủ từ chối yêu cầu (${response.code}).")
                    }
                    // Ambiguous failures are checked against the server's offer state before giving up.
                    val recovered = if (!normalized.ok && normalized.code in setOf("offer_not_active", "request_failed", "invalid_response")) {
                        reconcileAction(apiUrl, cookie, csrf, action, jobId, resolvedOfferId, actionId) ?: normalized
                    } else normalized
                    // Returns straight out of withContext from inside use, so the response is
                    // closed and the loop ends on any parsed reply.
                    return@withContext if (recovered.ok) {
                        DriverOfferActionReceiptStore.complete(appContext, actionId, action, recovered.jobId, recovered.offerId, recovered.receiptId, recovered.idempotentReplay)
                        recovered
                    } else {
                        DriverOfferActionReceiptStore.fail(appContext, actionId, action, recovered.jobId, recovered.offerId, recovered.code)
                        recovered
                    }
                }
            } catch (_: IOException) {
                // An IOException from the call or the body read waits 350 ms after attempt 1 and
                // retries. After attempt 2 control falls through to the network_error result
                // below.
                if (attempt == 1) delay(350)
            } catch (_: Throwable) {
                // Any other exception is reported as network_error with no retry.
                return@withContext failResult(actionId, action, jobId, resolvedOfferId, "network_error", "Không kết nối được máy chủ. Vui lòng kiểm tra mạng và thử lại.")
            }
        }
        failResult(actionId, action, jobId, resolvedOfferId, "network_error", "Không kết nối được máy chủ. Vui lòng kiểm tra mạng và thử lại.")
    }

    /**
     * Loads the dashboard HTML with the session cookie. Non-2xx gives session_check_failed, a page
     * without a usable token gives session_expired, and any exception gives network_error.
     */
    private fun fetchCsrf(url: String, cookie: String): Result {
        val request = Request.Builder()
            .url(url)
            .get()
            .header("Cookie", cookie)
            .header("Accept", "text/html")
            .build()
        return runCatching {
            client.newCall(request).execute().use { response ->
                val html = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    return@use Result(false, "session_check_failed", "Không kiểm tra được phiên tài xế (${response.code}).")
                }
                val csrf = extractCsrf(html)
                if (csrf.isBlank()) {
                    Result(false, "session_expired", "Phiên đăng nhập tài xế đã hết. Vui lòng đăng nhập lại.")
                } else {
                    Result(true, "csrf_ready", csrf)
                }
            }
        }.getOrElse {
            Result(false, "network_error", "Không kết nối được máy chủ để xác minh phiên.")
        }
    }

    // Looks for the token in a csrf meta tag (either attribute order) or a "csrf": "..." pair.
    private fun extractCsrf(html: String): String {
        // The patterns are tried in order, and only the first match of each is examined. A capture
        // outside 8..256 characters (e.g. content="abc", 3 chars) moves on to the next pattern,
        // and if none qualifies the result is blank.
        val patterns = listOf(
            Regex("""<meta\s+[^>]*name=["']csrf["'][^>]*content=["']([^"']+)["']""", RegexOption.IGNORE_CASE),
            Regex("""<meta\s+[^>]*content=["']([^"']+)["'][^>]*name=["']csrf["']""", RegexOption.IGNORE_CASE),
            Regex("""["']csrf["']\s*:\s*["']([^"']+)["']""", RegexOption.IGNORE_CASE)
        )
        for (pattern in patterns) {
            val value = pattern.find(html)?.groupValues?.getOrNull(1)?.trim().orEmpty()
            if (value.length in 8..256) return value
        }
        return ""
    }

    private fun resolveOfferId(apiUrl: String, cookie: String, csrf: String, jobId: Long): Long {
        if (jobId <= 0L) return 0L
        // The token is URL-encoded because it travels in the query string here.
        val url = "$apiUrl?action=offers_list&csrf=${java.net.URLEncoder.encode(csrf, "UTF-8")}"
        val request = Request.Builder()
            .url(url)
            .get()
            .header("Cookie", cookie)
            .header("X-CSRF", csrf)
            .header("Accept", "application/json")
            .build()
        return runCatching {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use 0L
                val root = JSONObject(response.body?.string().orEmpty())
                // Accepts both a data envelope and a bare root object. The first item whose job_id
                // equals jobId supplies the offer id, which is 0 if that field is absent.
                val data = root.optJSONObject("data") ?: root
                val items = data.optJSONArray("items") ?: JSONArray()
                for (index in 0 until items.length()) {
                    val item = items.optJSONObject(index) ?: continue
                    if (item.optLong("job_id", 0L) == jobId) {
                        return@use item.optLong("offer_id", 0L)
                    }
                }
                0L
            }
        }.getOrDefault(0L)
    }

    private fun parseResponse(raw: String, httpCode: Int, action: String, fallbackJobId: Long, fallbackOfferId: Long, actionId: String): Result {
        // A non-JSON body, such as an HTML error page, yields invalid_response, which execute then
        // tries to reconcile.
        val root = runCatching { JSONObject(raw) }.getOrNull()
            ?: return Result(false, "invalid_response", "Máy chủ trả dữ liệu không hợp lệ.", fallbackJobId, fallbackOfferId, actionId)
        // "ok" takes precedence, and "success" is consulted only when "ok" is absent.
        val ok = root.optBoolean("ok", root.optBoolean("success", false))
        val data = root.optJSONObject("data") ?: JSONObject()
        // Prefers data.job_id, then root.job_id, then the fallback. A present but non-positive
        // value, e.g. data {"job_id":0}, is also replaced by the fallback.
        val jobId = data.optLong("job_id", root.optLong("job_id", fallbackJobId)).takeIf { it > 0L } ?: fallbackJobId
        val offerId = data.optLong("offer_id", root.optLong("offer_id", fallbackOfferId)).takeIf { it > 0L } ?: fallbackOfferId
        if (ok) {
            // The receipt may sit under either key, in data or at the root. The first object found
            // wins, and an empty object stands for none.
            val authority = data.optJSONObject("action_authority_receipt")
                ?: data.optJSONObject("action_receipt")
                ?: root.optJSONObject("action_authority_receipt")
                ?: root.optJSONObject("action_receipt")
                ?: JSONObject()
            // Only non-empty receipts are stored locally.
            if (authority.length() > 0) EventActionAuthorityStoreR615A2.recordLocalReceipt(appContext, authority)
            // A receipt without a state defaults to ACCEPTED or REJECTED by action. Upper-casing
            // with Locale.ROOT keeps the result independent of the device language.
            val state = authority.optString("state", if (action == "offer.accept") "ACCEPTED" else "REJECTED").uppercase(Locale.ROOT)
            return Result(
                ok = true,
                code = if (action == "offer.accept") "accepted" else "rejected",
                message = if (action == "offer.accept") "Đã nhận cuốc." else "Đã từ chối cuốc.",
                jobId = jobId,
                offerId = offerId,
                actionId = actionId,
                receiptId = authority.optString("receipt_id").ifBlank { stableReceiptId(action, jobId, offerId) },
                idempotentReplay = authority.optBoolean("idempotent_replay", data.optBoolean("idempotent_replay", false)),
                authorityState = state,
                authorityReceipt = authority
            )
        }
        // Error code precedence is root.error, then root.code, then data.error, else
        // request_failed.
        val code = when {
            root.optString("error").isNotBlank() -> root.optString("error")
            root.optString("code").isNotBlank() -> root.optString("code")
            data.optString("error").isNotBlank() -> data.optString("error")
            else -> "request_failed"
        }
        // The first non-blank server message is shown; only when all four are blank is a local
        // message picked from the code.
        val serverMessage = listOf(root.optString("message"), root.optString("msg"), data.optString("message"), data.optString("msg"))
            .firstOrNull { it.isNotBlank() }
            .orEmpty()
        return Result(false, code, serverMessage.ifBlank { friendlyError(code, httpCode) }, jobId, offerId, actionId)
    }

    // Asks the server for the offer's current status; a status matching the action counts as success.
    private fun reconcileAction(apiUrl: String, cookie: String, csrf: String, action: String, jobId: Long, offerId: Long, actionId: String): Result? {
        // Without an offer id there is nothing to query, and execute keeps its original failure.
        if (offerId <= 0L) return null
        val url = "$apiUrl?action=offer_detail&offer_id=$offerId&csrf=${java.net.URLEncoder.encode(csrf, "UTF-8")}"
        val request = Request.Builder().url(url).get().header("Cookie", cookie).header("X-CSRF", csrf).header("Accept", "application/json").build()
        return runCatching {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use null
                val root = JSONObject(response.body?.string().orEmpty())
                // Requires an explicit "ok": true, unlike parseResponse, which also accepts
                // "success".
                if (!root.optBoolean("ok", false)) return@use null
                val data = root.optJSONObject("data") ?: return@use null
                val offer = data.optJSONObject("offer") ?: return@use null
                val job = data.optJSONObject("job") ?: JSONObject()
                val status = offer.optString("status").uppercase(Locale.ROOT)
                // The job id comes from offer.job_id, then job.id, then the caller's value, and
                // non-positive results fall back to the caller's id.
                val recoveredJobId = offer.optLong("job_id", job.optLong("id", jobId)).takeIf { it > 0L } ?: jobId
                val recoveredOfferId = offer.optLong("offer_id", offerId).takeIf { it > 0L } ?: offerId
                // A reject is confirmed by status DECLINED, not REJECTED. Any other status returns
                // null, so a pending or expired offer leaves the failure unchanged.
                val matches = (action == "offer.accept" && status == "ACCEPTED") || (action == "offer.reject" && status == "DECLINED")
                if (!matches) return@use null
                // A recovered result is marked as a replay and gets a locally derived receipt id.
                // It carries no authority receipt or authority state.
                Result(
                    ok = true,
                    code = if (action == "offer.accept") "accepted" else "rejected",
                    message = if (action == "offer.accept") "Đã nhận cuốc." else "Đã từ chối cuốc.",
                    jobId = recoveredJobId,
                    offerId = recoveredOfferId,
                    actionId = actionId,
                    receiptId = stableReceiptId(action, recoveredJobId, recoveredOfferId),
                    idempotentReplay = true
                )
            }
        }.getOrNull()
    }

    /**
     * Records the failure code in the receipt store before returning. The message is returned but
     * not stored.
     */
    private fun failResult(actionId: String, action: String, jobId: Long, offerId: Long, code: String, message: String): Result {
        DriverOfferActionReceiptStore.fail(appContext, actionId, action, jobId, offerId, code)
        return Result(false, code, message, jobId, offerId, actionId)
    }

    /**
     * Keeps 48 of the 64 hex characters of the digest.
     */
    private fun stableActionId(action: String, jobId: Long, offerId: Long): String {
        val source = "lk24h_driver_offer_action_v1|$action|$jobId|$offerId"
        return "act_${sha256(source).take(48)}"
    }

    private fun stableReceiptId(action: String, jobId: Long, offerId: Long): String {
        // Uses a different prefix from stableActionId, so a receipt id never equals the action id
        // for the same inputs.
        val source = "lk24h_driver_offer_receipt_v1|$action|$jobId|$offerId"
        return "rcpt_${sha256(source).take(48)}"
    }

    /**
     * Each byte is formatted as two lowercase hex digits, negative bytes included, giving 64
     * characters.
     */
    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /**
     * Used only when the server sent no message. Codes are compared in lowercase, so JOB_TAKEN
     * matches job_taken. An unknown code shows the HTTP status only when it lies in 400..599.
     */
    private fun friendlyError(code: String, httpCode: Int): String {
        return when (code.lowercase(Locale.ROOT)) {
            "unauthenticated" -> "Phiên đăng nhập đã hết. Vui lòng đăng nhập lại."
            "activation_required" -> "Tài khoản tài xế cần được kích hoạt trước khi nhận cuốc."
            "csrf_invalid" -> "Phiên đăng nhập đã hết. Vui lòng đăng nhập lại."
            "invalid_offer" -> "Cuốc không còn khả dụng hoặc đã được tài xế khác nhận."
            "csrf" -> "Phiên đăng nhập đã hết. Vui lòng đăng nhập lại."
            "offer_not_active" -> "Cuốc không còn khả dụng hoặc đã được tài xế khác nhận."
            "csrf_failed" -> "Phiên đăng nhập đã hết. Vui lòng đăng nhập lại."
            "job_not_available" -> "Cuốc không còn khả dụng hoặc đã được tài xế khác nhận."
            "active_vehicle_required" -> "Bạn cần chọn xe đang hoạt động trước khi nhận cuốc."
            "job_taken" -> "Cuốc không còn khả dụng hoặc đã được tài xế khác nhận."
            "driver_locked" -> "Tài khoản tài xế đang bị khóa."
            "offer_expired" -> "Cuốc không còn khả dụng hoặc đã được tài xế khác nhận."
            else -> if (httpCode in 400..599) "Không xử lý được yêu cầu (mã $httpCode)." else "Không xử lý được yêu cầu."
        }
    }
}
