/*
 * Exposes a JavaScript interface that lets pages in the app's WebView read the local user's
 * durable order and trip history, pending order and booking intents, and the state of the offline
 * POS sale and server-import pipeline. It also lets them save booking drafts and order or booking
 * intents, and commit offline cash POS orders. Every public method runs its body inside safeJson,
 * so any exception becomes an ok=false JSON string, and first calls requireRoute to check the page
 * path against a per-feature allowlist. Most then call userId to scope the work to the stored
 * user. Storage and policy decisions are delegated to the local data core and the policy objects,
 * and the bridge only shapes their results into JSON. Calls that can reach the server never run
 * directly: they check their gates, show a native confirmation dialog on the UI thread, and only
 * the positive button launches the work on the IO dispatcher.
 */
package com.evdatra.app

import android.app.Activity
import android.net.Uri
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * JavaScript bridge that exposes local transaction history, local intents and
 * POS offline tools to allowlisted web routes.
 */
class UserTransactionsBridgeR617Fix22(internal val activity: MainActivity) {
    /**
     * Builds one large status snapshot for any allowlisted route. Each policy object's
     * verifiedPolicy result is reduced to a boolean, where non-null counts as verified, and the
     * local data core supplies the counters. Many keys are literal constants that report fixed
     * capability flags, not stored state. Any exception from the reads below, such as a missing
     * user, replaces the whole snapshot with the error object from safeJson.
     */
    @android.webkit.JavascriptInterface
    fun statusJson(): String = safeJson {
        // The route is checked before the user lookup, so a page outside the allowlist gets the
        // route error even when no local user is stored.
        requireRoute(ALL_ROUTES)
        val userId = userId()
        // The head's ready flag is reported as bundle_ready and is one of the terms of the
        // top-level ok.
        val head = UserLocalDataCoreR617Fix18.head(activity, userId)
        // This result is reported twice: as policy_ready and as
        // booking_trip_server_idempotency_ready.
        val policy = UserTransactionsPolicyR617Fix22.verifiedPolicy(activity, userId) != null
        // Supplies durable_orders, durable_trips and retention_missing near the end of the
        // snapshot.
        val history = UserLocalDataCoreR617Fix18.durableHistoryStats(activity, userId)
        val historyPolicy = UserDurableHistoryPolicyR617Fix23.verifiedPolicy(activity, userId) != null
        val historySyncReady = UserHistoricalCatchupR617Fix24.isReady(activity, userId)
        val outboundPolicy = UserOutboundContractPolicyR617Fix26.verifiedPolicy(activity, userId) != null
        val receiptPolicy = UserOutboundReceiptPolicyR617Fix27.verifiedPolicy(activity, userId) != null
        val boundedPolicy = UserBoundedDispatcherPolicyR617Fix28.verifiedPolicy(activity, userId) != null
        val recoveryPolicy = UserOutboundRecoveryPolicyR617Fix29.verifiedPolicy(activity, userId) != null
        val reconciliationPolicy = UserMultiDeviceReconciliationPolicyR617Fix30.verifiedPolicy(activity, userId) != null
        val posOfflinePolicy = UserPosOfflineWritePolicyR617Fix31.verifiedPolicy(activity, userId) != null
        val posUiPolicy = UserPosOfflineUiPolicyR617Fix32.verifiedPolicy(activity, userId) != null
        val posHistoryPolicy = UserPosLocalHistoryPolicyR617Fix33.verifiedPolicy(activity, userId) != null
        val posImportPolicy = UserPosServerImportPolicyR617Fix34.verifiedPolicy(activity, userId) != null
        val posImportTransportPolicy = UserPosImportTransportPolicyR617Fix35.verifiedPolicy(activity, userId) != null
        val posImportSandboxPolicy = UserPosImportSandboxPolicyR617Fix36.verifiedPolicy(activity, userId) != null
        val posImportCertificationPolicy = UserPosImportCertificationPolicyR617Fix37.verifiedPolicy(activity, userId) != null
        val posProductionEnginePolicy = UserPosProductionImportEnginePolicyR617Fix38.verifiedPolicy(activity, userId) != null
        val posProductionMappingPolicy = UserPosProductionMappingPolicyR617Fix39.verifiedPolicy(activity, userId) != null
        val posCertifiedKernelPolicy = UserPosCertifiedImportKernelPolicyR617Fix40.verifiedPolicy(activity, userId) != null
        val posActivationGatePolicy = UserPosImportActivationGatePolicyR617Fix41.verifiedPolicy(activity, userId) != null
                // The evidence, certificate, gate, stats and receipt values below are kept as
                // objects rather than booleans so their ids, counters and flags can be copied into
                // the snapshot. The nullable ones are reported as false or as an empty string when
                // absent.
                val posEvidenceVerificationPolicy = UserPosImportEvidenceVerificationR617Fix42.verifiedPolicy(activity, userId) != null
        val posServerVerifiedEvidence = UserPosImportEvidenceVerificationR617Fix42.verifiedEvidence(activity, userId)
                val posEligibilityPolicy = UserPosImportEligibilityPolicyR617Fix43.verifiedPolicy(activity, userId) != null
                val posEligibilityCertificate = UserPosImportEligibilityPolicyR617Fix43.verifiedCertificate(activity, userId)
                        val posActivationTokenPolicy = UserPosImportActivationTokenPolicyR617Fix44.verifiedPolicy(activity, userId) != null
                        val posTokenConsumePolicy = UserPosImportTokenConsumePolicyR617Fix45.verifiedPolicy(activity, userId) != null
                        val posControlledActivationPolicy = UserPosImportControlledActivationPolicyR617Fix46.verifiedPolicy(activity, userId) != null
                        val posTokenControlPolicy = UserPosImportTokenControlPolicyR617Fix47.verifiedPolicy(activity, userId) != null
                        val posSingleOrderImportPolicy = UserPosSingleOrderImportPolicyR617Fix48.verifiedPolicy(activity, userId) != null
                val posFinalSyncPolicy = UserPosFinalSyncPolicyR617Fix53.verifiedPolicy(activity, userId) != null
                // The gate may be null when the final-sync policy is not verified. In that case
                // bounded batch and automatic sync read as false, the kill switch reads as on, and
                // both order limits read as 0. With a gate that is automatic but has the kill
                // switch on, automatic sync still reports false.
                val posFinalSyncGate = UserPosFinalSyncPolicyR617Fix53.gate(activity, userId)
                val posFinalSyncStats = UserLocalDataCoreR617Fix18.posFinalSyncStats(activity, userId)
                // Unlike the other lookups, this status takes only the activity and no user id,
                // and its state falls back to NEVER_RUN when the object has no state field.
                val posFinalSyncSupervisor = UserPosFinalSyncSupervisorR617Fix53.status(activity)
                        val posTokenConsumeReceipt = UserPosImportTokenControlPolicyR617Fix47.verifiedConsumeReceipt(activity, userId)
        // Null means no passed certification evidence is stored; the snapshot then reports the
        // evidence as absent and the report hash as an empty string.
        val posServerVerifiedCertification = UserLocalDataCoreR617Fix18.latestPassedPosImportCertificationEvidence(activity, userId)
        val posOfflineStats = UserLocalDataCoreR617Fix18.posOfflineCommitStats(activity, userId)
        val posLocalHistoryStats = UserLocalDataCoreR617Fix18.posLocalHistoryStats(activity, userId)
        // These stats also drive pos_server_import_parity, which is true only when the envelope
        // count equals the committed POS order count: 5 envelopes for 5 orders gives true, 5 for 6
        // gives false.
        val posServerImportStats = UserLocalDataCoreR617Fix18.posServerImportStats(activity, userId)
        val posImportTransportStats = UserLocalDataCoreR617Fix18.posImportTransportStats(activity, userId)
        val posImportDryRunStats = UserLocalDataCoreR617Fix18.posImportDryRunStats(activity, userId)
        val posImportCertificationStats = UserLocalDataCoreR617Fix18.posImportCertificationStats(activity, userId)
        // The recovery and reconciliation stats objects feed the recovery_* and reconciliation_*
        // counters as they are.
        val recovery = UserLocalDataCoreR617Fix18.outboundRecoveryStats(activity, userId)
        val reconciliation = UserLocalDataCoreR617Fix18.multiDeviceReconciliationStats(activity, userId)
        // The top-level ok is one conjunction of the head's ready flag and every policy and
        // readiness check above, so a single unverified policy turns the whole snapshot to
        // ok=false. The matching *_ready key then shows which one. For example, if only the
        // final-sync policy is unverified, ok is false and pos_fix53_final_sync_policy_ready is
        // false, while all other *_ready keys stay true.
        JSONObject()
            .put("ok", head.ready && policy && historyPolicy && historySyncReady && UserCanonicalPreprocessingPolicyR617Fix25.verifiedPolicy(activity, userId) != null && outboundPolicy && receiptPolicy && boundedPolicy && recoveryPolicy && reconciliationPolicy && posOfflinePolicy && posUiPolicy && posHistoryPolicy && posImportPolicy && posImportTransportPolicy && posImportSandboxPolicy && posImportCertificationPolicy && posProductionEnginePolicy && posProductionMappingPolicy && posCertifiedKernelPolicy && posActivationGatePolicy && posEvidenceVerificationPolicy && posEligibilityPolicy && posActivationTokenPolicy && posTokenConsumePolicy && posControlledActivationPolicy && posTokenControlPolicy && posSingleOrderImportPolicy && posFinalSyncPolicy)
            .put("stage", "R617-FIX53")
                        .put("bundle_ready", head.ready)
            .put("policy_ready", policy)
            .put("history_policy_ready", historyPolicy)
            .put("history_sync_ready", historySyncReady)
            .put("preprocessing_policy_ready", UserCanonicalPreprocessingPolicyR617Fix25.verifiedPolicy(activity, userId) != null)
            .put("preprocessed_envelopes", UserLocalDataCoreR617Fix18.preprocessedEnvelopeCount(activity, userId))
            .put("outbound_contract_ready", outboundPolicy)
            .put("exact_wire_envelopes", UserLocalDataCoreR617Fix18.exactWireEnvelopeCount(activity, userId))
            .put("signed_receipt_policy_ready", receiptPolicy)
            .put("signed_server_receipts", UserLocalDataCoreR617Fix18.signedReceiptCount(activity, userId))
                        .put("bounded_dispatcher_policy_ready", boundedPolicy)
            .put("outbound_recovery_policy_ready", recoveryPolicy)
            .put("recovery_mode", "CRASH_LOST_ACK_FOUNDATION")
            .put("recovery_ready_disarmed", recovery.readyDisarmed)
            .put("recovery_signed_retry_wait", recovery.signedRetryWait)
            .put("recovery_signed_retry_due_disarmed", recovery.signedRetryDueDisarmed)
            .put("recovery_lost_ack_uncertain_held", recovery.lostAckUncertainHeld)
            .put("recovery_terminal_receipt_held", recovery.terminalReceiptHeld)
            .put("multi_device_reconciliation_policy_ready", reconciliationPolicy)
            .put("multi_device_reconciliation_mode", "REVISION_AWARE_NO_SILENT_OVERWRITE")
            .put("reconciliation_local_pending_held", reconciliation.localPendingHeld)
            .put("reconciliation_signed_retry_held", reconciliation.signedRetryHeld)
            .put("reconciliation_lost_ack_held", reconciliation.lostAckHeld)
            .put("reconciliation_terminal_evidence_held", reconciliation.terminalEvidenceHeld)
            .put("reconciliation_review_required", reconciliation.reviewRequired)
            .put("silent_overwrite_allowed", false)
            .put("local_wall_clock_can_win", false)
            .put("pos_offline_write_policy_ready", posOfflinePolicy)
            .put("pos_offline_write_mode", "LOCAL_COMMIT_ONLY_CASH_UNTRACKED")
            .put("pos_cash_untracked_committed", posOfflineStats.committedCashUntracked)
            .put("pos_pending_server_import", posOfflineStats.pendingServerImport)
            .put("pos_ui_price_authoritative", false)
            .put("pos_tracked_stock_allowed", false)
            .put("pos_voucher_allowed", false)
            .put("pos_transfer_allowed", false)
            .put("pos_offline_ui_policy_ready", posUiPolicy)
            .put("pos_offline_ui_mode", "OFFLINE_ONLY_WEB_CART_TO_FIX31_LOCAL_COMMIT")
            .put("pos_online_checkout_intercept_allowed", false)
            .put("pos_native_order_success_enabled", true)
            .put("pos_local_receipt_print_enabled", true)
            .put("pos_local_history_policy_ready", posHistoryPolicy)
            .put("pos_local_history_mode", "MERGED_DURABLE_ORDERS_HISTORY")
            .put("pos_local_history_committed", posLocalHistoryStats.committedPosOrders)
            .put("pos_local_history_durable", posLocalHistoryStats.durableLocalPosOrders)
            .put("pos_local_history_retention_protected", true)
            .put("pos_local_history_server_absence_deletes", false)
            .put("pos_server_import_policy_ready", posImportPolicy)
            .put("pos_server_import_contract", "yoren.pos.server_import.fix34.v1")
            .put("pos_server_import_ack_contract", "yoren.pos.server_import.ack.fix34.v1")
            .put("pos_server_import_envelopes", posServerImportStats.importEnvelopes)
            .put("pos_server_import_parity", posServerImportStats.importEnvelopes == posServerImportStats.committedPosOrders)
                        .put("pos_server_import_transport_armed", false)
                        .put("pos_server_import_network_send_enabled", false)
                        .put("pos_server_import_post_endpoint_installed", false)
                        .put("pos_server_import_production_import_enabled", false)
            .put("pos_import_transport_policy_ready", posImportTransportPolicy)
            .put("pos_import_transport_contract", "yoren.pos.import.transport.fix35.v1")
            .put("pos_import_ack_apply_contract", "yoren.pos.import.ack_apply.fix35.v1")
            .put("pos_import_transport_ready_disarmed", posImportTransportStats.readyDisarmed)
            .put("pos_import_transport_retry_wait", posImportTransportStats.retryWait)
            .put("pos_import_transport_retry_due_disarmed", posImportTransportStats.retryDueDisarmed)
            .put("pos_import_transport_acked", posImportTransportStats.acked)
            .put("pos_import_transport_rejected", posImportTransportStats.rejected)
            .put("pos_import_transport_conflict_review", posImportTransportStats.conflictReview)
            .put("pos_import_transport_stale_authority", posImportTransportStats.staleAuthority)
            .put("pos_import_signed_ack_receipts", posImportTransportStats.signedReceipts)
            .put("pos_import_sandbox_policy_ready", posImportSandboxPolicy)
            .put("pos_import_sandbox_contract", "yoren.pos.import.sandbox.fix36.v1")
            .put("pos_import_sandbox_post_installed", true)
            .put("pos_import_sandbox_post_mode", "DRY_RUN_ONLY")
            .put("pos_import_sandbox_automatic_dispatch", false)
            .put("pos_import_sandbox_business_write", false)
            .put("pos_import_dry_run_never_tested", posImportDryRunStats.neverTested)
            .put("pos_import_dry_run_valid", posImportDryRunStats.valid)
            .put("pos_import_dry_run_replay_exact", posImportDryRunStats.replayExact)
            .put("pos_import_dry_run_conflict", posImportDryRunStats.conflict)
            .put("pos_import_dry_run_rejected", posImportDryRunStats.rejected)
            .put("pos_import_dry_run_stale_authority", posImportDryRunStats.staleAuthority)
            .put("pos_import_dry_run_signed_receipts", posImportDryRunStats.signedReceipts)
            .put("pos_import_certification_policy_ready", posImportCertificationPolicy)
            .put("pos_import_certification_contract", "yoren.pos.import.certification.fix37.v1")
            .put("pos_import_certification_mode", "MANUAL_E2E_DRY_RUN_CERTIFICATION_ONLY")
            .put("pos_import_certification_manual_only", true)
            .put("pos_import_certification_auto_run", false)
            .put("pos_import_certification_runs", posImportCertificationStats.total)
            .put("pos_import_certification_passed", posImportCertificationStats.passed)
            .put("pos_import_certification_failed", posImportCertificationStats.failed)
            .put("pos_production_import_engine_policy_ready", posProductionEnginePolicy)
            .put("pos_production_import_engine_contract", "yoren.pos.import.production_engine.fix38.v1")
            .put("pos_production_import_ack_contract", "yoren.pos.import.production_ack.fix38.v1")
            .put("pos_production_import_engine_installed", true)
            .put("pos_production_import_engine_hard_disarmed", true)
            .put("pos_production_import_endpoint_installed", false)
            .put("pos_production_import_endpoint_can_invoke_engine", false)
            .put("pos_fix37_live_certification_server_verified", false)
            .put("pos_cash_settlement_mapping_certified", true)
            .put("pos_production_mapping_policy_ready", posProductionMappingPolicy)
            .put("pos_production_mapping_contract", "yoren.pos.production_order_payment_mapping.fix39.v1")
            .put("pos_payment_state_authority", "ORDERS_PAYMENT_COLUMNS")
            .put("pos_cash_tender_exact_amount_captured", false)
            .put("pos_cash_received_amount_mapping", "NULL")
            .put("pos_cash_change_amount_mapping", "NULL")
            .put("pos_paid_at_mapping", "LEASE_WINDOW_VALIDATED_LOCAL_CREATED_TIME")
            .put("pos_order_items_unit_price_column", "unit_price")
            .put("pos_fix38_placeholder_price_column_authoritative", false)
            .put("pos_mapping_transaction_fixture_write", false)
            .put("pos_mapping_transaction_fixture_rollback", true)
            .put("pos_certified_import_kernel_policy_ready", posCertifiedKernelPolicy)
            .put("pos_certified_import_kernel_contract", "yoren.pos.import.certified_kernel.fix40.v1")
            .put("pos_certified_import_ack_contract", "yoren.pos.import.production_ack.fix40.v1")
            .put("pos_fix38_placeholder_superseded", true)
            .put("pos_fix40_kernel_uses_fix39_mapping", true)
            .put("pos_fix40_order_write_surface", "ORDERS_ONLY")
            .put("pos_fix40_order_items_write_surface", "ORDER_ITEMS_ONLY")
            .put("pos_fix40_payment_write_surface", "ORDERS_PAYMENT_COLUMNS_ONLY")
            .put("pos_fix40_duplicate_race_exact_replay_only", true)
            .put("pos_fix40_product_rows_locked_rehashed", true)
            .put("pos_fix40_production_endpoint_can_invoke_kernel", false)
                        .put("pos_import_activation_gate_policy_ready", posActivationGatePolicy)
                        .put("pos_import_activation_gate_contract", "yoren.pos.import.activation_gate.fix41.v1")
                        .put("pos_fix41_local_fix37_pass_evidence_present", posServerVerifiedCertification != null)
                        .put("pos_fix41_local_cert_report_sha256", posServerVerifiedCertification?.reportSha256 ?: "")
                        .put("pos_fix41_fix40_kernel_revision_bound", true)
                        .put("pos_fix41_server_verified_live_certification", false)
                        .put("pos_fix41_activation_ready", false)
                    .put("pos_fix41_evidence_upload_endpoint_installed", false)
                    .put("pos_fix41_activation_token_issuance_enabled", false)
                        .put("pos_fix41_activation_endpoint_installed", false)
                        .put("pos_fix42_evidence_verification_policy_ready", posEvidenceVerificationPolicy)
                        .put("pos_fix42_evidence_verification_contract", "yoren.pos.import.live_certification.verification.fix42.v1")
                        .put("pos_fix42_evidence_upload_endpoint_installed", true)
                        .put("pos_fix42_evidence_upload_manual_only", true)
                        .put("pos_fix42_provisioning_auto_upload", false)
                        .put("pos_fix42_server_verified_evidence_present", posServerVerifiedEvidence != null)
                        .put("pos_fix42_server_verified_evidence_id", posServerVerifiedEvidence?.optString("evidence_id") ?: "")
                        .put("pos_fix42_activation_ready", false)
                        .put("pos_fix42_activation_token_issued", false)
                        .put("pos_fix42_fix40_hard_disarm_still_required", true)
                                    .put("pos_fix43_eligibility_policy_ready", posEligibilityPolicy)
                                    .put("pos_fix43_eligibility_contract", "yoren.pos.import.eligibility_certificate.fix43.v1")
                                    .put("pos_fix43_certificate_available", posEligibilityCertificate != null)
                                    .put("pos_fix43_certificate_id", posEligibilityCertificate?.optString("certificate_id") ?: "")
                                    .put("pos_fix43_certificate_is_activation_token", false)
                                    .put("pos_fix43_certificate_authorizes_import", false)
                                    .put("pos_fix43_activation_ready", false)
                                    .put("pos_fix43_activation_token_issued", false)
                                    .put("pos_fix43_production_import_endpoint_installed", false)
                                    .put("pos_fix43_fix40_hard_disarm_still_required", true)
                                            .put("pos_fix44_activation_token_policy_ready", posActivationTokenPolicy)
                                            .put("pos_fix44_token_contract", "yoren.pos.import.activation_token.fix44.v1")
                                            .put("pos_fix44_token_ttl_sec", 300)
                                            .put("pos_fix44_token_max_uses", 1)
                                            .put("pos_fix44_activation_token_available", false)
                                            .put("pos_fix44_activation_token_issuance_enabled", false)
                                            .put("pos_fix44_token_consume_ledger_installed", false)
                                            .put("pos_fix44_token_consume_endpoint_installed", false)
                                            .put("pos_fix44_activation_ready", false)
                                            .put("pos_fix44_production_import_endpoint_installed", false)
                                            .put("pos_fix44_fix40_hard_disarm_still_required", true)
                                                    .put("pos_fix45_token_consume_policy_ready", posTokenConsumePolicy)
                                                    .put("pos_fix45_consume_once_ledger_installed", posTokenConsumePolicy)
                                                    .put("pos_fix45_consume_endpoint_installed", posTokenConsumePolicy)
                                                    .put("pos_fix45_atomic_consume_contract_installed", posTokenConsumePolicy)
                                                            .put("pos_fix45_token_consume_enabled", false)
                                                            .put("pos_fix45_activation_token_issuance_enabled", false)
                                                            .put("pos_fix45_activation_ready", false)
                                                            .put("pos_fix45_production_import_endpoint_installed", false)
                                                            .put("pos_fix45_fix40_hard_disarm_still_required", true)
                                                            .put("pos_fix45_legacy_production_import_must_remain_disarmed", true)
                                                    .put("pos_fix46_controlled_activation_policy_ready", posControlledActivationPolicy)
                                                    .put("pos_fix46_activation_release_installed", posControlledActivationPolicy)
                                                    .put("pos_fix46_activation_release_authority_valid", posControlledActivationPolicy)
                                                    .put("pos_fix46_activation_release_id", "YOREN-R617-FIX46-AR1")
                                                    .put("pos_fix46_activation_release_contract", "yoren.pos.import.activation_release.fix46.v1")
                                                    .put("pos_fix46_activation_mutation_enabled", false)
                                                    .put("pos_fix46_activation_token_issuance_enabled", false)
                                                    .put("pos_fix46_token_consume_enabled", false)
                                                    .put("pos_fix46_activation_ready", false)
                                                    .put("pos_fix46_production_import_endpoint_installed", false)
                                                    .put("pos_fix46_fix40_hard_disarm_still_required", true)
                                                            .put("pos_fix47_token_control_policy_ready", posTokenControlPolicy)
                                                            .put("pos_fix47_controlled_token_issuance_enabled", posTokenControlPolicy)
                                                            .put("pos_fix47_controlled_token_consume_enabled", posTokenControlPolicy)
                                                            .put("pos_fix47_token_issue_endpoint_installed", posTokenControlPolicy)
                                                            .put("pos_fix47_token_consume_endpoint_installed", posTokenControlPolicy)
                                                            .put("pos_fix47_token_consumed_no_import", posTokenConsumeReceipt != null)
                                                            .put("pos_fix47_consume_id", posTokenConsumeReceipt?.optString("consume_id") ?: "")
                                                            .put("pos_fix47_token_authorizes_production_import", false)
                                                            .put("pos_fix47_production_import_endpoint_installed", false)
                                                            .put("pos_fix47_production_import_enabled", false)
                                                            .put("pos_fix47_automatic_production_sync_enabled", false)
                                                            .put("pos_fix47_fix40_hard_disarm_still_required", true)
                                                                    .put("pos_fix48_single_order_import_policy_ready", posSingleOrderImportPolicy)
                                                                    .put("pos_fix48_single_order_controlled_import_enabled", posSingleOrderImportPolicy)
                                                                    .put("pos_fix48_single_order_manual_confirmation_required", true)
                                                                    .put("pos_fix48_single_order_limit", 1)
                                                                    .put("pos_fix48_endpoint_installed", posSingleOrderImportPolicy)
                                                                    .put("pos_fix48_endpoint_can_write_exactly_one_order", posSingleOrderImportPolicy)
                                                                    .put("pos_fix48_fix47_consumed_token_required", true)
                                                                    .put("pos_fix48_fix40_hard_disarm_still_required", true)
                                                                    .put("pos_fix48_generic_production_import_enabled", false)
                                                                    .put("pos_fix48_batch_import_enabled", false)
                                                                    .put("pos_fix48_automatic_production_sync_enabled", false)
                                                                    .put("pos_fix48_background_import_enabled", false)
                                .put("pos_fix53_final_sync_policy_ready", posFinalSyncPolicy)
                                .put("pos_fix53_release_id", "YOREN-R617-FIX53-SYNC1")
                                                                .put("pos_fix53_single_order_write_path", "FIX48_ONLY")
                                                                .put("pos_fix53_bounded_batch_enabled", posFinalSyncGate?.batch == true)
                                                                .put("pos_fix53_automatic_sync_enabled", posFinalSyncGate != null && posFinalSyncGate.automatic && !posFinalSyncGate.killSwitch)
                                                                .put("pos_fix53_auto_sync_kill_switch_on", posFinalSyncGate?.killSwitch ?: true)
                                                                .put("pos_fix53_max_batch_orders", posFinalSyncGate?.maxBatch ?: 0)
                                                                .put("pos_fix53_max_auto_cycle_orders", posFinalSyncGate?.maxAuto ?: 0)
                                                                .put("pos_fix53_pending", posFinalSyncStats.pending)
                                                                .put("pos_fix53_acked", posFinalSyncStats.acked)
                                                                .put("pos_fix53_retry_wait", posFinalSyncStats.retryWait)
                                                                .put("pos_fix53_review_required", posFinalSyncStats.reviewRequired)
                                                                .put("pos_fix53_supervisor_state", posFinalSyncSupervisor.optString("state", "NEVER_RUN"))
                                                                .put("pos_fix53_legacy_a14_a18_import_retired", true)
            .put("pos_import_device_storage_mapping", "INSTALLATION_UUID_TO_SERVER_DEVICE_BIGINT")
            .put("pos_import_authoritative_order_apply_enabled", false)
            .put("pos_import_history_collapse_enabled", false)
                        .put("pos_import_transport_armed", false)
                        .put("pos_import_network_send_enabled", false)
                        .put("pos_import_post_endpoint_installed", false)
            .put("unresolved_dispatch_attempts", UserLocalDataCoreR617Fix18.unresolvedDispatchAttemptCount(activity, userId))
            .put("bounded_dispatch_candidates", UserLocalDataCoreR617Fix18.boundedDispatchCandidateCount(activity, userId))
            .put("active_dispatch_leases", UserLocalDataCoreR617Fix18.activeDispatchLeaseCount(activity, userId, System.currentTimeMillis() / 1000L))
            .put("dispatcher_mode", "BOUNDED_ALLOWLISTED_FOUNDATION")
            .put("dispatcher_transport_armed", false)
            .put("dispatcher_network_send_enabled", false)
            .put("durable_orders", history.orders)
            .put("durable_trips", history.trips)
            .put("retention_missing", history.retentionMissing)
            .put("pending_local_mutations", UserLocalDataCoreR617Fix18.pendingMutationCount(activity, userId))
                        .put("generic_dispatch_enabled", false)
            .put("server_dispatch_enabled", false)
                        .put("production_write_enabled", false)
            .put("booking_trip_server_idempotency_ready", policy)
            .put("dispatch_block_reason", "SERVER_DISPATCH_NOT_ACTIVATED")
    }

