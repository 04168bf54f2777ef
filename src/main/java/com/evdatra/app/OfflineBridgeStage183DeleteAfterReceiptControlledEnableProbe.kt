/*
 * Builds a fixed status report for the delete-after-receipt stage. run fills a ready map with
 * seven conditions set to true, such as server receipt, readback and checksum. It also fills a
 * locked map whose flags are false except the four blocking markers, which are true, and a blocker
 * list. The stage name and those three parts are hashed into proof_hash, and the result wraps them
 * with package, version and state fields plus top-level copies of several locked flags.
 */
package com.evdatra.app

import android.content.Context
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Contains only constants and functions, so calls share no mutable state.
 */
object OfflineBridgeStage183DeleteAfterReceiptControlledEnableProbe {
    /**
     * Reported as the stage field, within the span given by STAGE_RANGE.
     */
    private const val STAGE = 183
    /**
     * Starts the hashed text, so any change here also changes proof_hash.
     */
    private const val STAGE_NAME = "OFFLINE_STAGE183_DELETE_AFTER_RECEIPT_CONTROLLED_ENABLE_LOCKED_OFF"
    private const val STAGE_RANGE = "STAGE177_TO_STAGE185"

    /**
     * Encodes value as UTF-8, takes its SHA-256 digest and returns it as 64 lowercase hex
     * characters.
     */
    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // "%02x" keeps two digits per byte, so byte 5 gives 05 rather than 5 and the output length
        // stays fixed.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Returns a new report object on every call, built from the literals below.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        // Conditions the delete-after-receipt policy expects before any cleanup, recorded as true.
        val ready = JSONObject()
            .put("delete_after_receipt_policy_ready", true)
            .put("device_local_commit_required", true)
            .put("server_receipt_required", true)
            .put("readback_required", true)
            .put("checksum_required", true)
            .put("cleanup_candidate_ledger_ready", true)
            .put("data_lfr_handoff_required", true)

        // server_delete_allowed and actual_delete each appear at the top and again in the shared
        // block; put replaces an existing key, so the 22 puts give 20 keys, and the later value of
        // each pair is what remains.
        val locked = JSONObject()
            .put("server_delete_allowed", false)
            .put("actual_delete", false)
            .put("cleanup_execution_allowed", false)
            .put("cleanup_executed", false)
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

        // Same four codes as in the stage 181, 182 and 184 probes.
        val blockers = JSONArray()
            .put("OWNER_AND_RUNTIME_EVIDENCE_REQUIRED")
            .put("SQL_IMPORT_DOES_NOT_ENABLE_PRODUCTION")
            .put("SQL_IMPORT_DOES_NOT_ALLOW_SERVER_CLEANUP")
            .put("SQL_IMPORT_DOES_NOT_ALLOW_DATA_LFR_PURGE")

        // Hash input is the stage name followed directly by the serialized ready, locked and
        // blockers text. Reordering or editing any entry there changes the digest, while top-level
        // fields of the result have no effect on it.
        val proof = sha256(STAGE_NAME + ready.toString() + locked.toString() + blockers.toString())

        // server_delete_allowed, actual_delete and the other repeated flags here duplicate values
        // in locked but sit outside proof_hash, so the two copies must be edited together to
        // remain consistent.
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
            .put("description", "Controlled delete-after-receipt policy gate, blocked until receipt/readback/checksum and ramp state")
            .put("status", "DELETE_AFTER_RECEIPT_CONTROLLED_ENABLE_GATED_REPORT_ONLY")
            .put("ready", ready)
            .put("locked", locked)
            .put("blockers", blockers)
            .put("proof_hash", proof)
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
