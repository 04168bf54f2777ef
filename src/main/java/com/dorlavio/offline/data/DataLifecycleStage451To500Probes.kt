/*
 * Produces read-only status reports for lifecycle stages 451 through 500 without touching any
 * data. Each public probe passes its stage number and a fixed name to one private builder. The
 * builder returns a fresh map whose other entries are constants, so every probe reports the same
 * locked, report-only, dry-run state and only the stage fields differ. The object holds no state,
 * so probes can be called in any order or repeatedly with the same result.
 */
package com.dorlavio.offline.data

/**
 * A Kotlin object is a single instance, and this one has no fields, so probe calls share nothing
 * beyond constant literals.
 */
object DataLifecycleStage451To500Probes {

    /**
     * Builds the report with mapOf, which keeps insertion order, so stage and stage_name come
     * first and the flags follow in the order written. Values are typed Any: stage is a boxed Int,
     * runtime_state a String and the rest Booleans, so readers must cast. Every delete, purge and
     * release permission is false and every blocking or proof flag is true whatever the arguments.
     * For example, base(451, name) and base(500, name) differ only in their first two entries.
     */
    private fun base(stage: Int, name: String): Map<String, Any> = mapOf(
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
        "kill_switch_reaction_proof" to true
    )

    /**
     * Stage 451 opens the range. Each probe passes the number that follows OFFLINE_STAGE in its
     * name, and base checks neither value, so a new probe must keep the two in step by hand.
     */
    fun runStage451Probe(): Map<String, Any> = base(451, "OFFLINE_STAGE451_LIVE_EVIDENCE_SCHEMA_FREEZE_LOCKED_OFF")
    fun runStage452Probe(): Map<String, Any> = base(452, "OFFLINE_STAGE452_DEVICE_COMMIT_RECEIPT_SIGNATURE_LEDGER_LOCKED_OFF")
    fun runStage453Probe(): Map<String, Any> = base(453, "OFFLINE_STAGE453_SERVER_RECEIPT_ATTESTATION_LEDGER_LOCKED_OFF")
    fun runStage454Probe(): Map<String, Any> = base(454, "OFFLINE_STAGE454_READBACK_HASH_ATTESTATION_MATRIX_LOCKED_OFF")
    fun runStage455Probe(): Map<String, Any> = base(455, "OFFLINE_STAGE455_CHECKSUM_CROSS_VERIFY_MATRIX_LOCKED_OFF")
    fun runStage456Probe(): Map<String, Any> = base(456, "OFFLINE_STAGE456_IDEMPOTENCY_REPLAY_WINDOW_CERTIFICATE_LOCKED_OFF")
    fun runStage457Probe(): Map<String, Any> = base(457, "OFFLINE_STAGE457_CONFLICT_QUARANTINE_TRIAGE_PACKET_LOCKED_OFF")
    fun runStage458Probe(): Map<String, Any> = base(458, "OFFLINE_STAGE458_MULTI_DEVICE_MERGE_BLOCKER_LEDGER_LOCKED_OFF")
    fun runStage459Probe(): Map<String, Any> = base(459, "OFFLINE_STAGE459_APP_REINSTALL_RESTORE_CONTINUITY_LEDGER_LOCKED_OFF")
    fun runStage460Probe(): Map<String, Any> = base(460, "OFFLINE_STAGE460_DEVICE_EXPORT_IMPORT_CONTINUITY_CERTIFICATE_LOCKED_OFF")

