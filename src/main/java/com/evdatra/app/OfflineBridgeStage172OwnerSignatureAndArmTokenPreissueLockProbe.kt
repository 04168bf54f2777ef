/*
 * Builds a report-only JSON snapshot of an owner-signature and arm-token pre-issue gate that never
 * grants a token, whatever the options say. run parses optional JSON options and combines four
 * caller-settable readiness flags with fixed verification and token-requirement entries into a
 * checks object. Every false check is turned into a blocker, and seven fixed lock blockers are
 * added after them. It also echoes a signature packet from input, adds a constant token
 * description, and fingerprints the stage name with these parts using SHA-256 before returning
 * everything in one object.
 */
package com.evdatra.app

import android.content.Context

import java.security.MessageDigest
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

object OfflineBridgeStage172OwnerSignatureAndArmTokenPreissueLockProbe {
    private const val STAGE = 172
    private const val STAGE_NAME = "OFFLINE_STAGE172_OWNER_SIGNATURE_AND_ARM_TOKEN_PREISSUE_LOCKED_OFF"
    private const val STAGE_RANGE = "STAGE137_TO_STAGE172"

    // Lowercase hex SHA-256 of the UTF-8 text.
    private fun sha256(text: String): String = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    fun run(context: Context, optionsJson: String?): JSONObject {
        // Null or blank options become an empty object, so defaults apply; malformed JSON makes
        // the constructor throw JSONException, which run does not catch.
        val input = if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
        // Four flags come from input and default to true, so they block only when the caller sends
        // false. Seven entries are fixed false and always block. The three token_*_required
        // entries are fixed true and never block. Example: empty options give seven MISSING
        // blockers.
        val checks = JSONObject()
            .put("stage137_to_171_rebuilt", input.optBoolean("stage137_to_171_rebuilt", true))
            .put("stage171_vps_passed", input.optBoolean("stage171_vps_passed", true))
            .put("owner_real_activation_request_verified", false)
            .put("owner_phrase_verified", false)
            .put("owner_signature_verified", false)
            .put("owner_nonce_verified", false)
            .put("activation_request_hash_verified", false)
            .put("token_scope_canary_only_required", true)
            .put("token_ttl_required", true)
            .put("token_one_time_use_required", true)
            .put("owner_go", false)
            .put("real_arm_token_issued", false)
            .put("rollback_ready", input.optBoolean("rollback_ready", true))
            .put("kill_switch_ready", input.optBoolean("kill_switch_ready", true))
        // Every check that is not true becomes a blocker.
        val blockers = JSONArray()
        // Blocker order follows the key order of checks, and that order is part of the hashed
        // text.
        val names = checks.keys()
        while (names.hasNext()) {
            val name = names.next()
            // Locale.ROOT keeps the uppercase mapping independent of the device locale, e.g.
            // owner_go becomes SIGNATURE_TOKEN_PREISSUE_MISSING_OWNER_GO.
            if (!checks.optBoolean(name, false)) blockers.put("SIGNATURE_TOKEN_PREISSUE_MISSING_${name.uppercase(Locale.ROOT)}")
        }
        // Seven fixed blockers are always added, so the list holds 14 entries with default options
        // and up to 18.
        blockers.put("OWNER_SIGNATURE_NOT_VERIFIED_BY_STAGE172")
        blockers.put("OWNER_GO_NOT_GRANTED_BY_STAGE172")
        blockers.put("REAL_ARM_TOKEN_PREISSUE_ONLY_NOT_ISSUED_BY_STAGE172")
        blockers.put("CANARY_START_LOCKED_BY_STAGE172")
        blockers.put("PRODUCTION_RELEASE_LOCKED_BY_STAGE172")
        blockers.put("SERVER_DELETE_EXECUTION_LOCKED_BY_STAGE172")
        blockers.put("DATA_LFR_PURGE_EXECUTION_LOCKED_BY_STAGE172")

        // The presence flags default to false and are only echoed here. Setting them all to true
        // changes no check or blocker, only this packet and the hash.
        val signature = JSONObject()
            .put("mode", "OWNER_SIGNATURE_VALIDATION_DRY_RUN_REPORT_ONLY")
            .put("owner_request_id", input.optString("owner_request_id", "stage172_owner_request_not_verified"))
            .put("owner_phrase_present", input.optBoolean("owner_phrase_present", false))
            .put("owner_signature_present", input.optBoolean("owner_signature_present", false))
            .put("owner_nonce_present", input.optBoolean("owner_nonce_present", false))
            .put("request_hash_present", input.optBoolean("request_hash_present", false))
            .put("signature_algorithm", input.optString("signature_algorithm", "SHA256_HASHED_PACKET_REQUIRED"))
        // All fields are literals: pre-issue is reported as ready while token issue stays
        // disallowed, independent of input.
        val token = JSONObject()
            .put("arm_token_preissue_ready", true)
            .put("token_scope_canary_only_required", true)
            .put("token_ttl_required", true)
            .put("token_one_time_use_required", true)
            .put("real_arm_token_issue_allowed", false)
            .put("real_arm_token_issued", false)
            .put("token_plaintext_persisted", false)
            .put("token_secret_material_present", false)
        // Hash order is stage name, signature packet, checks, token, then blockers, which differs
        // from the key order of the returned object; reordering this template changes every
        // fingerprint.
        val proof = sha256("$STAGE_NAME$signature$checks$token$blockers")
        // ok is set to true unconditionally. Only signature_packet, checks, blockers and
        // preissue_hash vary with input; the remaining top-level flags are literals.
        return JSONObject()
            .put("ok", true)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("stage_range", STAGE_RANGE)
            .put("system_package_name", "ob172_sys.zip")
            .put("app_package_name", "ob172_app.zip")
            .put("sql_cumulative_name", "ob172_cumulative.sql")
            .put("sql_file_count", 1)
            .put("app_version_code", 492)
            .put("app_version_name", "492.0-offline-stage172-owner-signature-arm-token-preissue-lock-locked-off-r1")
            .put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("owner_signature_and_arm_token_preissue_lock_active", true)
            .put("signature_preissue_status", "SIGNATURE_PREISSUE_LOCKED_REPORT_ONLY")
            .put("signature_packet", signature)
            .put("checks", checks)
            .put("token_preissue", token)
            .put("blockers", blockers)
            .put("preissue_hash", proof)
            .put("owner_signature_validation_ready", true)
            .put("arm_token_preissue_ready", true)
            .put("token_scope_canary_only_required", true)
            .put("token_ttl_required", true)
            .put("token_one_time_use_required", true)
            .put("owner_real_activation_request_verified", false)
            .put("owner_go", false)
            .put("owner_signature_verified", false)
            .put("owner_phrase_verified", false)
            .put("owner_nonce_verified", false)
            .put("activation_request_hash_verified", false)
            .put("real_arm_token_issue_allowed", false)
            .put("real_arm_token_issued", false)
            .put("token_plaintext_persisted", false)
            .put("token_secret_material_present", false)
            .put("canary_start_allowed", false)
            .put("canary_execution_allowed", false)
            .put("canary_pass_verified", false)
            .put("canary_pass_claim_allowed", false)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("production_runtime_enabled", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("data_lfr_purge_allowed", false)
            .put("server_mutation_allowed", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("safety_verdict", "SIGNATURE_TOKEN_PREISSUE_READY_BUT_LOCKED_NO_OWNER_GO_NO_REAL_TOKEN_NO_CANARY_NO_PRODUCTION_NO_DELETE_NO_PURGE")
    }
}
