/*
 * Produces fixed status maps for stages 501 through 550 of a data lifecycle ladder, each reporting
 * a LOCKED/OFF state. Every public probe passes its stage number and stage name to the private
 * base builder and returns that result unchanged, so the probes differ only in those two entries.
 * Nothing is stored between calls, so the probes can be called in any order or repeatedly, and
 * each call builds a new map.
 */
package com.dorlavio.offline.data

/**
 * Holds no fields and does all of its work inside base, so adding a stage means adding one more
 * one-line probe that calls base.
 */
object DataLifecycleStage501To550Probes {
    /**
     * Builds the shared map. The two arguments fill stage and stage_name, and every other entry is
     * a literal, so no input can turn an allowed or executed flag on. All permission and execution
     * flags are false, while report_only, dry_run_only, release_blocked and final_no_go are true.
     * The evidence and proof entries, from local_evidence_collector down, are also true. Values
     * mix Int, String and Boolean under Any, so readers must cast by key. mapOf keeps insertion
     * order, so iterating yields stage first and kill_switch_reaction_proof last.
     */
    private fun base(stage: Int, name: String): Map<String, Any> = mapOf(
        "stage" to stage,
        "stage_name" to name,
        "runtime_state" to "LOCKED/OFF",
        "report_only" to true,
        "dry_run_only" to true,
        "owner_data_gate_allowed" to false,
        "owner_approval_issued" to false,
        "one_time_arm_token_issued" to false,
        "arm_token_consumed" to false,
        "dual_control_satisfied" to false,
        "controlled_canary_allowed" to false,
        "controlled_canary_executed" to false,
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
        "rollback_reaction_proof" to true,
        "kill_switch_reaction_proof" to true
    )

