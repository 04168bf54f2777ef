/*
 * Builds fixed report maps for stages 601 through 650. Each of the fifty public probe functions
 * passes its own stage number and a stage name to the private base function. That function returns
 * a map holding those two entries followed by the same constant flags. Nothing is stored between
 * calls, so the probes can run in any order and each call rebuilds its map. Two results differ
 * only in their stage and stage_name values.
 */
package com.dorlavio.offline.data

object DataLifecycleStage601To650Probes {
    /**
     * Returns a read-only Map<String, Any>, because the values mix Int, String and Boolean, with
     * 26 keys kept in insertion order. Apart from stage and stage_name the entries never vary:
     * runtime_state is "LOCKED/OFF"; report_only, dry_run_only, release_blocked and final_no_go
     * are true; every approval, token, canary, cleanup, delete, purge and release flag is false;
     * and the evidence, receipt, readback, checksum, idempotency, rollback and kill-switch entries
     * are true. If a key that already exists were added again, mapOf would keep the later value.
     */
    private fun base(stage:Int,name:String)=mapOf("stage" to stage,"stage_name" to name,"runtime_state" to "LOCKED/OFF","report_only" to true,"dry_run_only" to true,"owner_data_gate_allowed" to false,"owner_approval_issued" to false,"one_time_arm_token_issued" to false,"arm_token_consumed" to false,"dual_control_satisfied" to false,"controlled_canary_allowed" to false,"controlled_canary_executed" to false,"server_cleanup_allowed" to false,"actual_delete" to false,"data_lfr_purge_allowed" to false,"actual_purge" to false,"production_release_allowed" to false,"release_blocked" to true,"final_no_go" to true,"local_evidence_collector" to true,"receipt_generator" to true,"readback_proof" to true,"checksum_proof" to true,"idempotency_key_generator" to true,"rollback_reaction_proof" to true,"kill_switch_reaction_proof" to true)
    /**
     * The stage argument and the number inside the name are never compared, so each probe must
     * keep them matching by hand. For example, runStage601Probe() yields stage 601, the STAGE601
     * name and the 24 shared flag entries.
     */
    fun runStage601Probe()=base(601,"OFFLINE_STAGE601_FINAL_OPERATIONAL_SCHEMA_FREEZE_LOCKED_OFF")
    fun runStage602Probe()=base(602,"OFFLINE_STAGE602_OPERATOR_RUNBOOK_SCHEMA_LOCKED_OFF")
    fun runStage603Probe()=base(603,"OFFLINE_STAGE603_OWNER_DATA_GATE_RUNBOOK_BINDING_LOCKED_OFF")
    fun runStage604Probe()=base(604,"OFFLINE_STAGE604_EVIDENCE_MONITOR_RUNTIME_CONTRACT_LOCKED_OFF")
    fun runStage605Probe()=base(605,"OFFLINE_STAGE605_RECEIPT_READBACK_CHECKSUM_MONITOR_LOCKED_OFF")
    fun runStage606Probe()=base(606,"OFFLINE_STAGE606_IDEMPOTENCY_REPLAY_MONITOR_LOCKED_OFF")
    fun runStage607Probe()=base(607,"OFFLINE_STAGE607_CONFLICT_QUARANTINE_MONITOR_LOCKED_OFF")
    fun runStage608Probe()=base(608,"OFFLINE_STAGE608_DEVICE_EXPORT_RESTORE_MONITOR_LOCKED_OFF")
    fun runStage609Probe()=base(609,"OFFLINE_STAGE609_MULTI_DEVICE_CONFLICT_MONITOR_LOCKED_OFF")
    fun runStage610Probe()=base(610,"OFFLINE_STAGE610_OPERATIONAL_EVIDENCE_NO_GO_SEAL_LOCKED_OFF")
    /**
     * Stages 611 to 620 refer to server cleanup only in their names; their server_cleanup_allowed
     * and actual_delete entries stay false, as in every other stage.
     */
    fun runStage611Probe()=base(611,"OFFLINE_STAGE611_SERVER_CLEANUP_RUNBOOK_LOCKED_OFF")
    fun runStage612Probe()=base(612,"OFFLINE_STAGE612_SERVER_CLEANUP_HEALTH_MONITOR_LOCKED_OFF")
    fun runStage613Probe()=base(613,"OFFLINE_STAGE613_SERVER_CLEANUP_RESIDUAL_MONITOR_LOCKED_OFF")
    fun runStage614Probe()=base(614,"OFFLINE_STAGE614_SERVER_CLEANUP_ROLLBACK_DRILL_LOCKED_OFF")
    fun runStage615Probe()=base(615,"OFFLINE_STAGE615_SERVER_CLEANUP_KILLSWITCH_DRILL_LOCKED_OFF")
    fun runStage616Probe()=base(616,"OFFLINE_STAGE616_SERVER_CLEANUP_ABORT_RUNBOOK_LOCKED_OFF")
    fun runStage617Probe()=base(617,"OFFLINE_STAGE617_SERVER_CLEANUP_OPERATOR_REPORT_LOCKED_OFF")
    fun runStage618Probe()=base(618,"OFFLINE_STAGE618_SERVER_CLEANUP_OWNER_REVIEW_LOCKED_OFF")
    fun runStage619Probe()=base(619,"OFFLINE_STAGE619_SERVER_CLEANUP_EXPANSION_BLOCKER_LOCKED_OFF")
    fun runStage620Probe()=base(620,"OFFLINE_STAGE620_SERVER_CLEANUP_OPERATIONAL_NO_GO_SEAL_LOCKED_OFF")
    /**
     * Stages 621 to 630 name data LFR purge steps, yet data_lfr_purge_allowed and actual_purge
     * remain false in each returned map.
     */
    fun runStage621Probe()=base(621,"OFFLINE_STAGE621_DATA_LFR_PURGE_RUNBOOK_LOCKED_OFF")
    fun runStage622Probe()=base(622,"OFFLINE_STAGE622_DATA_LFR_PURGE_HEALTH_MONITOR_LOCKED_OFF")
    fun runStage623Probe()=base(623,"OFFLINE_STAGE623_DATA_LFR_PURGE_RESIDUAL_MONITOR_LOCKED_OFF")
    fun runStage624Probe()=base(624,"OFFLINE_STAGE624_DATA_LFR_PURGE_TOMBSTONE_MONITOR_LOCKED_OFF")
    fun runStage625Probe()=base(625,"OFFLINE_STAGE625_DATA_LFR_PURGE_ROLLBACK_DRILL_LOCKED_OFF")
    fun runStage626Probe()=base(626,"OFFLINE_STAGE626_DATA_LFR_PURGE_KILLSWITCH_DRILL_LOCKED_OFF")
    fun runStage627Probe()=base(627,"OFFLINE_STAGE627_DATA_LFR_PURGE_ABORT_RUNBOOK_LOCKED_OFF")
    fun runStage628Probe()=base(628,"OFFLINE_STAGE628_DATA_LFR_PURGE_OPERATOR_REPORT_LOCKED_OFF")
    fun runStage629Probe()=base(629,"OFFLINE_STAGE629_DATA_LFR_PURGE_OWNER_REVIEW_LOCKED_OFF")
    fun runStage630Probe()=base(630,"OFFLINE_STAGE630_DATA_LFR_PURGE_OPERATIONAL_NO_GO_SEAL_LOCKED_OFF")
    /**
     * Stages 631 to 640 name two micro cap scopes only inside their strings; no percentage or cap
     * value is stored in the map.
     */
    fun runStage631Probe()=base(631,"OFFLINE_STAGE631_MICRO_CAP_05_PERCENT_SCOPE_LOCKED_OFF")
    fun runStage632Probe()=base(632,"OFFLINE_STAGE632_MICRO_CAP_05_PERCENT_CLEANUP_PRECHECK_LOCKED_OFF")
    fun runStage633Probe()=base(633,"OFFLINE_STAGE633_MICRO_CAP_05_PERCENT_PURGE_PRECHECK_LOCKED_OFF")
    fun runStage634Probe()=base(634,"OFFLINE_STAGE634_MICRO_CAP_05_PERCENT_ROLLBACK_KILLSWITCH_LOCKED_OFF")
    fun runStage635Probe()=base(635,"OFFLINE_STAGE635_MICRO_CAP_05_PERCENT_NO_GO_SEAL_LOCKED_OFF")
    fun runStage636Probe()=base(636,"OFFLINE_STAGE636_MICRO_CAP_1_PERCENT_SCOPE_LOCKED_OFF")
    fun runStage637Probe()=base(637,"OFFLINE_STAGE637_MICRO_CAP_1_PERCENT_CLEANUP_PRECHECK_LOCKED_OFF")
    fun runStage638Probe()=base(638,"OFFLINE_STAGE638_MICRO_CAP_1_PERCENT_PURGE_PRECHECK_LOCKED_OFF")
    fun runStage639Probe()=base(639,"OFFLINE_STAGE639_MICRO_CAP_1_PERCENT_ROLLBACK_KILLSWITCH_LOCKED_OFF")
    fun runStage640Probe()=base(640,"OFFLINE_STAGE640_MICRO_CAP_1_PERCENT_NO_GO_SEAL_LOCKED_OFF")
    fun runStage641Probe()=base(641,"OFFLINE_STAGE641_PRODUCTION_EXPANSION_POLICY_FINAL_BLOCKER_LOCKED_OFF")
    fun runStage642Probe()=base(642,"OFFLINE_STAGE642_BULK_DELETE_PURGE_FINAL_BLOCKER_LOCKED_OFF")
    fun runStage643Probe()=base(643,"OFFLINE_STAGE643_AUTOMATION_SCHEDULER_FINAL_BLOCKER_LOCKED_OFF")
    fun runStage644Probe()=base(644,"OFFLINE_STAGE644_WORKER_EXECUTION_FINAL_BLOCKER_LOCKED_OFF")
    fun runStage645Probe()=base(645,"OFFLINE_STAGE645_EXTERNAL_RELEASE_FINAL_BLOCKER_LOCKED_OFF")
    fun runStage646Probe()=base(646,"OFFLINE_STAGE646_OWNER_FINAL_SIGNOFF_NOT_ISSUED_LOCKED_OFF")
    fun runStage647Probe()=base(647,"OFFLINE_STAGE647_OPERATOR_FINAL_SIGNOFF_NOT_SIGNED_LOCKED_OFF")
    fun runStage648Probe()=base(648,"OFFLINE_STAGE648_FINAL_DOSSIER_READY_LOCKED_OFF")
    fun runStage649Probe()=base(649,"OFFLINE_STAGE649_FINAL_OPERATIONAL_GO_NO_GO_REVIEW_LOCKED_OFF")
    /**
     * This is the only stage whose name ends in LOCKED_SEAL instead of LOCKED_OFF, but its map
     * carries the same flags, with final_no_go and release_blocked still true.
     */
    fun runStage650Probe()=base(650,"OFFLINE_STAGE650_FINAL_OPERATIONAL_READINESS_LOCKED_SEAL")
}
