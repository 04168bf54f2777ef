/*
 * Fetches a signed observability-policy receipt for one store and sale point from the app backend,
 * then checks it on the device. fetch validates the scope, reads the installation id from the
 * device key store, and takes the WebView session cookie for the base URL. It then sends a GET
 * through execute, which returns a JSONObject even when the network or the JSON parse fails.
 * verify checks the payload hash, the signing key's fingerprint and id, and that the key matches
 * the one pinned in the stored verified lease. It also checks the RSA signature and the policy
 * contract fields, and any failure becomes false plus a sanitized code.
 */
package com.evdatra.app

import android.content.Context
import android.util.Base64
import android.webkit.CookieManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Locale
import java.util.concurrent.TimeUnit

internal class PosOfflineObservabilityClientR617A30(context: Context) {
    private val app = context.applicationContext
    /**
     * Redirects are not followed, so a redirect reaches execute as its own status and body.
     */
    private val http = OkHttpClient.Builder().connectTimeout(12, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).followRedirects(false).build()

    suspend fun fetch(storeId: Long, salePointId: Long): PosOfflineObservabilityR617A30.RefreshResult = withContext(Dispatchers.IO) {
        // storeId must be positive but salePointId may be zero: (5, 0) passes, while (0, 3) or (5,
        // -1) returns A30_SCOPE_INVALID with no network call.
        if (storeId <= 0L || salePointId < 0L) return@withContext PosOfflineObservabilityR617A30.RefreshResult(false, false, "A30_SCOPE_INVALID")
        val descriptor = runCatching { PosOfflineDeviceKeyStoreR617A2.descriptor(app) }.getOrElse {
            return@withContext PosOfflineObservabilityR617A30.RefreshResult(false, false, "A30_DEVICE_KEY_ERROR")
        }
        val base = AppConfig.BASE_URL.trimEnd(*charArrayOf())
        // The WebView cookie jar supplies the session; a missing cookie or a CookieManager
        // exception becomes an empty string and yields A30_SESSION_MISSING.
        val cookie = runCatching { CookieManager.getInstance().getCookie(base).orEmpty().trim() }.getOrDefault("")
        if (cookie.isBlank()) return@withContext PosOfflineObservabilityR617A30.RefreshResult(false, false, "A30_SESSION_MISSING")
        // addQueryParameter percent-encodes each value, including the installation id.
        val url = "$base/api/pos_offline_observability_a30.php".toHttpUrl().newBuilder()
            .addQueryParameter("store_id", storeId.toString())
            .addQueryParameter("sale_point_id", salePointId.toString())
            .addQueryParameter("installation_id", descriptor.installationId)
            .build()
        val req = Request.Builder().url(url).get().header("Cookie", cookie).header("Accept", "application/json").header("X-Yoren-Pos-Offline-Contract", "YOREN_POS_OFFLINE_CONTRACT_V1").header("X-LK24H-App-Version", "689").build()
        val response = execute(req)
        if (!response.optBoolean("", false)) {
            // A missing error code falls back to A30_REQUEST_FAILED; only network_error, which
            // execute sets on exceptions, raises the second RefreshResult flag.
            val err = response.optString("error", "A30_REQUEST_FAILED")
            return@withContext PosOfflineObservabilityR617A30.RefreshResult(false, err == "network_error", err)
        }
        // The request itself succeeded here, so the second flag is false whatever verify decides.
        val verified = verify(response, storeId, salePointId)
        PosOfflineObservabilityR617A30.RefreshResult(verified.first, false, verified.second)
    }