    /**
     * Names in 461 to 470 mention server cleanup, yet server_cleanup_allowed and actual_delete
     * stay false, because base ignores the name.
     */
    fun runStage461Probe(): Map<String, Any> = base(461, "OFFLINE_STAGE461_ORDER_TRANSIT_CLEANUP_PROOF_BINDING_LOCKED_OFF")
    fun runStage462Probe(): Map<String, Any> = base(462, "OFFLINE_STAGE462_TRIP_TRANSIT_CLEANUP_PROOF_BINDING_LOCKED_OFF")
    fun runStage463Probe(): Map<String, Any> = base(463, "OFFLINE_STAGE463_MESSAGE_TRANSIT_CLEANUP_PROOF_BINDING_LOCKED_OFF")
    fun runStage464Probe(): Map<String, Any> = base(464, "OFFLINE_STAGE464_USER_RELATED_TRANSIT_CLEANUP_PROOF_BINDING_LOCKED_OFF")
    fun runStage465Probe(): Map<String, Any> = base(465, "OFFLINE_STAGE465_SERVER_CLEANUP_COHORT_WITNESS_LOCKED_OFF")
    fun runStage466Probe(): Map<String, Any> = base(466, "OFFLINE_STAGE466_SERVER_CLEANUP_SNAPSHOT_CHAIN_LOCKED_OFF")
    fun runStage467Probe(): Map<String, Any> = base(467, "OFFLINE_STAGE467_SERVER_CLEANUP_DEPENDENCY_BLOCKER_CERTIFICATE_LOCKED_OFF")
    fun runStage468Probe(): Map<String, Any> = base(468, "OFFLINE_STAGE468_SERVER_CLEANUP_QUARANTINE_EXIT_CRITERIA_LOCKED_OFF")
    fun runStage469Probe(): Map<String, Any> = base(469, "OFFLINE_STAGE469_SERVER_RESIDUAL_DELTA_REPORT_LOCKED_OFF")
    fun runStage470Probe(): Map<String, Any> = base(470, "OFFLINE_STAGE470_SERVER_CLEANUP_EXECUTION_PREARM_NO_GO_LOCKED_OFF")

    /**
     * Names in 471 to 480 mention purge, but data_lfr_purge_allowed and actual_purge come out
     * false here as for every other stage.
     */
    fun runStage471Probe(): Map<String, Any> = base(471, "OFFLINE_STAGE471_DATA_LFR_POLICY_JOIN_CERTIFICATE_LOCKED_OFF")
    fun runStage472Probe(): Map<String, Any> = base(472, "OFFLINE_STAGE472_DATA_LFR_RETENTION_EXCEPTION_BLOCKER_LOCKED_OFF")
    fun runStage473Probe(): Map<String, Any> = base(473, "OFFLINE_STAGE473_DATA_LFR_TOMBSTONE_PREWRITE_CERTIFICATE_LOCKED_OFF")
    fun runStage474Probe(): Map<String, Any> = base(474, "OFFLINE_STAGE474_DATA_LFR_PURGE_SNAPSHOT_CHAIN_LOCKED_OFF")
    fun runStage475Probe(): Map<String, Any> = base(475, "OFFLINE_STAGE475_DATA_LFR_PURGE_DEPENDENCY_BLOCKER_LOCKED_OFF")
    fun runStage476Probe(): Map<String, Any> = base(476, "OFFLINE_STAGE476_DATA_LFR_PURGE_QUARANTINE_EXIT_CRITERIA_LOCKED_OFF")
    fun runStage477Probe(): Map<String, Any> = base(477, "OFFLINE_STAGE477_DATA_LFR_RESIDUAL_DELTA_REPORT_LOCKED_OFF")
    fun runStage478Probe(): Map<String, Any> = base(478, "OFFLINE_STAGE478_DATA_LFR_PURGE_EXECUTION_PREARM_NO_GO_LOCKED_OFF")
    fun runStage479Probe(): Map<String, Any> = base(479, "OFFLINE_STAGE479_ROLLBACK_SNAPSHOT_RESTORE_REHEARSAL_LOCKED_OFF")
    fun runStage480Probe(): Map<String, Any> = base(480, "OFFLINE_STAGE480_KILL_SWITCH_STOP_THE_WORLD_DRILL_LOCKED_OFF")

