/*
 * Reads a locally stored policy record and accepts it only when its stage, schema version, user id
 * and several flags match fixed values and its embedded retention rules pass a fixed checklist.
 * Alongside sit helpers for a signed receipt: a SHA-256 check of the payload text, a public key
 * pinned against the verified lease in secure storage, and an RSA signature check that yields the
 * parsed payload. The refresh call returns a failure result without contacting the server.
 */
package com.evdatra.app

import android.content.Context
import android.util.Base64
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

object UserDurableHistoryPolicyR617Fix23 {
    const val RELEASE = "YOREN_APP_DURABLE_HISTORY_R617_FIX23"
    const val STAGE = "R617-FIX23"
    const val SCHEMA_VERSION = 23
    const val EXPECTED_APP_VERSION_CODE = 670
    private const val RECORD = "fix23_signed_durable_history_policy"
    const val ENDPOINT = "/api/app_local_history_policy_fix23.php"

    /**
     * Holds a success flag and a code string; userId and policyRevision default to 0 and empty
     * when only a failure code is given.
     */
    data class Result(val ok: Boolean, val code: String, val userId: Long = 0L, val policyRevision: String = "")

    /**
     * Switches to the IO dispatcher, then returns the version-mismatch failure without reading the
     * context or making a request.
     */
    suspend fun refresh(context: Context): Result = withContext(Dispatchers.IO) {
        Result(false, "FIX23_APP_VERSION_MISMATCH")
    }

