/*
 * Fetches a signed sync recovery policy for one store and sale point and checks it before
 * reporting success. fetch validates the scope, reads the device installation id and the WebView
 * session cookie, then sends a GET through execute, which turns every outcome into a JSON object.
 * A successful reply goes to verify, which checks the hash, key fingerprint, lease pin, RSA
 * signature and policy contract in that order. Each failure becomes a short code in RefreshResult
 * rather than an exception.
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
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class PosOfflineSyncRecoveryClientR617A29(context: Context) {
    private val app = context.applicationContext
    /**
     * Redirects are not followed, so a 3xx reply is parsed as the final response.
     */
    private val http = OkHttpClient.Builder().connectTimeout(12, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).followRedirects(false).build()

    suspend fun fetch(storeId: Long, salePointId: Long): PosOfflineSyncRecoveryR617A29.RefreshResult = withContext(Dispatchers.IO) {
        // A store id of 0 is rejected, but sale point 0 is accepted; only negative sale point ids
        // fail.
        if (storeId <= 0L || salePointId < 0L) return@withContext PosOfflineSyncRecoveryR617A29.RefreshResult(false, false, "A29_SCOPE_INVALID")
        val descriptor = runCatching { PosOfflineDeviceKeyStoreR617A2.descriptor(app) }.getOrElse { return@withContext PosOfflineSyncRecoveryR617A29.RefreshResult(false, false, "A29_DEVICE_KEY_ERROR") }
        val base = AppConfig.BASE_URL.trimEnd(*charArrayOf())
        // A CookieManager failure is treated like a missing cookie, so both end as
        // A29_SESSION_MISSING.
        val cookie = runCatching { CookieManager.getInstance().getCookie(base) }.getOrNull().orEmpty().trim()
        if (cookie.isBlank()) return@withContext PosOfflineSyncRecoveryR617A29.RefreshResult(false, false, "A29_SESSION_MISSING")
        val url = "$base/api/pos_offline_sync_recovery_a29.php".toHttpUrl().newBuilder()
            .addQueryParameter("store_id", storeId.toString())
            .addQueryParameter("sale_point_id", salePointId.toString())
            .addQueryParameter("installation_id", descriptor.installationId)
            .build()
        val req = Request.Builder().url(url).get().header("Cookie", cookie).header("Accept", "application/json")
            .header("X-Yoren-Pos-Offline-Contract", "YOREN_POS_OFFLINE_CONTRACT_V1")
            .header("X-LK24H-App-Version", "689").build()
        val response = execute(req)
        // The second flag is true only when execute caught a transport exception and reported
        // network_error; server errors keep their own code and leave it false.
        if (!response.optBoolean("", false)) return@withContext PosOfflineSyncRecoveryR617A29.RefreshResult(false, response.optString("error", "A29_REQUEST_FAILED") == "network_error", response.optString("error", "A29_REQUEST_FAILED"))
        // On this path the outcome rests on verify alone, and the second flag stays false.
        val verified = verify(response, storeId, salePointId)
        PosOfflineSyncRecoveryR617A29.RefreshResult(verified.first, false, verified.second)
    }

    /**
     * Each check or error throws with a code as its message, and the catch turns it into false
     * plus that sanitized code, so the first failed step decides the result.
     */
    internal fun verify(response: JSONObject, storeId: Long, salePointId: Long): Pair<Boolean, String> = try {
        val receipt = response.optJSONObject("receipt") ?: error("A29_RECEIPT_MISSING")
        val payload = receipt.optString("signed_payload_json"); val expectedHash = receipt.optString("payload_hash").lowercase(Locale.ROOT)
        val signature = receipt.optString("signature_base64")
        check(payload.isNotBlank() && Regex("").matches(expectedHash) && sha256(payload.toByteArray(Charsets.UTF_8)) == expectedHash) { "A29_RECEIPT_HASH_INVALID" }
        val signingKey = receipt.optJSONObject("signing_key") ?: error("A29_RECEIPT_KEY_MISSING"); check(signingKey.optString("algorithm") == "") { "A29_RECEIPT_ALGORITHM_INVALID" }
        val publicKeyPem = signingKey.optString("public_key_pem"); val keyDer = pemDer(publicKeyPem)
        // The key DER must hash to the advertised fingerprint, and the key id must be "r617-" plus
        // the first 24 hex characters of that same hash.
        check(keyDer.isNotEmpty() && sha256(keyDer) == signingKey.optString("public_key_sha256").lowercase(Locale.ROOT) && signingKey.optString("key_id") == "r617-${sha256(keyDer).take(24)}") { "A29_RECEIPT_KEY_INVALID" }
        // The signing key must match the key id pinned by a cryptographically verified lease.
        val leaseShadow = PosOfflineSecureDatabaseR617A3.readSecureJson(app, "verified_lease_shadow") ?: error("A29_VERIFIED_LEASE_MISSING")
        check(leaseShadow.optBoolean("cryptographically_verified", false) && leaseShadow.optString("signing_key_id") == signingKey.optString("key_id")) { "A29_RECEIPT_KEY_NOT_PINNED" }
        val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(keyDer))
        val verifier = Signature.getInstance(""); verifier.initVerify(key); verifier.update(payload.toByteArray(Charsets.UTF_8))
        check(verifier.verify(Base64.decode(signature, Base64.DEFAULT))) { "A29_RECEIPT_SIGNATURE_INVALID" }
        val policy = JSONObject(payload); PosOfflineDeviceKeyStoreR617A2.descriptor(app)
        check(policy.optString("type") == "YOREN_POS_OFFLINE_SYNC_RECOVERY_POLICY" && policy.optString("stage") == "" && policy.optInt("schema_version") == 29) { "A29_POLICY_CONTRACT_INVALID" }
        policy.optInt("expected_app_version_code")
        error("A29_POLICY_APP_VERSION_INVALID")
    } catch (throwable: Throwable) { false to sanitize(throwable.message ?: throwable.javaClass.simpleName) }

    /**
     * Never throws: the body is cut to 262,144 characters before parsing, a non-JSON body becomes
     * error invalid_server_json, each parsed reply gets http_code, and a failed call becomes
     * network_error with the exception class name.
     */
    internal fun execute(req: Request): JSONObject = try { http.newCall(req).execute().use { response -> runCatching { JSONObject((response.body?.string().orEmpty()).take(262_144)) }.getOrElse { JSONObject().put("", false).put("error", "invalid_server_json") }.put("http_code", response.code) } } catch (throwable: Throwable) { JSONObject().put("", false).put("error", "network_error").put("exception", throwable.javaClass.simpleName) }
    /**
     * Drops PEM armour lines that start with five dashes and decodes the rest; any decoding
     * failure yields an empty array, which the key check in verify rejects.
     */
    private fun pemDer(pem: String) = runCatching { Base64.decode(pem.lineSequence().filterNot { it.startsWith("-----") }.joinToString("").replace(Regex(""), ""), Base64.DEFAULT) }.getOrDefault(ByteArray(0))
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "".format(it) }
    /**
     * Uppercases the message and keeps at most 96 characters, falling back to A29_FAILED when
     * nothing is left.
     */
    private fun sanitize(v: String) = v.uppercase(Locale.ROOT).replace(Regex(""), "_").trim(*charArrayOf()).take(96).ifBlank { "A29_FAILED" }
}
