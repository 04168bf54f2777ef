/*
 * Reconciles one offline POS order's payment with the server. It loads the local journal record,
 * tender envelope and print snapshot for a UUID, then fetches a server challenge, signs a
 * canonical request with the device key, posts it and checks the signed receipt that comes back. A
 * step that cannot proceed returns a Result with an error code and a follow-up state instead of
 * throwing. The receipt check in verify throws on its first mismatch, and reconcile turns that
 * into a MANUAL_REVIEW result. getChallenge must run before the POST, because the challenge id,
 * nonce, user and sale point it returns feed both the signature and the body.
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
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Holds only the application context and one OkHttp client, both fixed at construction, so
 * repeated reconcile calls share no per-order state.
 */
class PosOfflinePaymentReconciliationClientR617A20(context: Context) {
    /**
     * ok is true only for a verified receipt. code carries the error or success code, and state
     * names the follow-up state, such as MANUAL_REVIEW, WAITING_IMPORT or AUTH_REQUIRED. response
     * holds the server JSON when one was received and is empty otherwise.
     */
    data class Result(val ok: Boolean, val code: String, val state: String, val message: String, val response: JSONObject = JSONObject())
    /**
     * Keeping the application context avoids holding on to a shorter-lived context passed by the
     * caller.
     */
    private val app: Context = context.applicationContext
    /**
     * Redirects are not followed, so a 3xx reply is returned as is and handled by execute like any
     * other body.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(35, TimeUnit.SECONDS).writeTimeout(20, TimeUnit.SECONDS)
        .followRedirects(false).build()
    /**
     * The same path serves the GET for the challenge and the POST for the reconciliation request.
     */
    private val endpoint = "/api/pos_offline_payment_reconciliation.php"