    /**
     * Returns null at the first failed check. A missing absence_is_delete or dispatch flag reads
     * as true through its default, so an incomplete record is rejected rather than accepted.
     */
    fun verifiedPolicy(context: Context, userId: Long): JSONObject? {
        val record=PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext,RECORD)?:return null
        if(!record.optBoolean("verified")||record.optString("stage")!=STAGE||record.optInt("schema_version")!=SCHEMA_VERSION||record.optLong("user_id")!=userId||record.optBoolean("absence_is_delete",true)||record.optBoolean("production_write_enabled",true)||record.optBoolean("server_dispatch_enabled",true)||record.optBoolean("generic_dispatch_enabled",true))return null
        val policy=record.optJSONObject("signed_policy")?:return null
        // A missing rules object makes the whole method return null through the return inside the
        // elvis; otherwise signed_policy is returned only when its rules pass.
        return policy.takeIf{retentionRulesSafe(it.optJSONObject("rules")?:return null)}
    }

    /**
     * Each default is the value that fails its test, so an absent rule rejects the policy. For
     * example, omitting upsert_merge_required reads false and the whole expression becomes false.
     */
    private fun retentionRulesSafe(rules:JSONObject)=rules.optString("initial_download_scope")=="ALL_SERVER_AVAILABLE_HISTORY"&&!rules.optBoolean("absence_from_new_bundle_is_delete",true)&&rules.optString("missing_from_new_bundle_action")=="RETAIN_LOCAL"&&rules.optString("missing_state")=="SERVER_RETENTION_MISSING"&&rules.optBoolean("authoritative_delete_requires_explicit_tombstone",false)&&!rules.optBoolean("authoritative_delete_tombstone_supported",true)&&rules.optBoolean("cron_retention_must_not_delete_local_history",false)&&rules.optBoolean("server_archive_must_not_delete_local_history",false)&&rules.optBoolean("replace_all_sync_for_orders_trips_forbidden",false)&&rules.optBoolean("upsert_merge_required",false)&&rules.optBoolean("stale_server_revision_must_not_overwrite_newer_local_snapshot",false)

    /**
     * As with the rules, every flag must be present with its required value: each listed flag
     * false except device_archive_independent, which must be true.
     */
    private fun safeFlags(policy:JSONObject)=!policy.optBoolean("server_business_write_enabled",true)&&!policy.optBoolean("server_dispatch_enabled",true)&&!policy.optBoolean("generic_dispatch_enabled",true)&&!policy.optBoolean("production_import_enabled",true)&&!policy.optBoolean("automatic_production_sync_enabled",true)&&!policy.optBoolean("payment_reconciliation_enabled",true)&&!policy.optBoolean("voucher_offline_enabled",true)&&!policy.optBoolean("tracked_shared_stock_offline_enabled",true)&&!policy.optBoolean("transfer_auto_confirm_enabled",true)&&!policy.optBoolean("production_activation_enabled",true)&&policy.optBoolean("device_archive_independent",false)

    /**
     * Each failed step throws an IllegalStateException with its own code. The signature is checked
     * last, after the payload hash, the key hash and the lease pinning have passed.
     */
    private fun verifyReceipt(context:Context,receipt:JSONObject):JSONObject{
        val key=receipt.optJSONObject("signing_key")?:throw IllegalStateException("FIX23_SIGNING_KEY_MISSING")
        if(key.optString("algorithm")!="RS256")throw IllegalStateException("FIX23_SIGNING_ALGORITHM_INVALID")
        val signed=receipt.optString("signed_payload_json");if(signed.isBlank())throw IllegalStateException("FIX23_SIGNED_PAYLOAD_MISSING")
        // The hash covers the exact UTF-8 bytes of signed_payload_json, so a re-serialised payload
        // with any byte changed would not match.
        val hash=receipt.optString("payload_hash").lowercase();if(!hash.matches(Regex("[0-9a-f]{64}"))||!sha256(signed.toByteArray(Charsets.UTF_8)).equals(hash,true))throw IllegalStateException("FIX23_SIGNED_HASH_MISMATCH")
        // PEM armour and whitespace are stripped to get DER bytes. Their SHA-256 must equal
        // public_key_sha256, which ties the key material to the pinned id checked next.
        val der=pemDer(key.optString("public_key_pem"));if(der.isEmpty())throw IllegalStateException("FIX23_PUBLIC_KEY_INVALID");val keyHash=key.optString("public_key_sha256").lowercase();if(!keyHash.matches(Regex("[0-9a-f]{64}"))||!sha256(der).equals(keyHash,true))throw IllegalStateException("FIX23_SIGNING_KEY_HASH_INVALID")
        // The receipt's key_id must be "r617-" plus the first 24 hex characters of the key hash, and
        // match the one held in the verified lease.
        val lease=PosOfflineSecureDatabaseR617A3.readSecureJson(context,"verified_lease_shadow")?:throw IllegalStateException("FIX23_VERIFIED_LEASE_REQUIRED");if(!lease.optBoolean("cryptographically_verified",false))throw IllegalStateException("FIX23_VERIFIED_LEASE_REQUIRED");if(lease.optString("signing_key_id")!=key.optString("key_id")||key.optString("key_id")!="r617-${keyHash.take(24)}")throw IllegalStateException("FIX23_SIGNING_KEY_NOT_PINNED")
        // The signature is verified over the same UTF-8 bytes that were hashed.
        val pub=KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der));val sig=Base64.decode(receipt.optString("signature_base64"),Base64.DEFAULT);if(!Signature.getInstance("SHA256withRSA").apply{initVerify(pub);update(signed.toByteArray(Charsets.UTF_8))}.verify(sig))throw IllegalStateException("FIX23_SIGNATURE_INVALID")
        return JSONObject(signed)
    }

    /**
     * Any decoding error yields an empty array, which verifyReceipt rejects as an invalid key.
     */
    private fun pemDer(pem:String):ByteArray=try{Base64.decode(pem.replace("-----BEGIN PUBLIC KEY-----","").replace("-----END PUBLIC KEY-----","").replace(Regex("\\s+"),""),Base64.DEFAULT)}catch(_:Throwable){ByteArray(0)}
    /**
     * Two lowercase hex digits per byte give 64 characters for SHA-256, the format the receipt
     * fields are checked against.
     */
    private fun sha256(bytes:ByteArray):String=MessageDigest.getInstance("SHA-256").digest(bytes).joinToString(""){"%02x".format(it)}
    /**
     * Object keys are sorted at every level and array order is kept, so {"b":1,"a":[2,1]} becomes
     * {"a":[2,1],"b":1}; other types fall back to a quoted string.
     */
    private fun canonicalJson(value:Any?):String=when(value){null,JSONObject.NULL->"null";is JSONObject->value.keys().asSequence().toList().sorted().joinToString(",","{","}"){JSONObject.quote(it)+":"+canonicalJson(value.opt(it))};is JSONArray->(0 until value.length()).joinToString(",","[","]"){canonicalJson(value.opt(it))};is String->JSONObject.quote(value);is Boolean->if(value)"true" else "false";is Number->value.toString();else->JSONObject.quote(value.toString())}
    /**
     * Built on first use; redirects are not followed, and the call timeout caps a whole request at
     * 45 seconds.
     */
    private val http by lazy { OkHttpClient.Builder().connectTimeout(12,TimeUnit.SECONDS).readTimeout(30,TimeUnit.SECONDS).callTimeout(45,TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false).build() }
}
