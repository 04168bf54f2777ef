/*
 * Fetches a signed production-status receipt for this device from the server, checks it against
 * locally stored lease state, and saves a reduced copy. refresh rejects bad contract state, store
 * id, device descriptor or session cookie before sending anything, then calls the status endpoint
 * through execute, which returns a JSONObject instead of throwing. A response with ok true goes to
 * verify, which checks safety flags, then the signing key against the key pinned by the stored
 * verified lease, then the payload hash and RSA signature, then scope and policy. Every failure
 * becomes a Result with ok false and a short code, and only a verified status is written to the
 * secure store.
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
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class PosOfflineProductionStatusClientR617A13(context: Context) {
    /**
     * Only the application context is kept, so holding this client does not pin an Activity.
     */
    private val app = context.applicationContext
    /**
     * Redirects are not followed, so a 3xx reply is read as-is and, lacking ok true, ends in
     * failure.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()

    /**
     * code holds a fixed failure code, the server error string, a sanitized verify message, or the
     * verified state; verified is filled only on success.
     */
    data class Result(
        val ok: Boolean,
        val code: String,
        val message: String,
        val response: JSONObject = JSONObject(),
        val verified: JSONObject = JSONObject()
    )

    /**
     * Runs on the IO dispatcher because execute blocks on the network and verify reads the secure
     * store.
     */
    suspend fun refresh(storeId: Long, salePointId: Long): Result = withContext(Dispatchers.IO) {
        if (!PosOfflineProductionContractR617A13.safeClientState()) return@withContext Result(false,"A13_CONTRACT_NOT_SAFE","A13 đang fail-closed.")
        if (storeId <= 0L) return@withContext Result(false,"INVALID_STORE","Store ID không hợp lệ.")
        val descriptor = runCatching { PosOfflineDeviceKeyStoreR617A2.descriptor(app) }.getOrNull()
            ?: return@withContext Result(false,"DEVICE_KEY_ERROR","Không đọc được định danh thiết bị.")
        // Trimming the trailing slash keeps the cookie lookup and the endpoint path on one form of
        // the base URL, so "…/api" is never preceded by "//".
        val base = AppConfig.BASE_URL.trimEnd('/')
        val cookie = sessionCookie(base)
        if (cookie.isBlank()) return@withContext Result(false,"SESSION_MISSING","Phiên đăng nhập đã hết.")
        // A negative salePointId is sent as 0, while storeId was already rejected at 0 or below.
        val url = "$base/api/pos_offline_production_status.php".toHttpUrl().newBuilder()
            .addQueryParameter("store_id", storeId.toString())
            .addQueryParameter("sale_point_id", salePointId.coerceAtLeast(0L).toString())
            .addQueryParameter("installation_id", descriptor.installationId)
            .build()
        val req = Request.Builder()
            .url(url)
            .get()
            .header("Cookie",cookie)
            .header("Accept","application/json")
            .header("X-Yoren-Pos-Offline-Contract","YOREN_POS_OFFLINE_CONTRACT_V1")
            .header("X-LK24H-App-Version","689")
            .build()
        // Network, size and parse problems arrive here as ok false objects, which failure maps to
        // user messages.
        val response = execute(req)
        if (!response.optBoolean("ok",false)) return@withContext failure(response)
        // verify signals each failed rule through its exception message, which sanitize turns into
        // Result.code; the raw response is kept in the Result.
        val verified = runCatching { verify(response, descriptor.installationId) }
            .getOrElse { return@withContext Result(false, sanitize(it.message ?: "A13_STATUS_VERIFY_FAILED"), "A13 nhận status nhưng chữ ký/scope không xác minh được.", response) }
        // Written only after verify succeeds, replacing the previous status under the same key.
        PosOfflineSecureDatabaseR617A3.putSecureJson(app, "r617a13_last_production_status", verified)
        // ok is true for any verified state; only the message depends on whether the membership is
        // active.
        val active = verified.optString("state") == "PRODUCTION_CORE_ACTIVE_MEMBER"
        Result(true, verified.optString("state"), if (active) "A13: thiết bị đã enroll production core. Lease offline vẫn tối đa 120 giờ; Payment/Table OFF." else "A13: thiết bị chưa có production enrollment active.", response, verified)
    }

    /**
     * Rules throw on the first failure, and their order matters: the key is matched to the pinned
     * lease before the signature is checked, and the signature is checked before the payload is
     * parsed.
     */
    internal fun verify(response: JSONObject, installationId: String): JSONObject {
        // optBoolean defaults to true here, so an absent flag counts as enabled and fails; all
        // five must be present and false.
        check(!response.optBoolean("status_endpoint_business_write",true) && !response.optBoolean("payment_offline",true) && !response.optBoolean("table_order_import",true) && !response.optBoolean("live_order_import",true) && !response.optBoolean("production_auto",true)) { "A13_STATUS_SAFETY_INVALID" }
        val receipt = response.optJSONObject("receipt") ?: throw IllegalStateException("A13_STATUS_RECEIPT_MISSING")
        // A top-level signing_key takes precedence over one nested in the receipt.
        val key = response.optJSONObject("signing_key") ?: receipt.optJSONObject("signing_key") ?: throw IllegalStateException("A13_STATUS_SIGNING_KEY_MISSING")
        check(key.optString("algorithm") == "RS256") { "A13_STATUS_ALGORITHM_INVALID" }
        val publicPem = key.optString("public_key_pem")
        val publicDer = pemDer(publicPem)
        check(publicDer.isNotEmpty()) { "A13_STATUS_KEY_INVALID" }
        val publicHash = sha256(publicDer)
        check(publicHash.equals(key.optString("public_key_sha256"),true)) { "A13_STATUS_KEY_HASH_MISMATCH" }
        // A key whose hash starts "3fa0" needs a key_id starting "r617-3fa0", with 24 hash
        // characters in all after the prefix.
        check(key.optString("key_id") == "r617-${publicHash.take(24)}") { "A13_STATUS_KEY_ID_INVALID" }
        // The status signing key must match the key pinned by the previously verified lease.
        val shadow = PosOfflineSecureDatabaseR617A3.readSecureJson(app, "verified_lease_shadow") ?: throw IllegalStateException("A13_VERIFIED_LEASE_MISSING")
        check(shadow.optBoolean("cryptographically_verified",false) && shadow.optString("signing_key_id") == key.optString("key_id")) { "A13_STATUS_KEY_NOT_PINNED" }
        val lp = shadow.optJSONObject("verified_payload") ?: throw IllegalStateException("A13_LEASE_PAYLOAD_MISSING")
        // lp must be the schema 5 payload for stage R617-A5 and bound to the same installation as
        // this request.
        check(lp.optString("stage") == "R617-A5" && lp.optInt("schema_version") == 5 && lp.optString("installation_id") == installationId) { "A13_A5_LEASE_REQUIRED" }
        val signedJson = receipt.optString("signed_payload_json")
        val hash = receipt.optString("payload_hash").lowercase(Locale.ROOT)
        // 64 characters is the length of a SHA-256 hex digest; the digest is taken over the signed
        // JSON's UTF-8 bytes.
        check(signedJson.isNotBlank() && hash.length == 64 && sha256(signedJson.toByteArray(Charsets.UTF_8)).equals(hash,true)) { "A13_STATUS_HASH_MISMATCH" }
        val keySpec = X509EncodedKeySpec(publicDer)
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(keySpec)
        // The signature covers the exact signedJson string, so spacing and field order must match
        // what the server signed; a bad Base64 signature throws and is caught in refresh.
        val ok = Signature.getInstance("SHA256withRSA").run { initVerify(publicKey); update(signedJson.toByteArray(Charsets.UTF_8)); verify(Base64.decode(receipt.optString("signature_base64"), Base64.DEFAULT)) }
        check(ok) { "A13_STATUS_SIGNATURE_INVALID" }
        // Parsing only after the signature passes means every field checked below is signed.
        val p = JSONObject(signedJson)
        check(p.optString("type") == "YOREN_POS_OFFLINE_PRODUCTION_STATUS" && p.optString("stage") == "R617-A13" && p.optInt("schema_version") == 13) { "A13_STATUS_TYPE_INVALID" }
        check(p.optLong("store_id") == lp.optLong("store_id") && p.optLong("device_id") == lp.optLong("device_id") && p.optString("installation_id") == installationId) { "A13_STATUS_SCOPE_INVALID" }
        // With these defaults an absent field fails: max_offline_hours must be exactly 120 and
        // simple_products_only present and true.
        check(p.optInt("max_offline_hours") == 120 && p.optBoolean("simple_products_only",false) && !p.optBoolean("payment_offline",true) && !p.optBoolean("table_order_import",true) && !p.optBoolean("live_order_import",true) && !p.optBoolean("production_auto",true)) { "A13_STATUS_POLICY_INVALID" }
        val active = p.optString("state") == "PRODUCTION_CORE_ACTIVE_MEMBER"
        if (active) {
            // An active membership needs UUID ids, a known rollout level, a 64-character report
            // hash and limits in range; a daily_order_limit of 0 or 2001 fails.
            check(runCatching{UUID.fromString(p.optString("enrollment_id"))}.isSuccess) { "A13_ENROLLMENT_ID_INVALID" }
            check(runCatching{UUID.fromString(p.optString("source_rollout_id"))}.isSuccess) { "A13_SOURCE_ROLLOUT_INVALID" }
            check(p.optString("source_rollout_level") in setOf("LEVEL_3_ONE_STORE","LEVEL_4_MULTI_STORE")) { "A13_SOURCE_LEVEL_INVALID" }
            check(p.optString("source_report_hash").length==64) { "A13_SOURCE_REPORT_HASH_INVALID" }
            check(p.optInt("daily_order_limit") in 1..2000) { "A13_DAILY_LIMIT_INVALID" }
            // A missing max_order_total reads as NaN, which lies outside the range and fails.
            check(p.optDouble("max_order_total") in 0.01..50_000_000.0) { "A13_ORDER_LIMIT_INVALID" }
            // Both the signed payload and the unsigned response must mark import as effective.
            check(p.optBoolean("production_import_effective",false) && response.optBoolean("production_import_effective",false)) { "A13_ACTIVE_WITHOUT_SERVER_GATE" }
        } else check(!p.optBoolean("production_import_effective",true) && !response.optBoolean("production_import_effective",true)) { "A13_INACTIVE_BUT_IMPORT_ACTIVE" }
        // Scope and limits are copied from the signed payload, while policy flags are written as
        // constants equal to the values just checked; verified_at_wall_ms is the device clock.
        return JSONObject()
            .put("stage","R617-A13")
            .put("cryptographically_verified",true)
            .put("state",p.optString("state"))
            .put("store_id",p.optLong("store_id"))
            .put("device_id",p.optLong("device_id"))
            .put("installation_id",p.optString("installation_id"))
            .put("enrollment_id",p.optString("enrollment_id"))
            .put("source_rollout_id",p.optString("source_rollout_id"))
            .put("source_rollout_level",p.optString("source_rollout_level"))
            .put("source_report_hash",p.optString("source_report_hash"))
            .put("daily_order_limit",p.optInt("daily_order_limit"))
            .put("max_order_total",p.optDouble("max_order_total"))
            .put("production_import_effective",p.optBoolean("production_import_effective",false))
            .put("max_offline_hours",120)
            .put("simple_products_only",true)
            .put("payment_offline",false)
            .put("table_order_import",false)
            .put("live_order_import",false)
            .put("production_auto",false)
            .put("verified_at_wall_ms",System.currentTimeMillis())
    }

    // Responses above 512 KiB are rejected without parsing.
    private fun execute(request: Request): JSONObject = runCatching {
        http.newCall(request).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            // The limit counts UTF-8 bytes of the whole body after it has been read, and http_code
            // is added only when the body is parsed.
            if (body.toByteArray(Charsets.UTF_8).size > 524_288) JSONObject().put("ok",false).put("error","a13_response_too_large")
            else runCatching { JSONObject(body) }.getOrElse { JSONObject().put("ok",false).put("error","invalid_server_json") }.put("http_code",resp.code)
        }
    }.getOrElse { JSONObject().put("ok",false).put("error","network_error").put("exception",it.javaClass.simpleName) }
    /**
     * Unlisted codes such as invalid_server_json or a13_response_too_large get the generic message
     * with the code appended.
     */
    private fun failure(r:JSONObject):Result{val c=r.optString("error","request_failed");val m=when(c){"session_missing","unauthorized"->"Phiên đăng nhập đã hết."; "device_not_found"->"Thiết bị chưa có binding A2 active."; "network_error"->"Không kết nối được server."; else->"Không đọc được production status A13: $c"};return Result(false,c,m,r)}
    /**
     * A CookieManager exception or a null cookie both yield an empty string, which refresh reports
     * as SESSION_MISSING.
     */
    private fun sessionCookie(base:String):String=runCatching{CookieManager.getInstance().getCookie(base).orEmpty().trim()}.getOrDefault("")
    /**
     * Lines starting with "-----" are dropped and whitespace removed before decoding; undecodable
     * input gives an empty array, which verify rejects as A13_STATUS_KEY_INVALID.
     */
    private fun pemDer(pem:String):ByteArray=runCatching{Base64.decode(pem.lineSequence().filterNot{it.startsWith("-----")}.joinToString("").replace("\\s".toRegex(),""),Base64.DEFAULT)}.getOrDefault(ByteArray(0))
    /**
     * Two lowercase hex characters per byte, so a 32-byte digest gives 64 characters.
     */
    private fun sha256(bytes:ByteArray):String=MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    /**
     * "bad key!" becomes "BAD_KEY_", and the result is capped at 96 characters.
     */
    private fun sanitize(v:String):String=v.uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9_]"),"_").take(96)
}
