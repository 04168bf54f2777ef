/*
 * Produces fixed report maps for stages 301 through 350, with one public probe function for each
 * stage. Each probe passes its stage number and an upper-case stage label to base(), and base()
 * adds the same locked, report-only flag set to every map. Nothing is computed from input or
 * stored, so probes can run in any order, and repeated calls return equal maps.
 */
package com.dorlavio.offline.data

/**
 * Stateless singleton. base() is private, so callers can get maps only through the per-stage
 * functions.
 */
object DataLifecycleStage301To350Probes {
    /**
     * Builds a read-only map of 20 entries in which only stage and stage_name vary. Every other
     * value is a literal, so all 50 probes report identical gate and evidence flags. The value
     * type is Any? because Int, String and Boolean values are mixed in one map. mapOf keeps
     * insertion order, so iterating a result gives stage and stage_name first and then the flags
     * as written. runtime_state is the literal LOCKED/OFF, not
     * DataLifecycleStage301To350Config.runtimeState.
     */
    private fun base(stage: Int, name: String): Map<String, Any?> = mapOf(
        "stage" to stage,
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
        "kill_switch_reaction_proof" to true,
    )

    /**
     * Each probe passes its own number along with a label that embeds that number. For example,
     * runStage301Probe yields stage 301 and a stage_name beginning OFFLINE_STAGE301. base() does
     * not check that the two match, so each line must keep them consistent.
     */
    fun runStage301Probe(): Map<String, Any?> = base(301, "OFFLINE_STAGE301_LIVE_EVIDENCE_SCHEMA_FREEZE_LOCKED_OFF")
    fun runStage302Probe(): Map<String, Any?> = base(302, "OFFLINE_STAGE302_DEVICE_COMMIT_RECEIPT_SIGNATURE_LEDGER_LOCKED_OFF")
    fun runStage303Probe(): Map<String, Any?> = base(303, "OFFLINE_STAGE303_SERVER_RECEIPT_ATTESTATION_LEDGER_LOCKED_OFF")
    fun runStage304Probe(): Map<String, Any?> = base(304, "OFFLINE_STAGE304_READBACK_HASH_ATTESTATION_MATRIX_LOCKED_OFF")
    fun runStage305Probe(): Map<String, Any?> = base(305, "OFFLINE_STAGE305_CHECKSUM_CROSS_VERIFY_MATRIX_LOCKED_OFF")
    fun runStage306Probe(): Map<String, Any?> = base(306, "OFFLINE_STAGE306_IDEMPOTENCY_REPLAY_WINDOW_CERTIFICATE_LOCKED_OFF")
    fun runStage307Probe(): Map<String, Any?> = base(307, "OFFLINE_STAGE307_CONFLICT_QUARANTINE_TRIAGE_PACKET_LOCKED_OFF")
    fun runStage308Probe(): Map<String, Any?> = base(308, "OFFLINE_STAGE308_MULTI_DEVICE_MERGE_BLOCKER_LEDGER_LOCKED_OFF")
    fun runStage309Probe(): Map<String, Any?> = base(309, "OFFLINE_STAGE309_APP_REINSTALL_RESTORE_CONTINUITY_LEDGER_LOCKED_OFF")
    fun runStage310Probe(): Map<String, Any?> = base(310, "OFFLINE_STAGE310_DEVICE_EXPORT_IMPORT_CONTINUITY_CERTIFICATE_LOCKED_OFF")
    fun runStage311Probe(): Map<String, Any?> = base(311, "OFFLINE_STAGE311_ORDER_TRANSIT_CLEANUP_PROOF_BINDING_LOCKED_OFF")
    fun runStage312Probe(): Map<String, Any?> = base(312, "OFFLINE_STAGE312_TRIP_TRANSIT_CLEANUP_PROOF_BINDING_LOCKED_OFF")
    fun runStage313Probe(): Map<String, Any?> = base(313, "OFFLINE_STAGE313_MESSAGE_TRANSIT_CLEANUP_PROOF_BINDING_LOCKED_OFF")
    fun runStage314Probe(): Map<String, Any?> = base(314, "OFFLINE_STAGE314_USER_RELATED_TRANSIT_CLEANUP_PROOF_BINDING_LOCKED_OFF")
    /**
     * The server cleanup stages, 315 through 320, still report server_cleanup_allowed and
     * actual_delete as false, because base() gives every stage the same values.
     */
    fun runStage315Probe(): Map<String, Any?> = base(315, "OFFLINE_STAGE315_SERVER_CLEANUP_COHORT_WITNESS_LOCKED_OFF")
    fun runStage316Probe(): Map<String, Any?> = base(316, "OFFLINE_STAGE316_SERVER_CLEANUP_SNAPSHOT_CHAIN_LOCKED_OFF")
    fun runStage317Probe(): Map<String, Any?> = base(317, "OFFLINE_STAGE317_SERVER_CLEANUP_DEPENDENCY_BLOCKER_CERTIFICATE_LOCKED_OFF")
    fun runStage318Probe(): Map<String, Any?> = base(318, "OFFLINE_STAGE318_SERVER_CLEANUP_QUARANTINE_EXIT_CRITERIA_LOCKED_OFF")
    fun runStage319Probe(): Map<String, Any?> = base(319, "OFFLINE_STAGE319_SERVER_RESIDUAL_DELTA_REPORT_LOCKED_OFF")
    fun runStage320Probe(): Map<String, Any?> = base(320, "OFFLINE_STAGE320_SERVER_CLEANUP_EXECUTION_PREARM_NO_GO_LOCKED_OFF")
    /**
     * The data_lfr stages, 321 through 328, likewise report data_lfr_purge_allowed and
     * actual_purge as false, whatever their label says.
     */
    fun runStage321Probe(): Map<String, Any?> = base(321, "OFFLINE_STAGE321_DATA_LFR_POLICY_JOIN_CERTIFICATE_LOCKED_OFF")
    fun runStage322Probe(): Map<String, Any?> = base(322, "OFFLINE_STAGE322_DATA_LFR_RETENTION_EXCEPTION_BLOCKER_LOCKED_OFF")
    fun runStage323Probe(): Map<String, Any?> = base(323, "OFFLINE_STAGE323_DATA_LFR_TOMBSTONE_PREWRITE_CERTIFICATE_LOCKED_OFF")
    fun runStage324Probe(): Map<String, Any?> = base(324, "OFFLINE_STAGE324_DATA_LFR_PURGE_SNAPSHOT_CHAIN_LOCKED_OFF")
    fun runStage325Probe(): Map<String, Any?> = base(325, "OFFLINE_STAGE325_DATA_LFR_PURGE_DEPENDENCY_BLOCKER_LOCKED_OFF")
    fun runStage326Probe(): Map<String, Any?> = base(326, "OFFLINE_STAGE326_DATA_LFR_PURGE_QUARANTINE_EXIT_CRITERIA_LOCKED_OFF")
    fun runStage327Probe(): Map<String, Any?> = base(327, "OFFLINE_STAGE327_DATA_LFR_RESIDUAL_DELTA_REPORT_LOCKED_OFF")
    fun runStage328Probe(): Map<String, Any?> = base(328, "OFFLINE_STAGE328_DATA_LFR_PURGE_EXECUTION_PREARM_NO_GO_LOCKED_OFF")
    fun runStage329Probe(): Map<String, Any?> = base(329, "OFFLINE_STAGE329_ROLLBACK_SNAPSHOT_RESTORE_REHEARSAL_LOCKED_OFF")
    fun runStage330Probe(): Map<String, Any?> = base(330, "OFFLINE_STAGE330_KILL_SWITCH_STOP_THE_WORLD_DRILL_LOCKED_OFF")
    fun runStage331Probe(): Map<String, Any?> = base(331, "OFFLINE_STAGE331_EMERGENCY_RELOCK_LEDGER_LOCKED_OFF")
    fun runStage332Probe(): Map<String, Any?> = base(332, "OFFLINE_STAGE332_CANARY_SCOPE_ZERO_DELETE_BUILDER_LOCKED_OFF")
    fun runStage333Probe(): Map<String, Any?> = base(333, "OFFLINE_STAGE333_CANARY_EVIDENCE_SAMPLE_PACKET_LOCKED_OFF")
    fun runStage334Probe(): Map<String, Any?> = base(334, "OFFLINE_STAGE334_CANARY_ABORT_AND_ROLLBACK_PACKET_LOCKED_OFF")
    fun runStage335Probe(): Map<String, Any?> = base(335, "OFFLINE_STAGE335_POST_CANARY_RECONCILIATION_CERTIFICATE_LOCKED_OFF")
    fun runStage336Probe(): Map<String, Any?> = base(336, "OFFLINE_STAGE336_OWNER_DATA_GATE_DOSSIER_LOCKED_OFF")
    /**
     * Stage 337 returns the same flag set as the others, and its map contains no token value, only
     * the stage number and label.
     */
    fun runStage337Probe(): Map<String, Any?> = base(337, "OFFLINE_STAGE337_ONE_TIME_ARM_TOKEN_NOT_ISSUED_LOCKED_OFF")
    fun runStage338Probe(): Map<String, Any?> = base(338, "OFFLINE_STAGE338_ACTIVATION_NONCE_HASH_PACKET_LOCKED_OFF")
    fun runStage339Probe(): Map<String, Any?> = base(339, "OFFLINE_STAGE339_OPERATOR_RUNBOOK_ACCEPTANCE_NOT_SIGNED_LOCKED_OFF")
    fun runStage340Probe(): Map<String, Any?> = base(340, "OFFLINE_STAGE340_PRODUCTION_ACTIVATION_DUAL_CONTROL_BLOCKER_LOCKED_OFF")
    fun runStage341Probe(): Map<String, Any?> = base(341, "OFFLINE_STAGE341_EVIDENCE_COVERAGE_THRESHOLD_CERTIFICATE_LOCKED_OFF")
    fun runStage342Probe(): Map<String, Any?> = base(342, "OFFLINE_STAGE342_CLEANUP_COVERAGE_THRESHOLD_CERTIFICATE_LOCKED_OFF")
    fun runStage343Probe(): Map<String, Any?> = base(343, "OFFLINE_STAGE343_PURGE_COVERAGE_THRESHOLD_CERTIFICATE_LOCKED_OFF")
    fun runStage344Probe(): Map<String, Any?> = base(344, "OFFLINE_STAGE344_ROLLBACK_KILLSWITCH_COVERAGE_CERTIFICATE_LOCKED_OFF")
    fun runStage345Probe(): Map<String, Any?> = base(345, "OFFLINE_STAGE345_ORPHAN_ZERO_TARGET_BLOCKER_LOCKED_OFF")
    fun runStage346Probe(): Map<String, Any?> = base(346, "OFFLINE_STAGE346_BACKLOG_DRAIN_ZERO_TARGET_BLOCKER_LOCKED_OFF")
    fun runStage347Probe(): Map<String, Any?> = base(347, "OFFLINE_STAGE347_RESIDUAL_INVENTORY_FINAL_REPORT_LOCKED_OFF")
    fun runStage348Probe(): Map<String, Any?> = base(348, "OFFLINE_STAGE348_PRODUCTION_PRECHECK_PACKET_NOT_READY_LOCKED_OFF")
    fun runStage349Probe(): Map<String, Any?> = base(349, "OFFLINE_STAGE349_FINAL_AUDIT_DOSSIER_NOT_READY_LOCKED_OFF")
    /**
     * The last probe. Together the functions cover each stage from 301 to 350 exactly once, with
     * no gaps or repeats, and this one differs from the rest only by its number and label.
     */
    fun runStage350Probe(): Map<String, Any?> = base(350, "OFFLINE_STAGE350_CONTROLLED_PRODUCTION_READINESS_MEGA_NO_GO_SEAL_LOCKED_OFF")
}