    /**
     * Runs on Dispatchers.IO because journal reads, key access and blocking OkHttp calls all
     * happen inline. Local preconditions are checked first (record, acknowledgement, tender, print
     * snapshot, device key), so no network call is made unless they all pass.
     */
    suspend fun reconcile(storeId: Long, salePointId: Long, uuid: String): Result = withContext(Dispatchers.IO) {
        val record = findRecord(uuid) ?: return@withContext Result(false, "A20_LOCAL_ORDER_NOT_FOUND", "MANUAL_REVIEW", "Không tìm thấy journal cục bộ.")
        // An order without a trusted server acknowledgement is reported as WAITING_IMPORT rather
        // than sent for review. A record lacking the flag counts as not acknowledged.
        if (!record.optBoolean("server_ack_trusted", false)) {
            return@withContext Result(false, "A20_SERVER_ACK_REQUIRED", "WAITING_IMPORT", "")
        }
        val tenderEnvelope = PosOfflineOperationalTenderR617A17.read(app, uuid)
            ?: return@withContext Result(false, "A20_TENDER_REQUIRED", "MANUAL_REVIEW", "Thiếu tender A17.")
        val printEnvelope = PosOfflineReceiptParityR617A18.read(app, uuid)
            ?: return@withContext Result(false, "A20_A18_RECEIPT_REQUIRED", "MANUAL_REVIEW", "Thiếu print snapshot A18.")
        // Any key store exception becomes a DEVICE_KEY_ERROR result instead of propagating.
        val descriptor = runCatching { PosOfflineDeviceKeyStoreR617A2.descriptor(app) }.getOrNull()
            ?: return@withContext Result(false, "DEVICE_KEY_ERROR", "MANUAL_REVIEW", "Không đọc được khóa thiết bị.")
        val challengeResponse = getChallenge(storeId, salePointId, descriptor.installationId)
        if (!challengeResponse.optBoolean("", false)) return@withContext fail(challengeResponse)
        val challenge = challengeResponse.optJSONObject("challenge")
            ?: return@withContext Result(false, "A20_CHALLENGE_MISSING", "MANUAL_REVIEW", "Server không trả challenge A20.")
        // The server's sale point wins, and the caller's value is only a fallback. The same
        // effective value goes into the signed text and the body, so the two match.
        val effectiveSalePoint = challenge.optLong("sale_point_id", salePointId)
        val userId = challenge.optLong("user_id")
        // The hashes are lowercased so the signed text is stable across case; verify later
        // compares them ignoring case.
        val orderPayloadHash = record.optString("payload_hash").lowercase(Locale.ROOT)
        val tenderHash = tenderEnvelope.optString("payload_hash").lowercase(Locale.ROOT)
        val receiptHash = printEnvelope.optString("payload_hash").lowercase(Locale.ROOT)
        // Newline-joined request fields signed with the device key
        val canonical = listOf(
            "YOREN_POS_OFFLINE_PAYMENT_RECONCILIATION_REQUEST_V1", challenge.optString("challenge_id"), challenge.optString("nonce"),
            descriptor.installationId, storeId.toString(), effectiveSalePoint.toString(), userId.toString(),
            uuid.lowercase(Locale.ROOT), record.optLong("device_sequence").toString(), orderPayloadHash,
            tenderHash, receiptHash, record.optLong("server_order_id").toString(), "689"
        ).joinToString("\n")
        // Any signing exception becomes A20_REQUEST_SIGN_FAILED.
        val signature = runCatching { PosOfflineDeviceKeyStoreR617A2.sign(app, canonical) }.getOrNull()
            ?: return@withContext Result(false, "A20_REQUEST_SIGN_FAILED", "MANUAL_REVIEW", "Không ký được request A20.")
        // The body repeats each value used in the canonical string in identical form, so the
        // server can rebuild the same text. For example, uuid "ABC-1" is both sent and signed as
        // "abc-1".
        val request = JSONObject()
            .put("store_id", storeId).put("sale_point_id", effectiveSalePoint).put("installation_id", descriptor.installationId)
            .put("challenge_id", challenge.optString("challenge_id")).put("nonce", challenge.optString("nonce"))
            .put("", challenge.optString("")).put("offline_order_uuid", uuid.lowercase(Locale.ROOT))
            .put("device_sequence", record.optLong("device_sequence")).put("order_payload_hash", orderPayloadHash)
            .put("operational_tender_hash", tenderHash).put("offline_print_snapshot_hash", receiptHash)
            .put("server_order_id", record.optLong("server_order_id")).put("app_version_code", 689)
            .put("request_signature_base64", signature)
        // postJson does not throw for network, session or non-JSON failures. Those come back as
        // JSON objects with an error field, which fail maps to a Result.
        val response = postJson(request)
        if (!response.optBoolean("", false)) return@withContext fail(response)
        // verify signals failure with IllegalStateException carrying a code as its message, and
        // onFailure sanitizes that into Result.code. The shadow is stored only on success, under a
        // key built from the lowercased UUID, so a later run for the same order overwrites it.
        // Only the CASH_RECONCILED state gets the cash message; every other state gets the
        // transfer wording.
        runCatching { verify(response, record, tenderEnvelope, printEnvelope, descriptor.installationId) }.fold(
            onSuccess = { shadow ->
                PosOfflineSecureDatabaseR617A3.putSecureJson(app, "a20.payment.reconcile.${uuid.lowercase(Locale.ROOT)}", shadow)
                val payload = shadow.optJSONObject("verified_payload")
                val state = payload?.optString("state").orEmpty()
                Result(true, "A20_PAYMENT_RECONCILIATION_VERIFIED", state, if (state == "CASH_RECONCILED") "Tiền mặt đã đối chiếu với order server." else "Chuyển khoản vẫn chờ đối soát; A20 không xác nhận ngân hàng.", response)
            },
            onFailure = { Result(false, sanitize(it.message ?: "A20_RECEIPT_VERIFY_FAILED"), "MANUAL_REVIEW", "Receipt A20 không xác minh được.", response) }
        )
    }

