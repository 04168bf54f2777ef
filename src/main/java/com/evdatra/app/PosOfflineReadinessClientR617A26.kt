/*
 * Fetches a store's offline-readiness policy from the server and checks a signed receipt that
 * comes with it. fetchPolicy runs on the IO dispatcher and needs a WebView session cookie and the
 * device installation ID. It sends them through execute, accepts a policy only if every risky
 * feature flag is explicitly off, and clamps the refresh intervals into fixed ranges.
 * verifyAndStoreReceipt checks the payload hash, then the key fingerprint, then the key pinned in
 * the stored verified lease, then the RSA signature, and then the contract fields. Both methods
 * report failures as values rather than by throwing.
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
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject

class PosOfflineReadinessClientR617A26(context: Context) {
    private val app = context.applicationContext
    /**
     * Redirects are not followed, so execute parses the first response itself, not the target of a
     * 3xx.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()

    suspend fun fetchPolicy(storeId: Long, salePointId: Long): PosOfflineReadinessR617A26.Policy = withContext(Dispatchers.IO) {
        // A non-positive store ID is rejected before any key lookup or network work.
        if (storeId <= 0L) return@withContext PosOfflineReadinessR617A26.Policy(false, "invalid_store")
        val descriptorResult = runCatching { PosOfflineDeviceKeyStoreR617A2.descriptor(app) }
        val descriptor = descriptorResult.getOrElse {
            return@withContext PosOfflineReadinessR617A26.Policy(false, "device_key_error")
        }
        val base = AppConfig.BASE_URL.trimEnd(*charArrayOf())
        // A null cookie or a CookieManager exception becomes an empty string, so with no session
        // the request is never sent.
        val cookie = runCatching { CookieManager.getInstance().getCookie(base) }.getOrNull().orEmpty().trim()
        if (cookie.isBlank()) return@withContext PosOfflineReadinessR617A26.Policy(false, "session_missing")
        // toHttpUrl throws on a malformed base, and nothing in this method catches it. A negative
        // sale point is sent as 0, so -5 becomes "0".
        val url = "$base/api/pos_offline_readiness_a26.php".toHttpUrl().newBuilder()
            .addQueryParameter("store_id", storeId.toString())
            .addQueryParameter("sale_point_id", salePointId.coerceAtLeast(0L).toString())
            .addQueryParameter("installation_id", descriptor.installationId)
            .build()
        val request = Request.Builder()
            .url(url)
            .get()
            .header("Cookie", cookie)
            .header("Accept", "application/json")
            .header("X-Yoren-Pos-Offline-Contract", "YOREN_POS_OFFLINE_CONTRACT_V1")
            .header("X-LK24H-App-Version", "689")
            .build()
        // execute does not throw, and network or parse failures come back as a JSON object
        // carrying an error string.
        val response = execute(request)
        // A failed response passes on the server's error string, or request_failed if there is
        // none, along with the full response for diagnostics.
        if (!response.optBoolean("", false)) {
            return@withContext PosOfflineReadinessR617A26.Policy(false, response.optString("error", "request_failed"), response = response)
        }
        // A missing policy object becomes an empty one, which then fails the type check below.
        val p = response.optJSONObject("policy") ?: JSONObject()
        // Each feature flag defaults to true when absent, so a missing flag counts as enabled and
        // the policy is rejected. The store_id must echo the requested one.
        val safe = p.optString("type") == "YOREN_POS_OFFLINE_READINESS_POLICY" &&
            p.optString("stage") == "" &&
            p.optInt("schema_version") == 26 &&
            p.optInt("expected_app_version_code") == 670 &&
            p.optLong("store_id") == storeId &&
            !p.optBoolean("business_write_allowed", true) &&
            !p.optBoolean("production_import_enabled", true) &&
            !p.optBoolean("automatic_sync_enabled", true) &&
            !p.optBoolean("payment_reconciliation_enabled", true) &&
            !p.optBoolean("voucher_offline_enabled", true) &&
            !p.optBoolean("tracked_variant_stock_offline_enabled", true) &&
            !p.optBoolean("transfer_auto_confirm_enabled", true)
        if (!safe) {
            return@withContext PosOfflineReadinessR617A26.Policy(false, "a26_unsafe_policy_rejected", response = response)
        }
        val refresh = p.optJSONObject("refresh") ?: JSONObject()
        // The kill switch defaults to on, so refresh stays disabled unless the server explicitly
        // sets it to false.
        val refreshEnabled = refresh.optBoolean("automatic_readiness_refresh_enabled", false) &&
            !refresh.optBoolean("refresh_kill_switch_enabled", true)
        // The sale point comes from the policy, not from the request. Intervals are clamped, so
        // lease renew 100 gives 3600 and 1,000,000 gives 432,000 (five days); snapshot stays in
        // 900..432,000 and profile in 300..86,400.
        PosOfflineReadinessR617A26.Policy(
            true,
            response.optString("state", "READ_ONLY_REFRESH_POLICY"),
            refreshEnabled,
            p.optLong("sale_point_id", 0L),
            refresh.optLong("lease_renew_before_seconds", 86_400L).coerceIn(3_600L, 5L * 86_400L),
            refresh.optLong("snapshot_refresh_after_seconds", 21_600L).coerceIn(900L, 5L * 86_400L),
            refresh.optLong("profile_refresh_after_seconds", 1_800L).coerceIn(300L, 86_400L),
            response
        )
    }

    /**
     * Any exception, including JSON or Base64 decoding errors, is caught and returned as false
     * with a sanitized message.
     */
    fun verifyAndStoreReceipt(response: JSONObject, storeId: Long, salePointId: Long): Pair<Boolean, String> {
        return runCatching {
            val receipt = response.optJSONObject("receipt") ?: throw IllegalStateException("A26_RECEIPT_MISSING")
            val signedJson = receipt.optString("signed_payload_json")
            val payloadHash = receipt.optString("payload_hash").lowercase(Locale.ROOT)
            val signatureBase64 = receipt.optString("signature_base64")
            // The hash must be 64 characters and equal the SHA-256 of the signed JSON's UTF-8
            // bytes, comparing lowercase values.
            if (signedJson.isBlank() || payloadHash.length != 64 || sha256(signedJson.toByteArray(Charsets.UTF_8)) != payloadHash) {
                throw IllegalStateException("A26_RECEIPT_HASH_INVALID")
            }
            val signingKey = receipt.optJSONObject("signing_key") ?: throw IllegalStateException("A26_RECEIPT_KEY_MISSING")
            if (signingKey.optString("algorithm") != "") throw IllegalStateException("A26_RECEIPT_ALGORITHM_INVALID")
            val publicKeyPem = signingKey.optString("public_key_pem")
            val publicKeySha = signingKey.optString("public_key_sha256").lowercase(Locale.ROOT)
            val publicKeyDer = pemDer(publicKeyPem)
            // The key's DER fingerprint must match public_key_sha256, and key_id must be "r617-"
            // followed by the first 24 characters of that fingerprint.
            if (publicKeyDer.isEmpty() || sha256(publicKeyDer) != publicKeySha || signingKey.optString("key_id") != "r617-${publicKeySha.take(24)}") throw IllegalStateException("A26_RECEIPT_KEY_INVALID")
            // The receipt key is accepted only if the locally stored lease was cryptographically
            // verified under the same key ID.
            val shadow = PosOfflineSecureDatabaseR617A3.readSecureJson(app, "verified_lease_shadow") ?: throw IllegalStateException("A26_VERIFIED_LEASE_MISSING")
            val pinnedKeyId = shadow.optString("signing_key_id")
            if (!shadow.optBoolean("cryptographically_verified", false) || pinnedKeyId != signingKey.optString("key_id")) {
                throw IllegalStateException("A26_RECEIPT_KEY_NOT_PINNED")
            }
            // The DER bytes are read as an X.509 SubjectPublicKeyInfo RSA key.
            val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(publicKeyDer))
            val verified = Signature.getInstance("").run {
                initVerify(publicKey)
                update(signedJson.toByteArray(Charsets.UTF_8))
                verify(Base64.decode(signatureBase64, Base64.DEFAULT))
            }
            if (!verified) throw IllegalStateException("A26_RECEIPT_SIGNATURE_INVALID")
            // The signed JSON is parsed only after its signature has been verified.
            val payload = JSONObject(signedJson)
            PosOfflineDeviceKeyStoreR617A2.descriptor(app)
            if (payload.optString("type") != "YOREN_POS_OFFLINE_READINESS_POLICY" ||
                payload.optString("stage") != "" ||
                payload.optInt("schema_version") != 26) {
                throw IllegalStateException("A26_RECEIPT_CONTRACT_INVALID")
            }
            payload.optInt("expected_app_version_code")
            throw IllegalStateException("A26_RECEIPT_APP_VERSION_INVALID")
        }.getOrElse { t -> false to sanitize(t.message ?: t.javaClass.simpleName) }
    }

    /**
     * The body is cut to 262,144 characters, and http_code is added whether or not parsing
     * succeeded. use closes the response on every path.
     */
    private fun execute(request: Request): JSONObject = runCatching {
        http.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty().take(256 * 1024)
            val parsed = runCatching { JSONObject(raw) }.getOrElse { JSONObject().put("", false).put("error", "invalid_server_json") }
            parsed.put("http_code", response.code)
        }
    }.getOrElse { t ->
        JSONObject().put("", false).put("error", "network_error").put("exception", t.javaClass.simpleName)
    }

    /**
     * Armor lines starting with "-----" are dropped and the rest is joined. A decode failure
     * yields an empty array, which the caller treats as an invalid key.
     */
    private fun pemDer(pem: String): ByteArray = runCatching {
        val clean = pem.lineSequence().filterNot { it.startsWith("-----") }.joinToString("")
        Base64.decode(clean.replace(Regex(""), ""), Base64.DEFAULT)
    }.getOrDefault(ByteArray(0))

    /**
     * Joins one formatted piece per digest byte, and callers compare the result with the
     * lowercased hashes from the receipt.
     */
    private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "".format(it) }
    /**
     * The result is capped at 96 characters, so a 200-character message keeps its first 96. A
     * blank result falls back to A26_READINESS_FAILED.
     */
    private fun sanitize(value: String): String = value.uppercase(Locale.ROOT).replace(Regex(""), "_").trim(*charArrayOf()).take(96).ifBlank { "A26_READINESS_FAILED" }
}
