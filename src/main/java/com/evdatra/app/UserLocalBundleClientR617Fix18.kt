/*
 * Provisions the device's offline data store from a server. It fetches a signed manifest, then
 * pages through each domain the manifest lists. Every page's receipt must carry a valid RSA
 * signature from a key pinned by a verified lease, be bound to the same user, installation and
 * domain, and match the hashes of its records before the records are written to the secure
 * database. provision drives the whole flow and reports progress through emit. get performs each
 * request with bounded retries, and the verify and check helpers throw on any mismatch, which
 * provision turns into a failure Result.
 */
package com.evdatra.app

import android.content.Context
import android.util.Base64
import android.util.Log
import java.io.IOException
import java.net.SocketTimeoutException
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Downloads server-signed local data bundles, verifies receipts, page bindings and
 * record hashes, and hands verified records to the secure local database.
 */
object UserLocalBundleClientR617Fix18 {
    /**
     * STAGE, SCHEMA_VERSION and EXPECTED_APP_VERSION_CODE must equal the same-named fields inside
     * every signed payload, or checkSignedIdentity rejects it.
     */
    const val STAGE = "R617-FIX18"
    const val RELEASE = "YOREN_APP_LOCAL_DATA_BUNDLE_R617_FIX18"
    const val SCHEMA_VERSION = 18
    const val EXPECTED_APP_VERSION_CODE = 670
    const val ENDPOINT = "/api/app_local_bundle_fix18.php"
    private const val TAG = "YorenFix18"
    /**
     * Together these bound the retries in get: attempt 2 waits 700 ms and attempt 3 waits 2500 ms,
     * unless the server asks for longer, capped at 20 s.
     */
    private const val MAX_TRANSPORT_ATTEMPTS = 3
    private const val MAX_SERVER_RETRY_AFTER_MS = 20_000L
    private val RETRY_BACKOFF_MS = longArrayOf(0L, 700L, 2_500L)

    /**
     * Progress event for the UI: percent runs from 5 to 54 during provision, with a Vietnamese
     * title and detail line.
     */
    data class Step(val percent: Int, val title: String, val detail: String = "")
    /**
     * Outcome of provision; failures leave userId and recordCount at 0 and carry the reason in
     * code.
     */
    data class Result(val ok: Boolean, val code: String, val userId: Long = 0L, val recordCount: Long = 0L)