    /**
     * Returns durable order history followed by local order_request overlays in one array. The
     * history limit is clamped to 1..5000, so 0 or a negative value becomes 1 and 10000 becomes
     * 5000. Overlays are always capped at 100, whatever limit the page passes.
     */
    @android.webkit.JavascriptInterface
    fun ordersJson(limit: Int): String = safeJson {
        // Any allowlisted route may read orders, including the booking and POS pages.
        requireRoute(ALL_ROUTES)
        val userId = userId()
        val output = JSONArray()
        UserLocalDataCoreR617Fix18.durableHistoryRecords(
            activity,
            userId,
            "order",
            limit.coerceIn(1, 5_000)
        ).forEach { record ->
            val isPos = record.source == "FIX33_LOCAL_POS_HISTORY"
            // The ack state is looked up only for records from the local POS history source. Other
            // records get an empty string, and so do POS records with no stored ack state. Such
            // POS records are therefore reported as still pending import.
            val ackState = if (isPos) UserLocalDataCoreR617Fix18.posServerImportAckState(activity, userId, record.entityId).orEmpty() else ""
            // json() parses a fresh object from the stored string, so patching local_pos_context
            // here only changes the returned copy. If the payload is not valid JSON it becomes an
            // empty object and nothing is patched. If it has no local_pos_context, optJSONObject
            // returns null and the patch is skipped.
            val payload = json(record.payloadJson).also { response ->
                if (isPos && ackState == "SERVER_IMPORT_ACKED") {
                    response.optJSONObject("local_pos_context")?.apply {
                        put("server_import_pending", false)
                        put("server_import_state", ackState)
                    }
                }
            }
            // History entries carry the payload hash as base_revision and the local state as
            // retention_state. server_import_pending is the inverse of the acked check, limited to
            // POS records.
            output.put(
                JSONObject()
                    .put("canonical_key", record.canonicalKey)
                    .put("entity_id", record.entityId)
                    .put("deleted", record.deleted)
                    .put("base_revision", record.payloadHash)
                    .put("source", record.source)
                    .put("retention_state", record.localState)
                    .put("local_pos_order", isPos)
                    .put("server_import_pending", isPos && ackState != "SERVER_IMPORT_ACKED")
                    .put("server_import_state", ackState)
                    .put("payload", payload)
            )
        }
        // Overlay entries are shaped differently from history entries: they have no entity_id or
        // base_revision, use local_state instead of retention_state, and are tagged LOCAL_OVERLAY
        // so the page can tell them apart.
        UserLocalDataCoreR617Fix18.overlayRecords(activity, userId, "order_request", 100).forEach { record ->
            output.put(
                JSONObject()
                    .put("canonical_key", record.canonicalKey)
                    .put("local_state", record.localState)
                    .put("source", "LOCAL_OVERLAY")
                    .put("payload", json(record.payloadJson))
            )
        }
        // The response flags are constants; absence_is_delete=false is the page's cue that a
        // record missing from this list is not a deletion.
        JSONObject()
            .put("ok", true)
            .put("records", output)
            .put("server_authority", true)
            .put("durable_local_history", true)
            .put("local_pos_history_merged", true)
            .put("local_pos_history_source", "FIX33_LOCAL_POS_HISTORY")
            .put("absence_is_delete", false)
    }

