/*
 * Checks a signed import ACK or REJECT wrapper and, only when every check passes, hands it to the
 * local store. verifySignature checks the wrapper's field set, the payload hash, the public key
 * hash and key id, the key pinned by the verified lease, and the RSA signature, then parses the
 * payload and checks its contract fields. verifyAndPersist first requires a ready transport
 * policy. After verification it ties the payload to the stored import envelope for the same
 * operation, and for ACK results to the authoritative order's origin. Any thrown failure becomes a
 * Result with ok false and the failure message as code.
 */
package com.evdatra.app

import android.content.Context
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Locale
import org.json.JSONObject

/*
    Verifies a FIX34 signed import ACK/REJECT against its pinned signing key and the
    matching local import envelope before handing it to the local store.
*/
object UserPosImportSignedAckR617Fix35 {
    const val RELEASE = "YOREN_APP_POS_IMPORT_SIGNED_ACK_R617_FIX35"
    /**
     * On failure only ok and code are set; the other fields keep their empty defaults.
     */
    data class Result(val ok: Boolean, val code: String, val receiptId: String = "", val result: String = "", val appliedState: String = "")
    /**
     * payloadSha256 holds the lowercased hex hash of the exact signed text; wrapperJson is the
     * whole wrapper serialized again.
     */
    data class VerifiedAck(val payload: JSONObject, val signedPayloadJson: String, val payloadSha256: String, val wrapperJson: String, val signingKeyId: String)

    /**
     * Catching Throwable turns every require, check and error message into the Result code; a null
     * message falls back to the generic code.
     */
    fun verifyAndPersist(context: Context, userId: Long, wrapper: JSONObject): Result = try {
        require(userId > 0L) { "FIX35_USER_INVALID" }
        check(UserPosImportTransportPolicyR617Fix35.verifiedPolicy(context, userId) != null) { "FIX35_POLICY_NOT_READY" }
        val verified = verifySignature(context, wrapper)
        val operationUuid = verified.payload.optString("operation_uuid")
        val clientRequestUuid = verified.payload.optString("client_request_uuid")
        val deviceSequence = verified.payload.optLong("device_sequence")
        /**
         * Lowercased here; the later comparison with the local envelope hash also ignores case.
         */
        val importEnvelopeHash = verified.payload.optString("import_envelope_sha256").lowercase(Locale.ROOT)
        val localImport = UserLocalDataCoreR617Fix18.posServerImportEnvelope(context, userId, operationUuid) ?: error("FIX35_LOCAL_IMPORT_NOT_FOUND")
        val ackValidation = UserPosServerImportContractR617Fix34.validateAckPayload(
            verified.payload,
            operationUuid,
            clientRequestUuid,
            deviceSequence,
            importEnvelopeHash
        )
        check(ackValidation.ok) { ackValidation.code }
        val idempotency = localImport.optJSONObject("idempotency") ?: error("FIX35_LOCAL_IDEMPOTENCY_MISSING")
        val ordering = localImport.optJSONObject("ordering") ?: error("FIX35_LOCAL_ORDERING_MISSING")
        val identity = localImport.optJSONObject("identity") ?: error("FIX35_LOCAL_IDENTITY_MISSING")
        /**
         * The signed payload must agree field by field with the stored envelope, so an ACK for
         * another request, sequence or envelope is refused before anything is stored.
         */
        val ackMatchesLocalImport =
            operationUuid == idempotency.optString("offline_origin_uuid") &&
                clientRequestUuid == idempotency.optString("client_request_uuid") &&
                deviceSequence == ordering.optLong("device_sequence") &&
                importEnvelopeHash.equals(localImport.optString("import_envelope_sha256"), true)
        check(ackMatchesLocalImport) { "FIX35_ACK_LOCAL_BINDING_INVALID" }
        /**
         * Only ACK results carry an authoritative order; other results skip this origin binding.
         */
        if (verified.payload.optString("result") == "ACK") {
            val authoritativeOrder = verified.payload.optJSONObject("authoritative_order") ?: error("FIX35_AUTHORITATIVE_ORDER_REQUIRED")
            // The order must name this operation, this installation's id and the same device
            // sequence as its origin.
            val authoritativeOriginMatches =
                authoritativeOrder.optString("offline_origin_uuid") == operationUuid &&
                    authoritativeOrder.optString("offline_origin_device_id") == identity.optString("installation_id") &&
                    authoritativeOrder.optLong("offline_origin_sequence") == deviceSequence
            check(authoritativeOriginMatches) { "FIX35_AUTHORITATIVE_ORIGIN_BINDING_INVALID" }
        }
        /**
         * Reached only after the signature, contract and both bindings have passed.
         */
        val state = UserLocalDataCoreR617Fix18.applyVerifiedPosImportAck(context, userId, verified)
        Result(true, "FIX35_SIGNED_ACK_PERSISTED", verified.payload.optString("receipt_id"), verified.payload.optString("result"), state)
    } catch (t: Throwable) { Result(false, t.message ?: "FIX35_ACK_INVALID") }

