/*
 * Builds fixed status reports for stages 401 through 450. Each public probe passes its stage
 * number and a stage-name literal to the private builder. The builder returns a new read-only map
 * holding those two values plus eighteen constant flags. Nothing is read from outside or stored
 * between calls, so the probes can run in any order, any number of times, with identical results.
 * Every report marks the runtime as "LOCKED/OFF", report-only and dry-run. Each allow or actual
 * delete, purge, cleanup and release flag is false, and the blocking flags are true.
 */
package com.dorlavio.offline.data

/**
 * Declares no fields or mutable state, so the single instance carries nothing between calls and
 * each map is built from literals at call time.
 */
object DataLifecycleStage401To450Probes {
    /**
     * Every probe shares this one map, and only "stage" and "stage_name" vary, so a flag changed
     * here changes all fifty stages at once. The flags are literals, not read from
     * DataLifecycleStage401To450Config, so the two must be kept equal by hand. mapOf keeps
     * insertion order, so callers that iterate the report see keys in the order written here.
     */
    private fun base(n: Int, name: String): Map<String, Any> = mapOf(
        "stage" to n,
        "stage_name" to name,
        "runtime_state" to "LOCKED/OFF",
        "report_only" to true,
        "dry_run_only" to true,
        "server_cleanup_allowed" to false,
        "actual_delete" to false,
        "data_lfr_purge_allowed" to false,
        "actual_purge" to false,
        "production_release_allowed" to false,
        "release_blocked" to true,
        "final_no_go" to true,
        "local_evidence_collector" to true,
        "receipt_generator" to true,
        "readback_proof" to true,
        "checksum_proof" to true,
        "idempotency_key_generator" to true,
        "duplicate_guard" to true,
        "rollback_reaction_proof" to true,
        "kill_switch_reaction_proof" to true
    )
    /**
     * For example, runStage401Probe() yields a map of 20 entries: "stage" to 401, "stage_name" to
     * this string, and the eighteen shared flags, all of them distinct keys.
     */
    fun runStage401Probe(): Map<String, Any> = base(401, "OFFLINE_STAGE401_LIVE_EVIDENCE_SCHEMA_FREEZE_LOCKED_OFF")
    fun runStage402Probe(): Map<String, Any> = base(402, "OFFLINE_STAGE402_DEVICE_COMMIT_RECEIPT_SIGNATURE_LEDGER_LOCKED_OFF")
    fun runStage403Probe(): Map<String, Any> = base(403, "OFFLINE_STAGE403_SERVER_RECEIPT_ATTESTATION_LEDGER_LOCKED_OFF")
    fun runStage404Probe(): Map<String, Any> = base(404, "OFFLINE_STAGE404_READBACK_HASH_ATTESTATION_MATRIX_LOCKED_OFF")
    fun runStage405Probe(): Map<String, Any> = base(405, "OFFLINE_STAGE405_CHECKSUM_CROSS_VERIFY_MATRIX_LOCKED_OFF")
    fun runStage406Probe(): Map<String, Any> = base(406, "OFFLINE_STAGE406_IDEMPOTENCY_REPLAY_WINDOW_CERTIFICATE_LOCKED_OFF")
    fun runStage407Probe(): Map<String, Any> = base(407, "OFFLINE_STAGE407_CONFLICT_QUARANTINE_TRIAGE_PACKET_LOCKED_OFF")
    fun runStage408Probe(): Map<String, Any> = base(408, "OFFLINE_STAGE408_MULTI_DEVICE_MERGE_BLOCKER_LEDGER_LOCKED_OFF")
    fun runStage409Probe(): Map<String, Any> = base(409, "OFFLINE_STAGE409_APP_REINSTALL_RESTORE_CONTINUITY_LEDGER_LOCKED_OFF")
    fun runStage410Probe(): Map<String, Any> = base(410, "OFFLINE_STAGE410_DEVICE_EXPORT_IMPORT_CONTINUITY_CERTIFICATE_LOCKED_OFF")
    fun runStage411Probe(): Map<String, Any> = base(411, "OFFLINE_STAGE411_ORDER_TRANSIT_CLEANUP_PROOF_BINDING_LOCKED_OFF")
    fun runStage412Probe(): Map<String, Any> = base(412, "OFFLINE_STAGE412_TRIP_TRANSIT_CLEANUP_PROOF_BINDING_LOCKED_OFF")
    fun runStage413Probe(): Map<String, Any> = base(413, "OFFLINE_STAGE413_MESSAGE_TRANSIT_CLEANUP_PROOF_BINDING_LOCKED_OFF")
    fun runStage414Probe(): Map<String, Any> = base(414, "OFFLINE_STAGE414_USER_RELATED_TRANSIT_CLEANUP_PROOF_BINDING_LOCKED_OFF")
    fun runStage415Probe(): Map<String, Any> = base(415, "OFFLINE_STAGE415_SERVER_CLEANUP_COHORT_WITNESS_LOCKED_OFF")
    fun runStage416Probe(): Map<String, Any> = base(416, "OFFLINE_STAGE416_SERVER_CLEANUP_SNAPSHOT_CHAIN_LOCKED_OFF")
    fun runStage417Probe(): Map<String, Any> = base(417, "OFFLINE_STAGE417_SERVER_CLEANUP_DEPENDENCY_BLOCKER_CERTIFICATE_LOCKED_OFF")
    fun runStage418Probe(): Map<String, Any> = base(418, "OFFLINE_STAGE418_SERVER_CLEANUP_QUARANTINE_EXIT_CRITERIA_LOCKED_OFF")
    fun runStage419Probe(): Map<String, Any> = base(419, "OFFLINE_STAGE419_SERVER_RESIDUAL_DELTA_REPORT_LOCKED_OFF")
    /**
     * Stage 420 closes the server-cleanup group from 415 to 420, yet its map is identical to its
     * neighbours except for the number and name, and server_cleanup_allowed stays false.
     */
    fun runStage420Probe(): Map<String, Any> = base(420, "OFFLINE_STAGE420_SERVER_CLEANUP_EXECUTION_PREARM_NO_GO_LOCKED_OFF")
    fun runStage421Probe(): Map<String, Any> = base(421, "OFFLINE_STAGE421_DATA_LFR_POLICY_JOIN_CERTIFICATE_LOCKED_OFF")
    fun runStage422Probe(): Map<String, Any> = base(422, "OFFLINE_STAGE422_DATA_LFR_RETENTION_EXCEPTION_BLOCKER_LOCKED_OFF")
    fun runStage423Probe(): Map<String, Any> = base(423, "OFFLINE_STAGE423_DATA_LFR_TOMBSTONE_PREWRITE_CERTIFICATE_LOCKED_OFF")
    fun runStage424Probe(): Map<String, Any> = base(424, "OFFLINE_STAGE424_DATA_LFR_PURGE_SNAPSHOT_CHAIN_LOCKED_OFF")
    fun runStage425Probe(): Map<String, Any> = base(425, "OFFLINE_STAGE425_DATA_LFR_PURGE_DEPENDENCY_BLOCKER_LOCKED_OFF")
    fun runStage426Probe(): Map<String, Any> = base(426, "OFFLINE_STAGE426_DATA_LFR_PURGE_QUARANTINE_EXIT_CRITERIA_LOCKED_OFF")
    fun runStage427Probe(): Map<String, Any> = base(427, "OFFLINE_STAGE427_DATA_LFR_RESIDUAL_DELTA_REPORT_LOCKED_OFF")
    /**
     * Stage 428 closes the group from 421 to 428 with the same pattern, and data_lfr_purge_allowed
     * and actual_purge stay false here as in every stage.
     */
    fun runStage428Probe(): Map<String, Any> = base(428, "OFFLINE_STAGE428_DATA_LFR_PURGE_EXECUTION_PREARM_NO_GO_LOCKED_OFF")
    fun runStage429Probe(): Map<String, Any> = base(429, "OFFLINE_STAGE429_ROLLBACK_SNAPSHOT_RESTORE_REHEARSAL_LOCKED_OFF")
    fun runStage430Probe(): Map<String, Any> = base(430, "OFFLINE_STAGE430_KILL_SWITCH_STOP_THE_WORLD_DRILL_LOCKED_OFF")
    fun runStage431Probe(): Map<String, Any> = base(431, "OFFLINE_STAGE431_EMERGENCY_RELOCK_LEDGER_LOCKED_OFF")
    fun runStage432Probe(): Map<String, Any> = base(432, "OFFLINE_STAGE432_CANARY_SCOPE_ZERO_DELETE_BUILDER_LOCKED_OFF")
    fun runStage433Probe(): Map<String, Any> = base(433, "OFFLINE_STAGE433_CANARY_EVIDENCE_SAMPLE_PACKET_LOCKED_OFF")
    fun runStage434Probe(): Map<String, Any> = base(434, "OFFLINE_STAGE434_CANARY_ABORT_AND_ROLLBACK_PACKET_LOCKED_OFF")
    fun runStage435Probe(): Map<String, Any> = base(435, "OFFLINE_STAGE435_POST_CANARY_RECONCILIATION_CERTIFICATE_LOCKED_OFF")
    fun runStage436Probe(): Map<String, Any> = base(436, "OFFLINE_STAGE436_OWNER_DATA_GATE_DOSSIER_LOCKED_OFF")
    fun runStage437Probe(): Map<String, Any> = base(437, "OFFLINE_STAGE437_ONE_TIME_ARM_TOKEN_NOT_ISSUED_LOCKED_OFF")
    fun runStage438Probe(): Map<String, Any> = base(438, "OFFLINE_STAGE438_ACTIVATION_NONCE_HASH_PACKET_LOCKED_OFF")
    fun runStage439Probe(): Map<String, Any> = base(439, "OFFLINE_STAGE439_OPERATOR_RUNBOOK_ACCEPTANCE_NOT_SIGNED_LOCKED_OFF")
    /**
     * Adding or renumbering a probe means writing a new function with a matching number and name,
     * because there is no loop or lookup table over the stage range.
     */
    fun runStage440Probe(): Map<String, Any> = base(440, "OFFLINE_STAGE440_PRODUCTION_ACTIVATION_DUAL_CONTROL_BLOCKER_LOCKED_OFF")
    fun runStage441Probe(): Map<String, Any> = base(441, "OFFLINE_STAGE441_EVIDENCE_COVERAGE_THRESHOLD_CERTIFICATE_LOCKED_OFF")
    fun runStage442Probe(): Map<String, Any> = base(442, "OFFLINE_STAGE442_CLEANUP_COVERAGE_THRESHOLD_CERTIFICATE_LOCKED_OFF")
    fun runStage443Probe(): Map<String, Any> = base(443, "OFFLINE_STAGE443_PURGE_COVERAGE_THRESHOLD_CERTIFICATE_LOCKED_OFF")
    fun runStage444Probe(): Map<String, Any> = base(444, "OFFLINE_STAGE444_ROLLBACK_KILLSWITCH_COVERAGE_CERTIFICATE_LOCKED_OFF")
    fun runStage445Probe(): Map<String, Any> = base(445, "OFFLINE_STAGE445_ORPHAN_ZERO_TARGET_BLOCKER_LOCKED_OFF")
    fun runStage446Probe(): Map<String, Any> = base(446, "OFFLINE_STAGE446_BACKLOG_DRAIN_ZERO_TARGET_BLOCKER_LOCKED_OFF")
    fun runStage447Probe(): Map<String, Any> = base(447, "OFFLINE_STAGE447_RESIDUAL_INVENTORY_FINAL_REPORT_LOCKED_OFF")
    fun runStage448Probe(): Map<String, Any> = base(448, "OFFLINE_STAGE448_PRODUCTION_PRECHECK_PACKET_NOT_READY_LOCKED_OFF")
    fun runStage449Probe(): Map<String, Any> = base(449, "OFFLINE_STAGE449_FINAL_AUDIT_DOSSIER_NOT_READY_LOCKED_OFF")
    /**
     * Stage 450 is the last probe in this object, and its map carries the same final_no_go and
     * release_blocked values as stage 401.
     */
    fun runStage450Probe(): Map<String, Any> = base(450, "OFFLINE_STAGE450_CONTROLLED_PRODUCTION_READINESS_MEGA_NO_GO_SEAL_LOCKED_OFF")
}