    /**
     * Mirrors ordersJson for trips, with the same 1..5000 clamp and a fixed cap of 100
     * booking_request overlays, but without the POS ack lookup or payload patching.
     */
    @android.webkit.JavascriptInterface
    fun tripsJson(limit: Int): String = safeJson {
        requireRoute(ALL_ROUTES)
        val userId = userId()
        val output = JSONArray()
        UserLocalDataCoreR617Fix18.durableHistoryRecords(
            activity,
            userId,
            "trip",
            limit.coerceIn(1, 5_000)
        ).forEach { record ->
            output.put(
                JSONObject()
                    .put("canonical_key", record.canonicalKey)
                    .put("entity_id", record.entityId)
                    .put("deleted", record.deleted)
                    .put("base_revision", record.payloadHash)
                    .put("source", record.source)
                    .put("retention_state", record.localState)
                    .put("payload", json(record.payloadJson))
            )
        }
        // Booking request overlays are appended after history, so history always comes first in
        // the array.
        UserLocalDataCoreR617Fix18.overlayRecords(activity, userId, "booking_request", 100).forEach { record ->
            output.put(
                JSONObject()
                    .put("canonical_key", record.canonicalKey)
                    .put("local_state", record.localState)
                    .put("source", "LOCAL_OVERLAY")
                    .put("payload", json(record.payloadJson))
            )
        }
        // Unlike the orders response, there are no local POS history keys here.
        JSONObject()
            .put("ok", true)
            .put("records", output)
            .put("server_authority", true)
            .put("durable_local_history", true)
            .put("absence_is_delete", false)
    }