    /**
     * Redirects and OkHttp's own connection retry are turned off, so the only retries are the
     * explicit loop in get. callTimeout caps each whole attempt at 70 s.
     */
    private val http by lazy {
        OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .callTimeout(70, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
    }

    suspend fun provision(context: Context, emit: suspend (Step) -> Unit): Result = withContext(Dispatchers.IO) {
        val installationId = ServerSessionClientR617A7.ensureInstallationId(context)
        emit(Step(5, "Đang mở kho an toàn", "Cryptographic verifier đang kiểm tra"))
        // The secure database is opened before any network call, so an unavailable store fails
        // fast without downloading anything.
        if (!PosOfflineSecureDatabaseR617A3.openForSignedVerifier(context)) {
            return@withContext Result(false, "FIX18_VERIFIER_DATABASE_NOT_READY")
        }
        val base = ServerSessionClientR617A7.BASE_URL
        val cookie = ServerSessionClientR617A7.sessionCookie(context)
        var totalRecords = 0L
        try {
            emit(Step(10, "Đang tải dữ liệu tối thiểu", "manifest"))
            // Non-2xx, empty or unparsable responses come back as JSON objects rather than
            // exceptions, so the ok/error check below covers both server and transport failures.
            val manifest = get(base, cookie, installationId, mapOf("action" to "manifest"))
            if (!manifest.optBoolean("ok", false)) {
                return@withContext Result(false, manifest.optString("error").ifBlank { "FIX18_HTTP_ERROR" })
            }
            val manifestReceipt = manifest.optJSONObject("signed_local_bundle")
                ?: return@withContext Result(false, "FIX18_SIGNED_RECEIPT_MISSING")
            val signedManifest = verifyReceipt(context, manifestReceipt)
            checkSignedIdentity(signedManifest, "YOREN_APP_LOCAL_DATA_MANIFEST", installationId)
            // The user id is taken from the signed manifest, not the envelope; every page must
            // later carry the same value.
            val userId = signedManifest.optLong("user_id")
            // A missing domains array means zero domains, which yields a successful Result with 0
            // records.
            val domains = signedManifest.optJSONArray("domains") ?: JSONArray()
            for (index in 0 until domains.length()) {
                val domain = domains.getJSONObject(index).optString("domain")
                if (domain.isBlank()) continue
                var cursor = 0
                while (true) {
                    // Progress spreads domains over 10 to 49 percent; with 3 domains, index 2
                    // gives 10 + 80 / 3 = 36.
                    emit(Step(10 + index * 40 / domains.length(), domainTitle(domain), "Đã lưu $totalRecords bản ghi tối thiểu"))
                    val envelope = get(base, cookie, installationId, mapOf("action" to "pull", "domain" to domain, "cursor" to cursor.toString()))
                    if (!envelope.optBoolean("ok", false)) {
                        return@withContext Result(false, envelope.optString("error").ifBlank { "FIX18_HTTP_ERROR" })
                    }
                    val receipt = envelope.optJSONObject("signed_local_bundle")
                        ?: return@withContext Result(false, "FIX18_SIGNED_RECEIPT_MISSING")
                    val signed = verifyReceipt(context, receipt)
                    checkSignedIdentity(signed, "YOREN_APP_LOCAL_DATA_PAGE", installationId)
                    checkPageBinding(signed, userId, installationId, domain)
                    val records = envelope.optJSONArray("records") ?: JSONArray()
                    // The records array sits outside the signed payload, so it is trusted only
                    // through this hash chain back to the signed page fingerprint.
                    verifyRecordsAndPage(records, signed.optString("page_fingerprint_sha256"))
                    // Each page is stored through its own activation call. The lambda throws if
                    // the row count written differs from the page size, and that exception ends
                    // provisioning through the catch below.
                    val activated = PosOfflineSecureDatabaseR617A3.activateVerifiedInstallationGenerationForInstallation(context, installationId) { db, generation ->
                        val map = JSONObject().put("installation_id", installationId).put("domain", domain).put("user_id", userId).put("count", records.length())
                        val inserted = PosOfflineSecureDatabaseR617A3.upsertLocalBundleRecordsInTransaction(db, generation, records, map)
                        if (inserted != records.length().toLong()) error("FIX18_LOCAL_RECORD_WRITE_MISMATCH")
                        totalRecords += inserted
                    }
                    if (!activated) return@withContext Result(false, "FIX18_ACTIVATE_GENERATION_FAILED")
                    // Stop once the signed cursor no longer advances.
                    val next = signed.optInt("next_cursor", -1)
                    // Example: cursor 0 with next_cursor 200 fetches again from 200; a repeated or
                    // lower next_cursor ends this domain, so a server that keeps sending the same
                    // cursor cannot loop forever.
                    if (next <= cursor) break
                    cursor = next
                }
            }
            emit(Step(54, "Đang tải dữ liệu tối thiểu", "Đã hoàn tất — $totalRecords bản ghi"))
            Result(true, "FIX18_LOCAL_BUNDLE_READY", userId, totalRecords)
        } catch (failure: Throwable) {
            // Exceptions from verification, activation or Base64/key parsing all land here and
            // become FIX18_EXCEPTION_ codes.
            Result(false, provisioningExceptionCodeBuildFix3(failure))
        }
    }

    /**
     * Builds a compact failure code from the exception class name and message.
     */
    internal fun provisioningExceptionCodeBuildFix3(throwable: Throwable): String {
        // The uppercased class simple name is cut to 32 characters and the message to 72. Blank
        // parts are dropped, the rest are joined with an underscore and cut to 104, and UNKNOWN is
        // used when nothing remains.
        val type = throwable.javaClass.simpleName.uppercase().replace(Regex(""), "_").trim(*charArrayOf()).take(32)
        val message = throwable.message.orEmpty().uppercase().replace(Regex(""), "_").trim(*charArrayOf()).take(72)
        val suffix = listOf(type, message).filter { it.isNotBlank() }.joinToString("_").take(104).ifBlank { "UNKNOWN" }
        return "FIX18_EXCEPTION_$suffix"
    }

    /**
     * Every request carries the installation id plus the given params as query parameters, along
     * with the session cookie.
     */
    private fun get(base: String, cookie: String, installationId: String, params: Map<String, String>): JSONObject {
        val url = (base + ENDPOINT).toHttpUrl().newBuilder().addQueryParameter("installation_id", installationId)
        params.forEach { (key, value) -> url.addQueryParameter(key, value) }
        val request = Request.Builder()
            .url(url.build())
            .get()
            .header("Cookie", cookie)
            .header("Accept", "application/json")
            .header("X-LK24H-App-Version", "689")
            .header("X-Yoren-Pos-Offline-Contract", "YOREN_POS_OFFLINE_CONTRACT_V1")
            .build()
        // action and target are used only in log lines, to identify which fetch is retrying.
        val action = params["action"].orEmpty().ifBlank { "manifest" }
        val target = params["table"] ?: params["domain"] ?: action
        var lastFailure = transportFailure("network_io", 0)
        var serverRetryAfterMs = 0L

        for (attempt in 1..MAX_TRANSPORT_ATTEMPTS) {
            if (attempt > 1) {
                val localBackoff = RETRY_BACKOFF_MS.getOrElse(attempt.dec()) { RETRY_BACKOFF_MS.last() }
                // Example: attempt 3 with Retry-After 5 gives max(2500, 5000) = 5000 ms; the hint
                // is cleared after sleeping, so it affects only the next wait.
                val sleepMs = maxOf(localBackoff, serverRetryAfterMs).coerceAtMost(MAX_SERVER_RETRY_AFTER_MS)
                try {
                    Thread.sleep(sleepMs)
                    serverRetryAfterMs = 0L
                } catch (interrupted: InterruptedException) {
                    // The interrupt flag is restored before returning, so callers can still see
                    // the interruption.
                    Thread.currentThread().interrupt()
                    return transportFailure("network_interrupted", attempt)
                }
            }

            try {
                // use closes the response after each attempt, including the early returns inside
                // the block.
                http.newCall(request).execute().use { response ->
                    val status = response.code
                    val body = response.body?.string().orEmpty()
                    val parsed = if (body.isBlank()) {
                        null
                    } else {
                        // Unparsable bodies become null here instead of throwing, so the status
                        // handling below decides what to do with them.
                        runCatching { JSONObject(body) }.getOrNull()
                    }
                    if (status !in 200..299) {
                        // A non-retryable status such as 403 returns the server's JSON error
                        // object when there is one, so its own error code reaches provision. A 404
                        // with an HTML body becomes http_404.
                        if (!isRetryableHttp(status)) return parsed ?: transportFailure("http_$status", attempt)
                        lastFailure = transportFailure("http_$status", attempt)
                        serverRetryAfterMs = retryAfterMs(
                            response.header("Retry-After"),
                            response.header("X-LK24H-CCPE-V272-Retry-After")
                        )
                        // On the final attempt the failure is returned at once, without logging or
                        // waiting.
                        if (attempt >= MAX_TRANSPORT_ATTEMPTS) return lastFailure
                        Log.w(TAG, "FIX18 transient HTTP action=$action target=$target code=$status attempt=$attempt/$MAX_TRANSPORT_ATTEMPTS")
                    } else if (body.isBlank()) {
                        lastFailure = transportFailure("empty_response", attempt)
                        if (attempt >= MAX_TRANSPORT_ATTEMPTS) return lastFailure
                        Log.w(TAG, "FIX18 empty response action=$action target=$target attempt=$attempt/$MAX_TRANSPORT_ATTEMPTS")
                    } else {
                        if (parsed != null) return parsed
                        lastFailure = transportFailure("invalid_json", attempt)
                        if (attempt >= MAX_TRANSPORT_ATTEMPTS) return lastFailure
                        Log.w(TAG, "FIX18 invalid JSON action=$action target=$target attempt=$attempt/$MAX_TRANSPORT_ATTEMPTS")
                    }
                }
            } catch (timeout: SocketTimeoutException) {
                lastFailure = transportFailure("network_timeout", attempt)
                Log.w(TAG, "FIX18 timeout action=$action target=$target attempt=$attempt/$MAX_TRANSPORT_ATTEMPTS")
            } catch (tls: SSLException) {
                lastFailure = transportFailure("network_tls", attempt)
                Log.w(TAG, "FIX18 TLS failure action=$action target=$target attempt=$attempt/$MAX_TRANSPORT_ATTEMPTS")
            } catch (error: IOException) {
                lastFailure = transportFailure("network_io", attempt)
                Log.w(TAG, "FIX18 I/O failure action=$action target=$target attempt=$attempt/$MAX_TRANSPORT_ATTEMPTS type=${error.javaClass.simpleName}")
            } catch (error: Throwable) {
                lastFailure = transportFailure("network_exception", attempt)
                Log.w(TAG, "FIX18 unexpected transport failure action=$action target=$target attempt=$attempt/$MAX_TRANSPORT_ATTEMPTS type=${error.javaClass.simpleName}")
            }
        }
        // Reached only when the final attempt ends in an exception; lastFailure holds that
        // attempt's code.
        return lastFailure
    }

    /**
     * Request timeout, too-early, rate-limit and all 5xx statuses are retried; every other non-2xx
     * status returns immediately.
     */
    private fun isRetryableHttp(status: Int): Boolean = status == 408 || status == 425 || status == 429 || status in 500..599

    private fun retryAfterMs(standard: String?, ccpe: String?): Long {
        // Only whole-second integer values count; a date-form or garbled header yields 0, and
        // negative values are clamped to 0.
        fun retryAfterSeconds(raw: String?): Long = raw?.trim()?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
        val seconds = maxOf(retryAfterSeconds(standard), retryAfterSeconds(ccpe))
        // The larger of the two headers wins. For example, 3 and 8 give 8000 ms, and 30 gives
        // 30000, capped to 20000.
        return seconds.times(1_000L).coerceAtMost(MAX_SERVER_RETRY_AFTER_MS)
    }

    /**
     * Synthetic response used for transport failures; it carries the error code and the attempt
     * count reached.
     */
    private fun transportFailure(error: String, attempt: Int): JSONObject =
        JSONObject()
            .put("", false)
            .put("error", error)
            .put("transport_attempts", attempt)

    /**
     * Checks run from cheapest to most expensive: payload hash, key bytes and key fingerprint,
     * lease pinning, and finally the signature. Any failure throws with a distinct code.
     */
    private fun verifyReceipt(context: Context, receipt: JSONObject): JSONObject {
        val key = receipt.optJSONObject("signing_key") ?: error("FIX18_SIGNING_KEY_MISSING")
        if (key.optString("algorithm") != "") error("FIX18_SIGNING_ALGORITHM_INVALID")
        val signedPayload = receipt.optString("signed_payload_json")
        if (signedPayload.isBlank()) error("FIX18_SIGNED_PAYLOAD_MISSING")
        val payloadHash = receipt.optString("payload_hash").lowercase()
        if (!payloadHash.matches(Regex("")) || !sha256(signedPayload.toByteArray(Charsets.UTF_8)).equals(payloadHash, true)) {
            error("FIX18_SIGNED_HASH_MISMATCH")
        }
        val publicKeyBytes = pemDer(key.optString("public_key_pem"))
        // pemDer returns an empty array on any decode failure, so a malformed PEM is rejected here
        // rather than in KeyFactory.
        if (publicKeyBytes.isEmpty()) error("FIX18_PUBLIC_KEY_INVALID")
        val fingerprint = key.optString("public_key_sha256").lowercase()
        if (!fingerprint.matches(Regex("")) || !sha256(publicKeyBytes).equals(fingerprint, true)) {
            error("FIX18_SIGNING_KEY_HASH_INVALID")
        }

        // A signed receipt alone is insufficient: the installation must already hold a
        // cryptographically verified lease pinned to the same signing key.
        val lease = PosOfflineSecureDatabaseR617A3.readSecureJson(context, "verified_lease_shadow")
            ?: error("FIX18_VERIFIED_LEASE_REQUIRED")
        if (!lease.optBoolean("cryptographically_verified")) error("FIX18_VERIFIED_LEASE_REQUIRED")
        // The key id must equal r617- followed by the first 24 characters of the key fingerprint,
        // and must also equal the id the lease recorded. Both conditions tie this receipt to the
        // key already accepted for the installation.
        if (lease.optString("signing_key_id") != key.optString("key_id") || key.optString("key_id") != "r617-${fingerprint.take(24)}") error("FIX18_SIGNING_KEY_NOT_PINNED")

        val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(publicKeyBytes))
        val signatureBytes = Base64.decode(receipt.optString("signature_base64"), Base64.DEFAULT)
        val signature = Signature.getInstance("")
        signature.initVerify(publicKey)
        signature.update(signedPayload.toByteArray(Charsets.UTF_8))
        if (!signature.verify(signatureBytes)) {
            error("FIX18_SIGNATURE_INVALID")
        }
        // Callers read identity fields only from this verified payload, never from the outer
        // envelope.
        return JSONObject(signedPayload)
    }

