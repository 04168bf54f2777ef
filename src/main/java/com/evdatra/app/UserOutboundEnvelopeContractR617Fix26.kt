/*
 * Turns a preprocessed operation into a hashed outbound envelope, and checks server
 * acknowledgements against the request they answer. buildIfEligible screens the authority class
 * and policy, then maps the operation to its contract fields. It copies identity, ordering,
 * idempotency and payload into a body, hashes the canonical body and appends that hash. Finally it
 * runs validateWire, which recomputes both the payload hash and the envelope hash.
 * validateSignedAckPayload checks an ack's exact shape and its binding to one request's uuid,
 * sequence and hash, and reports failures as a value instead of throwing. No mutable state is
 * shared between calls.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * R617-FIX26 outbound envelope contract.
 *
 * Builds and validates the outbound transaction envelope and validates server acks. No HTTP request is produced.
 */
object UserOutboundEnvelopeContractR617Fix26 {

    const val RELEASE = "YOREN_APP_OUTBOUND_ENVELOPE_CONTRACT_R617_FIX26"
    const val STAGE = "R617-FIX26"
    /**
     * Written into every body and required again by both validateWire and the ack check, so
     * changing it rejects envelopes and acks built with the old value.
     */
    const val SCHEMA_VERSION = 26
    const val REQUEST_CONTRACT = "yoren.outbound.transaction.fix26.v1"
    const val ACK_CONTRACT = "yoren.outbound.ack.fix26.v1"
    const val WIRE_STATE_DISARMED = "LOCAL_ONLY_DISARMED"

    /**
     * The only result strings validateSignedAckPayload accepts; any other value fails with
     * FIX26_ACK_RESULT_INVALID.
     */
    private val ACK_RESULTS = setOf("ACK", "REJECT", "CONFLICT", "RETRY_LATER", "SERVER_ONLY", "STALE_AUTHORITY")

    /**
     * json and canonicalJson include request_envelope_sha256, while that hash itself covers only
     * the body without its own key.
     */
    data class WireEnvelope(
        val json: JSONObject,
        val canonicalJson: String,
        val requestEnvelopeSha256: String,
    )

    /**
     * On failure, code holds the message of the check that failed, or FIX26_ACK_INVALID when the
     * exception has no message.
     */
    data class AckValidation(val ok: Boolean, val code: String)