    private fun verifySignature(context: Context, w: JSONObject): VerifiedAck {
        // An extra or missing wrapper field fails, not just a missing one.
        requireExactKeys(w, setOf("signed_payload_json", "payload_hash", "signature_base64", "signing_key"), "FIX35_WRAPPER_FIELDS")
        val k = w.optJSONObject("signing_key") ?: error("FIX35_SIGNING_KEY_MISSING")
        check(k.optString("algorithm") == "RS256") { "FIX35_ALGORITHM_INVALID" }
        val signed = w.optString("signed_payload_json"); check(signed.isNotBlank()) { "FIX35_SIGNED_PAYLOAD_MISSING" }
        val hash = w.optString("payload_hash").lowercase(Locale.ROOT)
        // The hash is checked against the exact UTF-8 bytes of the signed string before that
        // string is parsed.
        check(hash.matches(Regex("[0-9a-f]{64}")) && sha256(signed.toByteArray(Charsets.UTF_8)).equals(hash, true)) { "FIX35_SIGNED_HASH_MISMATCH" }
        // pemDer yields an empty array when decoding fails, and the next check rejects it.
        val der = pemDer(k.optString("public_key_pem")); val publicSha = sha256(der)
        check(der.isNotEmpty() && publicSha.equals(k.optString("public_key_sha256"), true)) { "FIX35_SIGNING_KEY_HASH_INVALID" }
        // The key id must be derived from the key itself: "r617-" followed by the first 24 hex
        // characters of the DER hash.
        val keyId = k.optString("key_id"); check(keyId == "r617-" + publicSha.take(24)) { "FIX35_SIGNING_KEY_ID_INVALID" }
        val lease = PosOfflineSecureDatabaseR617A3.readSecureJson(context, "verified_lease_shadow") ?: error("FIX35_VERIFIED_LEASE_REQUIRED")
        // The key counts as pinned only if the lease was cryptographically verified and names this
        // same key id.
        check(lease.optBoolean("cryptographically_verified", false) && lease.optString("signing_key_id") == keyId) { "FIX35_SIGNING_KEY_NOT_PINNED" }
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der))
        val verifier = Signature.getInstance("SHA256withRSA").apply { initVerify(publicKey); update(signed.toByteArray(Charsets.UTF_8)) }
        check(verifier.verify(android.util.Base64.decode(w.optString("signature_base64"), android.util.Base64.DEFAULT))) { "FIX35_SIGNATURE_INVALID" }
        // The payload is parsed only after the signature has verified.
        val payload = JSONObject(signed)
        check(payload.optString("contract") == "yoren.pos.server_import.ack.fix34.v1" && payload.optString("stage") == "R617-FIX34" && payload.optInt("schema_version") == 34) { "FIX35_ACK_CONTRACT_INVALID" }
        return VerifiedAck(payload, signed, hash, w.toString(), keyId)
    }

    private fun requireExactKeys(o: JSONObject, e: Set<String>, code: String) { check(o.keys().asSequence().toSet() == e) { code } }
    /**
     * Strips the PEM armor lines and all whitespace, then Base64-decodes what remains.
     */
    private fun pemDer(p: String): ByteArray = runCatching { android.util.Base64.decode(p.replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "").replace(Regex("\\s+"), ""), android.util.Base64.DEFAULT) }.getOrDefault(ByteArray(0))
    /**
     * Each byte becomes two lowercase hex digits, so the result is always 64 characters long.
     */
    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
}
