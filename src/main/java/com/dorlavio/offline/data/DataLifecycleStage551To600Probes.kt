/*
 * Builds report maps for rollout stages 551 to 600, one per probe function, all through a single
 * private helper. Each probe passes only its stage number and a stage name, and every other entry
 * is fixed, so all fifty maps differ in just those two values. Nothing is stored between calls and
 * no probe depends on another. The probes can be called in any order, and each call builds a new
 * map.
 */
package com.dorlavio.offline.data

/**
 * Stateless singleton holding only the helper and the fifty probes, so callers use
 * DataLifecycleStage551To600Probes.runStageNNNProbe() with no setup.
 */
object DataLifecycleStage551To600Probes {
    /**
     * Returns a read-only Map<String, Any> with 26 entries in declaration order: the stage Int,
     * the name String, runtime_state as the string LOCKED/OFF, then 23 Booleans. The 12 permission
     * and action flags (approvals, tokens, dual control, canary, cleanup, delete, purge, release)
     * are false. report_only, dry_run_only, release_blocked, final_no_go and the seven proof and
     * generator flags are true. Readers must cast values because the map is typed Any, and
     * changing a flag here changes it for every stage at once.
     */
    private fun base(stage: Int, name: String) = mapOf(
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
     * Each name embeds the same number that is passed as stage, and nothing in base compares the
     * two, so keep them in step when editing a probe.
     */
    fun runStage551Probe() = base(551, "OFFLINE_STAGE551_ROLLOUT_LADDER_SCHEMA_FREEZE_LOCKED_OFF")
    fun runStage552Probe() = base(552, "OFFLINE_STAGE552_CONTROLLED_CANARY_RESULT_INTAKE_LOCKED_OFF")
    fun runStage553Probe() = base(553, "OFFLINE_STAGE553_OWNER_POST_CANARY_APPROVAL_GATE_LOCKED_OFF")
    fun runStage554Probe() = base(554, "OFFLINE_STAGE554_DATA_OWNER_SCOPE_RECONFIRMATION_LOCKED_OFF")
    fun runStage555Probe() = base(555, "OFFLINE_STAGE555_DUAL_CONTROL_RECONFIRMATION_LOCKED_OFF")
    fun runStage556Probe() = base(556, "OFFLINE_STAGE556_ONE_TIME_ROLLOUT_ARM_TOKEN_ISSUER_LOCKED_OFF")
    fun runStage557Probe() = base(557, "OFFLINE_STAGE557_ROLLOUT_NONCE_PHRASE_HASH_LEDGER_LOCKED_OFF")
    fun runStage558Probe() = base(558, "OFFLINE_STAGE558_LSS_ROLLOUT_COMPATIBILITY_CHECK_LOCKED_OFF")
    fun runStage559Probe() = base(559, "OFFLINE_STAGE559_ROLLOUT_PREFLIGHT_BLOCKER_MATRIX_LOCKED_OFF")
    fun runStage560Probe() = base(560, "OFFLINE_STAGE560_ROLLOUT_GATE_PREARM_NO_GO_SEAL_LOCKED_OFF")
    fun runStage561Probe() = base(561, "OFFLINE_STAGE561_ZERO_PERCENT_CANARY_BASELINE_AUDIT_LOCKED_OFF")
    /**
     * Stages 562 to 570, 571 to 579 and 580 to 588 repeat the same nine steps, from scope builder
     * through no-go seal, under the 001, 005 and 01 tokens. That token exists only in the name,
     * not as a map entry.
     */
    fun runStage562Probe() = base(562, "OFFLINE_STAGE562_MICRO_CAP_001_PERCENT_SCOPE_BUILDER_LOCKED_OFF")
    fun runStage563Probe() = base(563, "OFFLINE_STAGE563_MICRO_CAP_001_PERCENT_CLEANUP_PRECHECK_LOCKED_OFF")
    fun runStage564Probe() = base(564, "OFFLINE_STAGE564_MICRO_CAP_001_PERCENT_PURGE_PRECHECK_LOCKED_OFF")
    fun runStage565Probe() = base(565, "OFFLINE_STAGE565_MICRO_CAP_001_PERCENT_ROLLBACK_PROOF_LOCKED_OFF")
    fun runStage566Probe() = base(566, "OFFLINE_STAGE566_MICRO_CAP_001_PERCENT_KILLSWITCH_BINDING_LOCKED_OFF")
    fun runStage567Probe() = base(567, "OFFLINE_STAGE567_MICRO_CAP_001_PERCENT_ABORT_LEDGER_LOCKED_OFF")
    fun runStage568Probe() = base(568, "OFFLINE_STAGE568_MICRO_CAP_001_PERCENT_RESIDUAL_AUDIT_LOCKED_OFF")
    fun runStage569Probe() = base(569, "OFFLINE_STAGE569_MICRO_CAP_001_PERCENT_METRICS_LEDGER_LOCKED_OFF")
    fun runStage570Probe() = base(570, "OFFLINE_STAGE570_MICRO_CAP_001_PERCENT_NO_GO_SEAL_LOCKED_OFF")
    fun runStage571Probe() = base(571, "OFFLINE_STAGE571_MICRO_CAP_005_PERCENT_SCOPE_BUILDER_LOCKED_OFF")
    fun runStage572Probe() = base(572, "OFFLINE_STAGE572_MICRO_CAP_005_PERCENT_CLEANUP_PRECHECK_LOCKED_OFF")
    fun runStage573Probe() = base(573, "OFFLINE_STAGE573_MICRO_CAP_005_PERCENT_PURGE_PRECHECK_LOCKED_OFF")
    fun runStage574Probe() = base(574, "OFFLINE_STAGE574_MICRO_CAP_005_PERCENT_ROLLBACK_PROOF_LOCKED_OFF")
    fun runStage575Probe() = base(575, "OFFLINE_STAGE575_MICRO_CAP_005_PERCENT_KILLSWITCH_BINDING_LOCKED_OFF")
    fun runStage576Probe() = base(576, "OFFLINE_STAGE576_MICRO_CAP_005_PERCENT_ABORT_LEDGER_LOCKED_OFF")
    fun runStage577Probe() = base(577, "OFFLINE_STAGE577_MICRO_CAP_005_PERCENT_RESIDUAL_AUDIT_LOCKED_OFF")
    fun runStage578Probe() = base(578, "OFFLINE_STAGE578_MICRO_CAP_005_PERCENT_METRICS_LEDGER_LOCKED_OFF")
    fun runStage579Probe() = base(579, "OFFLINE_STAGE579_MICRO_CAP_005_PERCENT_NO_GO_SEAL_LOCKED_OFF")
    fun runStage580Probe() = base(580, "OFFLINE_STAGE580_MICRO_CAP_01_PERCENT_SCOPE_BUILDER_LOCKED_OFF")
    fun runStage581Probe() = base(581, "OFFLINE_STAGE581_MICRO_CAP_01_PERCENT_CLEANUP_PRECHECK_LOCKED_OFF")
    fun runStage582Probe() = base(582, "OFFLINE_STAGE582_MICRO_CAP_01_PERCENT_PURGE_PRECHECK_LOCKED_OFF")
    fun runStage583Probe() = base(583, "OFFLINE_STAGE583_MICRO_CAP_01_PERCENT_ROLLBACK_PROOF_LOCKED_OFF")
    fun runStage584Probe() = base(584, "OFFLINE_STAGE584_MICRO_CAP_01_PERCENT_KILLSWITCH_BINDING_LOCKED_OFF")
    fun runStage585Probe() = base(585, "OFFLINE_STAGE585_MICRO_CAP_01_PERCENT_ABORT_LEDGER_LOCKED_OFF")
    fun runStage586Probe() = base(586, "OFFLINE_STAGE586_MICRO_CAP_01_PERCENT_RESIDUAL_AUDIT_LOCKED_OFF")
    fun runStage587Probe() = base(587, "OFFLINE_STAGE587_MICRO_CAP_01_PERCENT_METRICS_LEDGER_LOCKED_OFF")
    fun runStage588Probe() = base(588, "OFFLINE_STAGE588_MICRO_CAP_01_PERCENT_NO_GO_SEAL_LOCKED_OFF")
    /**
     * Stages 589 to 599 are named for checks across the whole ladder, yet they report the same
     * fixed flags as all the others, so the names describe a stage rather than change any value.
     */
    fun runStage589Probe() = base(589, "OFFLINE_STAGE589_ROLLOUT_LADDER_OBSERVER_LOCKED_OFF")
    fun runStage590Probe() = base(590, "OFFLINE_STAGE590_ROLLOUT_LADDER_HEALTH_METRICS_LOCKED_OFF")
    fun runStage591Probe() = base(591, "OFFLINE_STAGE591_ROLLOUT_LADDER_EVIDENCE_RECEIPT_READBACK_CHECKSUM_IDEMPOTENCY_RECONCILIATION_LOCKED_OFF")
    fun runStage592Probe() = base(592, "OFFLINE_STAGE592_ROLLOUT_LADDER_CLEANUP_RECONCILIATION_LOCKED_OFF")
    fun runStage593Probe() = base(593, "OFFLINE_STAGE593_ROLLOUT_LADDER_PURGE_RECONCILIATION_LOCKED_OFF")
    fun runStage594Probe() = base(594, "OFFLINE_STAGE594_ROLLOUT_LADDER_ROLLBACK_READY_PROOF_LOCKED_OFF")
    fun runStage595Probe() = base(595, "OFFLINE_STAGE595_ROLLOUT_LADDER_KILLSWITCH_READY_PROOF_LOCKED_OFF")
    fun runStage596Probe() = base(596, "OFFLINE_STAGE596_PRODUCTION_EXPANSION_POLICY_BLOCKER_LOCKED_OFF")
    fun runStage597Probe() = base(597, "OFFLINE_STAGE597_BULK_DELETE_BULK_PURGE_BLOCKER_LOCKED_OFF")
    fun runStage598Probe() = base(598, "OFFLINE_STAGE598_ROLLOUT_OPERATOR_REPORT_NOT_SIGNED_LOCKED_OFF")
    fun runStage599Probe() = base(599, "OFFLINE_STAGE599_OWNER_FINAL_ROLLOUT_APPROVAL_NOT_ISSUED_LOCKED_OFF")
    /**
     * The last stage ends its name in LOCKED_SEAL instead of LOCKED_OFF, but it still returns the
     * same fixed flags, with release_blocked and final_no_go set to true.
     */
    fun runStage600Probe() = base(600, "OFFLINE_STAGE600_PRODUCTION_ROLLOUT_LADDER_LOCKED_SEAL")
}
