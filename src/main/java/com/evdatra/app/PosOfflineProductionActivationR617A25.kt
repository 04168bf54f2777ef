/*
 * Gates controlled production activation and always fails closed: grant verification returns a
 * failed Verification, authorized is false, and tender claims from a proof are null. The stored
 * grant is read from the secure database under KEY by record. payload exposes its verified_payload
 * only when the record is flagged cryptographically_verified. safetyGate checks the payload,
 * authorization, the recovery gate and local journal identity in that order, stops at the first
 * failure and returns a JSON status whose code passes through sanitize.
 */
package com.evdatra.app

import android.content.Context
import android.util.Base64
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Locale

/**
 * A25 production activation safety gate. It fails closed: activation stays disarmed and
 * grant verification is refused on this app version.
 */
object PosOfflineProductionActivationR617A25 {
    const val RELEASE = "YOREN_POS_OFFLINE_CONTROLLED_PRODUCTION_ACTIVATION_R617_A25"
    const val SCHEMA_VERSION = 25
    /**
     * Secure-storage key under which the grant record is read; record, payload and proofForImport
     * all depend on it.
     */
    private const val KEY = "a25.production.activation.grant"

    data class Verification(val ok: Boolean, val code: String, val activationId: String = "", val level: String = "")

    /**
     * Drops PEM armour lines starting with five dashes and all whitespace before Base64 decoding;
     * a decode failure yields an empty array instead of throwing.
     */
    private fun pemDer(pem: String): ByteArray = runCatching {
        Base64.decode(pem.lineSequence().filterNot { it.startsWith("-----") }.joinToString("").replace(Regex("\\s"), ""), Base64.DEFAULT)
    }.getOrDefault(ByteArray(0))

    // This app version cannot verify or store an activation grant.
    fun verifyAndStore(context: Context, response: JSONObject): Verification = runCatching {
        // The throw is caught by runCatching, so callers get ok=false with code
        // A25_APP_VERSION_REQUIRED, which sanitize leaves unchanged.
        throw IllegalStateException("A25_APP_VERSION_REQUIRED")
    }.getOrElse { Verification(false, sanitize(it.message ?: it.javaClass.simpleName)) }

    /**
     * Any exception from the secure read becomes null, so a missing record and an unreadable
     * record look the same to callers.
     */
    fun record(context: Context): JSONObject? = runCatching { PosOfflineSecureDatabaseR617A3.readSecureJson(context, KEY) }.getOrNull()
    /**
     * A record without cryptographically_verified set to true is treated as absent.
     */
    fun payload(context: Context): JSONObject? = record(context)?.takeIf { it.optBoolean("cryptographically_verified") }?.optJSONObject("verified_payload")

    /** A25 production activation is disarmed. */
    fun authorized(@Suppress("UNUSED_PARAMETER") context: Context): Boolean = false

    fun safetyGate(context: Context): JSONObject = runCatching {
        // Check order decides the failure code: with no verified payload the result is
        // A25_GRANT_MISSING; otherwise, since authorized returns false, it is
        // A25_PRODUCTION_ACTIVATION_DISARMED.
        val payload = payload(context.applicationContext) ?: throw IllegalStateException("A25_GRANT_MISSING")
        if (!authorized(context)) throw IllegalStateException("A25_PRODUCTION_ACTIVATION_DISARMED")
        val recovery = PosOfflineRecoveryR617A22.safetyGate(context)
        // Codes from the A22 and A23 gates are passed through, and the A25 fallback code is used
        // only when they carry no code.
        if (!recovery.optBoolean("ok")) throw IllegalStateException(recovery.optString("code", "A25_A22_RECOVERY_NOT_READY"))
        val identity = PosOfflineMultiDeviceHardeningR617A23.localIdentityIntegrity(context)
        if (!identity.optBoolean("ok")) throw IllegalStateException(identity.optString("code", "A25_A23_LOCAL_IDENTITY_INVALID"))
        JSONObject().put("ok", true).put("code", "A25_CONTROLLED_PRODUCTION_READY").put("release", RELEASE).put("schema_version", SCHEMA_VERSION)
            .put("activation_id", payload.optString("activation_id")).put("activation_member_id", payload.optLong("activation_member_id")).put("activation_level", payload.optString("activation_level"))
            .put("a24_certificate_id", payload.optString("a24_certificate_id")).put("valid_until_epoch", payload.optLong("valid_until_epoch"))
            .put("daily_order_limit", payload.optInt("daily_order_limit")).put("max_order_total", payload.optString("max_order_total")).put("production_activation", true)
            .put("recovery", recovery).put("journal_identity", identity)
    }.getOrElse { JSONObject().put("ok", false).put("code", sanitize(it.message ?: it.javaClass.simpleName)).put("release", RELEASE).put("schema_version", SCHEMA_VERSION).put("production_activation", false) }

    // This app version yields no tender claims from a proof.
    fun tenderClaimsFromProof(context: Context, proof: JSONObject, authorityEpoch: Long, scope: JSONObject): JSONObject? = try {
        throw IllegalStateException("A25_APP_VERSION_REQUIRED")
    } catch (_: Throwable) { null }

    /**
     * The elvis fallback covers both a missing proof and the null from tenderClaimsFromProof, so
     * with a stored record the clock and snapshot are still read but the result is the same
     * fallback object.
     */
    fun tenderClaims(context: Context): JSONObject = proofForImport(context.applicationContext)?.let {
        val clock=PosOfflineClockGuardR617A3.evaluate(context.applicationContext)
        val scope=PosOfflineSnapshotStoreR617A5.verifiedPayload(context.applicationContext)?:JSONObject()
        tenderClaimsFromProof(context.applicationContext,it,clock.estimatedServerEpoch,scope)
    } ?: JSONObject().put("production_activation_required_a25", false)

    /** Builds the wire proof from the stored grant record, or null when none is stored. */
    fun proofForImport(context: Context): JSONObject? {
        val record = record(context.applicationContext) ?: return null
        // key_id falls back to an empty string and signing_key to JSONObject.NULL, so both keys
        // are always present in the proof.
        return JSONObject().put("signed_payload_json", record.optString("signed_payload_json")).put("payload_hash", record.optString("payload_hash")).put("signature_base64", record.optString("signature_base64")).put("key_id", record.optJSONObject("signing_key")?.optString("key_id") ?: "").put("signing_key", record.optJSONObject("signing_key") ?: JSONObject.NULL)
    }

    /**
     * Lowercase hex with two digits per byte, giving 64 characters.
     */
    private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    /**
     * Locale.ROOT keeps uppercasing independent of the device language; for example "bad key-1"
     * becomes BAD_KEY_1, a null message falls back to the class name such as
     * ILLEGALSTATEEXCEPTION, and the result is cut to 96 characters.
     */
    private fun sanitize(value: String): String = value.uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9_]"), "_").take(96)
}