    /**
     * Returns null only for LOCAL_FIRST; every other rejection throws IllegalStateException
     * carrying a FIX26 code from check or error.
     */
    fun buildIfEligible(
        context: Context,
        userId: Long,
        prepared: UserCanonicalPreprocessorR617Fix25.Prepared,
    ): WireEnvelope? {
        // Returns before the policy lookup, so purely local operations never consult the policy.
        if (prepared.authorityClass == "LOCAL_FIRST") return null
        check(prepared.authorityClass == "LOCAL_FIRST_SERVER_CONFIRM") { "FIX26_AUTHORITY_NOT_WIRE_ELIGIBLE" }
        check(UserOutboundContractPolicyR617Fix26.verifiedPolicy(context, userId) != null) { "FIX26_POLICY_NOT_READY" }
        // Lowercased so that, for example, "BOOKING_REQUEST" and "booking_request" select the same
        // contract.
        val op = prepared.operation.lowercase()
        val contract = when (op) {
            "booking_request" -> JSONObject()
                .put("operation_type", "BOOKING_REQUEST")
                .put("business_domain", "BOOKING_TRIP")
                .put("idempotency_contract", "FIX22_BOOKING_TRIP_IDEMPOTENCY")
                .put("idempotency_scope", "CUSTOMER_USER_ID+CLIENT_REQUEST_UUID")
            "order_create_request" -> JSONObject()
                .put("operation_type", "ORDER_CREATE_REQUEST")
                .put("business_domain", "ORDER")
                .put("idempotency_contract", "FIX12_ORDER_EXACT_UUID_DEVICE_SEQUENCE")
                .put("idempotency_scope", "STORE_UUID_OR_DEVICE_SEQUENCE")
            else -> error("FIX26_OPERATION_NOT_WIRE_SUPPORTED")
        }
        val source = prepared.envelope
        // The installation id is trimmed and lowercased, whereas the lease id below is only
        // trimmed and keeps its case.
        val installationId = source.optString("installation_id").trim().lowercase()
        check(installationId.isNotBlank()) { "FIX26_INSTALLATION_REQUIRED" }
        val leaseId = source.optString("lease_id").trim()
        check(leaseId.isNotBlank()) { "FIX26_LEASE_REQUIRED" }
        val clientUuid = prepared.clientRequestUuid.trim().lowercase()
        check(clientUuid.isNotBlank()) { "FIX26_CLIENT_REQUEST_UUID_REQUIRED" }
        // Round-tripping through toString builds new arrays, so the body shares nothing with the
        // source; a missing key becomes an empty array.
        val dependencies = JSONArray(source.optJSONArray("dependencies")?.toString() ?: "[]")
        val riskFlags = JSONArray(source.optJSONArray("risk_flags")?.toString() ?: "[]")
        // A missing timestamp defaults to 0, which the check after the body is built then rejects.
        val createdWall = source.optLong("created_wall_ms", 0L)
        val body = JSONObject()
            .put("contract", REQUEST_CONTRACT)
            .put("stage", STAGE)
            .put("schema_version", SCHEMA_VERSION)
            .put("operation_uuid", prepared.operationUuid)
            .put("operation_type", contract.getString("operation_type"))
            .put("business_domain", contract.getString("business_domain"))
            .put("authority_class", prepared.authorityClass)
            .put("identity", JSONObject()
                .put("user_id", userId)
                .put("installation_id", installationId)
                .put("lease_id", leaseId)
                .put("app_version_code", 689))
            .put("ordering", JSONObject()
                .put("device_sequence", prepared.deviceSequence))
            .put("idempotency", JSONObject()
                .put("client_request_uuid", clientUuid)
                .put("contract", contract.getString("idempotency_contract"))
                .put("scope", contract.getString("idempotency_scope")))
            .put("payload", JSONObject(prepared.payload.toString()))
            .put("payload_sha256", prepared.payloadSha256.lowercase())
            .put("dependencies", dependencies)
            .put("risk_flags", riskFlags)
            .put("preprocessing", JSONObject()
                .put("stage", "R617-FIX25")
                .put("validation_state", "VALIDATED_PREPROCESSED")
                .put("canonical_json", "UTF8_SORTED_OBJECT_KEYS_PRESERVE_ARRAY_ORDER")
                .put("durable_journaled", true))
            .put("created_local_wall_ms", createdWall)
        // Any value of 0 or below fails here, for example when created_wall_ms is absent from the
        // source envelope.
        check(body.optLong("created_local_wall_ms") > 0L) { "FIX26_CREATED_WALL_INVALID" }
        // The hash is taken over the canonical body before request_envelope_sha256 exists, which
        // is exactly what validateWire rebuilds by removing that key.
        val bodySha = UserCanonicalPreprocessorR617Fix25.sha256(UserCanonicalPreprocessorR617Fix25.canonicalJson(body).toByteArray(Charsets.UTF_8))
        // Adds the hash to a copy, so body itself never carries it.
        val wire = JSONObject(body.toString()).put("request_envelope_sha256", bodySha)
        // Any rule the built envelope breaks throws here, so no envelope is returned without
        // passing the same checks a receiver would run.
        validateWire(wire)
        return WireEnvelope(wire, UserCanonicalPreprocessorR617Fix25.canonicalJson(wire), bodySha)
    }