    /**
     * Each probe's stage argument matches the number in its method name and in its stage name. For
     * example, runStage501Probe() yields stage 501 with a stage_name starting OFFLINE_STAGE501,
     * while actual_delete stays false. Keep these three in step when adding or renaming a probe,
     * since base does not check them against each other.
     */
    fun runStage501Probe(): Map<String, Any> = base(501, "OFFLINE_STAGE501_OWNER_DATA_GATE_SCHEMA_FREEZE_LOCKED_OFF")
    fun runStage502Probe(): Map<String, Any> = base(502, "OFFLINE_STAGE502_OWNER_IDENTITY_ATTESTATION_LEDGER_LOCKED_OFF")
    fun runStage503Probe(): Map<String, Any> = base(503, "OFFLINE_STAGE503_OWNER_NONCE_PHRASE_HASH_LEDGER_LOCKED_OFF")
    fun runStage504Probe(): Map<String, Any> = base(504, "OFFLINE_STAGE504_DATA_SCOPE_DECLARATION_LEDGER_LOCKED_OFF")
    fun runStage505Probe(): Map<String, Any> = base(505, "OFFLINE_STAGE505_DUAL_CONTROL_ROLE_BINDING_LOCKED_OFF")
    fun runStage506Probe(): Map<String, Any> = base(506, "OFFLINE_STAGE506_ONE_TIME_ARM_TOKEN_ISSUER_LOCKED_OFF")
    fun runStage507Probe(): Map<String, Any> = base(507, "OFFLINE_STAGE507_ACTIVATION_REQUEST_INTAKE_DRYRUN_LOCKED_OFF")
    fun runStage508Probe(): Map<String, Any> = base(508, "OFFLINE_STAGE508_LSS_DATA_GATE_COMPATIBILITY_CHECK_LOCKED_OFF")
    fun runStage509Probe(): Map<String, Any> = base(509, "OFFLINE_STAGE509_ACTIVATION_PREFLIGHT_BLOCKER_MATRIX_LOCKED_OFF")
    /**
     * Stages 510, 520, 530 and 540 carry NO_GO_SEAL names, but base gives them exactly the same
     * flags as every other stage.
     */
    fun runStage510Probe(): Map<String, Any> = base(510, "OFFLINE_STAGE510_OWNER_GATE_PREARM_NO_GO_SEAL_LOCKED_OFF")
    fun runStage511Probe(): Map<String, Any> = base(511, "OFFLINE_STAGE511_APP_REAL_EVIDENCE_INTAKE_SWITCH_LOCKED_OFF")
    fun runStage512Probe(): Map<String, Any> = base(512, "OFFLINE_STAGE512_APP_LOCAL_COMMIT_PROOF_VERIFIER_LOCKED_OFF")
    fun runStage513Probe(): Map<String, Any> = base(513, "OFFLINE_STAGE513_SERVER_RECEIPT_VERIFIER_RUNTIME_LEDGER_LOCKED_OFF")
    fun runStage514Probe(): Map<String, Any> = base(514, "OFFLINE_STAGE514_READBACK_CHECKSUM_VERIFIER_RUNTIME_LEDGER_LOCKED_OFF")
    fun runStage515Probe(): Map<String, Any> = base(515, "OFFLINE_STAGE515_IDEMPOTENCY_REPLAY_GUARD_RUNTIME_LEDGER_LOCKED_OFF")
    fun runStage516Probe(): Map<String, Any> = base(516, "OFFLINE_STAGE516_EVIDENCE_CONFLICT_QUARANTINE_RUNTIME_LOCKED_OFF")
    fun runStage517Probe(): Map<String, Any> = base(517, "OFFLINE_STAGE517_EVIDENCE_COVERAGE_THRESHOLD_RUNTIME_GATE_LOCKED_OFF")
    fun runStage518Probe(): Map<String, Any> = base(518, "OFFLINE_STAGE518_EVIDENCE_SAMPLE_COHORT_BUILDER_LOCKED_OFF")
    fun runStage519Probe(): Map<String, Any> = base(519, "OFFLINE_STAGE519_EVIDENCE_FAILURE_BLOCKER_LEDGER_LOCKED_OFF")
    fun runStage520Probe(): Map<String, Any> = base(520, "OFFLINE_STAGE520_REAL_EVIDENCE_GATE_NO_GO_SEAL_LOCKED_OFF")
    fun runStage521Probe(): Map<String, Any> = base(521, "OFFLINE_STAGE521_SERVER_CLEANUP_CANARY_SCOPE_BUILDER_LOCKED_OFF")
    fun runStage522Probe(): Map<String, Any> = base(522, "OFFLINE_STAGE522_SERVER_CLEANUP_ZERO_DELETE_WITNESS_LOCKED_OFF")
    fun runStage523Probe(): Map<String, Any> = base(523, "OFFLINE_STAGE523_SERVER_CLEANUP_ROLLBACK_SNAPSHOT_REQUIRED_LOCKED_OFF")
    fun runStage524Probe(): Map<String, Any> = base(524, "OFFLINE_STAGE524_SERVER_CLEANUP_ELIGIBILITY_FINALIZER_LOCKED_OFF")
    fun runStage525Probe(): Map<String, Any> = base(525, "OFFLINE_STAGE525_SERVER_CLEANUP_CANARY_EXECUTION_PREARM_LOCKED_OFF")
    fun runStage526Probe(): Map<String, Any> = base(526, "OFFLINE_STAGE526_SERVER_CLEANUP_KILLSWITCH_BINDING_LOCKED_OFF")
    fun runStage527Probe(): Map<String, Any> = base(527, "OFFLINE_STAGE527_SERVER_CLEANUP_ABORT_LEDGER_LOCKED_OFF")
    fun runStage528Probe(): Map<String, Any> = base(528, "OFFLINE_STAGE528_SERVER_CLEANUP_RESIDUAL_AUDIT_LOCKED_OFF")
    fun runStage529Probe(): Map<String, Any> = base(529, "OFFLINE_STAGE529_SERVER_CLEANUP_EVIDENCE_RECONCILIATION_LOCKED_OFF")
    fun runStage530Probe(): Map<String, Any> = base(530, "OFFLINE_STAGE530_SERVER_CLEANUP_CANARY_NO_GO_SEAL_LOCKED_OFF")
    /**
     * Stages 531 to 540 repeat most of the step names of 521 to 530 under DATA_LFR_PURGE names.
     * They still get the same literal flags, so data_lfr_purge_allowed and actual_purge are false
     * here as everywhere.
     */
    fun runStage531Probe(): Map<String, Any> = base(531, "OFFLINE_STAGE531_DATA_LFR_PURGE_CANARY_SCOPE_BUILDER_LOCKED_OFF")
    fun runStage532Probe(): Map<String, Any> = base(532, "OFFLINE_STAGE532_DATA_LFR_PURGE_TOMBSTONE_PREWRITE_VERIFIER_LOCKED_OFF")
    fun runStage533Probe(): Map<String, Any> = base(533, "OFFLINE_STAGE533_DATA_LFR_PURGE_ROLLBACK_SNAPSHOT_REQUIRED_LOCKED_OFF")
    fun runStage534Probe(): Map<String, Any> = base(534, "OFFLINE_STAGE534_DATA_LFR_PURGE_ELIGIBILITY_FINALIZER_LOCKED_OFF")
    fun runStage535Probe(): Map<String, Any> = base(535, "OFFLINE_STAGE535_DATA_LFR_PURGE_CANARY_EXECUTION_PREARM_LOCKED_OFF")
    fun runStage536Probe(): Map<String, Any> = base(536, "OFFLINE_STAGE536_DATA_LFR_PURGE_KILLSWITCH_BINDING_LOCKED_OFF")
    fun runStage537Probe(): Map<String, Any> = base(537, "OFFLINE_STAGE537_DATA_LFR_PURGE_ABORT_LEDGER_LOCKED_OFF")
    fun runStage538Probe(): Map<String, Any> = base(538, "OFFLINE_STAGE538_DATA_LFR_PURGE_RESIDUAL_AUDIT_LOCKED_OFF")
    fun runStage539Probe(): Map<String, Any> = base(539, "OFFLINE_STAGE539_DATA_LFR_PURGE_EVIDENCE_RECONCILIATION_LOCKED_OFF")
    fun runStage540Probe(): Map<String, Any> = base(540, "OFFLINE_STAGE540_DATA_LFR_PURGE_CANARY_NO_GO_SEAL_LOCKED_OFF")
    fun runStage541Probe(): Map<String, Any> = base(541, "OFFLINE_STAGE541_CONTROLLED_CANARY_RUNTIME_OBSERVER_LOCKED_OFF")
    fun runStage542Probe(): Map<String, Any> = base(542, "OFFLINE_STAGE542_CONTROLLED_CANARY_METRICS_LEDGER_LOCKED_OFF")
    fun runStage543Probe(): Map<String, Any> = base(543, "OFFLINE_STAGE543_CONTROLLED_CANARY_ROLLBACK_PROOF_LOCKED_OFF")
    fun runStage544Probe(): Map<String, Any> = base(544, "OFFLINE_STAGE544_CONTROLLED_CANARY_KILLSWITCH_PROOF_LOCKED_OFF")
    fun runStage545Probe(): Map<String, Any> = base(545, "OFFLINE_STAGE545_CONTROLLED_CANARY_OPERATOR_REPORT_LOCKED_OFF")
    fun runStage546Probe(): Map<String, Any> = base(546, "OFFLINE_STAGE546_OWNER_APPROVAL_NOT_ISSUED_FINAL_LOCKED_OFF")
    fun runStage547Probe(): Map<String, Any> = base(547, "OFFLINE_STAGE547_ARM_TOKEN_NOT_ISSUED_NOT_CONSUMED_LOCKED_OFF")
    fun runStage548Probe(): Map<String, Any> = base(548, "OFFLINE_STAGE548_PRODUCTION_EXPANSION_BLOCKER_LOCKED_OFF")
    fun runStage549Probe(): Map<String, Any> = base(549, "OFFLINE_STAGE549_CONTROLLED_CANARY_RESULT_NOT_RUN_LOCKED_OFF")
    /**
     * The last stage's name ends in LOCKED_SEAL rather than LOCKED_OFF. Its map still reports
     * runtime_state LOCKED/OFF and final_no_go true, because base sets those regardless of the
     * name.
     */
    fun runStage550Probe(): Map<String, Any> = base(550, "OFFLINE_STAGE550_OWNER_DATA_GATE_CONTROLLED_CANARY_ACTIVATION_LOCKED_SEAL")
}