    /**
     * Restricted to the booking pages. Only the first booking_draft overlay is read. When none
     * exists, or its payload does not parse, draft is an empty object, so the key is always
     * present.
     */
    @android.webkit.JavascriptInterface
    fun bookingDraftJson(): String = safeJson {
        requireRoute(BOOKING_ROUTES)
        val userId = userId()
        val draft = UserLocalDataCoreR617Fix18.overlayRecords(activity, userId, "booking_draft", 1).firstOrNull()
            ?.let { json(it.payloadJson) }
            ?: JSONObject()
        JSONObject().put("ok", true).put("draft", draft)
    }

    /**
     * Lists local order and booking intents. The clamped limit (1..200) is applied to each
     * category separately, so a limit of 500 yields up to 200 order requests followed by up to 200
     * booking requests, 400 records in all.
     */
    @android.webkit.JavascriptInterface
    fun pendingIntentsJson(limit: Int): String = safeJson {
        requireRoute(ALL_ROUTES)
        val userId = userId()
        val output = JSONArray()
        val boundedLimit = limit.coerceIn(1, 200)
        // Order requests are listed first, then booking requests; each entry records its category
        // in kind.
        listOf("order_request", "booking_request").forEach { category ->
            UserLocalDataCoreR617Fix18.overlayRecords(activity, userId, category, boundedLimit).forEach { record ->
                output.put(
                    JSONObject()
                        .put("kind", category)
                        .put("canonical_key", record.canonicalKey)
                        .put("entity_id", record.entityId)
                        .put("local_state", record.localState)
                        .put("payload", json(record.payloadJson))
                )
            }
        }
        // All keys here are constants; none is derived from the records above.
        JSONObject()
            .put("ok", true)
            .put("records", output)
            .put("server_dispatched", false)
            .put("server_dispatch_enabled", false)
            .put("booking_trip_server_idempotency_ready", true)
            .put("sync_state", "LOCAL_ONLY_DISARMED")
            .put("dispatch_block_reason", "SERVER_DISPATCH_NOT_ACTIVATED")
    }

