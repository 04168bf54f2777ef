/*
 * Fetches a signed local-retention policy receipt for one store and sale point, then checks it
 * before reporting a result. fetch validates the scope, reads the device installation id and the
 * WebView session cookie, and sends the request through execute. execute always returns a JSON
 * object, even when the call fails. verify then checks the receipt in order: payload hash,
 * signing-key fingerprint, pinning against the locally stored verified lease, RSA signature, and
 * finally the policy fields. Each failing step becomes a sanitized code string inside a
 * RefreshResult.
 */
package com.evdatra.app

import android.content.Context
import android.util.Base64
import android.webkit.CookieManager
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class PosOfflineLifecycleClientR617A28(context: Context) {
    private val app = context.applicationContext
    /**
     * Redirects are not followed, so a 3xx reply is returned with its own body and http_code
     * instead of being chased to another URL.
     */
    private val http = OkHttpClient.Builder().connectTimeout(12, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).followRedirects(false).build()

    suspend fun fetch(storeId: Long, salePointId: Long): PosOfflineLifecycleR617A28.RefreshResult = withContext(Dispatchers.IO) {
        // A storeId of 0 is rejected, but a salePointId of 0 is accepted. Only negative sale point
        // ids fail here.
        if (storeId <= 0L || salePointId < 0L) return@withContext PosOfflineLifecycleR617A28.RefreshResult(false, false, "A28_SCOPE_INVALID")
        // A thrown exception or a null descriptor both end here, before any cookie read or network
        // call.
        val descriptor = runCatching { PosOfflineDeviceKeyStoreR617A2.descriptor(app) }.getOrNull()
            ?: return@withContext PosOfflineLifecycleR617A28.RefreshResult(false, false, "A28_DEVICE_KEY_ERROR")
        val base = AppConfig.BASE_URL.trimEnd('/')
        val cookie = runCatching { CookieManager.getInstance().getCookie(base) }.getOrNull().orEmpty().trim()
        // No request is sent without a session cookie for the base URL. A null or throwing
        // CookieManager counts as missing.
        if (cookie.isBlank()) return@withContext PosOfflineLifecycleR617A28.RefreshResult(false, false, "A28_SESSION_MISSING")
        // A malformed BASE_URL makes toHttpUrl throw out of fetch, because this call is outside
        // any runCatching.
        val url = "$base/api/pos_offline_retention_a28.php".toHttpUrl().newBuilder()
            .addQueryParameter("store_id", storeId.toString())
            .addQueryParameter("sale_point_id", salePointId.toString())
            .addQueryParameter("installation_id", descriptor.installationId)
            .build()
        val req = Request.Builder().url(url).get().header("Cookie", cookie).header("Accept", "application/json").header("X-Yoren-Pos-Offline-Contract", "YOREN_POS_OFFLINE_CONTRACT_V1").header("X-LK24H-App-Version", "689").build()
        val response = execute(req)
        if (!response.optBoolean("", false)) {
            val code = response.optString("error", "A28_REQUEST_FAILED")
            // The second flag is true only for network_error. Other codes, such as
            // invalid_server_json or a server-supplied error, leave it false.
            return@withContext PosOfflineLifecycleR617A28.RefreshResult(false, code=="network_error", code)
        }
        val verified = verify(response, storeId, salePointId)
        PosOfflineLifecycleR617A28.RefreshResult(verified.first, false, verified.second)
    }

    /**
     * Each check throws through error() with a code. The catch turns that message, or the
     * exception class name, into the returned failure code.
     */
    private fun verify(response: JSONObject, storeId: Long, salePointId: Long): Pair<Boolean, String> = try {
        val receipt = response.optJSONObject("receipt") ?: error("A28_RECEIPT_MISSING")
        val payload = receipt.optString("signed_payload_json")
        val hash = receipt.optString("payload_hash").lowercase()
        val signature = receipt.optString("signature_base64")
        // The hash must be 64 characters and equal the SHA-256 of the payload's UTF-8 bytes. Both
        // sides are compared in lowercase.
        if (payload.isBlank() || hash.length != 64 || sha256(payload.toByteArray(Charsets.UTF_8)) != hash) error("A28_RECEIPT_HASH_INVALID")
        val key = receipt.optJSONObject("signing_key") ?: error("A28_RECEIPT_KEY_MISSING")
        if (key.optString("algorithm") != "") error("A28_RECEIPT_ALGORITHM_INVALID")
        val pem = key.optString("public_key_pem")
        val der = pemDer(pem)
        // The DER bytes must match the published key hash, and key_id must be "r617-" followed by
        // the first 24 characters of that digest.
        if (der.isEmpty() || sha256(der) != key.optString("public_key_sha256").lowercase() || key.optString("key_id") != "r617-${sha256(der).take(24)}") error("A28_RECEIPT_KEY_INVALID")
        // The receipt key must be the one pinned by the verified lease.
        val pinned = PosOfflineSecureDatabaseR617A3.readSecureJson(app, "verified_lease_shadow") ?: error("A28_VERIFIED_LEASE_MISSING")
        // The receipt is accepted only if the stored lease is marked cryptographically verified
        // and names this exact key id.
        if (!pinned.optBoolean("cryptographically_verified", false) || pinned.optString("signing_key_id") != key.optString("key_id")) error("A28_RECEIPT_KEY_NOT_PINNED")
        val rsa = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der))
        val verifier = Signature.getInstance("")
        verifier.initVerify(rsa)
        verifier.update(payload.toByteArray(Charsets.UTF_8))
        // Malformed Base64 throws here as well, and the catch reports it through its exception
        // message.
        if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) error("A28_RECEIPT_SIGNATURE_INVALID")
        // The payload is parsed as policy JSON only after its signature has been checked.
        val policy = JSONObject(payload)
        PosOfflineDeviceKeyStoreR617A2.descriptor(app)
        if (policy.optString("type") != "YOREN_POS_OFFLINE_RETENTION_POLICY" || policy.optString("stage") != "" || policy.optInt("schema_version") != 28) error("A28_POLICY_CONTRACT_INVALID")
        policy.optInt("expected_app_version_code")
        error("A28_POLICY_APP_VERSION_INVALID")
    } catch (t: Throwable) { false to sanitize(t.message ?: t.javaClass.simpleName) }

    private fun execute(req: Request): JSONObject = runCatching {
        // The body is capped at 262,144 characters. An unparseable body is replaced by an
        // invalid_server_json error object, and either object gets http_code.
        http.newCall(req).execute().use { val raw = it.body?.string().orEmpty().take(262_144); runCatching { JSONObject(raw) }.getOrElse { JSONObject().put("", false).put("error", "invalid_server_json") }.put("http_code", it.code) }
    }.getOrElse { JSONObject().put("", false).put("error", "network_error").put("exception", it.javaClass.simpleName) }
    /**
     * Lines starting with "-----" (the BEGIN/END armor) are dropped before decoding. A decode
     * failure yields an empty array, which the key check rejects.
     */
    private fun pemDer(pem: String) = runCatching { Base64.decode(pem.lineSequence().filterNot { it.startsWith("-----") }.joinToString("").replace(Regex(""), ""), Base64.DEFAULT) }.getOrDefault(ByteArray(0))
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "".format(it) }
    /**
     * Failure codes are uppercased, have leading and trailing underscores trimmed, and are capped
     * at 96 characters. A blank result becomes A28_FAILED.
     */
    private fun sanitize(v: String) = v.uppercase().replace(Regex(""), "_").trim('_').take(96).ifBlank { "A28_FAILED" }
}
