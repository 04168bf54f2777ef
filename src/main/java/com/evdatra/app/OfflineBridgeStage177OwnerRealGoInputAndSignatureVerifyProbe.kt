/*
 * Produces a constant report-only record for the stage 177 owner GO and signature gate. run
 * ignores both parameters, builds a ready object, a locked object and a blocker list, and hashes
 * their text. It returns them with a few flat flags. Because nothing depends on input, every call
 * returns the same values, including the same proof_hash. Every verification and permission flag
 * is a literal false, so no caller input can mark the owner input as received or verified.
 */
package com.evdatra.app

import android.content.Context
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object OfflineBridgeStage177OwnerRealGoInputAndSignatureVerifyProbe {
    private const val STAGE = 177
    private const val STAGE_RANGE = "STAGE177_TO_STAGE185"
    /**
     * This name prefixes the hashed text, so changing it changes proof_hash.
     */
    private const val STAGE_NAME = "OFFLINE_STAGE177_OWNER_REAL_GO_INPUT_AND_SIGNATURE_VERIFY_LOCKED_OFF"

    /**
     * Returns 64 lowercase hex characters, with each digest byte formatted as unsigned two-digit
     * hex.
     */
    private fun sha256(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest(input.toByteArray(Charsets.UTF_8))
        // "%02x" keeps leading zeros, so byte 5 becomes "05" and the output length stays fixed.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * optionsJson is never parsed here, so even malformed JSON cannot throw, and no option changes
     * the result.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        // Every entry is a literal true describing readiness only. None of these entries is
        // checked before any lock below is set.
        val ready = JSONObject()
            .put("owner_real_go_input_ready", true)
            .put("owner_phrase_required", true)
            .put("owner_nonce_required", true)
            .put("owner_signature_required", true)
            .put("owner_request_hash_required", true)
            .put("owner_request_ledger_ready", true)
            .put("owner_signature_verifier_ready", true)
            .put("activation_request_intake_ready", true)
            .put("real_activation_branch_started", true)
            .put("stage177_to_newest_packaging_active", true)

        // Every verification step is a literal false, and the blocking flags (release_blocked,
        // final_no_go, dry_run_only, report_only) are literal true.
        val locked = JSONObject()
            .put("owner_real_go_received", false)
            .put("owner_real_go_verified", false)
            .put("owner_phrase_verified", false)
            .put("owner_nonce_verified", false)
            .put("owner_signature_verified", false)
            .put("owner_request_hash_verified", false)
            .put("real_arm_token_issue_allowed", false)
            .put("owner_go", false)
            .put("real_arm_token_issued", false)
            .put("canary_start_allowed", false)
            .put("canary_execution_allowed", false)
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

        // Fixed, ordered codes whose JSON text is part of the hash, so editing their order or
        // wording changes proof_hash.
        val blockers = JSONArray()
            .put("OWNER_AND_RUNTIME_EVIDENCE_REQUIRED")
            .put("SQL_IMPORT_DOES_NOT_ENABLE_PRODUCTION")
            .put("SQL_IMPORT_DOES_NOT_ALLOW_SERVER_CLEANUP")
            .put("SQL_IMPORT_DOES_NOT_ALLOW_DATA_LFR_PURGE")

        // Unlike the stage 175 and 176 probes, this one has no request packet. Only the name and
        // these three parts, in this order, go into the hash, so proof_hash is identical on every
        // call.
        val hash = sha256(STAGE_NAME + ready.toString() + locked.toString() + blockers.toString())
        // The flat flags after proof_hash are separate literals that repeat some locked values.
        // completion_bundle_ready and stage177_to_stage185_packaging_active appear only here and
        // are not hashed.
        return JSONObject()
            .put("ok", true)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("stage_range", STAGE_RANGE)
            .put("system_package_name", "ob177_to_ob185_real_activation_completion_sys.zip")
            .put("app_package_name", "ob177_to_ob185_real_activation_completion_app.zip")
            .put("sql_cumulative_name", "ob177_to_ob185_cumulative.sql")
            .put("sql_file_count", 1)
            .put("app_version_code", 505)
            .put("app_version_name", "505.0-offline-stage177-to-stage185-real-activation-completion-gated-r1")
            .put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("description", "Owner real GO input + phrase/nonce/signature/request hash verification gate")
            .put("status", "OWNER_REAL_GO_INPUT_SIGNATURE_VERIFY_LOCKED_REPORT_ONLY")
            .put("ready", ready)
            .put("locked", locked)
            .put("blockers", blockers)
            .put("proof_hash", hash)
            .put("completion_bundle_ready", true)
            .put("stage177_to_stage185_packaging_active", true)
            .put("owner_go", false)
            .put("real_arm_token_issued", false)
            .put("canary_execution_allowed", false)
            .put("production_release_allowed", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("data_lfr_purge_allowed", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("safety_verdict", "READY_GATED_LOCKED_OFF_REPORT_ONLY_NO_AUTO_PRODUCTION_NO_SERVER_CLEANUP_NO_PURGE")
    }
}