    /**
     * Saves a booking draft from the page. The body goes through boundedRequest and is parsed as a
     * JSON object; a non-object or malformed body throws and comes back as ok=false. The canonical
     * preprocessor prepares the mutation, and the local data core then applies it.
     */
    @android.webkit.JavascriptInterface
    fun saveBookingDraft(requestJson: String?): String = safeJson {
        requireRoute(BOOKING_ROUTES)
        val userId = userId()
        // The category and the kind are both booking_draft here; the intent methods below pass
        // different pairs.
        val prepared = UserCanonicalPreprocessorR617Fix25.prepare(activity, userId, "booking_draft", "booking_draft", JSONObject(boundedRequest(requestJson)))
        // mutationResult reports the identifiers and hashes that the data core returned for the
        // applied mutation.
        mutationResult(UserLocalDataCoreR617Fix18.applyPreprocessedMutation(activity, userId, prepared))
    }

    /**
     * Same path as saveBookingDraft, but stored as booking_request, which is the category that
     * pendingIntentsJson and tripsJson read back as overlays.
     */
    @android.webkit.JavascriptInterface
    fun saveBookingRequestIntent(requestJson: String?): String = safeJson {
        requireRoute(BOOKING_ROUTES)
        val userId = userId()
        val prepared = UserCanonicalPreprocessorR617Fix25.prepare(activity, userId, "booking_request", "booking_request", JSONObject(boundedRequest(requestJson)))
        mutationResult(UserLocalDataCoreR617Fix18.applyPreprocessedMutation(activity, userId, prepared))
    }

    /**
     * Order intents may be saved only from the order pages. The category is order_request and the
     * kind is order_create_request.
     */
    @android.webkit.JavascriptInterface
    fun saveOrderCreateIntent(requestJson: String?): String = safeJson {
        requireRoute(ORDER_ROUTES)
        val userId = userId()
        val prepared = UserCanonicalPreprocessorR617Fix25.prepare(activity, userId, "order_request", "order_create_request", JSONObject(boundedRequest(requestJson)))
        // Two extra constant flags are appended to the shared mutation result, only for order
        // intents.
        mutationResult(UserLocalDataCoreR617Fix18.applyPreprocessedMutation(activity, userId, prepared))
            .put("server_reprice_required", true)
            .put("server_stock_commit_required", true)
    }

    /**
     * Commits a cash sale locally from the POS page only. The parsed body goes to the offline
     * write object, and the returned identifiers, sequence, order code, total and receipt hash are
     * echoed back to the page.
     */
    @android.webkit.JavascriptInterface
    fun commitPosOfflineCashOrder(requestJson: String?): String = safeJson {
        requireRoute(POS_ROUTES)
        val userId = userId()
        val result = UserPosOfflineWriteR617Fix31.commitCashUntracked(
            activity,
            userId,
            JSONObject(boundedRequest(requestJson))
        )
        // A refused commit is turned into an exception carrying the result code, so safeJson
        // returns ok=false with that code as the error text.
        if (!result.ok) throw IllegalStateException(result.code)
        JSONObject()
            .put("ok", true)
            .put("code", result.code)
            .put("operation_uuid", result.operationUuid)
            .put("device_sequence", result.deviceSequence)
            .put("offline_order_code", result.offlineOrderCode)
            .put("total_minor", result.totalMinor)
            .put("receipt_snapshot_sha256", result.receiptSnapshotSha256)
            .put("payment_method", "cash")
            .put("stock_policy", "UNTRACKED_ONLY")
            .put("local_committed", true)
            .put("server_import_pending", true)
            .put("server_dispatched", false)
            .put("production_write_enabled", false)
    }

