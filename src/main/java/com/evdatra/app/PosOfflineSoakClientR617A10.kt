/*
 * Runs an upload-then-evaluate exchange with the soak endpoint on the IO dispatcher. Queued local
 * evidence events are posted first and acknowledged locally only when the server's reply accounts
 * for every event; an evaluate request then fetches a report and a signed receipt. Each request
 * first GETs a challenge with the WebView session cookie, then POSTs a payload whose line-joined
 * fields are signed with the device key. The evaluate reply is used only after verifyReceipt
 * checks hashes, the RSA signature, pinning to a stored lease and agreement between signed and
 * unsigned fields. Most failures come back as Result values carrying an error code.
 */
package com.evdatra.app

import android.content.Context
import android.util.Base64
import android.webkit.CookieManager
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class PosOfflineSoakClientR617A10(context: Context) {
    /**
     * The application context is kept rather than the caller's, so the client holds no reference
     * to an activity.
     */
    private val app = context.applicationContext
    /**
     * Redirects are off, so a 3xx reply is parsed as-is by execute; an HTML or empty body then
     * yields invalid_server_json instead of a silent hop to another URL.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()

    /**
     * On failure, code holds the error code. On success, it holds the verified state. response
     * carries the raw server JSON when one exists.
     */
    data class Result(
        val ok: Boolean,
        val code: String,
        val message: String,
        val response: JSONObject = JSONObject()
    )

    suspend fun uploadAndEvaluate(storeId: Long, salePointId: Long): Result = withContext(Dispatchers.IO) {
        // The contract guard runs before any local state is touched, so a failing contract never
        // starts a session or reads the device key.
        if (!PosOfflineSoakContractR617A10.safeClientState()) {
            return@withContext Result(false, "A10_CONTRACT_NOT_SAFE", "A10 đang fail-closed.")
        }
        // Only the store ID is validated here; a negative sale point is clamped to 0 later in
        // getChallenge.
        if (storeId <= 0L) return@withContext Result(false, "INVALID_STORE", "Store ID không hợp lệ.")
        // The session is begun before the key read, so it is recorded even when the descriptor
        // lookup below fails.
        PosOfflineSoakEvidenceR617A10.beginProcessSession(app)
        val descriptor = runCatching { PosOfflineDeviceKeyStoreR617A2.descriptor(app) }
            .getOrElse { return@withContext Result(false, "DEVICE_KEY_ERROR", "Không đọc được khóa thiết bị.") }
        val pendingEvents = PosOfflineSoakEvidenceR617A10.pending(app)
        // An empty queue skips the upload round trip entirely and goes straight to evaluation.
        if (pendingEvents.length() > 0) {
            val eventResponse = submit(storeId, salePointId, descriptor.installationId, "events", pendingEvents)
            // A missing flag defaults to false, so any reply without it, including error bodies
            // from execute, is treated as a failure.
            if (!eventResponse.optBoolean("", false)) {
                return@withContext failure(eventResponse, "Không gửi được soak evidence A10.")
            }
            // Both counts default to -1, so a missing field makes the sum fall short. With 10
            // pending events, inserted 7 and duplicate 3 give 10 and pass; a missing duplicate
            // gives 7 + -1 = 6 and is rejected.
            val acceptedCount = eventResponse.optInt("inserted", -1) + eventResponse.optInt("duplicate", -1)
            // The three safety flags default to true, so their absence counts as a violation, not
            // as a pass.
            if (eventResponse.optString("state") != "SOAK_EVENTS_ACCEPTED" ||
                acceptedCount != pendingEvents.length() ||
                eventResponse.optBoolean("promotion_auto", true) ||
                eventResponse.optBoolean("production_business_write", true) ||
                eventResponse.optBoolean("payment_offline", true)
            ) {
                // Returning without acknowledging leaves the batch queued, so the same events are
                // sent again on the next call.
                return@withContext Result(
                    false,
                    "A10_EVENT_ACK_INVALID",
                    "Server chưa xác nhận đầy đủ batch evidence; queue cục bộ được giữ nguyên.",
                    eventResponse
                )
            }
            // Runs only after a full acknowledgement, and receives exactly the batch that was
            // sent, not a fresh read of the queue.
            PosOfflineSoakEvidenceR617A10.acknowledgeUploaded(app, pendingEvents)
        }
        // Evaluation is a separate signed request with its own challenge; it carries no events.
        val response = submit(storeId, salePointId, descriptor.installationId, "evaluate", null)
        if (!response.optBoolean("", false)) {
            return@withContext failure(response, "Không đánh giá được soak gate A10.")
        }
        // The exception message from verifyReceipt becomes the result code after sanitize, e.g.
        // A10_RECEIPT_HASH_MISMATCH.
        val verified = runCatching { verifyReceipt(response, descriptor.installationId) }.getOrElse {
            return@withContext Result(
                false,
                sanitize(it.message ?: "A10_RECEIPT_VERIFY_FAILED"),
                "A10 nhận report nhưng chữ ký/receipt không xác minh được.",
                response
            )
        }
        // The counters come from the unsigned report. verifyReceipt has already bound that
        // report's canonical hash to the signed receipt, so altered counters would have failed
        // there.
        val report = response.optJSONObject("report") ?: JSONObject()
        val counters = report.optJSONObject("counters") ?: JSONObject()
        // Identity and level fields come from the verified object, never the raw response. The
        // three safety flags are written as constant false. Defect counters default to -1 so an
        // absent value is distinguishable from a real zero.
        val summary = JSONObject()
            .put("stage", "")
            .put("state", verified.optString("state"))
            .put("report_id", verified.optString("report_id"))
            .put("promotion_review_eligible", verified.optBoolean("promotion_review_eligible", false))
            .put("promotion_auto", false)
            .put("current_level", verified.optString("current_level"))
            .put("recommended_level", verified.optString("recommended_level"))
            .put("report_hash", verified.optString("report_hash"))
            .put("orders", counters.optInt("orders", 0))
            .put("sessions", counters.optInt("sessions", 0))
            .put("reconnects", counters.optInt("reconnects", 0))
            .put("reboots", counters.optInt("reboots", 0))
            .put("recovery_receipts", counters.optInt("recovery_receipts", 0))
            .put("retry_probes", counters.optInt("retry_probes", 0))
            .put("duplicate_count", counters.optInt("duplicate_count", -1))
            .put("invariant_count", counters.optInt("invariant_count", -1))
            .put("error_rate_bps", counters.optInt("error_rate_bps", -1))
            .put("unresolved_attempts", counters.optInt("unresolved_attempts", -1))
            .put("local_ack_failures", counters.optInt("local_ack_failures", -1))
            .put("evidence_overflow_count", counters.optInt("evidence_overflow_count", -1))
            .put("certification_replay_probes", counters.optInt("certification_replay_probes", 0))
            .put("auto_abort_triggered", report.optBoolean("auto_abort_triggered", false))
            .put("production_business_write", false)
            .put("payment_offline", false)
        // Each successful evaluation overwrites the previous summary under the same fixed key.
        PosOfflineSecureDatabaseR617A3.putSecureJson(app, "r617a10_last_soak_result", summary)
        // The message branches on promotion_review_eligible. Even the eligible case only reports
        // the recommended level and performs no promotion.
        Result(
            true,
            verified.optString("state"),
            if (verified.optBoolean("promotion_review_eligible", false)) {
                "${verified.optString("recommended_level")}. Không tự promotion."
            } else {
                "A10 soak chưa đủ gate; canary không được mở rộng."
            },
            response
        )
    }

    private fun submit(
        storeId: Long,
        salePointId: Long,
        installationId: String,
        action: String,
        events: JSONArray?
    ): JSONObject {
        // A new challenge is fetched for every request, so the event upload and the evaluation
        // never share a nonce.
        val challengeResponse = getChallenge(storeId, salePointId, installationId)
        // A failed challenge reply is passed up unchanged, so failure() sees its original error
        // code.
        if (!challengeResponse.optBoolean("", false)) return challengeResponse
        val challenge = challengeResponse.optJSONObject("challenge")
            ?: return JSONObject().put("", false).put("error", "challenge_missing")
        // The challenge's sale point wins over the caller's. The same resolved value is used in
        // both the signed string and the payload, so they cannot disagree.
        val resolvedSalePointId = challenge.optLong("sale_point_id", salePointId)
        val userId = challenge.optLong("user_id", 0L)
        // For events, the hash covers the canonical form of the exact array that is sent. For
        // evaluate, it covers the fixed object {"evaluate":true}, which is hashed but never placed
        // in the payload.
        val payloadHash = sha256(
            canonicalJson(if (action == "events") events ?: JSONArray() else JSONObject().put("evaluate", true))
                .toByteArray(Charsets.UTF_8)
        )
        // Line-joined fields signed with the device key
        val canonical = listOf(
            "YOREN_POS_SOAK_REQUEST_V1",
            challenge.optString("challenge_id"),
            challenge.optString("nonce"),
            installationId,
            storeId.toString(),
            resolvedSalePointId.toString(),
            userId.toString(),
            action,
            payloadHash,
            "689"
        ).joinToString("\n")
        // A signing failure is reported as a JSON error, like network failures, so callers handle
        // one shape.
        val signature = runCatching { PosOfflineDeviceKeyStoreR617A2.sign(app, canonical) }
            .getOrElse { return JSONObject().put("", false).put("error", "soak_request_sign_failed") }
        // The payload repeats most signed fields, but user_id and the payload hash are signed
        // without being sent.
        val payload = JSONObject()
            .put("store_id", storeId)
            .put("sale_point_id", resolvedSalePointId)
            .put("installation_id", installationId)
            .put("challenge_id", challenge.optString("challenge_id"))
            .put("nonce", challenge.optString("nonce"))
            .put("", challenge.optString(""))
            .put("app_version_code", 689)
            .put("action", action)
            .put("request_signature_base64", signature)
        // Only the events action carries an array; evaluate sends none.
        if (action == "events") payload.put("events", events ?: JSONArray())
        // The limit is measured in UTF-8 bytes of the whole serialized payload, after signing and
        // before any network call. A 600,000-byte batch is rejected locally and stays queued.
        val rawPayloadSize = payload.toString().toByteArray(Charsets.UTF_8).size
        if (rawPayloadSize > 524288) {
            return JSONObject().put("", false).put("error", "a10_request_too_large")
        }
        return postJson(payload)
    }

    /**
     * Checks run from cheap flag tests to cryptographic and cross-field checks. Each throws
     * IllegalStateException with a code-like message that uploadAndEvaluate turns into the result
     * code.
     */
    private fun verifyReceipt(response: JSONObject, installationId: String): JSONObject {
        // A missing promotion_auto defaults to true and is rejected, as are missing write or
        // payment flags below.
        if (response.optBoolean("promotion_auto", true)) throw IllegalStateException("A10_AUTO_PROMOTION_UNSAFE")
        if (response.optBoolean("production_business_write", true) ||
            response.optBoolean("payment_offline", true)
        ) {
            throw IllegalStateException("A10_UNEXPECTED_BUSINESS_WRITE")
        }
        val receipt = response.optJSONObject("receipt") ?: throw IllegalStateException("A10_RECEIPT_MISSING")
        // A signing key at the top level of the response is preferred over one embedded in the
        // receipt.
        val signingKey = response.optJSONObject("signing_key")
            ?: receipt.optJSONObject("signing_key")
            ?: throw IllegalStateException("A10_SIGNING_KEY_MISSING")
        if (signingKey.optString("algorithm") != "") {
            throw IllegalStateException("A10_SIGNING_ALGORITHM_INVALID")
        }
        // An empty result means the PEM had no decodable body.
        val publicDer = pemDer(signingKey.optString("public_key_pem"))
        if (publicDer.isEmpty()) throw IllegalStateException("A10_SIGNING_KEY_INVALID")
        // The fingerprint is the SHA-256 of the DER key bytes, compared case-insensitively with
        // the server-stated value.
        val publicSha = sha256(publicDer)
        if (!publicSha.equals(signingKey.optString("public_key_sha256"), ignoreCase = true)) {
            throw IllegalStateException("A10_SIGNING_KEY_HASH_MISMATCH")
        }
        val keyId = signingKey.optString("key_id")
        // The key ID must be derived from the first 24 hex characters of the 64-character
        // fingerprint, tying the ID to the key bytes.
        if (keyId != "" + publicSha.take(24)) {
            throw IllegalStateException("A10_SIGNING_KEY_ID_INVALID")
        }
        // A self-consistent key in the response is not enough; its ID must equal the one recorded
        // in the stored, cryptographically verified lease.
        val verifiedLease = PosOfflineSecureDatabaseR617A3.readSecureJson(app, "verified_lease_shadow")
            ?: throw IllegalStateException("A10_VERIFIED_LEASE_MISSING")
        if (!verifiedLease.optBoolean("cryptographically_verified", false) ||
            verifiedLease.optString("signing_key_id") != keyId
        ) {
            throw IllegalStateException("A10_SIGNING_KEY_NOT_PINNED_TO_LEASE")
        }
        val leasePayload = verifiedLease.optJSONObject("verified_payload")
            ?: throw IllegalStateException("A10_LEASE_PAYLOAD_MISSING")
        // Only a lease payload with schema_version 5 is accepted as the anchor for this receipt.
        if (leasePayload.optString("stage") != "" || leasePayload.optInt("schema_version") != 5) {
            throw IllegalStateException("A10_A5_LEASE_REQUIRED")
        }
        if (leasePayload.optString("installation_id") != installationId) {
            throw IllegalStateException("A10_LEASE_INSTALLATION_MISMATCH")
        }
        // Hashing and signature verification both use the signed JSON string exactly as received,
        // not a re-serialized form, so byte-for-byte changes are detected.
        val signedJson = receipt.optString("signed_payload_json")
        if (signedJson.isBlank()) throw IllegalStateException("A10_SIGNED_PAYLOAD_MISSING")
        val expectedHash = receipt.optString("payload_hash").lowercase(Locale.ROOT)
        // The expected hash is lowercased and must be exactly 64 characters before it is compared.
        if (expectedHash.length != 64 ||
            !sha256(signedJson.toByteArray(Charsets.UTF_8)).equals(expectedHash, ignoreCase = true)
        ) {
            throw IllegalStateException("A10_RECEIPT_HASH_MISMATCH")
        }
        // The pinned DER bytes are decoded as an X.509 RSA public key, the same bytes whose
        // fingerprint was checked above.
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(publicDer))
        val signature = Signature.getInstance("")
        signature.initVerify(publicKey)
        signature.update(signedJson.toByteArray(Charsets.UTF_8))
        // The Base64 signature is verified over the same UTF-8 bytes that were hashed.
        if (!signature.verify(Base64.decode(receipt.optString("signature_base64"), Base64.DEFAULT))) {
            throw IllegalStateException("A10_RECEIPT_SIGNATURE_INVALID")
        }
        // The signed JSON is parsed only after its signature has verified.
        val signed = JSONObject(signedJson)
        if (signed.optString("type") != "YOREN_POS_OFFLINE_SOAK_PROMOTION_RECEIPT") {
            throw IllegalStateException("A10_RECEIPT_TYPE_INVALID")
        }
        if (signed.optString("contract") != "YOREN_POS_OFFLINE_CONTRACT_V1" ||
            signed.optString("stage") != "" ||
            signed.optInt("schema_version") != 10
        ) {
            throw IllegalStateException("A10_RECEIPT_CONTRACT_INVALID")
        }
        // All five flags must be present and false in the signed payload; a missing flag defaults
        // to true and fails.
        if (signed.optBoolean("promotion_auto", true) ||
            signed.optBoolean("production_business_write", true) ||
            signed.optBoolean("payment_offline", true) ||
            signed.optBoolean("table_order_import", true) ||
            signed.optBoolean("live_order_import", true)
        ) {
            throw IllegalStateException("A10_RECEIPT_SAFETY_INVALID")
        }
        // The receipt's store and device must match the verified lease, not values taken from the
        // request.
        if (signed.optLong("store_id") != leasePayload.optLong("store_id") ||
            signed.optLong("device_id") != leasePayload.optLong("device_id")
        ) {
            throw IllegalStateException("A10_RECEIPT_SCOPE_INVALID")
        }
        // Both IDs must parse as UUIDs; any parse failure rejects the receipt.
        if (runCatching { UUID.fromString(signed.optString("receipt_id")) }.isFailure ||
            runCatching { UUID.fromString(signed.optString("report_id")) }.isFailure
        ) throw IllegalStateException("A10_RECEIPT_ID_INVALID")
        val report = response.optJSONObject("report") ?: throw IllegalStateException("A10_REPORT_MISSING")
        // The copy made via toString lets report_hash be removed without mutating the response
        // returned to the caller.
        val reportPayload = JSONObject(report.toString()).apply { remove("report_hash") }
        val reportHash = sha256(canonicalJson(reportPayload).toByteArray(Charsets.UTF_8))
        // The recomputed hash must match both the report's own field and the signed one. This
        // binds the unsigned report, including its counters, to the signature.
        if (!reportHash.equals(report.optString("report_hash"), ignoreCase = true) ||
            !reportHash.equals(signed.optString("report_hash"), ignoreCase = true)
        ) {
            throw IllegalStateException("A10_REPORT_HASH_MISMATCH")
        }
        // Unsigned top-level fields must agree with the signed values, so the displayed state
        // cannot differ from what was signed.
        if (response.optBoolean("promotion_review_eligible", false) != signed.optBoolean("promotion_review_eligible", false)) {
            throw IllegalStateException("A10_PROMOTION_REVIEW_MISMATCH")
        }
        if (response.optString("state") != signed.optString("state") ||
            report.optString("state") != signed.optString("state")
        ) throw IllegalStateException("A10_STATE_MISMATCH")
        if (response.optString("report_id") != signed.optString("report_id") ||
            report.optString("report_id") != signed.optString("report_id")
        ) throw IllegalStateException("A10_REPORT_ID_MISMATCH")
        // Every returned value is read from the signed payload, plus a marker that verification
        // passed.
        return JSONObject()
            .put("state", signed.optString("state"))
            .put("report_id", signed.optString("report_id"))
            .put("promotion_review_eligible", signed.optBoolean("promotion_review_eligible", false))
            .put("current_level", signed.optString("current_level"))
            .put("recommended_level", signed.optString("recommended_level", ""))
            .put("report_hash", signed.optString("report_hash"))
            .put("cryptographically_verified", true)
    }

    private fun getChallenge(
        storeId: Long,
        salePointId: Long,
        installationId: String
    ): JSONObject {
        val base = AppConfig.BASE_URL.trimEnd(*charArrayOf())
        val cookie = sessionCookie(base)
        // Without a session cookie, no request is made.
        if (cookie.isBlank()) return JSONObject().put("", false).put("error", "session_missing")
        val url = (base + "/api/pos_offline_soak.php").toHttpUrl().newBuilder()
            .addQueryParameter("store_id", storeId.toString())
            .addQueryParameter("sale_point_id", salePointId.coerceAtLeast(0L).toString())
            .addQueryParameter("installation_id", installationId)
            .build()
        // The contract and version headers match those in postJson.
        return execute(
            Request.Builder()
                .url(url)
                .get()
                .header("Cookie", cookie)
                .header("Accept", "application/json")
                .header("X-Yoren-Pos-Offline-Contract", "YOREN_POS_OFFLINE_CONTRACT_V1")
                .header("X-LK24H-App-Version", "689")
                .build()
        )
    }

    private fun postJson(payload: JSONObject): JSONObject {
        val base = AppConfig.BASE_URL.trimEnd(*charArrayOf())
        val cookie = sessionCookie(base)
        if (cookie.isBlank()) return JSONObject().put("", false).put("error", "session_missing")
        // The body is the same serialized payload whose size submit checked.
        val body = payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        return execute(
            Request.Builder()
                .url(base + "/api/pos_offline_soak.php")
                .post(body)
                .header("Cookie", cookie)
                .header("Accept", "application/json")
                .header("", payload.optString(""))
                .header("X-Yoren-Pos-Offline-Contract", "YOREN_POS_OFFLINE_CONTRACT_V1")
                .header("X-LK24H-App-Version", "689")
                .build()
        )
    }

    private fun execute(request: Request): JSONObject {
        // Any exception from the call, such as a timeout or I/O error, becomes a network_error
        // reply that names the exception class.
        return runCatching {
            http.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                // Responses over 524,288 UTF-8 bytes are discarded unparsed. The status code is
                // not used to decide success; non-2xx bodies are still parsed.
                val parsed = if (raw.toByteArray(Charsets.UTF_8).size > 524288) {
                    JSONObject().put("", false).put("error", "a10_response_too_large")
                } else {
                    runCatching { JSONObject(raw) }.getOrElse {
                        JSONObject().put("", false).put("error", "invalid_server_json")
                    }
                }
                // http_code is added to every reply that reached the server, including the
                // too-large and invalid-JSON error objects.
                parsed.put("http_code", response.code)
            }
        }.getOrElse {
            JSONObject().put("", false).put("error", "network_error").put("exception", it.javaClass.simpleName)
        }
    }

    private fun failure(response: JSONObject, prefix: String): Result {
        // A reply without an error field falls back to request_failed.
        val code = response.optString("error", "request_failed")
        // Known codes get a fixed message. For network_error the suffix is empty, leaving the
        // prefix with a trailing space. Any other code is appended verbatim.
        val suffix = when (code) {
            "session_missing", "unauthorized" -> "Phiên đăng nhập đã hết."
            "soak_gate_disabled" -> "A10 soak gate đang bị server khóa."
            "network_error" -> ""
            else -> code
        }
        return Result(false, code, "$prefix $suffix", response)
    }

    private fun sessionCookie(base: String): String {
        // A CookieManager failure or a missing cookie yields an empty string, which callers treat
        // as session_missing.
        return runCatching { CookieManager.getInstance().getCookie(base).orEmpty().trim() }.getOrDefault("")
    }

    private fun pemDer(pem: String): ByteArray {
        // Lines starting with "-----" are dropped as PEM armor, and the remaining lines are joined
        // before decoding.
        val base64 = pem.lineSequence().filterNot { it.startsWith("-----") }.joinToString("")
        // A decode failure yields an empty array, which verifyReceipt rejects as an invalid key.
        return runCatching { Base64.decode(base64.replace(Regex(""), ""), Base64.DEFAULT) }
            .getOrDefault(ByteArray(0))
    }

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "".format(it) }

    // Deterministic JSON: object keys sorted, no whitespace
    private fun canonicalJson(value: Any?): String {
        // Both Kotlin null and JSONObject.NULL serialize as null.
        if (value == null || value == JSONObject.NULL) return "null"
        return when (value) {
            is JSONObject -> {
                val keys = mutableListOf<String>()
                val iterator = value.keys()
                while (iterator.hasNext()) keys.add(iterator.next())
                // Keys are sorted in natural String order, so {"b":1,"a":[true]} becomes
                // {"a":[true],"b":1} whatever the insertion order.
                keys.sorted().joinToString(",", "{", "}") { key ->
                    JSONObject.quote(key) + ":" + canonicalJson(value.opt(key))
                }
            }
            is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") {
                // Array element order is preserved; only object keys are reordered.
                canonicalJson(value.opt(it))
            }
            is String -> JSONObject.quote(value)
            is Number -> value.toString()
            is Boolean -> if (value) "true" else "false"
            else -> JSONObject.quote(value.toString())
        }
    }

    private fun sanitize(value: String): String =
        value.uppercase(Locale.ROOT).replace(Regex(""), "_").take(96)
}
