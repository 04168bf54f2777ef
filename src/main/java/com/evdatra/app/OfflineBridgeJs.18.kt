package com.evdatra.app

import android.content.Context
import android.webkit.JavascriptInterface
import org.json.JSONException
import org.json.JSONObject

// JavaScript-facing entry points for the stage 119 to stage 127 offline probes. Each entry runs its
// probe on the given options and returns the result as JSON, or a locked-off failure report if the
// probe throws.
class OfflineBridgeJs(private val activity: MainActivity) {

    /**
     * The method name is the name page script calls on the injected bridge object, so renaming it
     * breaks script callers. WebView runs bridge calls on its own background thread, not the main
     * thread.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage126DeleteAfterReceiptLimitedReleaseGateBlockedLockedOff(optionsJson: String?): String {
        // Any Exception from the probe becomes the fixed report below instead of reaching the
        // page. Error subclasses are not caught. optionsJson is null when script passes null or
        // leaves out the argument, and it is passed on unchanged.
        return try {
            // The application context is passed, not the activity, so the probe cannot keep the
            // activity alive. The result crosses the bridge as a JSON string, and script has to
            // parse it.
            OfflineBridgeStage126LimitedReleaseGateProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // This builder is outside the try, so a JSONException from put would reach the bridge.
            // @Throws declares that exception for Java callers. Every value is a literal: allow
            // and executed flags are false, row counts are zero, and release_blocked, final_no_go,
            // dry_run_only and report_only are true. A failed probe therefore still reports the
            // locked-off state. The message falls back to "unknown" because org.json drops a key
            // whose value is null.
            JSONObject()
                .put("ok", false)
                .put("stage", 126)
                .put("stage_name", "OFFLINE_STAGE126_DELETE_AFTER_RECEIPT_LIMITED_RELEASE_GATE_BLOCKED_LOCKED_OFF")
                .put("error", "stage126_limited_release_gate_blocked_locked_off_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE23_TO_STAGE126")
                .put("system_package_name", "ob126_sys.zip")
                .put("app_package_name", "ob126_app.zip")
                .put("sql_cumulative_name", "ob126_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 446)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("owner_go", false)
                .put("real_arm_token_issued", false)
                .put("stage125_live_proof_executed", false)
                .put("limited_release_allowed", false)
                .put("limited_release_started", false)
                .put("limited_release_executed", false)
                .put("delete_after_receipt_limited_release_allowed", false)
                .put("delete_after_receipt_limited_release_executed", false)
                .put("release_mode", "LIMITED_RELEASE_GATE_BLOCKED_PROOF_ONLY")
                .put("candidate_rows", 0)
                .put("receipt_ok_rows", 0)
                .put("readback_ok_rows", 0)
                .put("checksum_ok_rows", 0)
                .put("rows_selected", 0)
                .put("rows_mutated", 0)
                .put("rows_to_delete", 0)
                .put("rows_deleted", 0)
                .put("ready_for_stage127_production_release_gate", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("worker_execution_allowed", false)
                .put("server_mutation_allowed", false)
                .put("rollback_execution_allowed", false)
                .put("rollback_executed", false)
                .put("kill_switch_execution_allowed", false)
                .put("kill_switch_executed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    /**
     * This entry follows the same bridge rules as the stage 126 entry: the script-visible name,
     * the background thread, and a null optionsJson passed through.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage127ProductionReleaseGateBlockedLockedOff(optionsJson: String?): String {
        // A failure here yields only the literal report below. None of its fields come from the
        // probe.
        return try {
            // The application context keeps the probe from holding the activity.
            OfflineBridgeStage127ProductionReleaseGateProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // The version fields follow stage plus 320, so 127 gives app_version_code 447.
            // app_db_version stays 65, as in every other stage here. stage_range always starts at
            // STAGE23 and ends at this entry's stage. Unlike stage 126, this report has
            // go_live_ready and no receipt, readback or checksum counters.
            JSONObject()
                .put("ok", false)
                .put("stage", 127)
                .put("stage_name", "OFFLINE_STAGE127_PRODUCTION_RELEASE_GATE_BLOCKED_LOCKED_OFF")
                .put("error", "stage127_production_release_gate_blocked_locked_off_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE23_TO_STAGE127")
                .put("system_package_name", "ob127_sys.zip")
                .put("app_package_name", "ob127_app.zip")
                .put("sql_cumulative_name", "ob127_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 447)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("owner_go", false)
                .put("real_arm_token_issued", false)
                .put("stage126_limited_release_executed", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("production_release_executed", false)
                .put("release_mode", "PRODUCTION_RELEASE_GATE_BLOCKED_PROOF_ONLY")
                .put("candidate_rows", 0)
                .put("rows_selected", 0)
                .put("rows_mutated", 0)
                .put("rows_to_delete", 0)
                .put("rows_deleted", 0)
                .put("go_live_ready", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("worker_execution_allowed", false)
                .put("server_mutation_allowed", false)
                .put("rollback_execution_allowed", false)
                .put("rollback_executed", false)
                .put("kill_switch_execution_allowed", false)
                .put("kill_switch_executed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }


    /**
     * Entries are not in stage order. Order does not matter, because script finds each method by
     * name.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage125RollbackKillSwitchLiveProofGateBlockedLockedOff(optionsJson: String?): String {
        // Probe exceptions are reported as stage 125 with the literal fields below.
        return try {
            OfflineBridgeStage125LiveProofGateProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // 125 plus 320 gives app_version_code 445. This is the only report with rows_restored
            // and rows_quarantined, both fixed at 0.
            JSONObject()
                .put("ok", false)
                .put("stage", 125)
                .put("stage_name", "OFFLINE_STAGE125_ROLLBACK_KILL_SWITCH_LIVE_PROOF_GATE_BLOCKED_LOCKED_OFF")
                .put("error", "stage125_live_proof_gate_blocked_locked_off_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE23_TO_STAGE125")
                .put("system_package_name", "ob125_sys.zip")
                .put("app_package_name", "ob125_app.zip")
                .put("sql_cumulative_name", "ob125_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 445)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("owner_go", false)
                .put("real_arm_token_issued", false)
                .put("stage124_small_real_batch_executed", false)
                .put("live_proof_allowed", false)
                .put("live_proof_started", false)
                .put("live_proof_executed", false)
                .put("rollback_live_proof_allowed", false)
                .put("rollback_live_proof_executed", false)
                .put("kill_switch_live_proof_allowed", false)
                .put("kill_switch_live_proof_executed", false)
                .put("proof_mode", "LIVE_PROOF_GATE_BLOCKED_PRECHECK_ONLY")
                .put("candidate_rows", 0)
                .put("rows_selected", 0)
                .put("rows_mutated", 0)
                .put("rows_restored", 0)
                .put("rows_quarantined", 0)
                .put("rows_to_delete", 0)
                .put("ready_for_stage126_limited_release", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("worker_execution_allowed", false)
                .put("server_mutation_allowed", false)
                .put("rollback_execution_allowed", false)
                .put("rollback_executed", false)
                .put("kill_switch_execution_allowed", false)
                .put("kill_switch_executed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    /**
     * Same contract as the other entries: the name is what script calls, and optionsJson may be
     * null.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage124SmallRealBatchGateBlockedLockedOff(optionsJson: String?): String {
        // Only Exception is turned into the report. An Error propagates to the bridge.
        return try {
            OfflineBridgeStage124SmallRealBatchGateProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // 124 plus 320 gives 444. The package and SQL names use the same ob<stage> pattern,
            // here ob124_sys.zip, ob124_app.zip and ob124_cumulative.sql.
            JSONObject()
                .put("ok", false)
                .put("stage", 124)
                .put("stage_name", "OFFLINE_STAGE124_SMALL_REAL_BATCH_GATE_BLOCKED_LOCKED_OFF")
                .put("error", "stage124_small_real_batch_gate_blocked_locked_off_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE23_TO_STAGE124")
                .put("system_package_name", "ob124_sys.zip")
                .put("app_package_name", "ob124_app.zip")
                .put("sql_cumulative_name", "ob124_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 444)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("owner_go", false)
                .put("real_arm_token_issued", false)
                .put("stage123_controlled_canary_started", false)
                .put("small_real_batch_allowed", false)
                .put("small_real_batch_started", false)
                .put("small_real_batch_executed", false)
                .put("batch_mode", "GATE_BLOCKED_PRECHECK_ONLY")
                .put("candidate_rows", 0)
                .put("rows_selected", 0)
                .put("rows_mutated", 0)
                .put("rows_to_delete", 0)
                .put("ready_for_stage125_live_proof", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("worker_execution_allowed", false)
                .put("server_mutation_allowed", false)
                .put("rollback_execution_allowed", false)
                .put("rollback_executed", false)
                .put("kill_switch_execution_allowed", false)
                .put("kill_switch_executed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    /**
     * The stage 123 entry uses the same name-based bridge contract as the others.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage123ControlledCanaryZeroRowPrecheckLockedOff(optionsJson: String?): String {
        // A probe failure returns the literal report below as a string, not a thrown error.
        return try {
            OfflineBridgeStage123ControlledCanaryZeroRowProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // 123 plus 320 gives 443. This report has no owner_go field, unlike stages 121, 122
            // and 124 to 127.
            JSONObject()
                .put("ok", false)
                .put("stage", 123)
                .put("stage_name", "OFFLINE_STAGE123_CONTROLLED_CANARY_ZERO_ROW_PRECHECK_LOCKED_OFF")
                .put("error", "stage123_controlled_canary_zero_row_precheck_locked_off_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE23_TO_STAGE123")
                .put("system_package_name", "ob123_sys.zip")
                .put("app_package_name", "ob123_app.zip")
                .put("sql_cumulative_name", "ob123_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 443)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("real_arm_token_issued", false)
                .put("controlled_canary_allowed", false)
                .put("controlled_canary_started", false)
                .put("canary_mode", "ZERO_ROW_PRECHECK_ONLY")
                .put("candidate_rows", 0)
                .put("rows_selected", 0)
                .put("rows_mutated", 0)
                .put("rows_to_delete", 0)
                .put("ready_for_stage124_small_real_batch", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("worker_execution_allowed", false)
                .put("server_mutation_allowed", false)
                .put("rollback_execution_allowed", false)
                .put("rollback_executed", false)
                .put("kill_switch_execution_allowed", false)
                .put("kill_switch_executed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    /**
     * The stage 122 entry. Script calls it by this exact name.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage122ArmTokenIssueGateNotIssuedLockedOff(optionsJson: String?): String {
        // Any Exception from the probe is caught and reported with ok false.
        return try {
            OfflineBridgeStage122ArmTokenIssueGateProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // 122 plus 320 gives 442. token_value_never_generated is the one token field set to
            // true. The presence flags for token material and hash are false.
            JSONObject()
                .put("ok", false)
                .put("stage", 122)
                .put("stage_name", "OFFLINE_STAGE122_ARM_TOKEN_ISSUE_GATE_NOT_ISSUED_LOCKED_OFF")
                .put("error", "stage122_arm_token_issue_gate_not_issued_locked_off_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE23_TO_STAGE122")
                .put("system_package_name", "ob122_sys.zip")
                .put("app_package_name", "ob122_app.zip")
                .put("sql_cumulative_name", "ob122_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 442)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("owner_go", false)
                .put("dual_control_satisfied", false)
                .put("arm_token_issue_allowed", false)
                .put("arm_token_material_present", false)
                .put("arm_token_hash_present", false)
                .put("real_arm_token_issued", false)
                .put("token_value_never_generated", true)
                .put("token_status", "NOT_ISSUED_LOCKED_OFF")
                .put("ready_for_stage123_controlled_canary", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("real_canary_allowed", false)
                .put("real_canary_started", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("worker_execution_allowed", false)
                .put("server_mutation_allowed", false)
                .put("rollback_execution_allowed", false)
                .put("rollback_executed", false)
                .put("kill_switch_execution_allowed", false)
                .put("kill_switch_executed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    /**
     * The stage 121 entry, with the same bridge contract.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage121OwnerGoPacketPrepLockedOff(optionsJson: String?): String {
        // The probe gets the application context, and its exception message goes into "message".
        return try {
            OfflineBridgeStage121OwnerGoPacketPrepProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // 121 plus 320 gives 441. Besides the fixed true flags shared by every report, this
            // one also sets owner_packet_created and owner_review_required to true.
            JSONObject()
                .put("ok", false)
                .put("stage", 121)
                .put("stage_name", "OFFLINE_STAGE121_OWNER_GO_PACKET_PREP_LOCKED_OFF")
                .put("error", "stage121_owner_go_packet_prep_locked_off_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE23_TO_STAGE121")
                .put("system_package_name", "ob121_sys.zip")
                .put("app_package_name", "ob121_app.zip")
                .put("sql_cumulative_name", "ob121_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 441)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("owner_packet_created", true)
                .put("owner_review_required", true)
                .put("owner_go", false)
                .put("owner_go_phrase_present", false)
                .put("owner_go_hash_present", false)
                .put("owner_go_nonce_present", false)
                .put("dual_control_satisfied", false)
                .put("ready_for_stage122_arm_token_issue", false)
                .put("arm_token_issue_allowed", false)
                .put("real_arm_token_issued", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("real_canary_allowed", false)
                .put("real_canary_started", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("worker_execution_allowed", false)
                .put("server_mutation_allowed", false)
                .put("rollback_execution_allowed", false)
                .put("rollback_executed", false)
                .put("kill_switch_execution_allowed", false)
                .put("kill_switch_executed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    /**
     * The stage 120 entry. Its name is part of the script-visible interface.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage120FinalRc1PackageLockedOff(optionsJson: String?): String {
        // A probe exception yields the literal report below.
        return try {
            OfflineBridgeStage120FinalRc1PackageProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // 120 plus 320 gives 440, the lowest version code in this class. It is the only report
            // with rc_name, rc1_complete and ready_for_owner_review, and the last two are true.
            JSONObject()
                .put("ok", false)
                .put("stage", 120)
                .put("stage_name", "OFFLINE_STAGE120_FINAL_RC1_PACKAGE_LOCKED_OFF")
                .put("error", "stage120_final_rc1_package_locked_off_failed")
                .put("message", e.message ?: "unknown")
                .put("rc_name", "RC1")
                .put("stage_range", "STAGE23_TO_STAGE120")
                .put("system_package_name", "ob120_sys.zip")
                .put("app_package_name", "ob120_app.zip")
                .put("sql_cumulative_name", "ob120_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 440)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("rc1_complete", true)
                .put("ready_for_owner_review", true)
                .put("ready_for_real_release_branch", false)
                .put("next_stage_requires_explicit_confirmation", true)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("real_canary_allowed", false)
                .put("real_canary_started", false)
                .put("real_arm_token_issued", false)
                .put("owner_go", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("worker_execution_allowed", false)
                .put("server_mutation_allowed", false)
                .put("rollback_execution_allowed", false)
                .put("rollback_executed", false)
                .put("kill_switch_execution_allowed", false)
                .put("kill_switch_executed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    /**
     * The stage 119 entry, exposed to script by this name like the others.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage119DataLfrHandshakeFinalLockedOff(optionsJson: String?): String {
        // Only Exception is caught here, as in every entry.
        return try {
            // The application context is passed, as in every other stage.
            OfflineBridgeStage119DataLfrHandshakeFinalProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // Unlike every later stage, this report has no stage_range, package names or version
            // fields. It carries data_lfr_bridge_mode READ_ONLY_PROOF, with blocked true and
            // eligible false.
            JSONObject()
                .put("ok", false)
                .put("stage", 119)
                .put("stage_name", "OFFLINE_STAGE119_DATA_LFR_HANDSHAKE_FINAL_LOCKED_OFF")
                .put("error", "stage119_data_lfr_handshake_final_locked_off_failed")
                .put("message", e.message ?: "unknown")
                .put("data_lfr_bridge_mode", "READ_ONLY_PROOF")
                .put("candidate_ledger_connected", false)
                .put("admin_storage_policy_connected", false)
                .put("policy_confirmed", false)
                .put("eligible", false)
                .put("blocked", true)
                .put("reason", "LOCKED_OFF_NO_DATA_LFR_PURGE")
                .put("data_lfr_purge_allowed", false)
                .put("worker_execution_allowed", false)
                .put("server_mutation_allowed", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("real_canary_allowed", false)
                .put("real_canary_started", false)
                .put("real_arm_token_issued", false)
                .put("owner_go", false)
                .put("rollback_execution_allowed", false)
                .put("rollback_executed", false)
                .put("kill_switch_execution_allowed", false)
                .put("kill_switch_executed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("runtime_state", "LOCKED/OFF")
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

}