    /**
     * Reads a stored offline receipt by operation uuid from the POS or order pages, but not the
     * booking pages.
     */
    @android.webkit.JavascriptInterface
    fun posOfflineReceiptJson(operationUuid: String?): String = safeJson {
        requireRoute(POS_ROUTES + ORDER_ROUTES)
        val userId = userId()
        // Null becomes empty, and the value is trimmed and lowercased with the root locale, so
        // padded or mixed-case input maps to the same key; an empty value then fails the check
        // below.
        val uuid = operationUuid.orEmpty().trim().lowercase(java.util.Locale.ROOT)
        // UUID.fromString throws on text it cannot parse. runCatching turns that into a failed
        // result, and require then throws with the code shown, which becomes the error field.
        require(runCatching { java.util.UUID.fromString(uuid) }.isSuccess) {
            "FIX31_OPERATION_UUID_INVALID"
        }
        // A missing receipt is reported as an error instead of an empty receipt.
        val receipt = UserLocalDataCoreR617Fix18.posOfflineReceipt(activity, userId, uuid)
            ?: throw IllegalStateException("FIX31_RECEIPT_NOT_FOUND")
        // Same acked comparison as in ordersJson: an empty or any non-acked state counts as
        // pending.
        val importState = UserLocalDataCoreR617Fix18.posServerImportAckState(activity, userId, uuid).orEmpty()
        JSONObject()
            .put("ok", true)
            .put("receipt", receipt)
            .put("server_import_pending", importState != "SERVER_IMPORT_ACKED")
            .put("server_import_state", importState)
            .put("print_snapshot_ready", true)
    }

    /**
     * Compact status for the POS offline UI. ok reflects only the offline UI policy, unlike
     * statusJson, where ok requires every policy.
     */
    @android.webkit.JavascriptInterface
    fun posOfflineUiStatusJson(): String = safeJson {
        requireRoute(POS_ROUTES + ORDER_ROUTES)
        val userId = userId()
        // A null gate reports single, batch and automatic writes as false. Automatic also reads
        // false whenever the kill switch is on.
        val gate = UserPosFinalSyncPolicyR617Fix53.gate(activity, userId)
                val stats = UserLocalDataCoreR617Fix18.posFinalSyncStats(activity, userId)
        // offline_checkout_eligible is the negation of the network check, so checkout is offered
        // only while the device reports no network.
        JSONObject()
            .put("ok", UserPosOfflineUiPolicyR617Fix32.verifiedPolicy(activity, userId) != null)
                        .put("stage", "R617-FIX53")
            .put("network_available", YorenLoginFirstR617Fix17.isNetworkAvailable(activity))
            .put("offline_checkout_eligible", !YorenLoginFirstR617Fix17.isNetworkAvailable(activity))
            .put("payment_method", "cash")
            .put("stock_policy", "UNTRACKED_ONLY")
            .put("pending_server_import", stats.pending)
                        .put("acked_server_import", stats.acked)
                        .put("single_order_write_enabled", gate?.single == true)
                        .put("bounded_batch_enabled", gate?.batch == true)
                        .put("automatic_sync_enabled", gate != null && gate.automatic && !gate.killSwitch)
                        .put("single_order_write_path", "FIX48_ONLY")
    }


        /**
         * Returns the sync center snapshot for the current user, with a fixed limit of 200 passed
         * to it.
         */
        @android.webkit.JavascriptInterface
        fun posSyncCenterJson(): String = safeJson {
            requireRoute(POS_ROUTES + ORDER_ROUTES)
            UserPosSyncCenterR617Fix61.snapshot(activity, userId(), 200).toJson()
        }

        /**
         * Opens the native sync center screen. The start is posted to the UI thread because bridge
         * calls arrive on another thread. The response is built right after posting, so
         * opened=true means the start was requested.
         */
        @android.webkit.JavascriptInterface
        fun openPosSyncCenter(): String = safeJson {
            requireRoute(POS_ROUTES + ORDER_ROUTES)
            activity.runOnUiThread {
                activity.startActivity(
                    android.content.Intent(
                        activity,
                        PosOfflineSyncCenterActivityR617Fix54::class.java
                    )
                )
            }
            // The response is constant; only the stage and flags differ from the other open*
            // methods.
            JSONObject()
                .put("ok", true)
                .put("opened", true)
                .put("stage", "R617-FIX61")
                .put("single_order_write_path", "FIX48_ONLY")
                .put("batch_write_endpoint_installed", false)
        }



        /**
         * Returns the conflict resolution center snapshot for the current user as JSON.
         */
        @android.webkit.JavascriptInterface
        fun posConflictResolutionCenterJson(): String = safeJson {
            requireRoute(POS_ROUTES + ORDER_ROUTES)
            UserPosConflictResolutionCenterR617Fix62.snapshot(activity, userId()).toJson()
        }

        /**
         * Opens the native conflict resolution screen on the UI thread. The execution and
         * server-apply flags in the reply are constants.
         */
        @android.webkit.JavascriptInterface
        fun openPosConflictResolutionCenter(): String = safeJson {
            requireRoute(POS_ROUTES + ORDER_ROUTES)
            activity.runOnUiThread {
                activity.startActivity(android.content.Intent(activity, PosOfflineConflictResolutionActivityR617Fix62::class.java))
            }
            JSONObject()
                .put("ok", true)
                .put("opened", true)
                .put("stage", "R617-FIX62")
                .put("execution_enabled", false)
                .put("server_apply_enabled", false)
                .put("single_order_write_path", "FIX48_ONLY")
        }


        /**
         * Returns the support diagnostics snapshot for the current user.
         */
        @android.webkit.JavascriptInterface
        fun posSupportDiagnosticsJson(): String = safeJson {
            requireRoute(POS_ROUTES + ORDER_ROUTES)
            UserPosSupportDiagnosticsCenterR617Fix63.snapshot(activity, userId()).toJson()
        }

        /**
         * Returns the automated regression summary for the current user.
         */
        @android.webkit.JavascriptInterface
        fun posAutomatedRegressionJson(): String = safeJson {
            requireRoute(POS_ROUTES + ORDER_ROUTES)
            UserPosAutomatedRegressionR617Fix64.summary(activity, userId()).toJson()
        }

        /**
         * Reports runtime authority for the POS. It needs the verified offline snapshot payload,
         * and throws the code shown when that payload is null.
         */
        @android.webkit.JavascriptInterface
        fun posRuntimeAuthorityJson(): String = safeJson {
            requireRoute(POS_ROUTES + ORDER_ROUTES)
            val userId = userId()
            val payload = PosOfflineSnapshotStoreR617A5.verifiedPayload(activity) ?: throw IllegalStateException("FIX65_A5_PAYLOAD_REQUIRED")
            // optLong returns 0 for a missing or non-numeric store_id or sale_point_id, so the
            // status object receives 0 in that case.
            val status = UserPosRuntimeAuthorityPolicyR617Fix65.status(activity, userId, payload.optLong("store_id"), payload.optLong("sale_point_id"))
            // ok and code come from the status object; the remaining authority keys other than the
            // migration fields are constants.
            JSONObject()
                .put("ok", status.ready)
                .put("code", status.code)
                .put("stage", "R617-FIX65")
                .put("migration_phase", status.migrationPhase)
                .put("local_authority_merge_complete", status.localAuthorityMergeComplete)
                .put("legacy_pending_preserved", status.legacyPendingPreserved)
                .put("a14_a18_network_client_enabled", false)
                .put("a19_a20_scheduler_enabled", false)
                .put("production_write_authority", "FIX48_EXACT_SINGLE_ORDER_ONLY")
                .put("device_archive_runtime_authority", false)
                .put("local_data_core_runtime_authority", true)
        }

