/*
 * Builds a report-only JSON snapshot of an owner activation-request intake gate that stays closed
 * whatever the caller sends. run parses optional JSON options and builds a checks object from a
 * few caller-settable readiness flags plus fixed false verifications. Every false check becomes a
 * blocker string, and seven fixed lock blockers are added after them. It then echoes the requested
 * scopes, adds a constant intake description, and fingerprints the stage name with those four
 * parts using SHA-256. Nothing is stored or sent; the call only returns the assembled object.
 */
package com.evdatra.app

import android.content.Context

import java.security.MessageDigest
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

object OfflineBridgeStage171OwnerRealActivationRequestIntakeProbe {
    private const val STAGE = 171
    private const val STAGE_NAME = "OFFLINE_STAGE171_OWNER_REAL_ACTIVATION_REQUEST_INTAKE_LOCKED_OFF"
    private const val STAGE_RANGE = "STAGE137_TO_STAGE171"

    // Lowercase hex SHA-256 of the UTF-8 text.
    private fun sha256(text: String): String = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    fun run(context: Context, optionsJson: String?): JSONObject {
        // Null or blank options become an empty object, so every opt* call below takes its
        // default; text that is not a JSON object makes the JSONObject constructor throw
        // JSONException, which run does not catch.
        val input = if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
        // Six flags come from input and default to true, so they block only when the caller sends
        // false. The other ten are fixed false and always yield blockers. Example: empty options
        // give ten MISSING blockers, while {"rollback_ready": false} gives eleven.
        val checks = JSONObject()
            .put("stage137_to_170_rebuilt", input.optBoolean("stage137_to_170_rebuilt", true))
            .put("stage170_vps_passed", input.optBoolean("stage170_vps_passed", true))
            .put("final_activation_boundary_closed", input.optBoolean("final_activation_boundary_closed", true))
            .put("technical_readiness_handoff_ready", input.optBoolean("technical_readiness_handoff_ready", true))
            .put("owner_real_activation_request_received", false)
            .put("owner_phrase_verified", false)
            .put("owner_signature_verified", false)
            .put("owner_nonce_verified", false)
            .put("activation_request_hash_verified", false)
            .put("owner_go", false)
            .put("real_arm_token_issued", false)
            .put("canary_pass_verified", false)
            .put("post_canary_metrics_clean", false)
            .put("receipt_readback_checksum_clean", false)
            .put("rollback_ready", input.optBoolean("rollback_ready", true))
            .put("kill_switch_ready", input.optBoolean("kill_switch_ready", true))
        // Every check that is not true becomes a blocker.
        val blockers = JSONArray()
        // keys() follows the JSONObject's own key order, which sets the order of the blockers and
        // therefore the hash.
        val names = checks.keys()
        while (names.hasNext()) {
            val name = names.next()
            // Locale.ROOT keeps the uppercase mapping independent of the device locale, e.g.
            // owner_go becomes OWNER_REAL_ACTIVATION_REQUEST_INTAKE_MISSING_OWNER_GO.
            if (!checks.optBoolean(name, false)) blockers.put("OWNER_REAL_ACTIVATION_REQUEST_INTAKE_MISSING_${name.uppercase(Locale.ROOT)}")
        }
        // These seven lock blockers are added whatever the input, so the list is never empty: 17
        // entries when all six input flags are true, up to 23 when all are false.
        blockers.put("OWNER_REAL_ACTIVATION_REQUEST_NOT_VERIFIED_BY_STAGE171")
        blockers.put("OWNER_GO_NOT_GRANTED_BY_STAGE171")
        blockers.put("REAL_ARM_TOKEN_NOT_ISSUED_BY_STAGE171")
        blockers.put("CANARY_START_LOCKED_BY_STAGE171")
        blockers.put("PRODUCTION_RELEASE_LOCKED_BY_STAGE171")
        blockers.put("SERVER_DELETE_EXECUTION_LOCKED_BY_STAGE171")
        blockers.put("DATA_LFR_PURGE_EXECUTION_LOCKED_BY_STAGE171")

        // Echoes the caller's request fields as strings, with the placeholder shown used when a
        // key is absent. None of these values affects checks or blockers, only the report and its
        // hash.
        val request = JSONObject()
            .put("request_mode", "OWNER_REAL_ACTIVATION_REQUEST_INTAKE_REPORT_ONLY")
            .put("request_id", input.optString("request_id", "stage171_request_not_submitted"))
            .put("activation_scope_requested", input.optString("activation_scope_requested", "NONE"))
            .put("requested_canary_scope", input.optString("requested_canary_scope", "CANARY_ONLY_NOT_GRANTED"))
            .put("requested_delete_scope", input.optString("requested_delete_scope", "NONE"))
            .put("requested_purge_scope", input.optString("requested_purge_scope", "NONE"))
        // Every field here is a literal and does not follow input; e.g. stage170_vps_passed stays
        // true here even when checks records it as false.
        val intake = JSONObject()
            .put("mode", "OWNER_REAL_ACTIVATION_REQUEST_INTAKE_DRY_RUN_REPORT_ONLY")
            .put("activation_request_status", "REQUEST_INTAKE_LOCKED_REPORT_ONLY")
            .put("stage170_vps_passed", true)
            .put("technical_readiness_handoff_ready", true)
            .put("activation_boundary_closed", true)
            .put("request_intake_ledger_ready", true)
            .put("explicit_owner_phrase_required", true)
            .put("owner_signature_required", true)
            .put("owner_nonce_required", true)
            .put("request_hash_required", true)
            .put("owner_real_activation_request_received", false)
            .put("owner_real_activation_request_verified", false)
            .put("owner_go", false)
            .put("owner_phrase_verified", false)
            .put("owner_signature_verified", false)
            .put("owner_nonce_verified", false)
            .put("activation_request_hash_verified", false)
            .put("real_arm_token_issue_allowed", false)
            .put("real_arm_token_issued", false)
            .put("canary_start_allowed", false)
            .put("canary_execution_allowed", false)
            .put("canary_pass_verified", false)
            .put("production_release_allowed", false)
            .put("production_runtime_enabled", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("data_lfr_purge_allowed", false)
            .put("rollback_execution_allowed", false)
            .put("kill_switch_execution_allowed", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
        // The fingerprint covers the stage name followed by the compact JSON text of request,
        // checks, intake and blockers, in that order. Changing any entry of those four changes the
        // hash, but fields added only to the returned object below do not.
        val proof = sha256("$STAGE_NAME$request$checks$intake$blockers")
        // ok is set to true unconditionally, so the gate state must be read from blockers and the
        // flags. Only activation_request, checks, blockers and the hash vary with input; the other
        // top-level flags are literals.
        return JSONObject()
            .put("ok", true)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("stage_range", STAGE_RANGE)
            .put("system_package_name", "ob171_sys.zip")
            .put("app_package_name", "ob171_app.zip")
            .put("sql_cumulative_name", "ob171_cumulative.sql")
            .put("sql_file_count", 1)
            .put("app_version_code", 491)
            .put("app_version_name", "491.0-offline-stage171-owner-real-activation-request-intake-locked-off-r1")
            .put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("owner_real_activation_request_intake_active", true)
            .put("activation_request_status", "REQUEST_INTAKE_LOCKED_REPORT_ONLY")
            .put("activation_request", request)
            .put("checks", checks)
            .put("blockers", blockers)
            .put("owner_real_activation_request_intake", intake)
            .put("owner_real_activation_request_intake_hash", proof)
            .put("stage170_vps_passed", true)
            .put("technical_readiness_handoff_ready", true)
            .put("activation_boundary_closed", true)
            .put("request_intake_ledger_ready", true)
            .put("explicit_owner_phrase_required", true)
            .put("owner_signature_required", true)
            .put("owner_nonce_required", true)
            .put("request_hash_required", true)
            .put("owner_real_activation_request_received", false)
            .put("owner_real_activation_request_verified", false)
            .put("owner_go", false)
            .put("owner_signature_verified", false)
            .put("owner_phrase_verified", false)
            .put("owner_nonce_verified", false)
            .put("activation_request_hash_verified", false)
            .put("real_arm_token_issue_allowed", false)
            .put("real_arm_token_issued", false)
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
            .put("safety_verdict", "OWNER_REAL_ACTIVATION_REQUEST_INTAKE_READY_BUT_NOT_RECEIVED_NO_OWNER_GO_NO_TOKEN_NO_CANARY_NO_PRODUCTION_NO_DELETE_NO_PURGE")
    }
}
