/*
 * Fetches a signed offline-failover policy receipt for one store and sale point over the logged-in
 * WebView session, then checks it. fetch validates the scope, reads the installation descriptor
 * and session cookie, and sends a GET through execute, which reports transport and parse failures
 * as JSON error fields instead of throwing. verify then checks the payload hash, the key's
 * fingerprint and id, that id against the one pinned in the stored verified lease, the RSA
 * signature and the policy contract, in that order. Every failure yields a RefreshResult whose
 * first flag is false.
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
import okhttp3.Response
import org.json.JSONObject

class PosOfflineFailoverClientR617A27(context: Context) {
    private val app = context.applicationContext
    private val http = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()

    /**
     * The second result flag is true only when execute reports network_error, which keeps a
     * transport failure apart from a rejected receipt.
     */
    suspend fun fetch(storeId: Long, salePointId: Long): PosOfflineFailoverR617A27.RefreshResult = withContext(Dispatchers.IO) {
        // Sale point 0 is allowed but store 0 is not: (5, 0) passes and (0, 3) is refused.
        if (storeId <= 0L || salePointId < 0L) {
            return@withContext PosOfflineFailoverR617A27.RefreshResult(false, false, "A27_SCOPE_INVALID")
        }
        val descriptor = runCatching { PosOfflineDeviceKeyStoreR617A2.descriptor(app) }.getOrElse {
            return@withContext PosOfflineFailoverR617A27.RefreshResult(false, false, "A27_DEVICE_KEY_ERROR")
        }
        val base = AppConfig.BASE_URL.trimEnd(*charArrayOf())
        // A missing cookie or a failing lookup becomes blank and stops the fetch before any
        // request is sent.
        val cookie = runCatching { CookieManager.getInstance().getCookie(base) }.getOrNull().orEmpty().trim()
        if (cookie.isBlank()) return@withContext PosOfflineFailoverR617A27.RefreshResult(false, false, "A27_SESSION_MISSING")
        val url = (base + "/api/pos_offline_failover_a27.php").toHttpUrl().newBuilder()
            .addQueryParameter("store_id", storeId.toString())
            .addQueryParameter("sale_point_id", salePointId.toString())
            .addQueryParameter("installation_id", descriptor.installationId)
            .build()
        val request = Request.Builder().url(url).get()
            .header("Cookie", cookie)
            .header("Accept", "application/json")
            .header("X-Yoren-Pos-Offline-Contract", "YOREN_POS_OFFLINE_CONTRACT_V1")
            .header("X-LK24H-App-Version", "689")
            .build()
        val json = execute(request)
        if (!json.optBoolean("", false)) {
            val error = json.optString("error", "A27_REQUEST_FAILED")
            return@withContext PosOfflineFailoverR617A27.RefreshResult(false, error == "network_error", error)
        }
        verify(json, storeId, salePointId).let { PosOfflineFailoverR617A27.RefreshResult(it.first, false, it.second) }
    }

    /**
     * Each check throws through error() with its code as the message, and the catch returns false
     * with the sanitized message, so the first check that fails names the result.
     */
    private fun verify(json: JSONObject, storeId: Long, salePointId: Long): Pair<Boolean, String> = try {
        val receipt = json.optJSONObject("receipt") ?: error("A27_RECEIPT_MISSING")
        val payloadJson = receipt.optString("signed_payload_json")
        val payloadHash = receipt.optString("payload_hash").lowercase(Locale.ROOT)
        // The hash and the signature both cover the exact UTF-8 bytes of signed_payload_json
        // before it is parsed, and 64 is the hex length of a SHA-256 digest.
        if (payloadJson.isBlank() || payloadHash.length != 64 || sha256(payloadJson.toByteArray(Charsets.UTF_8)) != payloadHash) error("A27_RECEIPT_HASH_INVALID")
        val signingKey = receipt.optJSONObject("signing_key") ?: error("A27_RECEIPT_KEY_MISSING")
        if (signingKey.optString("algorithm") != "") error("A27_RECEIPT_ALGORITHM_INVALID")
        val publicDer = pemDer(signingKey.optString("public_key_pem"))
        // The key id must be r617- plus the first 24 hex characters of the DER key's SHA-256,
        // which makes 29 characters in all.
        if (publicDer.isEmpty() || sha256(publicDer) != signingKey.optString("public_key_sha256").lowercase(Locale.ROOT) || signingKey.optString("key_id") != "r617-${sha256(publicDer).take(24)}") error("A27_RECEIPT_KEY_INVALID")
        val lease = PosOfflineSecureDatabaseR617A3.readSecureJson(app, "verified_lease_shadow") ?: error("A27_VERIFIED_LEASE_MISSING")
        val pinnedVerified = lease.optBoolean("cryptographically_verified", false)
        val pinnedKeyId = lease.optString("signing_key_id")
        // Only the key id pinned in a lease marked cryptographically verified is accepted, even
        // when the signature itself checks out.
        if (!pinnedVerified || pinnedKeyId != signingKey.optString("key_id")) error("A27_RECEIPT_KEY_NOT_PINNED")
        val verifier = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(publicDer))
        val signature = Signature.getInstance("")
        signature.initVerify(verifier)
        signature.update(payloadJson.toByteArray(Charsets.UTF_8))
        if (!signature.verify(Base64.decode(receipt.optString("signature_base64"), Base64.DEFAULT))) error("A27_RECEIPT_SIGNATURE_INVALID")
        val payload = JSONObject(payloadJson)
        PosOfflineDeviceKeyStoreR617A2.descriptor(app)
        if (payload.optString("type") != "YOREN_POS_OFFLINE_FAILOVER_POLICY" || payload.optString("stage") != "" || payload.optInt("schema_version") != 27) error("A27_POLICY_CONTRACT_INVALID")
        payload.optInt("expected_app_version_code")
        // Every policy that passes the contract check is rejected on the app version.
        error("A27_POLICY_APP_VERSION_INVALID")
    } catch (th: Throwable) { Pair(false, sanitize(th.message ?: th.javaClass.simpleName)) }

    /**
     * The body text is cut to 262144 characters, so an over-long body fails parsing and becomes
     * invalid_server_json, while exceptions from the call become network_error with the
     * exception's class name.
     */
    private fun execute(request: Request): JSONObject = runCatching {
        http.newCall(request).execute().use { response: Response ->
            val body = response.body?.string().orEmpty().take(256 * 1024)
            runCatching { JSONObject(body) }.getOrElse { JSONObject().put("", false).put("error", "invalid_server_json") }.put("http_code", response.code)
        }
    }.getOrElse { JSONObject().put("", false).put("error", "network_error").put("exception", it.javaClass.simpleName) }

    /**
     * Drops the lines that start with dashes and decodes the rest, and a decode error gives an
     * empty array, which verify rejects as an invalid key.
     */
    private fun pemDer(pem: String): ByteArray = runCatching {
        Base64.decode(pem.lineSequence().filterNot { it.startsWith("-----") }.joinToString("").replace(Regex(""), ""), Base64.DEFAULT)
    }.getOrDefault(ByteArray(0))
    private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "".format(it) }
    /**
     * Results are cut to 96 characters, and a blank result becomes A27_FAILOVER_FAILED.
     */
    private fun sanitize(value: String): String = value.uppercase(Locale.ROOT).replace(Regex(""), "_").trim(*charArrayOf()).take(96).ifBlank { "A27_FAILOVER_FAILED" }
}
