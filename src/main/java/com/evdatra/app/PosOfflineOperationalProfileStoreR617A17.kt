/*
 * Verifies a signed operational profile from a server response, keeps it in secure storage, and
 * reports whether the stored profile can be used. verifyAndStore checks the payload hash and the
 * signing key, requires that key to match the one pinned by the verified lease shadow, and checks
 * the RSA signature. It then checks the payload's contract, device, scope, snapshot and clock
 * validity, and writes the signed material only if every check passes. record, payload and ready
 * read that stored entry back. verifyHistoricalRecordA22 re-verifies a given record against an
 * expected hash and a base object instead of the current device and clock.
 */
package com.evdatra.app

import android.content.Context
import android.util.Base64
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Locale
import org.json.JSONObject

object PosOfflineOperationalProfileStoreR617A17 {
  /**
   * Secure-storage key that verifyAndStore writes and record reads.
   */
  private const val KEY = "a17.operational.profile"

  /**
   * code holds either the success code or a sanitized failure reason; customerCount is filled only
   * on success.
   */
  data class Verification(val ok: Boolean, val code: String, val customerCount: Int = 0)

  /**
   * Each failed check throws through error() with its code as the message, and getOrElse turns
   * that into ok=false. Parsing, key or crypto exceptions land there too, using their message or
   * class name.
   */
  fun verifyAndStore(context: Context, response: JSONObject): Verification = runCatching {
    val profile = response.optJSONObject("profile") ?: error("A17_PROFILE_MISSING")
    val signedJson = profile.optString("signed_payload_json")
    val payloadHash = profile.optString("payload_hash").lowercase(Locale.ROOT)
    val signatureBase64 = profile.optString("signature_base64")
    /**
     * A SHA-256 digest is 64 lowercase hex characters, so the length check and the lowercasing of
     * payload_hash let a plain string comparison work.
     */
    if (signedJson.isBlank() || payloadHash.length != 64 || sha256(signedJson.toByteArray(Charsets.UTF_8)) != payloadHash) error("A17_PROFILE_HASH_INVALID")
    val keyJson = profile.optJSONObject("signing_key") ?: error("A17_PROFILE_SIGNING_KEY_MISSING")
    if (keyJson.optString("algorithm") != "RS256") error("A17_PROFILE_ALGORITHM_INVALID")
    val publicKeyPem = keyJson.optString("public_key_pem")
    val publicKeyDer = pemDer(publicKeyPem)
    /**
     * key_id must be "r617-" followed by the first 24 hex characters of the DER hash, which makes
     * 29 characters in all.
     */
    if (publicKeyDer.isEmpty() || sha256(publicKeyDer) != keyJson.optString("public_key_sha256").lowercase(Locale.ROOT) ||
      keyJson.optString("key_id") != "r617-${sha256(publicKeyDer).take(24)}") error("A17_PROFILE_KEY_INVALID")

    // The profile's signing key must be the one pinned by the cryptographically verified lease.
    val leaseShadow = PosOfflineSecureDatabaseR617A3.readSecureJson(context, "verified_lease_shadow") ?: error("A17_VERIFIED_LEASE_MISSING")
    /**
     * A lease shadow that lacks the cryptographically_verified flag counts as not pinned, even
     * when the key ids match.
     */
    if (!leaseShadow.optBoolean("cryptographically_verified", false) || leaseShadow.optString("signing_key_id") != keyJson.optString("key_id")) error("A17_PROFILE_KEY_NOT_PINNED")
    val signature = Signature.getInstance("SHA256withRSA")
    /**
     * The signature is checked over the same UTF-8 bytes that were hashed above, before the JSON
     * is parsed.
     */
    signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(publicKeyDer)))
    signature.update(signedJson.toByteArray(Charsets.UTF_8))
    if (!signature.verify(Base64.decode(signatureBase64, Base64.DEFAULT))) error("A17_PROFILE_SIGNATURE_INVALID")

    val payload = JSONObject(signedJson)
    val descriptor = PosOfflineDeviceKeyStoreR617A2.descriptor(context)
    val snapshotPayload = PosOfflineSnapshotStoreR617A5.verifiedPayload(context) ?: error("A17_A5_SNAPSHOT_MISSING")
    /**
     * Contract fields are checked only after the signature passes, so they come from signed
     * content.
     */
    if (payload.optString("type") != "YOREN_POS_OFFLINE_OPERATIONAL_PROFILE" ||
      payload.optString("stage") != "R617-A17" || payload.optInt("schema_version") != 17 ||
      payload.optString("contract") != "YOREN_POS_OFFLINE_CONTRACT_V1") error("A17_PROFILE_CONTRACT_INVALID")
    /**
     * The fingerprint is compared ignoring case; installation_id must match exactly.
     */
    if (payload.optString("installation_id") != descriptor.installationId ||
      !payload.optString("device_public_key_fingerprint").equals(descriptor.publicKeyFingerprint, true)) error("A17_PROFILE_DEVICE_MISMATCH")
    if (payload.optLong("store_id") != snapshotPayload.optLong("store_id") ||
      payload.optLong("sale_point_id") != snapshotPayload.optLong("sale_point_id") ||
      payload.optLong("user_id") != snapshotPayload.optLong("user_id")) error("A17_PROFILE_SCOPE_MISMATCH")
    if (payload.optString("lease_id") != snapshotPayload.optString("lease_id") ||
      payload.optString("snapshot_id") != snapshotPayload.optString("snapshot_id") ||
      !payload.optString("snapshot_payload_hash").equals(PosOfflineSnapshotStoreR617A5.verifiedRecord(context)?.optJSONObject("snapshot")?.optString("payload_hash").orEmpty(), true)) error("A17_PROFILE_SNAPSHOT_MISMATCH")
    val clock = PosOfflineClockGuardR617A3.evaluate(context)
    /**
     * An untrusted clock or one that needs revalidation is also reported as expired. When
     * valid_until_epoch equals the estimated epoch the profile still passes; one second later it
     * fails.
     */
    if (!clock.trusted || clock.revalidationRequired || clock.estimatedServerEpoch <= 0L ||
      payload.optLong("valid_until_epoch") < clock.estimatedServerEpoch) error("A17_PROFILE_EXPIRED")

    /**
     * The stored field names match those that verifyHistoricalRecordA22 reads, so a stored entry
     * can be re-verified later.
     */
    val stored = JSONObject()
      .put("verified_payload", payload)
      .put("signed_payload_json", signedJson)
      .put("payload_hash", payloadHash)
      .put("signature_base64", signatureBase64)
      .put("signing_key", keyJson)
      .put("cryptographically_verified", true)
      .put("verified_at_wall_ms", System.currentTimeMillis())
    PosOfflineSecureDatabaseR617A3.putSecureJson(context, KEY, stored)
    /**
     * A payload without a customers array reports 0 customers.
     */
    Verification(true, "A17_OPERATIONAL_PROFILE_VERIFIED", payload.optJSONArray("customers")?.length() ?: 0)
  }.getOrElse { Verification(false, sanitize(it.message ?: it.javaClass.simpleName)) }

  /**
   * Any read failure becomes null instead of an exception.
   */
  fun record(context: Context): JSONObject? = runCatching { PosOfflineSecureDatabaseR617A3.readSecureJson(context, KEY) }.getOrNull()

  /**
   * Returns the payload only when the stored flag is set.
   */
  fun payload(context: Context): JSONObject? = record(context)?.takeIf { it.optBoolean("cryptographically_verified", false) }?.optJSONObject("verified_payload")

  /**
   * Checks no device binding and no live clock. The time window is judged against base's
   * created_estimated_server_epoch, and any failure returns null.
   */
  fun verifyHistoricalRecordA22(
    context: Context,
    record: JSONObject,
    expectedProfileHash: String,
    base: JSONObject
  ): JSONObject? = runCatching {
    val signedJson = record.optString("signed_payload_json")
    val payloadHash = record.optString("payload_hash").lowercase(Locale.ROOT)
    val signatureBase64 = record.optString("signature_base64")
    if (payloadHash.length != 64 || !payloadHash.equals(expectedProfileHash, true) ||
      sha256(signedJson.toByteArray(Charsets.UTF_8)) != payloadHash) error("A22_HISTORICAL_PROFILE_HASH_INVALID")
    val keyJson = record.optJSONObject("signing_key") ?: error("A22_HISTORICAL_PROFILE_KEY_MISSING")
    if (keyJson.optString("algorithm") != "RS256") error("A22_HISTORICAL_PROFILE_ALGORITHM_INVALID")
    val publicKeyPem = keyJson.optString("public_key_pem")
    val publicKeyDer = pemDer(publicKeyPem)
    if (publicKeyDer.isEmpty() || sha256(publicKeyDer) != keyJson.optString("public_key_sha256").lowercase(Locale.ROOT) ||
      keyJson.optString("key_id") != "r617-${sha256(publicKeyDer).take(24)}") error("A22_HISTORICAL_PROFILE_KEY_INVALID")
    // Accept only the key pinned by the cryptographically verified lease.
    val leaseShadow = PosOfflineSecureDatabaseR617A3.readSecureJson(context, "verified_lease_shadow") ?: error("A22_VERIFIED_LEASE_MISSING")
    if (!leaseShadow.optBoolean("cryptographically_verified", false) ||
      leaseShadow.optString("signing_key_id") != keyJson.optString("key_id")) error("A22_HISTORICAL_PROFILE_KEY_NOT_PINNED")
    val signature = Signature.getInstance("SHA256withRSA")
    signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(publicKeyDer)))
    signature.update(signedJson.toByteArray(Charsets.UTF_8))
    if (!signature.verify(Base64.decode(signatureBase64, Base64.DEFAULT))) error("A22_HISTORICAL_PROFILE_SIGNATURE_INVALID")
    val payload = JSONObject(signedJson)
    if (payload.optString("type") != "YOREN_POS_OFFLINE_OPERATIONAL_PROFILE" ||
      payload.optString("stage") != "R617-A17" || payload.optInt("schema_version") != 17) error("A22_HISTORICAL_PROFILE_CONTRACT_INVALID")
    if (payload.optLong("store_id") != base.optLong("store_id") ||
      payload.optLong("sale_point_id") != base.optLong("sale_point_id") ||
      payload.optLong("user_id") != base.optLong("user_id")) error("A22_HISTORICAL_PROFILE_SCOPE_MISMATCH")
    if (payload.optString("lease_id") != base.optString("lease_id") ||
      payload.optString("snapshot_id") != base.optString("snapshot_id")) error("A22_HISTORICAL_PROFILE_SNAPSHOT_MISMATCH")
    val reservationEpoch = base.optLong("created_estimated_server_epoch", 0L)
    // The reservation epoch must fall within the profile's window. With generated_at 100 and
    // valid_until 200, a reservation at 150 passes, while one at 250 or at 50 fails.
    if (reservationEpoch <= 0L || payload.optLong("generated_at_epoch", 0L) > reservationEpoch ||
      payload.optLong("valid_until_epoch", 0L) < reservationEpoch) error("A22_HISTORICAL_PROFILE_TIME_INVALID")
    payload
  }.getOrNull()

  /**
   * Re-checks expiry against the clock on each call, because a profile verified earlier can expire
   * later.
   */
  fun ready(context: Context, requireCheckout: Boolean = false): Boolean {
    val payload = payload(context) ?: return false
    val clock = PosOfflineClockGuardR617A3.evaluate(context)
    if (!clock.trusted || clock.revalidationRequired || clock.estimatedServerEpoch <= 0L ||
      payload.optLong("valid_until_epoch") < clock.estimatedServerEpoch) return false
    // When requireCheckout is false, passing the clock check is enough; otherwise capabilities
    // must set local_checkout_enabled to true.
    return !requireCheckout || payload.optJSONObject("capabilities")?.optBoolean("local_checkout_enabled", false) == true
  }

  /**
   * Drops PEM armor lines that start with "-----", removes whitespace and decodes the rest. A
   * decode failure gives an empty array, which both callers reject.
   */
  private fun pemDer(pem: String): ByteArray = runCatching {
    Base64.decode(pem.lineSequence().filterNot { it.startsWith("-----") }.joinToString("").replace(Regex("\\s"), ""), Base64.DEFAULT)
  }.getOrDefault(byteArrayOf())

  /**
   * Formats each byte as two lowercase hex digits, giving 64 characters for SHA-256.
   */
  private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
  /**
   * Turns a message such as "bad value" into "BAD_VALUE", capped at 96 characters.
   */
  private fun sanitize(value: String): String = value.uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9_]"), "_").take(96)
}
