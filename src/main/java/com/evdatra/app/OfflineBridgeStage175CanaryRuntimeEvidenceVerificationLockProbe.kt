/*
 * Builds a fixed, report-only status record for stage 175 as a JSON object. run reads a few
 * optional values from a JSON options string and assembles four parts: a request packet, the
 * evidence requirements, the execution locks and a list of blocker codes. It hashes their
 * concatenated text with SHA-256 and returns them together with flat copies of the same flags.
 * Nothing is kept between calls and no call order is needed. Every lock flag is a literal, so no
 * option can change any lock.
 */
package com.evdatra.app

import android.content.Context
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable state; everything run builds is local, so separate calls share nothing.
 */
object OfflineBridgeStage175CanaryRuntimeEvidenceVerificationLockProbe {
    private const val STAGE = 175
    private const val STAGE_RANGE = "STAGE137_TO_STAGE175"
    /**
     * Besides being reported, this name prefixes the hashed text, so renaming it changes
     * runtime_evidence_hash.
     */
    private const val STAGE_NAME = "OFFLINE_STAGE175_CANARY_RUNTIME_EVIDENCE_VERIFICATION_LOCK_LOCKED_OFF"

    /**
     * Produces 64 lowercase hex characters from the 32-byte digest. "%02x" pads each byte to two
     * digits and prints a Byte as unsigned, so byte 10 becomes "0a" and byte -1 becomes "ff". A
     * fresh MessageDigest is created on every call.
     */
    private fun sha256(input: String): String { val digest=MessageDigest.getInstance("SHA-256"); return digest.digest(input.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) } }

    /**
     * Returns a new object on each call. A non-blank optionsJson that isn't valid JSON makes the
     * JSONObject constructor throw JSONException, which is not caught here.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        // A null, empty or whitespace-only string becomes an empty object, so every opt* lookup
        // below falls back to its default.
        val o=if(optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
        // Only the first two flags come from options, and each defaults to true when its key is
        // missing. These values are part of the hashed text, so passing stage174_vps_passed=false
        // changes the hash and evidence_requirements but none of the flat flags in the result.
        val evidence=JSONObject()
            .put("stage137_to_174_rebuilt", o.optBoolean("stage137_to_174_rebuilt", true))
            .put("stage174_vps_passed", o.optBoolean("stage174_vps_passed", true))
            .put("receipt_evidence_required", true).put("readback_evidence_required", true).put("checksum_evidence_required", true).put("idempotency_evidence_required", true).put("retry_backoff_evidence_required", true).put("duplicate_guard_evidence_required", true).put("device_local_commit_evidence_required", true).put("server_receipt_evidence_required", true).put("data_lfr_candidate_evidence_required", true).put("rollback_reaction_evidence_required", true).put("kill_switch_reaction_evidence_required", true).put("evidence_hash_chain_required", true)
            .put("evidence_replay_ready", true).put("runtime_evidence_verified", false).put("canary_runtime_verified", false)
        // Every entry here is a literal: final_no_go and release_blocked are always true, and each
        // permission or started flag is always false.
        val locks=JSONObject().put("owner_real_activation_request_verified", false).put("owner_signature_verified", false).put("owner_go", false).put("real_arm_token_issued", false).put("canary_start_allowed", false).put("canary_execution_allowed", false).put("controlled_canary_started", false).put("controlled_canary_live", false).put("canary_pass_verified", false).put("production_release_allowed", false).put("production_runtime_enabled", false).put("actual_delete", false).put("server_delete_allowed", false).put("data_lfr_purge_allowed", false).put("release_blocked", true).put("final_no_go", true)
        // The codes are kept in insertion order, and the order is part of the hashed JSON text, so
        // reordering them changes the hash.
        val blockers=JSONArray()
            .put("OWNER_REAL_ACTIVATION_REQUEST_NOT_VERIFIED_BY_STAGE175")
            .put("OWNER_SIGNATURE_NOT_VERIFIED_BY_STAGE175")
            .put("OWNER_GO_NOT_GRANTED_BY_STAGE175")
            .put("REAL_ARM_TOKEN_NOT_ISSUED_BY_STAGE175")
            .put("CONTROLLED_CANARY_NOT_STARTED_BY_STAGE175")
            .put("RUNTIME_EVIDENCE_NOT_VERIFIED_BY_STAGE175")
            .put("CANARY_PASS_NOT_VERIFIED_BY_STAGE175")
            .put("PRODUCTION_RELEASE_LOCKED_BY_STAGE175")
            .put("SERVER_DELETE_EXECUTION_LOCKED_BY_STAGE175")
            .put("DATA_LFR_PURGE_EXECUTION_LOCKED_BY_STAGE175")
        // Each of the four IDs falls back to a placeholder when its key is missing. They appear
        // only in request_packet and in the hash, so two runs that differ only in
        // canary_session_id return different runtime_evidence_hash values.
        val request=JSONObject().put("mode","CANARY_RUNTIME_EVIDENCE_VERIFICATION_REPORT_ONLY").put("canary_session_id",o.optString("canary_session_id","stage175_canary_not_started")).put("device_cohort_hash",o.optString("device_cohort_hash","stage175_cohort_not_live")).put("runtime_window_id",o.optString("runtime_window_id","stage175_runtime_window_not_open")).put("evidence_bundle_hash",o.optString("evidence_bundle_hash","stage175_evidence_bundle_not_verified"))
        // String concatenation calls toString() on each JSON part, giving compact JSON text. The
        // hash covers only the name and these four parts in this order, not the flat flags added
        // below.
        val hash=sha256(STAGE_NAME+request+evidence+locks+blockers)
        // The flat flags after runtime_evidence_hash repeat the nested values as separate
        // literals, so changing one copy leaves the other unchanged. server_mutation_allowed,
        // rollback_execution_allowed, kill_switch_execution_allowed, dry_run_only and report_only
        // exist only at this level and are therefore not covered by the hash.
        return JSONObject()
            .put("ok", true)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("stage_range", STAGE_RANGE)
            .put("system_package_name", "ob175_sys.zip")
            .put("app_package_name", "ob175_app.zip")
            .put("sql_cumulative_name", "ob175_cumulative.sql")
            .put("sql_file_count", 1)
            .put("app_version_code", 495)
            .put("app_version_name", "495.0-offline-stage175-canary-runtime-evidence-verification-lock-locked-off-r1")
            .put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("canary_runtime_evidence_verification_lock_active", true)
            .put("runtime_evidence_status", "RUNTIME_EVIDENCE_VERIFICATION_LOCKED_REPORT_ONLY")
            .put("runtime_evidence_verifier_ready", true)
            .put("request_packet", request)
            .put("evidence_requirements", evidence)
            .put("execution_locks", locks)
            .put("blockers", blockers)
            .put("runtime_evidence_hash", hash)
            .put("receipt_evidence_required", true)
            .put("readback_evidence_required", true)
            .put("checksum_evidence_required", true)
            .put("idempotency_evidence_required", true)
            .put("retry_backoff_evidence_required", true)
            .put("duplicate_guard_evidence_required", true)
            .put("device_local_commit_evidence_required", true)
            .put("server_receipt_evidence_required", true)
            .put("data_lfr_candidate_evidence_required", true)
            .put("rollback_reaction_evidence_required", true)
            .put("kill_switch_reaction_evidence_required", true)
            .put("evidence_hash_chain_required", true)
            .put("evidence_replay_ready", true)
            .put("runtime_evidence_verified", false)
            .put("canary_runtime_verified", false)
            .put("owner_real_activation_request_verified", false)
            .put("owner_signature_verified", false)
            .put("owner_go", false)
            .put("real_arm_token_issued", false)
            .put("canary_start_allowed", false)
            .put("canary_execution_allowed", false)
            .put("controlled_canary_started", false)
            .put("controlled_canary_live", false)
            .put("canary_pass_verified", false)
            .put("production_release_allowed", false)
            .put("production_runtime_enabled", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("data_lfr_purge_allowed", false)
            .put("server_mutation_allowed", false)
            .put("rollback_execution_allowed", false)
            .put("kill_switch_execution_allowed", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("safety_verdict", "CANARY_RUNTIME_EVIDENCE_VERIFIER_READY_BUT_LOCKED_NO_OWNER_GO_NO_TOKEN_NO_CANARY_NO_PRODUCTION_NO_DELETE_NO_PURGE")
    }
}