    /**
     * Reports failures as IllegalStateException with a FIX26 code; checks run in order, so the
     * first broken rule decides the message.
     */
    @Throws(JSONException::class)
    fun validateWire(wire: JSONObject) {
        // Exact key match: one extra or missing root field fails, even when all the other values
        // are valid.
        requireExactKeys(wire, setOf("contract", "stage", "schema_version", "operation_uuid", "operation_type", "business_domain", "authority_class", "identity", "ordering", "idempotency", "payload", "payload_sha256", "dependencies", "risk_flags", "preprocessing", "created_local_wall_ms", "request_envelope_sha256"), "FIX26_ROOT_FIELDS")
        check(wire.optString("contract") == REQUEST_CONTRACT && wire.optString("stage") == STAGE && wire.optInt("schema_version") == SCHEMA_VERSION) { "FIX26_CONTRACT_INVALID" }
        // Only length and characters are checked, and uppercase hex fails because operation_uuid
        // is not lowercased when built.
        check(wire.optString("operation_uuid").matches(Regex("[0-9a-f-]{36}"))) { "FIX26_OPERATION_UUID_INVALID" }
        check(wire.optString("operation_type") in setOf("BOOKING_REQUEST", "ORDER_CREATE_REQUEST")) { "FIX26_OPERATION_INVALID" }
        val identity = wire.optJSONObject("identity") ?: error("FIX26_IDENTITY_REQUIRED")
        requireExactKeys(identity, setOf("user_id", "installation_id", "lease_id", "app_version_code"), "FIX26_IDENTITY_FIELDS")
        // The literal 689 must match the value written in buildIfEligible, and a user id of 0 or
        // below fails here.
        check(identity.optLong("user_id") > 0L && identity.optString("installation_id").isNotBlank() && identity.optString("lease_id").isNotBlank() && identity.optInt("app_version_code") == 689) { "FIX26_IDENTITY_INVALID" }
        val ordering = wire.optJSONObject("ordering") ?: error("FIX26_ORDERING_REQUIRED")
        requireExactKeys(ordering, setOf("device_sequence"), "FIX26_ORDERING_FIELDS")
        check(ordering.optLong("device_sequence") > 0L) { "FIX26_SEQUENCE_INVALID" }
        val idem = wire.optJSONObject("idempotency") ?: error("FIX26_IDEMPOTENCY_REQUIRED")
        requireExactKeys(idem, setOf("client_request_uuid", "contract", "scope"), "FIX26_IDEMPOTENCY_FIELDS")
        // The contract and scope values are only required as keys; their content is not compared.
        check(idem.optString("client_request_uuid").isNotBlank()) { "FIX26_CLIENT_UUID_INVALID" }
        val payload = wire.optJSONObject("payload") ?: error("FIX26_PAYLOAD_REQUIRED")
        val payloadHash = wire.optString("payload_sha256").lowercase()
        // The format is checked first, then the canonical hash of the embedded payload is
        // recomputed and compared without regard to case.
        check(payloadHash.matches(Regex("[0-9a-f]{64}")) && UserCanonicalPreprocessorR617Fix25.sha256(UserCanonicalPreprocessorR617Fix25.canonicalJson(payload).toByteArray(Charsets.UTF_8)).equals(payloadHash, true)) { "FIX26_PAYLOAD_HASH_INVALID" }
        val preprocessing = wire.optJSONObject("preprocessing") ?: error("FIX26_PREPROCESSING_REQUIRED")
        requireExactKeys(preprocessing, setOf("stage", "validation_state", "canonical_json", "durable_journaled"), "FIX26_PREPROCESSING_FIELDS")
        // canonical_json must be present as a key, but its value is not checked.
        check(preprocessing.optString("stage") == "R617-FIX25" && preprocessing.optString("validation_state") == "VALIDATED_PREPROCESSED" && preprocessing.optBoolean("durable_journaled")) { "FIX26_PREPROCESSING_INVALID" }
        val expectedHash = wire.optString("request_envelope_sha256").lowercase()
        check(expectedHash.matches(Regex("[0-9a-f]{64}"))) { "FIX26_REQUEST_HASH_FORMAT" }
        // Works on a copy so that removing the hash leaves the caller's object unchanged.
        val hashBody = JSONObject(wire.toString()).apply { remove("request_envelope_sha256") }
        val actual = UserCanonicalPreprocessorR617Fix25.sha256(UserCanonicalPreprocessorR617Fix25.canonicalJson(hashBody).toByteArray(Charsets.UTF_8))
        check(actual.equals(expectedHash, true)) { "FIX26_REQUEST_HASH_MISMATCH" }
    }

    /**
     * runCatching turns every thrown check into ok=false. The operation uuid must match exactly,
     * while the request hash is compared ignoring case.
     */
    fun validateSignedAckPayload(ack: JSONObject, expectedOperationUuid: String, expectedDeviceSequence: Long, expectedRequestHash: String): AckValidation = runCatching {
        requireExactKeys(ack, setOf("contract", "stage", "schema_version", "operation_uuid", "device_sequence", "request_envelope_sha256", "result", "result_code", "server_time_epoch", "server_revision", "authoritative_record", "retry_after_seconds", "conflict_class"), "FIX26_ACK_FIELDS")
        check(ack.optString("contract") == ACK_CONTRACT && ack.optString("stage") == STAGE && ack.optInt("schema_version") == SCHEMA_VERSION) { "FIX26_ACK_CONTRACT_INVALID" }
        check(ack.optString("operation_uuid") == expectedOperationUuid && ack.optLong("device_sequence") == expectedDeviceSequence && ack.optString("request_envelope_sha256").equals(expectedRequestHash, true)) { "FIX26_ACK_BINDING_INVALID" }
        // Key presence is already enforced, so the -1 default only applies to non-numeric values,
        // which fail; a retry of 0 passes. server_revision, authoritative_record and
        // conflict_class need only be present.
        check(ack.optString("result") in ACK_RESULTS && ack.optString("result_code").isNotBlank() && ack.optLong("server_time_epoch") > 0L && ack.optLong("retry_after_seconds", -1L) >= 0L) { "FIX26_ACK_RESULT_INVALID" }
        AckValidation(true, "FIX26_ACK_SCHEMA_VALID")
    }.getOrElse { AckValidation(false, it.message ?: "FIX26_ACK_INVALID") }

    /**
     * Compares key sets, so the order of keys in the object does not matter.
     */
    private fun requireExactKeys(obj: JSONObject, expected: Set<String>, code: String) { check(obj.keys().asSequence().toSet() == expected) { code } }
}