    /**
     * Applied to both manifests and pages; installation_id binds every signed payload to this
     * device's id.
     */
    private fun checkSignedIdentity(signed: JSONObject, type: String, installationId: String) {
        if (signed.optString("type") != type) error("FIX18_SIGNED_TYPE_INVALID")
        if (signed.optString("stage") != STAGE || signed.optInt("schema_version") != SCHEMA_VERSION) {
            error("FIX18_SIGNED_STAGE_INVALID")
        }
        if (signed.optInt("expected_app_version_code") != EXPECTED_APP_VERSION_CODE) error("FIX18_SIGNED_APP_INVALID")
        if (signed.optString("installation_id") != installationId) error("FIX18_SIGNED_DEVICE_INVALID")
    }

    private fun checkPageBinding(signed: JSONObject, userId: Long, installationId: String, domain: String) {
        if (signed.optString("type") != "YOREN_APP_LOCAL_DATA_PAGE") error("FIX18_PAGE_TYPE_INVALID")
        if (signed.optString("stage") != STAGE || signed.optInt("schema_version") != SCHEMA_VERSION) {
            error("FIX18_PAGE_STAGE_INVALID")
        }
        // The page must name the same user as the manifest, this installation, and the domain that
        // was requested, so a valid page cannot be replayed for another domain or user.
        if (signed.optLong("user_id") != userId ||
            signed.optString("installation_id") != installationId ||
            signed.optString("domain") != domain
        ) error("FIX18_PAGE_BINDING_INVALID")
        // Fields absent from the payload default to -1 and fail here, which also guarantees the
        // loop in provision sees a non-negative next_cursor.
        if (signed.optInt("count", -1) < 0 ||
            signed.optInt("cursor", -1) < 0 ||
            signed.optInt("next_cursor", -1) < 0
        ) error("FIX18_PAGE_META_INVALID")
    }