        /**
         * Opens the native support diagnostics screen on the UI thread; the upload and
         * remote-command flags in the reply are constants.
         */
        @android.webkit.JavascriptInterface
        fun openPosSupportDiagnostics(): String = safeJson {
            requireRoute(POS_ROUTES + ORDER_ROUTES)
            activity.runOnUiThread {
                activity.startActivity(android.content.Intent(activity, PosOfflineSupportDiagnosticsActivityR617Fix63::class.java))
            }
            JSONObject().put("ok", true).put("opened", true).put("stage", "R617-FIX63")
                .put("server_upload_enabled", false)
                .put("remote_support_command_enabled", false)
                .put("single_order_write_path", "FIX48_ONLY")
        }

        /**
         * Opens the native success screen for an offline POS order. The uuid is normalised and
         * validated the same way as in posOfflineReceiptJson.
         */
        @android.webkit.JavascriptInterface
    fun openPosOfflineOrderSuccess(operationUuid: String?): String = safeJson {
        requireRoute(POS_ROUTES + ORDER_ROUTES)
        val userId = userId()
        val uuid = operationUuid.orEmpty().trim().lowercase(java.util.Locale.ROOT)
        require(runCatching { java.util.UUID.fromString(uuid) }.isSuccess) {
            "FIX32_OPERATION_UUID_INVALID"
        }
        // The return value is not used. The call comes before the screen is posted, so any
        // exception it throws ends the request with ok=false and no screen opens.
        UserPosOfflineUiReceiptR617Fix32.receipt(activity, userId, uuid)
        // The normalised uuid travels to the success activity as the fix32_pos_operation_uuid
        // extra.
        activity.runOnUiThread {
            activity.startActivity(
                android.content.Intent(
                    activity,
                    PosOfflineOrderSuccessActivityR617Fix32::class.java
                ).putExtra("fix32_pos_operation_uuid", uuid)
            )
        }
        JSONObject()
            .put("ok", true)
            .put("opened", true)
            .put("operation_uuid", uuid)
            .put("native_order_success", true)
        }

            /**
             * Asks for manual confirmation of a dry-run certification. It first checks that the
             * certification policy is verified and that a network is available. Nothing runs until
             * the user presses the positive button, which is why the reply says started=false and
             * names statusJson for reading progress.
             */
            @android.webkit.JavascriptInterface
            fun startPosImportDryRunCertification(): String = safeJson {
                requireRoute(POS_ROUTES + ORDER_ROUTES)
                val userId = userId()
                check(UserPosImportCertificationPolicyR617Fix37.verifiedPolicy(activity, userId) != null) {
                    "FIX37_POLICY_NOT_READY"
                }
                check(YorenLoginFirstR617Fix17.isNetworkAvailable(activity)) {
                    "FIX37_NETWORK_REQUIRED"
                }
                // The dialog is built and shown on the UI thread. The negative button has no
                // listener, so cancelling only closes it.
                activity.runOnUiThread {
                    android.app.AlertDialog.Builder(activity)
                        .setTitle("Chứng nhận dry-run POS")
                        .setMessage(
                            "Chạy kiểm thử end-to-end chỉ để xác minh sandbox. " +
                                "Không tạo đơn trên server, không bật đồng bộ production."
                        )
                        .setNegativeButton("Hủy", null)
                        .setPositiveButton("Chạy kiểm thử") { _, _ ->
                            activity.lifecycleScope.launch(Dispatchers.IO) {
                                // Inside launch, this is the coroutine scope, so the bridge is
                                // passed with a labelled this. The userId captured before the
                                // dialog is used, and it is not read again when the user confirms.
                                runPosImportDryRunCertification(this@UserTransactionsBridgeR617Fix22, userId)
                            }
                        }
                        .show()
                }
                JSONObject()
                    .put("ok", true)
                    .put("confirmation_opened", true)
                    .put("started", false)
                    .put("manual_only", true)
                    .put("native_confirmation_required", true)
                    .put("production_import", false)
                    .put("server_business_write", false)
                    .put("status_method", "statusJson")
            }


    /**
     * Asks for confirmation of a bounded batch import. It needs a final-sync gate, the batch flag
     * on the gate, and a network. The dialog text quotes the gate's maxBatch.
     */
    @android.webkit.JavascriptInterface
            fun startBoundedPosOfflineBatchImport(): String = safeJson {
                requireRoute(POS_ROUTES + ORDER_ROUTES)
                val userId = userId()
                // A null gate means the final-sync policy is not verified, and the method stops
                // with the code shown before any dialog appears.
                val gate = UserPosFinalSyncPolicyR617Fix53.gate(activity, userId)
                    ?: throw IllegalStateException("FIX53_POLICY_NOT_READY")
                check(gate.batch) { "FIX53_BATCH_GATE_OFF" }
                check(YorenLoginFirstR617Fix17.isNetworkAvailable(activity)) { "FIX53_NETWORK_REQUIRED" }
                activity.runOnUiThread {
                    android.app.AlertDialog.Builder(activity)
                        .setTitle("Đồng bộ các đơn POS Offline")
                        .setMessage("Xử lý tuần tự tối đa ${gate.maxBatch} đơn. Mỗi đơn dùng một token riêng và FIX48 chỉ ghi một order/lần. Hệ thống dừng ngay ở lỗi/lost-ACK trước khi sang đơn tiếp theo.")
                        .setNegativeButton("Hủy", null)
                        .setPositiveButton("Đồng bộ") { _, _ ->
                            activity.lifecycleScope.launch(Dispatchers.IO) {
                                // The gate object checked above is passed on, so the run uses the
                                // same limits that were shown in the dialog rather than re-reading
                                // the policy when the user confirms.
                                runBoundedPosOfflineBatchImport(this@UserTransactionsBridgeR617Fix22, gate)
                            }
                        }.show()
                }
                // max_orders echoes the same gate value that appears in the dialog message.
                JSONObject()
                    .put("ok", true)
                    .put("confirmation_opened", true)
                    .put("max_orders", gate.maxBatch)
                    .put("sequential_single_order_only", true)
                    .put("single_order_write_path", "FIX48_ONLY")
            }

            /**
             * Asks for confirmation of a single offline order import. Checks run in order: uuid
             * format, verified single-order policy, network, then a stored import envelope for
             * that uuid. The first check that fails supplies the error code.
             */
            @android.webkit.JavascriptInterface
            fun startSinglePosOfflineImport(operationUuid: String?): String = safeJson {
                requireRoute(POS_ROUTES + ORDER_ROUTES)
                val userId = userId()
                val uuid = operationUuid.orEmpty().trim().lowercase(java.util.Locale.ROOT)
                require(runCatching { java.util.UUID.fromString(uuid) }.isSuccess) {
                    "FIX48_OPERATION_UUID_INVALID"
                }
                check(UserPosSingleOrderImportPolicyR617Fix48.verifiedPolicy(activity, userId) != null) {
                    "FIX48_POLICY_NOT_READY"
                }
                check(YorenLoginFirstR617Fix17.isNetworkAvailable(activity)) {
                    "FIX48_NETWORK_REQUIRED"
                }
                // The envelope is checked before prompting, so the user is never asked to confirm
                // an import for an order that has no stored envelope.
                check(UserLocalDataCoreR617Fix18.posServerImportEnvelope(activity, userId, uuid) != null) {
                    "FIX48_IMPORT_ENVELOPE_NOT_FOUND"
                }
                activity.runOnUiThread {
                    android.app.AlertDialog.Builder(activity)
                        .setTitle("Nhập 1 đơn Offline lên máy chủ")
                        .setMessage(
                            "Thao tác này có thể tạo đúng 1 đơn production từ hóa đơn Offline đã chọn. " +
                                "Token chỉ dùng một lần; batch và đồng bộ tự động vẫn tắt. " +
                                "Chỉ tiếp tục khi bạn muốn nhập chính đơn này."
                        )
                        .setNegativeButton("Hủy", null)
                        .setPositiveButton("Nhập đúng 1 đơn") { _, _ ->
                            activity.lifecycleScope.launch(Dispatchers.IO) {
                                // Only the normalised uuid is handed to the run; the policy and
                                // envelope are not checked again at this point.
                                runSinglePosOfflineImport(this@UserTransactionsBridgeR617Fix22, uuid)
                            }
                        }
                        .show()
                }
                // The reply is sent before any import happens; started=false and status_method
                // tell the page to poll statusJson.
                JSONObject()
                    .put("ok", true)
                    .put("confirmation_opened", true)
                    .put("started", false)
                    .put("operation_uuid", uuid)
                    .put("manual_only", true)
                    .put("single_order_limit", 1)
                    .put("native_confirmation_required", true)
                    .put("batch_import_enabled", false)
                        .put("automatic_production_sync_enabled", false)
                        .put("status_method", "statusJson")
            }