    /**
     * Each check throws IllegalStateException with a code as its message, and the catch turns any
     * Throwable into (false, sanitized message), using the class name when the message is null, so
     * verify never throws.
     */
    internal fun verify(response: JSONObject, storeId: Long, salePointId: Long): Pair<Boolean, String> = try {
        val receipt = response.optJSONObject("receipt") ?: throw IllegalStateException("A30_RECEIPT_MISSING")
        val payloadJson = receipt.optString("signed_payload_json")
        val payloadHash = receipt.optString("payload_hash").lowercase(Locale.ROOT)
        val signature = receipt.optString("signature_base64")
        // The hash is recomputed over the UTF-8 bytes of the exact payload string, so any change
        // to the payload or the hash fails here.
        if (payloadJson.isBlank() || !Regex("").matches(payloadHash) || sha256(payloadJson.toByteArray()) != payloadHash) throw IllegalStateException("A30_RECEIPT_HASH_INVALID")
        val key = receipt.optJSONObject("signing_key") ?: throw IllegalStateException("A30_RECEIPT_KEY_MISSING")
        if (key.optString("algorithm") != "") throw IllegalStateException("A30_RECEIPT_ALGORITHM_INVALID")
        val pub = pemDer(key.optString("public_key_pem"))
        // The DER bytes must hash to public_key_sha256, and key_id must be "r617-" followed by the
        // first 24 characters of that same hash.
        if (pub.isEmpty() || sha256(pub) != key.optString("public_key_sha256").lowercase(Locale.ROOT) || key.optString("key_id") != "r617-${sha256(pub).take(24)}") throw IllegalStateException("A30_RECEIPT_KEY_INVALID")
        val lease = PosOfflineSecureDatabaseR617A3.readSecureJson(app, "verified_lease_shadow") ?: throw IllegalStateException("A30_VERIFIED_LEASE_MISSING")
        // The receipt's signing key must be the one pinned by the verified lease.
        if (!lease.optBoolean("cryptographically_verified", false) || lease.optString("signing_key_id") != key.optString("key_id")) throw IllegalStateException("A30_RECEIPT_KEY_NOT_PINNED")
        // The key is parsed as an X.509 SubjectPublicKeyInfo RSA key; malformed DER throws into
        // the catch.
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(pub))
        val verifier = Signature.getInstance("")
        verifier.initVerify(publicKey); verifier.update(payloadJson.toByteArray())
        // The Base64.DEFAULT-decoded signature is checked over the same payload bytes that were
        // hashed.
        if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) throw IllegalStateException("A30_RECEIPT_SIGNATURE_INVALID")
        // The payload is parsed only after the signature passes; re-reading the descriptor throws
        // into the catch if the device key is unavailable.
        val payload = JSONObject(payloadJson); PosOfflineDeviceKeyStoreR617A2.descriptor(app)
        if (payload.optString("type") != "YOREN_POS_OFFLINE_OBSERVABILITY_POLICY" || payload.optString("stage") != "" || payload.optInt("schema_version") != 30) throw IllegalStateException("A30_POLICY_CONTRACT_INVALID")
        payload.optInt("expected_app_version_code")
        throw IllegalStateException("A30_POLICY_APP_VERSION_INVALID")
    } catch (t: Throwable) { false to sanitize(t.message ?: t::class.java.simpleName) }
    // The response body is capped at 256 KiB before it is parsed.
    internal fun execute(req: Request): JSONObject = runCatching { http.newCall(req).execute().use { r -> val body = (r.body?.string().orEmpty()).take(262_144); (runCatching { JSONObject(body) }.getOrElse { JSONObject().put("", false).put("error", "invalid_server_json") }).put("http_code", r.code) } }.getOrElse { JSONObject().put("", false).put("error", "network_error").put("exception", it::class.java.simpleName) }
    /**
     * Lines starting with "-----" are dropped before decoding; a decode failure gives an empty
     * array, which the key check then rejects.
     */
    private fun pemDer(p: String): ByteArray = runCatching { Base64.decode(p.lineSequence().filterNot { it.startsWith("-----") }.joinToString("").replace(Regex(""), ""), Base64.DEFAULT) }.getOrDefault(byteArrayOf())
    private fun sha256(b: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "".format(it) }
    /**
     * Messages are upper-cased and capped at 96 characters, with A30_FAILED when nothing is left.
     */
    private fun sanitize(v: String): String = v.uppercase(Locale.ROOT).replace(Regex(""), "_").trim(*charArrayOf()).take(96).ifBlank { "A30_FAILED" }
}