    /**
     * Each record's payload must match its own hash. A descriptor line is then built from its key
     * fields, and the hash of all lines joined by newlines, in array order, must equal the signed
     * page fingerprint. Reordering, dropping or altering any record therefore changes the result.
     */
    private fun verifyRecordsAndPage(records: JSONArray, expectedPageHash: String) {
        val descriptors = ArrayList<String>(records.length())
        for (index in 0 until records.length()) {
            val record = records.getJSONObject(index)
            val key = record.optString("canonical_key")
            val domain = record.optString("domain")
            val entityId = record.optString("entity_id")
            // Missing numeric fields default to 0 and appear as 0 in the descriptor, so the server
            // must hash them the same way.
            val storeId = record.optLong("store_id", 0L)
            val deletedEpoch = record.optLong("deleted_epoch", 0L)
            val updatedEpoch = record.optLong("updated_epoch", 0L)
            val payload = record.optString("payload_json")
            val payloadHash = record.optString("payload_sha256").lowercase()
            if (key.isBlank() || domain.isBlank() || !payloadHash.matches(Regex("")) ||
                !sha256(payload.toByteArray(Charsets.UTF_8)).equals(payloadHash, true)
            ) error("FIX18_RECORD_INTEGRITY_FAILED")
            descriptors.add("F18_RECORD_BINDING_V2|$key|$domain|$entityId|$storeId|$deletedEpoch|$updatedEpoch|$payloadHash")
        }
        val actual = sha256(descriptors.joinToString("\n").toByteArray(Charsets.UTF_8))
        if (!actual.equals(expectedPageHash, true)) error("FIX18_PAGE_FINGERPRINT_MISMATCH")
    }

    /**
     * Maps known domains to one of two progress titles, covering orders and trips, and contacts
     * and call history; any other domain gets the else branch.
     */
    private fun domainTitle(domain: String): String = when (domain) {
        "orders", "trips" -> "Đang tải đơn hàng và hoạt động"
        "call_history", "contacts" -> "Đang tải liên hệ và cuộc gọi"
        else -> ""
    }

    /**
     * Any exception while stripping or decoding is swallowed into an empty array, which
     * verifyReceipt treats as an invalid key.
     */
    private fun pemDer(pem: String): ByteArray = runCatching {
        val compact = pem
            .replace("", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replace(Regex(""), "")
        Base64.decode(compact, Base64.DEFAULT)
    }.getOrDefault(ByteArray(0))

    /**
     * Produces a string form of the SHA-256 digest, one formatted piece per byte, concatenated;
     * callers compare it case-insensitively.
     */
    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "".format(it) }
}