    private fun bookingPayload(requestJson: String?, includeClientRequest: Boolean): JSONObject {
        val request = JSONObject(boundedRequest(requestJson))
        return JSONObject().apply {
            if (includeClientRequest) {
                put("client_request_uuid", UUID.randomUUID().toString().lowercase(java.util.Locale.ROOT))
            }
            put("pickup_text", request.optString("pickup_text").take(500))
            put("pickup_lat", nullableCoordinate(request, "pickup_lat", -90.0, 90.0))
            put("pickup_lng", nullableCoordinate(request, "pickup_lng", -180.0, 180.0))
            put("drop_text", request.optString("drop_text").take(500))
            put("drop_lat", nullableCoordinate(request, "drop_lat", -90.0, 90.0))
            put("drop_lng", nullableCoordinate(request, "drop_lng", -180.0, 180.0))
            put("drop_text_2", request.optString("drop_text_2").take(500))
            put("drop_lat_2", nullableCoordinate(request, "drop_lat_2", -90.0, 90.0))
            put("drop_lng_2", nullableCoordinate(request, "drop_lng_2", -180.0, 180.0))
            put("drop_text_3", request.optString("drop_text_3").take(500))
            put("drop_lat_3", nullableCoordinate(request, "drop_lat_3", -90.0, 90.0))
            put("drop_lng_3", nullableCoordinate(request, "drop_lng_3", -180.0, 180.0))
            put("service_mode", request.optString("service_mode").take(32))
            put("vehicle_type", request.optString("vehicle_type").take(64))
            put("note", request.optString("note").take(1_000))
        }
    }

    /**
     * Converts an applied mutation into the reply for the save* methods. The identifiers, hashes
     * and states come from the data core result. preprocessed, validated and durable_journaled are
     * constants, because reaching this point means prepare and applyPreprocessedMutation both
     * returned without throwing.
     */
    private fun mutationResult(
        result: UserLocalDataCoreR617Fix18.PreprocessedMutationResult
    ): JSONObject = JSONObject()
        .put("ok", true)
        .put("operation_uuid", result.operationUuid)
        .put("device_sequence", result.deviceSequence)
        .put("payload_sha256", result.payloadSha256)
        .put("envelope_sha256", result.envelopeSha256)
        .put("local_state", result.localState)
        .put("sync_state", result.syncState)
        .put("eligibility_state", result.eligibilityState)
        .put("preprocessed", true)
        .put("validated", true)
        .put("durable_journaled", true)
        .put("request_envelope_sha256", result.wireEnvelopeSha256)
                .put("wire_state", result.wireState)
        .put("server_dispatched", false)
        .put("server_dispatch_enabled", false)
        .put("generic_dispatch_enabled", false)
        .put("booking_trip_server_idempotency_ready", true)
        .put("dispatch_block_reason", "SERVER_DISPATCH_NOT_ACTIVATED")

    /**
     * Accepts a request body only if it is non-blank and at most MAX_JSON_BYTES long in UTF-8.
     * Null becomes an empty string and is rejected. Size is counted in bytes, not characters:
     * 20,000 characters that take three bytes each come to 60,000 bytes and are rejected, although
     * the character count is under the limit.
     */
    private fun boundedRequest(requestJson: String?): String {
        val value = requestJson.orEmpty()
        require(value.isNotBlank() && value.toByteArray(Charsets.UTF_8).size <= MAX_JSON_BYTES) {
            "FIX22_REQUEST_SIZE_INVALID"
        }
        return value
    }

    private fun nullableCoordinate(json: JSONObject, key: String, min: Double, max: Double): Any {
        return when {
            !json.has(key) || json.isNull(key) || json.optString(key).isBlank() -> JSONObject.NULL
            else -> json.optDouble(key, Double.NaN).also { value ->
                require(value.isFinite() && value in min..max) { "FIX22_COORDINATE_INVALID" }
            }
        }
    }

    /**
     * Reads the user id from private shared preferences. A missing key returns the default 0, and
     * 0 or any negative value is treated as no user and throws. Every read and write in this
     * bridge is scoped by this value.
     */
    private fun userId(): Long {
        return activity.getSharedPreferences("lk24h_prefs", Activity.MODE_PRIVATE)
            .getLong("retention_user_id", 0L)
            .takeIf { it > 0L }
            ?: throw IllegalStateException("FIX22_LOCAL_USER_REQUIRED")
    }

    private fun requireRoute(paths: Set<String>) {
        check(currentPath() in paths) { "FIX22_ROUTE_NOT_ALLOWED" }
    }

    /**
     * Any exception while reading or parsing the URL yields an empty path. Since no allowlist
     * contains an empty path, this leads to a route rejection.
     */
    private fun currentPath(): String = runCatching {
        // Bridge methods run on the JavaBridge thread, where WebView.getUrl() may not be read; the
        // committed top-level URL is kept for them.
        val current = activity.build32CommittedTopLevelUrl().orEmpty()
        // A null URL becomes an empty string, whose parsed path is empty and fails the route check
        // the same way.
        Uri.parse(current).path.orEmpty()
    }.getOrDefault("")

    /**
     * Lenient parse for stored payloads: an unparsable string becomes an empty object, so one
     * corrupt record does not fail a whole list.
     */
    private fun json(raw: String): JSONObject = runCatching { JSONObject(raw) }.getOrElse { JSONObject() }

    /**
     * Every bridge method returns through here. The exception message becomes the error field,
     * which is why the require and check calls above use codes as messages; a null message falls
     * back to FIX22_LOCAL_ERROR. The error reply always carries the same constant dispatch flags
     * set to false.
     */
    private fun safeJson(block: () -> JSONObject): String = try {
        block().toString()
    } catch (t: Throwable) {
        JSONObject()
            .put("ok", false)
            .put("error", t.message ?: "FIX22_LOCAL_ERROR")
            .put("production_write_enabled", false)
            .put("server_dispatched", false)
            .put("server_dispatch_enabled", false)
            .put("generic_dispatch_enabled", false)
            .put("booking_trip_server_idempotency_ready", false)
            .toString()
    }

    companion object {
        const val RELEASE = "YOREN_APP_TRANSACTIONS_BRIDGE_R617_FIX22"
        /**
         * 48 * 1024 = 49,152 bytes, the largest request body boundedRequest accepts.
         */
        private const val MAX_JSON_BYTES = 48 * 1024
        /**
         * Order pages. The receipt, success, POS tool and import methods accept these together
         * with POS_ROUTES.
         */
        private val ORDER_ROUTES = setOf(
            "/orders.php",
            "/driver/orders.php",
            "/my_orders.php",
            "/order_history.php",
            "/store_orders.php",
            "/order_success.php"
        )
        /**
         * Only these two paths may read or save booking drafts and booking intents.
         */
        private val BOOKING_ROUTES = setOf("/booking.php", "/driver/booking.php")
        /**
         * commitPosOfflineCashOrder accepts only this path; the other POS methods also accept the
         * order pages.
         */
        private val POS_ROUTES = setOf("/pos.php")
        /**
         * The union holds 9 paths (6 order, 2 booking, 1 POS) and gates the read-only status,
         * history and intent methods.
         */
        private val ALL_ROUTES = ORDER_ROUTES + BOOKING_ROUTES + POS_ROUTES
    }
}