    /**
     * Scans at most the 500 entries the journal list returns and matches the UUID ignoring case;
     * the first match wins. A failed read or no match gives null, which reconcile reports as
     * A20_LOCAL_ORDER_NOT_FOUND.
     */
    private fun findRecord(uuid: String): JSONObject? {
        val array = runCatching { PosOfflineOrderJournalR617A5.list(app, 500) }.getOrNull() ?: return null
        for (i in 0 until array.length()) array.optJSONObject(i)?.let { if (it.optString("offline_order_uuid").equals(uuid, true)) return it }
        return null
    }

    // Checks the server receipt signature against the pinned lease key and its bindings to the local order, tender and print proofs
    private fun verify(response: JSONObject, record: JSONObject, tenderEnvelope: JSONObject, printEnvelope: JSONObject, installationId: String): JSONObject {
        // Checks run from response shape to key, lease, hash and signature, and only then to
        // bindings. The first failure throws and skips the rest.
        if (response.optString("state") != "PAYMENT_RECONCILIATION_RECEIPT") throw IllegalStateException("A20_RESPONSE_STATE_INVALID")
        // Both flags default to true when absent, so the response must state explicitly that no
        // payment was written and no bank confirmation was given.
        if (response.optBoolean("payment_write", true) || response.optBoolean("bank_confirmation", true)) throw IllegalStateException("A20_UNEXPECTED_PAYMENT_WRITE")
        val envelope = response.optJSONObject("receipt") ?: throw IllegalStateException("A20_RECEIPT_MISSING")
        // The key is taken from the top level first, and otherwise from inside the receipt
        // envelope.
        val signingKey = response.optJSONObject("signing_key") ?: envelope.optJSONObject("signing_key") ?: throw IllegalStateException("A20_SIGNING_KEY_MISSING")
        if (signingKey.optString("algorithm") != "") throw IllegalStateException("A20_SIGNING_ALGORITHM_INVALID")
        // pemDer yields an empty array when decoding fails, which the isEmpty test below rejects.
        val der = pemDer(signingKey.optString("public_key_pem"))
        // The key must be self-consistent. The SHA-256 hex of its DER must equal
        // public_key_sha256, ignoring case, and key_id must be "r617-" followed by the first 24
        // hex characters of that digest.
        if (der.isEmpty() || !sha256(der).equals(signingKey.optString("public_key_sha256"), true) || signingKey.optString("key_id") != "r617-${sha256(der).take(24)}") throw IllegalStateException("A20_SIGNING_KEY_INVALID")
        // The receipt key must match the key id recorded in a stored lease shadow that is marked
        // cryptographically verified. That lease must also name this installation.
        val lease = PosOfflineSecureDatabaseR617A3.readSecureJson(app, "verified_lease_shadow") ?: throw IllegalStateException("A20_VERIFIED_LEASE_MISSING")
        if (!lease.optBoolean("cryptographically_verified") || lease.optString("signing_key_id") != signingKey.optString("key_id")) throw IllegalStateException("A20_SIGNING_KEY_NOT_PINNED")
        if (lease.optJSONObject("verified_payload")?.optString("installation_id") != installationId) throw IllegalStateException("A20_INSTALLATION_MISMATCH")
        val signedPayload = envelope.optString("signed_payload_json")
        val payloadHash = envelope.optString("payload_hash").lowercase(Locale.ROOT)
        // A SHA-256 hex digest is 64 characters long. The hash covers the exact UTF-8 bytes of
        // signed_payload_json, the same bytes that are verified and parsed below.
        if (payloadHash.length != 64 || !sha256(signedPayload.toByteArray(Charsets.UTF_8)).equals(payloadHash, true)) throw IllegalStateException("A20_RECEIPT_HASH_INVALID")
        // The DER is read as an X.509 RSA public key.
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der))
        val verifier = Signature.getInstance("")
        verifier.initVerify(publicKey); verifier.update(signedPayload.toByteArray(Charsets.UTF_8))
        val signatureOk = verifier.verify(Base64.decode(envelope.optString("signature_base64"), Base64.DEFAULT))
        if (!signatureOk) throw IllegalStateException("A20_RECEIPT_SIGNATURE_INVALID")
        // The payload is parsed only after its signature has passed, so every binding below is
        // checked against signed content.
        val payload = JSONObject(signedPayload)
        val tender = tenderEnvelope.optJSONObject("payload") ?: throw IllegalStateException("A20_TENDER_PAYLOAD_MISSING")
        if (payload.optString("type") != "YOREN_POS_OFFLINE_PAYMENT_RECONCILIATION_RECEIPT" || payload.optString("contract") != "YOREN_POS_OFFLINE_CONTRACT_V1" || payload.optString("stage") != "" || payload.optInt("schema_version") != 20) throw IllegalStateException("A20_RECEIPT_CONTRACT_INVALID")
        // The receipt must name the same local order: UUID and payload hash are compared ignoring
        // case, and the device sequence must match exactly.
        if (!payload.optString("offline_order_uuid").equals(record.optString("offline_order_uuid"), true) || payload.optLong("device_sequence") != record.optLong("device_sequence") || !payload.optString("order_payload_hash").equals(record.optString("payload_hash"), true)) throw IllegalStateException("A20_ORDER_BINDING_INVALID")
        // The receipt must cite the same tender and print snapshot hashes held locally, compared
        // ignoring case.
        if (!payload.optString("operational_tender_hash").equals(tenderEnvelope.optString("payload_hash"), true) || !payload.optString("offline_print_snapshot_hash").equals(printEnvelope.optString("payload_hash"), true)) throw IllegalStateException("A20_PROOF_BINDING_INVALID")
        if (payload.optLong("server_order_id") != record.optLong("server_order_id") || payload.optString("server_order_code") != record.optString("server_order_code")) throw IllegalStateException("A20_SERVER_ORDER_BINDING_INVALID")
        // These tender flags reject the receipt whatever the payment method.
        if (tender.optBoolean("production_activation_required_a25")) throw IllegalStateException("A25_PAYMENT_RECONCILIATION_APP_VERSION_INVALID")
        if (tender.optBoolean("final_live_certification_required_a31")) throw IllegalStateException("A31_PAYMENT_RECONCILIATION_APP_VERSION_INVALID")
        // Cash amounts are compared as strings, so "50000" and "50000.00" would not match; both
        // sides must format amounts identically.
        if (tender.optString("payment_method") == "cash") {
            if (payload.optString("state") != "CASH_RECONCILED" || payload.optString("payment_method") != "cash" || payload.optString("payment_status") != "paid") throw IllegalStateException("A20_CASH_RECONCILIATION_INVALID")
            if (payload.optString("amount_paid") != tender.optString("amount_paid") || payload.optString("cash_received_amount") != tender.optString("cash_received_amount") || payload.optString("cash_change_amount") != tender.optString("cash_change_amount")) throw IllegalStateException("A20_CASH_AMOUNT_BINDING_INVALID")
        } else {
            // Any method other than cash must be transfer. The receipt must keep that transfer
            // unpaid and pending, and bank_confirmed defaults to true when absent, so it must be
            // sent as false.
            if (tender.optString("payment_method") != "transfer" || payload.optString("state") != "TRANSFER_PENDING_RECONCILIATION" || payload.optString("payment_status") != "unpaid" || payload.optBoolean("bank_confirmed", true)) throw IllegalStateException("A20_TRANSFER_SAFETY_INVALID")
        }
        // The returned shadow bundles the receipt, key and parsed payload with a wall-clock time,
        // and reconcile stores it.
        return JSONObject()
            .put("receipt", envelope)
            .put("signing_key", signingKey)
            .put("verified_payload", payload)
            .put("cryptographically_verified", true)
            .put("verified_at_wall_ms", System.currentTimeMillis())
    }

    /**
     * A negative sale point is clamped to 0 in the query. The result is the server JSON or an
     * error object built by execute.
     */
    private fun getChallenge(storeId: Long, salePointId: Long, installationId: String): JSONObject {
        val base = AppConfig.BASE_URL.trimEnd(*charArrayOf())
        // Without a WebView session cookie no request is sent, and the session_missing error maps
        // to AUTH_REQUIRED in fail.
        val cookie = cookie(base); if (cookie.isBlank()) return JSONObject().put("", false).put("error", "session_missing")
        // The URL builder encodes each query parameter.
        val url = "$base$endpoint".toHttpUrl().newBuilder().addQueryParameter("store_id", storeId.toString()).addQueryParameter("sale_point_id", salePointId.coerceAtLeast(0L).toString()).addQueryParameter("installation_id", installationId).build()
        return execute(Request.Builder().url(url).get().header("Cookie", cookie).header("Accept", "application/json").header("X-Yoren-Pos-Offline-Contract", "YOREN_POS_OFFLINE_CONTRACT_V1").header("X-LK24H-App-Version", "689").build())
    }

    /**
     * Uses the same cookie requirement and contract and version headers as getChallenge, with the
     * serialized JSON as the body.
     */
    private fun postJson(payload: JSONObject): JSONObject {
        val base = AppConfig.BASE_URL.trimEnd(*charArrayOf())
        val cookie = cookie(base); if (cookie.isBlank()) return JSONObject().put("", false).put("error", "session_missing")
        val body = payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        return execute(Request.Builder().url("$base$endpoint").post(body).header("Cookie", cookie).header("Accept", "application/json").header("", payload.optString("")).header("X-Yoren-Pos-Offline-Contract", "YOREN_POS_OFFLINE_CONTRACT_V1").header("X-LK24H-App-Version", "689").build())
    }

    /**
     * Any exception from the call becomes network_error, and an empty or non-JSON body becomes
     * invalid_server_json. http_code is added to whichever object results, including parsed server
     * JSON from non-2xx replies, but not to the network_error object.
     */
    private fun execute(request: Request): JSONObject = runCatching {
        http.newCall(request).execute().use { response -> (response.body?.string()?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject().put("", false).put("error", "invalid_server_json")).put("http_code", response.code) }
    }.getOrElse { JSONObject().put("", false).put("error", "network_error") }

    /**
     * A missing error falls back to request_failed, and the error string becomes the Result code.
     * Only session_missing and unauthorized lead to AUTH_REQUIRED.
     */
    private fun fail(response: JSONObject): Result {
        val error = response.optString("error", "request_failed")
        val state = if (error in setOf("session_missing", "unauthorized")) "AUTH_REQUIRED" else "MANUAL_REVIEW"
        val message = if (state == "AUTH_REQUIRED") "Cần đăng nhập lại để tiếp tục sync; không đổi journal." else "A20 reconciliation bị từ chối: $error"
        return Result(false, error, state, message, response)
    }

    /**
     * Any exception or null from the cookie store becomes an empty string, which the callers treat
     * as no session.
     */
    private fun cookie(base: String): String = runCatching { CookieManager.getInstance().getCookie(base) }.getOrNull().orEmpty().trim()
    /**
     * Drops PEM armor lines that start with five dashes, joins the rest and decodes it. Any
     * failure gives an empty array.
     */
    private fun pemDer(pem: String): ByteArray = runCatching { Base64.decode(pem.lineSequence().filterNot { it.startsWith("-----") }.joinToString("").replace(Regex(""), ""), Base64.DEFAULT) }.getOrDefault(ByteArray(0))
    private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "".format(it) }
    /**
     * Codes from exception messages are uppercased and capped at 96 characters.
     */
    private fun sanitize(value: String): String = value.uppercase(Locale.ROOT).replace(Regex(""), "_").take(96)
}
