/*
 * Fetches a signed final-status receipt from the server with the WebView session cookie, verifies
 * it, stores the verified summary and reports the state. refresh() runs on the IO dispatcher and
 * returns a Result at the first failed step. verify() checks the public key against its own hash
 * and key id, requires the stored lease to name the same key, then checks the payload hash, the
 * RSA signature and fixed policy fields. Any failed check throws, and refresh() turns that into
 * one failure code.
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
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** R617-A16 status client: fetches the signed final status and verifies its signature, key and policy. */
class PosOfflineFinalStatusClientR617A16(context: Context) {
    /**
     * On failures verified stays an empty JSONObject; on success code carries the verified state
     * string.
     */
    data class Result(val ok:Boolean, val code:String, val message:String, val verified:JSONObject = JSONObject())
    private val app=context.applicationContext
    /**
     * Redirects are not followed, so a 3xx reply is read as is and normally fails JSON parsing or
     * the ok check.
     */
    private val http=OkHttpClient.Builder().connectTimeout(12,TimeUnit.SECONDS).readTimeout(25,TimeUnit.SECONDS).followRedirects(false).build()
    suspend fun refresh():Result=withContext(Dispatchers.IO){
        // The contract gate runs before any cookie read or network call.
        if(!PosOfflineFinalCertificationContractR617A16.safeClientState()) return@withContext Result(false,"A16_CONTRACT_NOT_SAFE","A16 fail-closed.")
        // A CookieManager exception becomes an empty cookie, so it ends in SESSION_MISSING.
        val base=AppConfig.BASE_URL.trimEnd('/');val cookie=(runCatching{CookieManager.getInstance().getCookie(base)}.getOrNull()?:"").trim()
        if(cookie.isBlank()) return@withContext Result(false,"SESSION_MISSING","Phiên đăng nhập đã hết.")
        val req=Request.Builder().url("$base/api/pos_offline_final_status.php").get().header("Cookie",cookie).header("Accept","application/json").header("X-Yoren-Pos-Offline-Contract","YOREN_POS_OFFLINE_CONTRACT_V1").header("X-LK24H-App-Version","689").build()
        // A body over 524288 bytes or one that is not JSON becomes a local ok=false object, while
        // a thrown I/O error yields null and NETWORK_ERROR.
        val response=runCatching{http.newCall(req).execute().use { r-> val t=r.body?.string().orEmpty(); if(t.toByteArray().size>512*1024) JSONObject().put("ok",false).put("error","response_too_large") else runCatching{JSONObject(t)}.getOrDefault(JSONObject().put("ok",false).put("error","invalid_server_json")) } }.getOrNull() ?: return@withContext Result(false,"NETWORK_ERROR","Không kết nối được server.")
        // The server's error string becomes the Result code, or request_failed if it has none.
        if(!response.optBoolean("ok",false)) return@withContext Result(false,response.optString("error","request_failed"),"Chưa đọc được A16 final status.")
        // Every check() or error() in verify() throws, and each one maps to this single code.
        val verified=runCatching{verify(response)}.getOrElse{return@withContext Result(false,"A16_STATUS_VERIFY_FAILED","Final status có phản hồi nhưng chữ ký/policy không hợp lệ.")}
        // Only the rebuilt summary from verify() is stored, not the raw server response.
        PosOfflineSecureDatabaseR617A3.putSecureJson(app,"r617a16_final_status",verified)
        val state=verified.optString("state")
        // A reply that verifies but is not PRODUCTION_CERTIFIED still returns ok=true with its
        // state as the code.
        val message=if(state=="PRODUCTION_CERTIFIED") "POS Offline R617 đã được server chứng nhận production A16." else "A16 đã cài nhưng live production certification chưa PASS: $state"
        Result(true,state,message,verified)
    }
    private fun verify(response:JSONObject):JSONObject{
        // The default of true means a missing status_endpoint_business_write flag fails, just like
        // an explicit true.
        check(!response.optBoolean("status_endpoint_business_write",true)){"A16_STATUS_WRITE_FLAG_INVALID"};val receipt=response.optJSONObject("receipt")?:error("A16_RECEIPT_MISSING");val key=receipt.optJSONObject("signing_key")?:error("A16_KEY_MISSING")
        // The key id must be "r617-" plus the first 24 lowercase hex characters of the DER key's
        // SHA-256. For example, a hash starting "0a1b" gives an id starting "r617-0a1b", 29
        // characters in all.
        check(key.optString("algorithm")=="RS256");val pem=key.optString("public_key_pem");val der=pemDer(pem);val hash=sha256(der);check(hash.equals(key.optString("public_key_sha256"),true)&&key.optString("key_id")=="r617-${hash.take(24)}")
        val lease=PosOfflineSecureDatabaseR617A3.readSecureJson(app,"verified_lease_shadow")?:error("A16_VERIFIED_LEASE_MISSING")
        // This ties the status receipt to the key already recorded in the verified lease. Without
        // a stored lease, verification stops.
        check(lease.optBoolean("cryptographically_verified",false)&&lease.optString("signing_key_id")==key.optString("key_id"))
        // The hash is taken over the exact signed string, before it is parsed, and is compared
        // case-insensitively.
        val payload=receipt.optString("signed_payload_json");check(sha256(payload.toByteArray()).equals(receipt.optString("payload_hash"),true))
        val kf=KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der));val sig=Signature.getInstance("SHA256withRSA").apply{initVerify(kf);update(payload.toByteArray())}
        // An empty or wrong signature makes verify() return false, so the check throws.
        check(sig.verify(Base64.decode(receipt.optString("signature_base64"),Base64.DEFAULT)))
        val p=JSONObject(payload);check(p.optString("type")=="YOREN_POS_OFFLINE_FINAL_STATUS"&&p.optString("stage")=="R617-A16"&&p.optInt("schema_version")==16&&p.optString("release")=="YOREN_POS_OFFLINE_FINAL_PRODUCTION_CERTIFICATION_CLOSURE_R617_A16_FIXED_R11")
        // Each negated optBoolean defaults to true, so an absent flag fails rather than passing as
        // false.
        check(p.optInt("max_offline_hours")==120&&p.optBoolean("monotonic_clock_required")&&p.optBoolean("reboot_revalidation_required")&&!p.optBoolean("payment_offline",true)&&!p.optBoolean("voucher_offline",true)&&!p.optBoolean("variant_stock_tracked_offline",true)&&p.optString("variant_stock_policy")=="SAFE_DEFERRED_EXACT_COMMIT_UNAVAILABLE"&&!p.optBoolean("production_auto",true)&&!p.optBoolean("live_order_import",true))
        // The evidence checks apply only to PRODUCTION_CERTIFIED. Any other state passes without
        // evidence fields. The 64-character lengths match hex SHA-256 strings.
        if(p.optString("state")=="PRODUCTION_CERTIFIED") check(p.optBoolean("evidence_present")&&p.optBoolean("evidence_fresh")&&p.optBoolean("evidence_hash_valid")&&p.optBoolean("evidence_release_valid")&&p.optBoolean("evidence_row_state_valid")&&p.optBoolean("evidence_report_state_valid")&&p.optBoolean("evidence_gate_set_valid")&&p.optBoolean("table_conflict_race_certified")&&p.optBoolean("causal_conflict_recovery_certified")&&p.optBoolean("transactional_causal_bind_certified")&&p.optBoolean("session_bound_certified")&&p.optBoolean("session_binding_valid")&&p.optBoolean("certification_effective")&&p.optString("certification_standard")=="A16_FIXED_R11_VERIFIED_AUTO_ROLLBACK_V1"&&p.optString("live_session_id").startsWith("YOREN_POS_OFFLINE_A16F11_LIVE_R4_")&&p.optString("live_attestation_hash").length==64&&p.optString("live_post_hash").length==64&&p.optString("report_hash").length==64){"A16_CERTIFICATION_EVIDENCE_INVALID"}
        return JSONObject().put("stage","R617-A16").put("cryptographically_verified",true).put("state",p.optString("state")).put("last_recorded_state",p.optString("last_recorded_state")).put("report_hash",p.optString("report_hash")).put("observed_at",p.optString("observed_at")).put("evidence_present",p.optBoolean("evidence_present",false)).put("evidence_fresh",p.optBoolean("evidence_fresh",false)).put("evidence_hash_valid",p.optBoolean("evidence_hash_valid",false)).put("evidence_release_valid",p.optBoolean("evidence_release_valid",false)).put("evidence_row_state_valid",p.optBoolean("evidence_row_state_valid",false)).put("evidence_report_state_valid",p.optBoolean("evidence_report_state_valid",false)).put("evidence_gate_set_valid",p.optBoolean("evidence_gate_set_valid",false)).put("table_conflict_race_certified",p.optBoolean("table_conflict_race_certified",false)).put("causal_conflict_recovery_certified",p.optBoolean("causal_conflict_recovery_certified",false)).put("transactional_causal_bind_certified",p.optBoolean("transactional_causal_bind_certified",false)).put("session_bound_certified",p.optBoolean("session_bound_certified",false)).put("session_binding_valid",p.optBoolean("session_binding_valid",false)).put("certification_standard",p.optString("certification_standard")).put("live_session_id",p.optString("live_session_id")).put("live_attestation_hash",p.optString("live_attestation_hash")).put("live_post_hash",p.optString("live_post_hash")).put("certification_effective",p.optBoolean("certification_effective",false)).put("evidence_expires_at",p.optString("evidence_expires_at")).put("max_offline_hours",120).put("verified_at_wall_ms",System.currentTimeMillis())
    }
    /**
     * Lines beginning with dashes are dropped and all whitespace is removed before Base64 decoding
     * to DER bytes.
     */
    private fun pemDer(pem:String):ByteArray=Base64.decode(pem.lineSequence().filterNot{it.startsWith("-----")}.joinToString("").replace("\\s".toRegex(),""),Base64.DEFAULT)
    /**
     * Each byte formats as two lowercase hex digits, so a digest gives 64 characters.
     */
    private fun sha256(b:ByteArray)=MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
}