    /**
     * For 481 to 490 as well, the name string is only echoed back as stage_name, and nothing in it
     * changes another entry.
     */
    fun runStage481Probe(): Map<String, Any> = base(481, "OFFLINE_STAGE481_EMERGENCY_RELOCK_LEDGER_LOCKED_OFF")
    fun runStage482Probe(): Map<String, Any> = base(482, "OFFLINE_STAGE482_CANARY_SCOPE_ZERO_DELETE_BUILDER_LOCKED_OFF")
    fun runStage483Probe(): Map<String, Any> = base(483, "OFFLINE_STAGE483_CANARY_EVIDENCE_SAMPLE_PACKET_LOCKED_OFF")
    fun runStage484Probe(): Map<String, Any> = base(484, "OFFLINE_STAGE484_CANARY_ABORT_AND_ROLLBACK_PACKET_LOCKED_OFF")
    fun runStage485Probe(): Map<String, Any> = base(485, "OFFLINE_STAGE485_POST_CANARY_RECONCILIATION_CERTIFICATE_LOCKED_OFF")
    fun runStage486Probe(): Map<String, Any> = base(486, "OFFLINE_STAGE486_OWNER_DATA_GATE_DOSSIER_LOCKED_OFF")
    fun runStage487Probe(): Map<String, Any> = base(487, "OFFLINE_STAGE487_ONE_TIME_ARM_TOKEN_NOT_ISSUED_LOCKED_OFF")
    fun runStage488Probe(): Map<String, Any> = base(488, "OFFLINE_STAGE488_ACTIVATION_NONCE_HASH_PACKET_LOCKED_OFF")
    fun runStage489Probe(): Map<String, Any> = base(489, "OFFLINE_STAGE489_OPERATOR_RUNBOOK_ACCEPTANCE_NOT_SIGNED_LOCKED_OFF")
    fun runStage490Probe(): Map<String, Any> = base(490, "OFFLINE_STAGE490_PRODUCTION_ACTIVATION_DUAL_CONTROL_BLOCKER_LOCKED_OFF")

    /**
     * The coverage and zero-target names in 491 to 497 carry no counts, because the reports hold
     * no measured values, only the fixed flags.
     */
    fun runStage491Probe(): Map<String, Any> = base(491, "OFFLINE_STAGE491_EVIDENCE_COVERAGE_THRESHOLD_CERTIFICATE_LOCKED_OFF")
    fun runStage492Probe(): Map<String, Any> = base(492, "OFFLINE_STAGE492_CLEANUP_COVERAGE_THRESHOLD_CERTIFICATE_LOCKED_OFF")
    fun runStage493Probe(): Map<String, Any> = base(493, "OFFLINE_STAGE493_PURGE_COVERAGE_THRESHOLD_CERTIFICATE_LOCKED_OFF")
    fun runStage494Probe(): Map<String, Any> = base(494, "OFFLINE_STAGE494_ROLLBACK_KILLSWITCH_COVERAGE_CERTIFICATE_LOCKED_OFF")
    fun runStage495Probe(): Map<String, Any> = base(495, "OFFLINE_STAGE495_ORPHAN_ZERO_TARGET_BLOCKER_LOCKED_OFF")
    fun runStage496Probe(): Map<String, Any> = base(496, "OFFLINE_STAGE496_BACKLOG_DRAIN_ZERO_TARGET_BLOCKER_LOCKED_OFF")
    fun runStage497Probe(): Map<String, Any> = base(497, "OFFLINE_STAGE497_RESIDUAL_INVENTORY_FINAL_REPORT_LOCKED_OFF")
    fun runStage498Probe(): Map<String, Any> = base(498, "OFFLINE_STAGE498_PRODUCTION_PRECHECK_PACKET_NOT_READY_LOCKED_OFF")
    fun runStage499Probe(): Map<String, Any> = base(499, "OFFLINE_STAGE499_FINAL_AUDIT_DOSSIER_NOT_READY_LOCKED_OFF")
    /**
     * Stage 500 closes the range. Its report has release_blocked and final_no_go true and
     * production_release_allowed false, the same as stage 451 apart from the stage fields.
     */
    fun runStage500Probe(): Map<String, Any> = base(500, "OFFLINE_STAGE500_CONTROLLED_PRODUCTION_READINESS_MEGA_NO_GO_SEAL_LOCKED_OFF")
}
