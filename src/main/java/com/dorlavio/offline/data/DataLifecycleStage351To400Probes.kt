/*
 * Builds fixed status maps that report stages 351 through 400 as locked off and report-only. Each
 * public probe passes its stage number and a name to the private base builder. Base returns a new
 * map in which only those two entries vary; every other entry is a constant. The probes share no
 * state, so they can be called in any order and as often as needed. Building the map is the only
 * work they do.
 */
package com.dorlavio.offline.data

/**
 * Stateless singleton. Callers get a separate read-only map from each call, so one caller's result
 * never affects another's.
 */
object DataLifecycleStage351To400Probes {
    /**
     * The result is a 20-entry map whose values are typed Any, mixing an Int, a String and
     * Booleans, so consumers must cast each value by key. mapOf keeps insertion order, so stage
     * and stage_name come first when the map is iterated or serialized. Every *_allowed and
     * actual_* flag is false, while release_blocked, final_no_go and all eight evidence and proof
     * flags, from local_evidence_collector down, are true. If a key were listed twice here, mapOf
     * would keep the later value, so check for repeats when adding keys.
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
        "kill_switch_reaction_proof" to true,
    )

    /**
     * Every probe differs only in its arguments, and the digits in the name match the stage
     * number. For example, runStage351Probe returns stage = 351 with a name containing STAGE351.
     * Keep the two in step when adding or renumbering a stage. Each name ends in _LOCKED_OFF,
     * which matches the fixed runtime_state value.
     */
    fun runStage351Probe(): Map<String, Any> = base(351, "OFFLINE_STAGE351_LIVE_EVIDENCE_SCHEMA_FREEZE_LOCKED_OFF")
    fun runStage352Probe(): Map<String, Any> = base(352, "OFFLINE_STAGE352_DEVICE_COMMIT_RECEIPT_SIGNATURE_LEDGER_LOCKED_OFF")
    fun runStage353Probe(): Map<String, Any> = base(353, "OFFLINE_STAGE353_SERVER_RECEIPT_ATTESTATION_LEDGER_LOCKED_OFF")
    fun runStage354Probe(): Map<String, Any> = base(354, "OFFLINE_STAGE354_READBACK_HASH_ATTESTATION_MATRIX_LOCKED_OFF")
    fun runStage355Probe(): Map<String, Any> = base(355, "OFFLINE_STAGE355_CHECKSUM_CROSS_VERIFY_MATRIX_LOCKED_OFF")
    fun runStage356Probe(): Map<String, Any> = base(356, "OFFLINE_STAGE356_IDEMPOTENCY_REPLAY_WINDOW_CERTIFICATE_LOCKED_OFF")
    fun runStage357Probe(): Map<String, Any> = base(357, "OFFLINE_STAGE357_CONFLICT_QUARANTINE_TRIAGE_PACKET_LOCKED_OFF")
    fun runStage358Probe(): Map<String, Any> = base(358, "OFFLINE_STAGE358_MULTI_DEVICE_MERGE_BLOCKER_LEDGER_LOCKED_OFF")
    fun runStage359Probe(): Map<String, Any> = base(359, "OFFLINE_STAGE359_APP_REINSTALL_RESTORE_CONTINUITY_LEDGER_LOCKED_OFF")
    fun runStage360Probe(): Map<String, Any> = base(360, "OFFLINE_STAGE360_DEVICE_EXPORT_IMPORT_CONTINUITY_CERTIFICATE_LOCKED_OFF")
    fun runStage361Probe(): Map<String, Any> = base(361, "OFFLINE_STAGE361_ORDER_TRANSIT_CLEANUP_PROOF_BINDING_LOCKED_OFF")
    fun runStage362Probe(): Map<String, Any> = base(362, "OFFLINE_STAGE362_TRIP_TRANSIT_CLEANUP_PROOF_BINDING_LOCKED_OFF")
    fun runStage363Probe(): Map<String, Any> = base(363, "OFFLINE_STAGE363_MESSAGE_TRANSIT_CLEANUP_PROOF_BINDING_LOCKED_OFF")
    fun runStage364Probe(): Map<String, Any> = base(364, "OFFLINE_STAGE364_USER_RELATED_TRANSIT_CLEANUP_PROOF_BINDING_LOCKED_OFF")
    fun runStage365Probe(): Map<String, Any> = base(365, "OFFLINE_STAGE365_SERVER_CLEANUP_COHORT_WITNESS_LOCKED_OFF")
    fun runStage366Probe(): Map<String, Any> = base(366, "OFFLINE_STAGE366_SERVER_CLEANUP_SNAPSHOT_CHAIN_LOCKED_OFF")
    fun runStage367Probe(): Map<String, Any> = base(367, "OFFLINE_STAGE367_SERVER_CLEANUP_DEPENDENCY_BLOCKER_CERTIFICATE_LOCKED_OFF")
    fun runStage368Probe(): Map<String, Any> = base(368, "OFFLINE_STAGE368_SERVER_CLEANUP_QUARANTINE_EXIT_CRITERIA_LOCKED_OFF")
    fun runStage369Probe(): Map<String, Any> = base(369, "OFFLINE_STAGE369_SERVER_RESIDUAL_DELTA_REPORT_LOCKED_OFF")
    /**
     * Despite the EXECUTION_PREARM wording, this probe returns the same flags as the rest, so
     * server_cleanup_allowed and actual_delete stay false.
     */
    fun runStage370Probe(): Map<String, Any> = base(370, "OFFLINE_STAGE370_SERVER_CLEANUP_EXECUTION_PREARM_NO_GO_LOCKED_OFF")
    fun runStage371Probe(): Map<String, Any> = base(371, "OFFLINE_STAGE371_DATA_LFR_POLICY_JOIN_CERTIFICATE_LOCKED_OFF")
    fun runStage372Probe(): Map<String, Any> = base(372, "OFFLINE_STAGE372_DATA_LFR_RETENTION_EXCEPTION_BLOCKER_LOCKED_OFF")
    fun runStage373Probe(): Map<String, Any> = base(373, "OFFLINE_STAGE373_DATA_LFR_TOMBSTONE_PREWRITE_CERTIFICATE_LOCKED_OFF")
    fun runStage374Probe(): Map<String, Any> = base(374, "OFFLINE_STAGE374_DATA_LFR_PURGE_SNAPSHOT_CHAIN_LOCKED_OFF")
    fun runStage375Probe(): Map<String, Any> = base(375, "OFFLINE_STAGE375_DATA_LFR_PURGE_DEPENDENCY_BLOCKER_LOCKED_OFF")
    fun runStage376Probe(): Map<String, Any> = base(376, "OFFLINE_STAGE376_DATA_LFR_PURGE_QUARANTINE_EXIT_CRITERIA_LOCKED_OFF")
    fun runStage377Probe(): Map<String, Any> = base(377, "OFFLINE_STAGE377_DATA_LFR_RESIDUAL_DELTA_REPORT_LOCKED_OFF")
    /**
     * As with stage 370, the purge prearm name changes nothing else: data_lfr_purge_allowed and
     * actual_purge are still false from base.
     */
    fun runStage378Probe(): Map<String, Any> = base(378, "OFFLINE_STAGE378_DATA_LFR_PURGE_EXECUTION_PREARM_NO_GO_LOCKED_OFF")
    fun runStage379Probe(): Map<String, Any> = base(379, "OFFLINE_STAGE379_ROLLBACK_SNAPSHOT_RESTORE_REHEARSAL_LOCKED_OFF")
    fun runStage380Probe(): Map<String, Any> = base(380, "OFFLINE_STAGE380_KILL_SWITCH_STOP_THE_WORLD_DRILL_LOCKED_OFF")
    fun runStage381Probe(): Map<String, Any> = base(381, "OFFLINE_STAGE381_EMERGENCY_RELOCK_LEDGER_LOCKED_OFF")
    fun runStage382Probe(): Map<String, Any> = base(382, "OFFLINE_STAGE382_CANARY_SCOPE_ZERO_DELETE_BUILDER_LOCKED_OFF")
    fun runStage383Probe(): Map<String, Any> = base(383, "OFFLINE_STAGE383_CANARY_EVIDENCE_SAMPLE_PACKET_LOCKED_OFF")
    fun runStage384Probe(): Map<String, Any> = base(384, "OFFLINE_STAGE384_CANARY_ABORT_AND_ROLLBACK_PACKET_LOCKED_OFF")
    fun runStage385Probe(): Map<String, Any> = base(385, "OFFLINE_STAGE385_POST_CANARY_RECONCILIATION_CERTIFICATE_LOCKED_OFF")
    fun runStage386Probe(): Map<String, Any> = base(386, "OFFLINE_STAGE386_OWNER_DATA_GATE_DOSSIER_LOCKED_OFF")
    fun runStage387Probe(): Map<String, Any> = base(387, "OFFLINE_STAGE387_ONE_TIME_ARM_TOKEN_NOT_ISSUED_LOCKED_OFF")
    fun runStage388Probe(): Map<String, Any> = base(388, "OFFLINE_STAGE388_ACTIVATION_NONCE_HASH_PACKET_LOCKED_OFF")
    fun runStage389Probe(): Map<String, Any> = base(389, "OFFLINE_STAGE389_OPERATOR_RUNBOOK_ACCEPTANCE_NOT_SIGNED_LOCKED_OFF")
    fun runStage390Probe(): Map<String, Any> = base(390, "OFFLINE_STAGE390_PRODUCTION_ACTIVATION_DUAL_CONTROL_BLOCKER_LOCKED_OFF")
    fun runStage391Probe(): Map<String, Any> = base(391, "OFFLINE_STAGE391_EVIDENCE_COVERAGE_THRESHOLD_CERTIFICATE_LOCKED_OFF")
    fun runStage392Probe(): Map<String, Any> = base(392, "OFFLINE_STAGE392_CLEANUP_COVERAGE_THRESHOLD_CERTIFICATE_LOCKED_OFF")
    fun runStage393Probe(): Map<String, Any> = base(393, "OFFLINE_STAGE393_PURGE_COVERAGE_THRESHOLD_CERTIFICATE_LOCKED_OFF")
    fun runStage394Probe(): Map<String, Any> = base(394, "OFFLINE_STAGE394_ROLLBACK_KILLSWITCH_COVERAGE_CERTIFICATE_LOCKED_OFF")
    fun runStage395Probe(): Map<String, Any> = base(395, "OFFLINE_STAGE395_ORPHAN_ZERO_TARGET_BLOCKER_LOCKED_OFF")
    fun runStage396Probe(): Map<String, Any> = base(396, "OFFLINE_STAGE396_BACKLOG_DRAIN_ZERO_TARGET_BLOCKER_LOCKED_OFF")
    fun runStage397Probe(): Map<String, Any> = base(397, "OFFLINE_STAGE397_RESIDUAL_INVENTORY_FINAL_REPORT_LOCKED_OFF")
    fun runStage398Probe(): Map<String, Any> = base(398, "OFFLINE_STAGE398_PRODUCTION_PRECHECK_PACKET_NOT_READY_LOCKED_OFF")
    fun runStage399Probe(): Map<String, Any> = base(399, "OFFLINE_STAGE399_FINAL_AUDIT_DOSSIER_NOT_READY_LOCKED_OFF")
    /**
     * The NO_GO seal in this name is not backed by a flag of its own. final_no_go is true here
     * only because base sets it for every stage.
     */
    fun runStage400Probe(): Map<String, Any> = base(400, "OFFLINE_STAGE400_CONTROLLED_PRODUCTION_READINESS_MEGA_NO_GO_SEAL_LOCKED_OFF")
}
