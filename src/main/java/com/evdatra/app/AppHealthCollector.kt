/*
 * Builds a one-shot JSON health report for the app on this device. collectLocal is the single
 * entry point. It reads shared preferences, stored push tokens, system services and stored JSON
 * results, asks many snapshot providers for their own fragments, and nests everything under fixed
 * keys next to constant contract blocks. Private helpers each build one fragment (permissions,
 * channels, network, storage, inbox, local archive), and most of them turn a thrown failure into a
 * fallback object instead of failing the report. The object keeps no mutable state, so each call
 * rebuilds the report from scratch and calls can come in any order.
 */
package com.evdatra.app

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Environment
import android.os.StatFs
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless singleton. Its only field is the fixed channel list, so callers share nothing inside
 * it that can change between calls.
 */
object AppHealthCollector {
    /**
     * Fifteen notification channel ids checked by collectChannels. Their order here is the row
     * order of the report's channels array. An id that was never created on the device still gets
     * a row, with exists=false, rather than being skipped.
     */
    private val channelIds = listOf(
        "lk24h_incoming_calls_v2",
        "lk24h_incoming_alerts_v2",
        "lk24h_incoming_messages_v2",
        "lk24h_incoming_orders_r686",
        "lk24h_money_incoming_v18",
        "lk24h_driver_offers_r686",
        "lk24h_messages_v3",
        "lk24h_system_notifications_v3",
        "lk24h_fcm_call_fallback_v2",
        "lk24h_fcm_driver_fallback_v2",
        "lk24h_fcm_order_fallback_v2",
        "lk24h_fcm_message_fallback_v2",
        "lk24h_fcm_system_fallback_v2",
        "lk24h_ongoing_call",
        "lk24h_active_session_b43"
    )

    /**
     * Builds the full report: local reads and helper fragments first, then one chained JSONObject.
     * Every put returns the same object, so the whole nesting is a single expression. In org.json,
     * putting a null value removes the key, which is why every nullable read below gets a fallback
     * with ?: before it is stored.
     */
    fun collectLocal(context: Context): JSONObject {
        // Uses the application context, so service lookups and preference reads do not depend on
        // the caller's Activity lifetime.
        val app = context.applicationContext
        // The same preferences file supplies the device id, the account id and the two
        // notification toggles read inside the notifications block.
        val prefs = app.getSharedPreferences("lk24h_prefs", Context.MODE_PRIVATE)
        // Supplies the installer_package, play_managed and signing_sha256 values of the app block.
        val playCompatibility = PlayUpdateCompatibility.inspect(app)
        // The as? casts leave these null when a service is unavailable. Each later use tolerates
        // null through ?. or an explicit null check.
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        val audioManager = app.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // App-wide switch only. Per-channel blocking is reported separately, row by row, in the
        // channels array.
        val notificationsEnabled = NotificationManagerCompat.from(app).areNotificationsEnabled()
        // A missing device id becomes an empty string, which later counts as absent and skips the
        // account-scoped archive queries. Only its presence and its last 8 characters are
        // reported, and an id shorter than 8 characters is reported whole.
        val deviceId = prefs.getString("device_id", "") ?: ""
        // getLong throws when the key holds a non-long value, and runCatching turns that into 0.
        // coerceAtLeast then maps any negative id to 0, so 0 is the single no-account value used
        // below. Only the last 6 digits are reported: 1234567890 gives the suffix 567890, and 0
        // gives an empty suffix.
        val userId = prefs.runCatching { getLong("retention_user_id", 0L) }.getOrDefault(0L).coerceAtLeast(0L)
        // Current push token. Its blankness gates token_present and local_ready, and its hash
        // becomes token_fingerprint.
        val token = SensitiveLocalSecretStoreB33.readMigratingString(
            app,
            "fcm_current_v1",
            "lk24h_prefs",
            "last_fcm_token"
        )
        // Only equality with token matters here: registered_with_server is true only when token is
        // non-blank and exactly equal to this value. Any mismatch, including an empty value here,
        // reports false.
        val registeredToken = SensitiveLocalSecretStoreB33.readMigratingString(
            app,
            "fcm_registered_v1",
            "lk24h_prefs",
            "last_fcm_register_ok_token"
        )
        // One row per id in channelIds. With a null manager on API 26 or later, every row reports
        // exists=false.
        val channelReport = collectChannels(manager)
        // The archive helper takes the account id as a string and treats an empty string as
        // absent. So 0 is mapped to "" here. For example, userId 0 gives "" and skips all
        // account-scoped counts, while 4217 gives "4217".
        val nativeArchive = collectNativeArchive(app, userId.takeIf { it > 0L }?.toString().orEmpty(), deviceId)
        // Free space plus app file and cache sizes. The directory scans are capped in entries and
        // depth, so their byte figures can be partial.
        val storage = collectStorage(app)
        // The third argument marks a permission the running SDK does not ask for.
        // POST_NOTIFICATIONS below API 33, and the two Bluetooth permissions below API 31, report
        // NOT_REQUIRED without any check. The location, camera and microphone permissions are
        // always checked.
        val permissions = JSONObject()
            .put("notification", permission(app, Manifest.permission.POST_NOTIFICATIONS, Build.VERSION.SDK_INT < 33))
            .put("fine_location", permission(app, Manifest.permission.ACCESS_FINE_LOCATION))
            .put("coarse_location", permission(app, Manifest.permission.ACCESS_COARSE_LOCATION))
            .put("camera", permission(app, Manifest.permission.CAMERA))
            .put("microphone", permission(app, Manifest.permission.RECORD_AUDIO))
            .put("bluetooth_connect", permission(app, Manifest.permission.BLUETOOTH_CONNECT, Build.VERSION.SDK_INT < 31))
            .put("bluetooth_scan", permission(app, Manifest.permission.BLUETOOTH_SCAN, Build.VERSION.SDK_INT < 31))
        // Maps the ringer mode to a label. A null AudioManager or any value not listed gives
        // UNKNOWN.
        val ringer = when (audioManager?.ringerMode) {
            AudioManager.RINGER_MODE_SILENT -> "SILENT"
            AudioManager.RINGER_MODE_VIBRATE -> "VIBRATE"
            AudioManager.RINGER_MODE_NORMAL -> "NORMAL"
            else -> "UNKNOWN"
        }
        // Do-not-disturb state as a label. INTERRUPTION_FILTER_UNKNOWN, any unlisted value or a
        // missing manager all map to UNKNOWN.
        val filter = when (manager?.currentInterruptionFilter) {
            NotificationManager.INTERRUPTION_FILTER_ALL -> "ALL"
            NotificationManager.INTERRUPTION_FILTER_PRIORITY -> "PRIORITY"
            NotificationManager.INTERRUPTION_FILTER_ALARMS -> "ALARMS"
            NotificationManager.INTERRUPTION_FILTER_NONE -> "NONE"
            else -> "UNKNOWN"
        }

        // True only when all four conditions hold: notifications are allowed app-wide, the push
        // token is non-blank, the active network has the internet capability, and the archive
        // database opened. Example: everything is set but an archive query threw, so db_open is
        // false and local_ready is false. The network here comes from its own networkState call,
        // separate from the one stored under network.
        val localReady = notificationsEnabled &&
                token.isNotBlank() &&
                networkState(app).optBoolean("connected", false) &&
                nativeArchive.optBoolean("db_open", false)
        // Each stored result is read inside runCatching, so a missing or unreadable entry becomes
        // null. The matching block below then falls back to defaults such as NOT_RUN, NONE, 0 or
        // false instead of failing the whole report.
        val importShadowA6 = runCatching { PosOfflineSecureDatabaseR617A3.readSecureJson(app, "r617a6_last_shadow_result") }.getOrNull()
        // The canary result supplies last state, last server order id and last journal ack. When
        // it is null these report NOT_RUN, 0 and NONE.
        val importCanaryA7 = runCatching { PosOfflineSecureDatabaseR617A3.readSecureJson(app, "r617a7_last_canary_result") }.getOrNull()
        // The reconciliation result reports UNKNOWN for inventory and source receipt state when it
        // is null, and reports canary_auto_aborted as false.
        val reconciliationA8 = runCatching { PosOfflineSecureDatabaseR617A3.readSecureJson(app, "r617a8_last_reconciliation_result") }.getOrNull()
        // When the certification result is null, promotion_eligible reports false and both canary
        // counters report 0.
        val certificationA9 = runCatching { PosOfflineSecureDatabaseR617A3.readSecureJson(app, "r617a9_last_certification_result") }.getOrNull()
        // The soak result feeds the largest block. Most counters default to 0, but the duplicate,
        // invariant, error-rate, unresolved, ack-failure and overflow counts default to -1. So a
        // report with no stored soak result shows -1 for them, never 0.
        val soakA10 = runCatching { PosOfflineSecureDatabaseR617A3.readSecureJson(app, "r617a10_last_soak_result") }.getOrNull()
        // On failure the fallback sets pending_events to -1, so a broken snapshot shows as -1 in
        // the soak block rather than the 0 of an empty queue.
        val soakQueueA10 = runCatching { PosOfflineSoakEvidenceR617A10.snapshot(app) }.getOrElse { JSONObject().put("safe_client_state", false).put("pending_events", -1) }
        // Promotion and rollout results default to NOT_CHECKED rather than NOT_RUN when absent.
        // Their cryptographically_verified and canary_import_effective flags default to false.
        val promotionA11 = runCatching { PosOfflineSecureDatabaseR617A3.readSecureJson(app, "r617a11_last_promotion_status") }.getOrNull()
        val rolloutA12 = runCatching { PosOfflineSecureDatabaseR617A3.readSecureJson(app, "r617a12_last_rollout_status") }.getOrNull()
        val productionA13 = runCatching { PosOfflineSecureDatabaseR617A3.readSecureJson(app, "r617a13_last_production_status") }.getOrNull()
        // Production status and the last production import result are stored under separate keys
        // and reported side by side in the core production block: status fields first, then
        // last_import_state, server order id and journal ack.
        val productionImportA13 = runCatching { PosOfflineSecureDatabaseR617A3.readSecureJson(app, "r617a13_last_production_import_result") }.getOrNull()

        // The same pair of reads for the next production step. Both feed the advanced product and
        // discount block.
        val productionA14 = runCatching { PosOfflineSecureDatabaseR617A3.readSecureJson(app, "r617a14_last_production_status") }.getOrNull()
        val productionImportA14 = runCatching { PosOfflineSecureDatabaseR617A3.readSecureJson(app, "r617a14_last_production_import_result") }.getOrNull()
        // Last table order import result. Only its state, server order id and journal ack are
        // reported.
        val tableImportA15 = runCatching { PosOfflineSecureDatabaseR617A3.readSecureJson(app, "r617a15_last_table_import_result") }.getOrNull()

        // The ?: defaults below apply only when the whole stored object is null. When the object
        // exists but lacks a key, optString returns an empty string, and optInt, optLong,
        // optDouble and optBoolean return the fallback given in the call. So last_state is "" for
        // a stored result without a state, but NOT_RUN when nothing was stored. The snapshot calls
        // are not wrapped, so an exception from any of them propagates out of collectLocal.
        return JSONObject()
            .put("ok", true)
            .put("release", "LK24H_APP_ACTIVE_SESSION_FOREGROUND_RUNTIME_B43_R1_FIXED_R1")
            .put("contract_version", "LK24H_APP_HEALTH_CONTRACT_V1")
            .put("captured_at_ms", System.currentTimeMillis())
            .put("app", JSONObject()
                .put("package_name", app.packageName)
                .put("version_code", 689)
                .put("version_name", "689.0-driver-native-presence-r1")
                .put("installer_package", playCompatibility.installerPackage)
                .put("play_managed", playCompatibility.playManaged)
                .put("signing_sha256", playCompatibility.signingSha256)
                .put("android_version", Build.VERSION.RELEASE ?: "")
                .put("sdk_int", Build.VERSION.SDK_INT)
                .put("manufacturer", Build.MANUFACTURER ?: "")
                .put("model", Build.MODEL ?: ""))
            .put("identity", JSONObject()
                .put("device_id_present", deviceId.isNotBlank())
                .put("device_id_suffix", deviceId.takeLast(8))
                .put("account_id_present", userId > 0L)
                .put("account_id_suffix", userId.takeIf { it > 0L }?.toString().orEmpty().takeLast(6)))
            .put("permissions", permissions)
            .put("notifications", JSONObject()
                .put("enabled", notificationsEnabled)
                .put("full_screen_allowed", fullScreenAllowed(manager))
                .put("ringer_mode", ringer)
                .put("dnd_filter", filter)
                .put("runtime_release", "LK24H_APP_NOTIFICATION_VISIBILITY_RUNTIME_PROOF_R13_R1_FIXED_R1")
                .put("message_incoming_screen_enabled", prefs.getBoolean("app_mess_incoming_call_enabled", true))
                .put("system_alert_enabled", prefs.getBoolean("app_system_alert_enabled", true))
                .put("channels", channelReport))
            .put("realtime_readiness_r674", RealtimeReadinessOrchestratorR674.snapshot(app))
            .put("push", JSONObject()
                .put("token_present", token.isNotBlank())
                .put("registered_with_server", token.isNotBlank() && token == registeredToken)
                .put("token_fingerprint", shortHash(token)))
            .put("notification_inbox", collectNotificationInbox(app, userId))
            .put("background_tasks", runCatching { BackgroundTaskScheduler.statusJson(app) }.getOrElse {
                // Unlike the neighbouring snapshot calls, this one is wrapped. A throw becomes
                // ok=false with the exception message, or background_tasks_unavailable when the
                // message is null.
                JSONObject().put("ok", false).put("error", it.message ?: "background_tasks_unavailable")
            })
            .put("startup", StartupSmoothnessCoordinator.snapshot(app))
            .put("security_penetration_supply_chain_b47", SecurityPenetrationSupplyChainB47.snapshot(app))
            .put("secure_hybrid_bridge", JSONObject()
                .put("contract_version", "YOREN_SECURE_HYBRID_BRIDGE_CONTRACT_V1")
                .put("release", "LK24H_APP_YOREN_FULL_DOMAIN_SOCIAL_LOGIN_DUAL_DISTRIBUTION_B48_R1")
                .put("root_host", "rootdomain.example")
                .put("exact_host_boundary", true)
                .put("lookalike_suffix_rejected", true)
                .put("privileged_navigation_https_only", true)
                .put("main_webview_file_access", false)
                .put("legacy_bridge_names_preserved", true))
            .put("reliable_notification_action", JSONObject()
                .put("contract_version", "LK24H_RELIABLE_NOTIFICATION_ACTION_CONTRACT_V1")
                .put("release", "LK24H_APP_RELIABLE_NOTIFICATION_ACTION_ENGINE_B9_R1_FIXED_R1")
                .put("persistent_delivery_dedupe", true)
                .put("dedupe_survives_process_restart", true)
                .put("driver_offer_idempotency_key", true)
                .put("driver_offer_server_receipt", true)
                .put("bounded_network_attempts", 2)
                .put("business_authority", "server"))
            .put("local_first_order_driver_sync", JSONObject()
                .put("contract_version", "LK24H_LOCAL_FIRST_ORDER_DRIVER_SYNC_CONTRACT_V1")
                .put("release", "LK24H_APP_LOCAL_FIRST_ORDER_DRIVER_SYNC_B10_R1_FIXED_R1")
                .put("local_snapshot_first", true)
                .put("stable_updated_cursor", true)
                .put("server_delta_read_only", true)
                .put("native_archive_apply_verified", true)
                .put("database_migration", false)
                .put("server_delete_allowed", false))
            .put("backend_hot_path", JSONObject()
                .put("contract_version", "LK24H_BACKEND_HOT_PATH_CONTRACT_V1")
                .put("release", "LK24H_APP_BACKEND_HOT_PATH_OPTIMIZATION_B12_R1_FIXED_R1")
                .put("strict_push_http", true)
                .put("known_hot_path_metadata_queries", false)
                .put("server_exception_content_allowed", false)
                .put("database_migration", false)
                .put("business_mutation", false))
            .put("production_observability", ProductionObservabilityJournal.snapshot(app))
            .put("offline_action_queue", OfflineActionQueueStore.snapshot(app))
            .put("ui_motion_performance", JSONObject()
                .put("contract_version", "LK24H_UI_MOTION_PERFORMANCE_CONTRACT_V1")
                .put("release", "LK24H_APP_UI_MOTION_PERCEIVED_PERFORMANCE_B15_R1_FIXED_R1")
                .put("animations_enabled", UiMotionPerformance.animationsEnabled(app))
                .put("reduced_motion", UiMotionPerformance.reducedMotion(app))
                .put("skeleton_loading", true)
                .put("bounded_content_reveal_ms", 180L)
                .put("business_mutation", false)
                .put("database_migration", false))
            .put("multi_device_state", MultiDeviceStateStore.snapshot(app).put("identity", CanonicalDeviceIdentity.snapshot(app)))
            .put("media_map_image_performance", BoundedImageLoader.snapshot()
                .put("web_lazy_decode_hints", true)
                .put("map_preview_network_requests", 0)
                .put("live_sheet_cache_mode", "LOAD_DEFAULT")
                .put("database_migration", false)
                .put("server_delete_allowed", false))
            .put("multi_device_event_coordination_r615", EventCoordinationStoreR615.snapshot(app))
            .put("server_action_authority_r615_a2", EventActionAuthorityStoreR615A2.snapshot(app))
            .put("immediate_terminal_signal_r615_a3", ImmediateTerminalSignalStoreR615A3.snapshot(app))
            .put("terminal_signal_ack_r615_a4", TerminalSignalAckStoreR615A4.snapshot(app))
            .put("terminal_delivery_certification_r615_a5", TerminalDeliveryCertificationStoreR615A5.snapshot(app))
            .put("device_routing_canary_readiness_r616_a1", DeviceRoutingCanaryReadinessStoreR616A1.snapshot(app))
            .put("pos_offline_foundation_r617_a1", PosOfflineFoundationStoreR617A1.snapshot(app))
            .put("pos_offline_device_lease_r617_a2", PosOfflineShadowStoreR617A2.snapshot(app))
            .put("pos_offline_security_r617_a3", JSONObject()
                .put("secure_database", PosOfflineSecureDatabaseR617A3.snapshot(app))
                .put("clock_guard", PosOfflineClockGuardR617A3.snapshot(app)))
            .put("pos_offline_read_only_snapshot_r617_a4", PosOfflineSnapshotStoreR617A4.snapshot(app))
            .put("pos_offline_local_order_journal_r617_a5", JSONObject()
                .put("snapshot", PosOfflineSnapshotStoreR617A5.snapshot(app))
                .put("journal", PosOfflineOrderJournalR617A5.snapshot(app)))
            .put("pos_offline_import_shadow_r617_a6", JSONObject()
                .put("release", "YOREN_POS_OFFLINE_IMPORT_IDEMPOTENCY_SHADOW_R617_A6")
                .put("safe_shadow_state", PosOfflineImportShadowContractR617A6.safeShadowState())
                .put("last_state", importShadowA6?.optString("state") ?: "NOT_RUN")
                .put("would_accept_count", importShadowA6?.optInt("would_accept_count", 0) ?: 0)
                .put("would_reject_count", importShadowA6?.optInt("would_reject_count", 0) ?: 0)
                .put("duplicate_count", importShadowA6?.optInt("duplicate_count", 0) ?: 0)
                .put("production_order_write", false)
                .put("order_items_write", false)
                .put("payment_write", false)
                .put("inventory_commit", false)
                .put("journal_status_mutated", false)
                .put("kill_switch_enabled", true))
            .put("pos_offline_import_canary_r617_a7", JSONObject()
                .put("release", "YOREN_POS_OFFLINE_CONTROLLED_PRODUCTION_IMPORT_CANARY_R617_A7")
                .put("safe_client_state", PosOfflineImportCanaryContractR617A7.safeClientState())
                .put("server_canary_default_off", true)
                .put("max_orders_per_batch", 1)
                .put("prior_a6_shadow_accept_required", true)
                .put("signed_server_receipt_required", true)
                .put("journal_ack_only_after_receipt", true)
                .put("payment_offline", false)
                .put("table_order_import", false)
                .put("last_state", importCanaryA7?.optString("state") ?: "NOT_RUN")
                .put("last_server_order_id", importCanaryA7?.optLong("server_order_id", 0L) ?: 0L)
                .put("last_journal_ack", importCanaryA7?.optString("journal_ack") ?: "NONE"))
            .put("pos_offline_reconciliation_r617_a8", JSONObject()
                .put("release", "YOREN_POS_OFFLINE_POST_IMPORT_RECONCILIATION_RECOVERY_R617_A8")
                .put("safe_client_state", PosOfflineReconciliationContractR617A8.safeClientState())
                .put("durable_core_recovery", true)
                .put("technical_evidence_may_be_purged", true)
                .put("signed_recovery_receipt_required", true)
                .put("canary_auto_abort_on_invariant", true)
                .put("production_business_write", false)
                .put("payment_offline", false)
                .put("last_state", reconciliationA8?.optString("state") ?: "NOT_RUN")
                .put("last_server_order_id", reconciliationA8?.optLong("server_order_id", 0L) ?: 0L)
                .put("last_reconciliation_id", reconciliationA8?.optString("reconciliation_id") ?: "")
                .put("last_inventory_state", reconciliationA8?.optString("inventory_state") ?: "UNKNOWN")
                .put("last_source_receipt_state", reconciliationA8?.optString("source_receipt_state") ?: "UNKNOWN")
                .put("last_journal_ack", reconciliationA8?.optString("journal_ack") ?: "NONE")
                .put("canary_auto_aborted", reconciliationA8?.optBoolean("canary_auto_aborted", false) ?: false))
            .put("pos_offline_certification_r617_a9", JSONObject()
                .put("release", "YOREN_POS_OFFLINE_REAL_CANARY_CERTIFICATION_PROMOTION_GATE_R617_A9")
                .put("safe_client_state", PosOfflineCertificationContractR617A9.safeClientState())
                .put("production_business_write", false)
                .put("promotion_auto", false)
                .put("payment_offline", false)
                .put("table_order_import", false)
                .put("live_order_import", false)
                .put("last_state", certificationA9?.optString("state") ?: "NOT_RUN")
                .put("promotion_eligible", certificationA9?.optBoolean("promotion_eligible", false) ?: false)
                .put("last_certification_id", certificationA9?.optString("certification_id") ?: "")
                .put("last_server_order_id", certificationA9?.optLong("server_order_id", 0L) ?: 0L)
                .put("last_inventory_state", certificationA9?.optString("inventory_state") ?: "UNKNOWN")
                .put("real_canary_order_count", certificationA9?.optInt("real_canary_order_count", 0) ?: 0)
                .put("idempotent_replay_probe_count", certificationA9?.optInt("idempotent_replay_probe_count", 0) ?: 0)
                .put("canary_auto_aborted", certificationA9?.optBoolean("canary_auto_aborted", false) ?: false))
            .put("pos_offline_soak_r617_a10", JSONObject()
                .put("release", "YOREN_POS_OFFLINE_MULTI_ORDER_SOAK_PROMOTION_CONTROLLER_R617_A10")
                .put("safe_client_state", PosOfflineSoakContractR617A10.safeClientState())
                .put("production_business_write", false)
                .put("promotion_auto", false)
                .put("payment_offline", false)
                .put("table_order_import", false)
                .put("live_order_import", false)
                .put("pending_events", soakQueueA10.optInt("pending_events", 0))
                .put("last_state", soakA10?.optString("state") ?: "NOT_RUN")
                .put("promotion_review_eligible", soakA10?.optBoolean("promotion_review_eligible", false) ?: false)
                .put("current_level", soakA10?.optString("current_level") ?: "LEVEL_1_SINGLE_DEVICE")
                .put("recommended_level", soakA10?.optString("recommended_level") ?: "")
                .put("orders", soakA10?.optInt("orders", 0) ?: 0)
                .put("sessions", soakA10?.optInt("sessions", 0) ?: 0)
                .put("reconnects", soakA10?.optInt("reconnects", 0) ?: 0)
                .put("reboots", soakA10?.optInt("reboots", 0) ?: 0)
                .put("recovery_receipts", soakA10?.optInt("recovery_receipts", 0) ?: 0)
                .put("retry_probes", soakA10?.optInt("retry_probes", 0) ?: 0)
                .put("duplicate_count", soakA10?.optInt("duplicate_count", -1) ?: -1)
                .put("invariant_count", soakA10?.optInt("invariant_count", -1) ?: -1)
                .put("error_rate_bps", soakA10?.optInt("error_rate_bps", -1) ?: -1)
                .put("unresolved_attempts", soakA10?.optInt("unresolved_attempts", -1) ?: -1)
                .put("local_ack_failures", soakA10?.optInt("local_ack_failures", -1) ?: -1)
                .put("evidence_overflow_count", soakA10?.optInt("evidence_overflow_count", -1) ?: -1)
                .put("certification_replay_probes", soakA10?.optInt("certification_replay_probes", 0) ?: 0)
                .put("auto_abort_triggered", soakA10?.optBoolean("auto_abort_triggered", false) ?: false))
            .put("pos_offline_promotion_r617_a11", JSONObject()
                .put("release", "YOREN_POS_OFFLINE_BOUNDED_PROMOTION_ACTUATOR_R617_A11")
                .put("safe_client_state", PosOfflinePromotionContractR617A11.safeClientState())
                .put("admin_actuation_exposed_in_pos_app", false)
                .put("two_phase_admin_approval_required", true)
                .put("fresh_a10_pass_required", true)
                .put("promotion_auto", false)
                .put("payment_offline", false)
                .put("table_order_import", false)
                .put("live_order_import", false)
                .put("last_state", promotionA11?.optString("state") ?: "NOT_CHECKED")
                .put("cryptographically_verified", promotionA11?.optBoolean("cryptographically_verified", false) ?: false)
                .put("scope", promotionA11?.optString("scope") ?: "NONE")
                .put("grant_id", promotionA11?.optString("grant_id") ?: "")
                .put("expires_at_utc", promotionA11?.optString("expires_at_utc") ?: "")
                .put("daily_order_limit", promotionA11?.optInt("daily_order_limit", 0) ?: 0)
                .put("max_order_total", promotionA11?.optDouble("max_order_total", 0.0) ?: 0.0)
                .put("canary_import_effective", promotionA11?.optBoolean("canary_import_effective", false) ?: false))
            .put("pos_offline_rollout_r617_a12", JSONObject()
                .put("release", "YOREN_POS_OFFLINE_CONTROLLED_MULTI_DEVICE_MULTI_STORE_ROLLOUT_R617_A12")
                .put("safe_client_state", PosOfflineRolloutContractR617A12.safeClientState())
                .put("admin_rollout_exposed_in_pos_app", false)
                .put("two_phase_admin_approval_required", true)
                .put("per_device_a10_pass_required", true)
                .put("no_skip_progression_required", true)
                .put("store_level_abort_required", true)
                .put("promotion_auto", false)
                .put("payment_offline", false)
                .put("table_order_import", false)
                .put("live_order_import", false)
                .put("last_state", rolloutA12?.optString("state") ?: "NOT_CHECKED")
                .put("cryptographically_verified", rolloutA12?.optBoolean("cryptographically_verified", false) ?: false)
                .put("rollout_id", rolloutA12?.optString("rollout_id") ?: "")
                .put("level", rolloutA12?.optString("level") ?: "")
                .put("member_state", rolloutA12?.optString("member_state") ?: "")
                .put("store_state", rolloutA12?.optString("store_state") ?: "")
                .put("expires_at_utc", rolloutA12?.optString("expires_at_utc") ?: "")
                .put("daily_order_limit", rolloutA12?.optInt("daily_order_limit", 0) ?: 0)
                .put("max_order_total", rolloutA12?.optDouble("max_order_total", 0.0) ?: 0.0)
                .put("canary_import_effective", rolloutA12?.optBoolean("canary_import_effective", false) ?: false))

            .put("pos_offline_production_core_r617_a13", JSONObject()
                .put("release", "YOREN_POS_OFFLINE_CORE_PRODUCTION_ACTIVATION_R617_A13")
                .put("safe_client_state", PosOfflineProductionContractR617A13.safeClientState())
                .put("admin_activation_exposed_in_pos_app", false)
                .put("a12_completion_required", true)
                .put("two_phase_admin_approval_required", true)
                .put("max_offline_hours", 120)
                .put("simple_products_only", true)
                .put("payment_offline", false)
                .put("table_order_import", false)
                .put("live_order_import", false)
                .put("production_auto", false)
                .put("last_status", productionA13?.optString("state") ?: "NOT_CHECKED")
                .put("cryptographically_verified", productionA13?.optBoolean("cryptographically_verified", false) ?: false)
                .put("enrollment_id", productionA13?.optString("enrollment_id") ?: "")
                .put("source_rollout_level", productionA13?.optString("source_rollout_level") ?: "")
                .put("production_import_effective", productionA13?.optBoolean("production_import_effective", false) ?: false)
                .put("daily_order_limit", productionA13?.optInt("daily_order_limit", 0) ?: 0)
                .put("max_order_total", productionA13?.optDouble("max_order_total", 0.0) ?: 0.0)
                .put("last_import_state", productionImportA13?.optString("state") ?: "NOT_RUN")
                .put("last_server_order_id", productionImportA13?.optLong("server_order_id", 0L) ?: 0L)
                .put("last_journal_ack", productionImportA13?.optString("journal_ack") ?: "NONE"))
            .put("pos_offline_advanced_product_discount_r617_a14", JSONObject()
                .put("release", "YOREN_POS_OFFLINE_ADVANCED_PRODUCT_DISCOUNT_PARITY_R617_A14")
                .put("safe_client_state", PosOfflineProductionContractR617A14.safeClientState())
                .put("max_offline_hours", 120)
                .put("advanced_product_parity", true)
                .put("manual_discount_offline", true)
                .put("voucher_offline", false)
                .put("variant_stock_tracked_offline", false)
                .put("variant_stock_policy", "SAFE_DEFERRED_EXACT_COMMIT_UNAVAILABLE")
                .put("voucher_policy", "SAFE_DEFERRED_SERVER_REVALIDATION")
                .put("payment_offline", false)
                .put("table_order_import", false)
                .put("last_status", productionA14?.optString("state") ?: "NOT_CHECKED")
                .put("cryptographically_verified", productionA14?.optBoolean("cryptographically_verified", false) ?: false)
                .put("production_import_effective", productionA14?.optBoolean("production_import_effective", false) ?: false)
                .put("last_import_state", productionImportA14?.optString("state") ?: "NOT_RUN")
                .put("last_server_order_id", productionImportA14?.optLong("server_order_id", 0L) ?: 0L)
                .put("last_journal_ack", productionImportA14?.optString("journal_ack") ?: "NONE"))
            .put("pos_offline_table_order_r617_a15", JSONObject()
                .put("release", "YOREN_POS_OFFLINE_TABLE_ORDER_CONFLICT_RECONCILIATION_R617_A15")
                .put("safe_client_state", PosOfflineTableOrderContractR617A15.safeClientState())
                .put("max_offline_hours", 120)
                .put("conflict_policy", "SERVER_VERSION_AND_CART_HASH")
                .put("table_checkout_atomic", true)
                .put("payment_offline", false)
                .put("last_import_state", tableImportA15?.optString("state") ?: "NOT_RUN")
                .put("last_server_order_id", tableImportA15?.optLong("server_order_id", 0L) ?: 0L)
                .put("last_journal_ack", tableImportA15?.optString("journal_ack") ?: "NONE"))
            .put("pos_offline_final_certification_r617_a16", JSONObject()
                .put("release", "YOREN_POS_OFFLINE_FINAL_PRODUCTION_CERTIFICATION_CLOSURE_R617_A16_FIXED_R11")
                .put("safe_client_state", PosOfflineFinalCertificationContractR617A16.safeClientState())
                .put("max_offline_hours", 120)
                .put("production_auto", false)
                .put("payment_offline", false)
                .put("certificate_release_binding_required", true)
                .put("table_conflict_race_evidence_required", true)
                .put("causal_conflict_recovery_required", true)
                .put("transactional_causal_bind_required", true)
                .put("rollback_release_identity_restore_required", true)
                .put("rollback_restore_verification_required", true)
                .put("pristine_rollback_safe_required", true)
                .put("live_session_binding_required", true)
                .put("evidence_row_state_binding_required", true)
                .put("evidence_report_state_binding_required", true)
                .put("evidence_gate_set_binding_required", true)
                .put("certification_standard", "A16_FIXED_R11_VERIFIED_AUTO_ROLLBACK_V1"))
            .put("release_train", JSONObject()
                .put("contract_version", "LK24H_AUTOMATED_RELEASE_TRAIN_CONTRACT_V1")
                .put("release", "LK24H_APP_UNIFIED_NATIVE_DESIGN_SYSTEM_B44_R1_FIXED_R1")
                .put("gradle", "8.13")
                .put("compile_sdk", ReleaseTrainContract.COMPILE_SDK)
                .put("target_sdk", ReleaseTrainContract.TARGET_SDK)
                .put("signed_release_required", true)
                .put("r8_required", true)
                .put("apk_required", true)
                .put("aab_required", true)
                .put("upgrade_regression_required", true)
                .put("business_mutation", false)
                .put("database_migration", false))
            .put("release_rollout_compatibility", ReleaseRolloutGuard.snapshot(app))
            .put("runtime_continuity", RuntimeContinuityGuard.snapshot(app))
            .put("device_storage_quota", DeviceStorageQuotaGuard.snapshot(app))
            .put("adaptive_background_network", AdaptiveBackgroundNetworkDiagnostics.snapshot(app))
            .put("webview_renderer_recovery", WebViewRendererRecovery.snapshot(app))
            .put("secure_transport_external_navigation", JSONObject()
                .put("contract_version", "LK24H_SECURE_TRANSPORT_EXTERNAL_NAVIGATION_CONTRACT_V1")
                .put("release", "LK24H_APP_SECURE_TRANSPORT_EXTERNAL_NAVIGATION_B25_R1_FIXED_R1")
                .put("cleartext_traffic_allowed", false)
                .put("external_http_navigation_allowed", false)
                .put("https_downgrade_redirect_allowed", false)
                .put("certificate_pinning_enabled", false)
                .put("business_mutation", false))
            .put("secure_file_transfer", SecureFileTransferPolicy.snapshot(app))
            .put("notification_privacy", NotificationPrivacyPolicy.snapshot(app))
            .put("notification_ux_r612", NotificationUxPolicyR612.snapshot())
            .put("incoming_diagnostics_r678", IncomingDiagnosticsStoreR678.snapshot(app))
            .put("incoming_delivery_evidence_r679", IncomingDeliveryEvidenceR679.snapshot(app))
            .put("incoming_recovery_r679", IncomingRecoveryStoreR679.snapshot(app))
            .put("yoren_sound_engine_r613_a2", YorenSoundEngineR613A2.snapshot(app))
            .put("device_notification_profile_r613", DeviceNotificationProfileStoreR613.snapshot(app).put("decision_metrics", DeviceNotificationDecisionMetricsR613.snapshot(app)))
            .put("sensitive_surface_privacy", SensitiveSurfacePrivacyPolicy.snapshot(app))
            .put("exported_entry_intent_integrity", InternalIntentIntegrityB29.snapshot(app))
            .put("pending_intent_action_integrity", PendingIntentActionIntegrityB30.snapshot())
            .put("fileprovider_uri_grant_boundary", FileProviderUriGrantBoundaryB31.snapshot(app))
            .put("backup_device_transfer_isolation", BackupDeviceTransferIsolationB32.snapshot())
            .put("sensitive_local_secrets_at_rest", SensitiveLocalSecretStoreB33.snapshot(app))
            .put("auth_session_handoff_logout", AuthSessionHandoffB34.snapshot())
            .put("one_time_login_token_integrity", OneTimeLoginTokenIntegrityB35.snapshot())
            .put("authenticated_logout_session_teardown", AuthenticatedLogoutSessionTeardownB36.snapshot())
            .put("post_body_login_handoff", PostBodyLoginHandoffB37.snapshot())
            .put("webview_popup_navigation_isolation", WebViewPopupNavigationIsolationB38.snapshot())
            .put("webview_permission_origin_binding", WebViewPermissionOriginBindingB39.snapshot())
            .put("notification_reliability_v2", JSONObject()
                .put("contract_version", "LK24H_NOTIFICATION_RELIABILITY_V2_CONTRACT_V1")
                .put("release", "LK24H_APP_NOTIFICATION_RELIABILITY_V2_B41_R1_FIXED_R1")
                .put("version", "v20260721_app_notification_reliability_v2_b41_r1_fixed_r1_locked")
                .put("expected_version_code", 583)
                .put("receipts", NotificationReceiptStoreB41.snapshot(app)))
            .put("native_driver_order_detail_completion", JSONObject()
                .put("contract_version", "LK24H_NATIVE_DRIVER_ORDER_DETAIL_COMPLETION_CONTRACT_V1")
                .put("release", "LK24H_APP_NATIVE_DRIVER_ORDER_DETAIL_COMPLETION_B42_R1_FIXED_R1")
                .put("version", "v20260721_app_native_driver_order_detail_completion_b42_r1_fixed_r1_locked")
                .put("expected_version_code", NativeDriverOrderDetailCompletionB42.VERSION_CODE)
                .put("route_preview", true)
                .put("pickup_eta_fallback", true)
                .put("offer_taken_resolution", true)
                .put("order_financial_mismatch_guard", true)
                .put("business_mutation", false))
            .put("active_session_foreground_runtime", ActiveSessionForegroundStoreB43.snapshot(app))

            .put("unified_native_design_system", UnifiedNativeDesignSystemContractB44.snapshot())
            .put("source_modularization_apk_size", SourceModularizationApkSizeContractB45.snapshot())
            .put("production_performance_stability", ProductionPerformanceStabilityContractB46.snapshot(app))
            .put("runtime_performance_r614_a4", RuntimePerformanceTelemetryR614A4.snapshot(app))
            .put("performance_certification_r614_a5", PerformanceCertificationStoreR614A5.snapshot(app))
            .put("runtime_acceptance_device_integration", JSONObject()
                .put("contract_version", "LK24H_RUNTIME_ACCEPTANCE_DEVICE_INTEGRATION_CONTRACT_V1")
                .put("release", "LK24H_APP_RUNTIME_ACCEPTANCE_DEVICE_INTEGRATION_B40_R1_FIXED_R1")
                .put("version", "v20260721_app_runtime_acceptance_device_integration_b40_r1_fixed_r1_locked")
                .put("expected_version_code", RuntimeAcceptanceContractB40.EXPECTED_VERSION_CODE)
                .put("manual", RuntimeAcceptanceStoreB40.snapshot(app)))
            .put("specialized_webview_trust_boundary", JSONObject()
                .put("contract_version", "LK24H_SPECIALIZED_WEBVIEW_TRUST_BOUNDARY_CONTRACT_V1")
                .put("release", "LK24H_APP_SPECIALIZED_WEBVIEW_TRUST_BOUNDARY_B24_R1_FIXED_R1")
                .put("call_permission_origin_bound", true)
                .put("unknown_permission_resource_allowed", false)
                .put("third_party_cookies_allowed", false)
                .put("mixed_content_allowed", false)
                .put("file_access_allowed", false)
                .put("business_action_replay", false)
                .put("database_migration", false))
            .put("network", networkState(app))
            .put("storage", storage)
            .put("native_archive", nativeArchive)
            .put("local_ready", localReady)
            .put("retention_eligible", false)
            .put("server_delete_allowed", false)
    }

    /**
     * Reports a permission as NOT_REQUIRED, GRANTED or DENIED. autoGranted short-circuits before
     * any check, so the caller decides from the SDK level whether the permission applies at all.
     * Otherwise the answer comes from checkSelfPermission, where any result other than
     * PERMISSION_GRANTED counts as DENIED.
     */
    private fun permission(context: Context, name: String, autoGranted: Boolean = false): String {
        if (autoGranted) return "NOT_REQUIRED"
        return if (ContextCompat.checkSelfPermission(context, name) == PackageManager.PERMISSION_GRANTED) {
            "GRANTED"
        } else {
            "DENIED"
        }
    }

    /**
     * Below API 34 the method answers true without asking, because canUseFullScreenIntent only
     * exists from API 34. From 34 on, a null manager or a thrown exception both give false.
     */
    private fun fullScreenAllowed(nm: NotificationManager?): Boolean {
        if (Build.VERSION.SDK_INT < 34) return true
        return runCatching { nm?.canUseFullScreenIntent() == true }.getOrDefault(false)
    }

    /**
     * Builds one row per channel id with existence, enabled state, importance, sound and
     * vibration. On API 26 and later, a channel that was never created, or a lookup that throws,
     * comes back null. That channel is reported as exists=false, enabled=false and importance -1.
     */
    private fun collectChannels(nm: NotificationManager?): JSONArray {
        val out = JSONArray()
        channelIds.forEach { id ->
            val row = JSONObject().put("id", id)
            // Notification channels exist only from API 26, so older devices take the else branch.
            if (Build.VERSION.SDK_INT >= 26) {
                val channel = runCatching { nm?.getNotificationChannel(id) }.getOrNull()
                // A channel counts as enabled when it exists and its importance is not
                // IMPORTANCE_NONE, the importance a user-blocked channel carries.
                row.put("exists", channel != null)
                    .put("enabled", channel != null && channel.importance != NotificationManager.IMPORTANCE_NONE)
                    .put("importance", channel?.importance ?: -1)
                    .put("sound_configured", channel?.sound != null)
                    .put("vibration_enabled", channel?.shouldVibrate() == true)
            } else {
                // Pre-26 rows report the channel as existing and enabled, use -1 for importance,
                // and carry no sound_configured or vibration_enabled keys. Readers should not
                // expect those two keys on every row.
                row.put("exists", true).put("enabled", true).put("importance", -1)
            }
            out.put(row)
        }
        return out
    }

    /**
     * Describes the active network. connected means it has the internet capability, validated
     * means the system has confirmed that internet access works, and transport names the first
     * matching transport.
     */
    private fun networkState(context: Context): JSONObject {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // Both the manager lookup and the capability read may fail. With no manager, no active
        // network or a thrown exception, caps is null: connected and validated are false and
        // transport is UNKNOWN.
        val caps = runCatching { cm?.getNetworkCapabilities(cm.activeNetwork) }.getOrNull()
        val connected = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        val validated = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
        // When a network carries several transports, the first match in this order wins. So VPN is
        // reported only when none of WIFI, CELLULAR or ETHERNET is set on the same capabilities.
        val transport = when {
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> "WIFI"
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> "CELLULAR"
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> "ETHERNET"
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true -> "VPN"
            else -> "UNKNOWN"
        }
        return JSONObject()
            .put("connected", connected)
            .put("validated", validated)
            .put("transport", transport)
    }

    /**
     * Summarises the inbox for the account id, passed through unchanged, so 0 is queried when no
     * account is stored. Any exception, from getting the store or from summary, becomes
     * db_open=false with the exception message, or notification_inbox_unavailable when there is
     * none.
     */
    private fun collectNotificationInbox(context: Context, userId: Long): JSONObject {
        return runCatching {
            val summary = NotificationInboxStore.get(context).summary(userId)
            JSONObject()
                .put("db_open", true)
                .put("contract_version", "LK24H_NOTIFICATION_INBOX_CONTRACT_V1")
                .put("account_id", userId)
                .put("total", summary.total)
                .put("unread", summary.unread)
                .put("actionable", summary.actionable)
                .put("expired", summary.expired)
        }.getOrElse {
            JSONObject().put("db_open", false).put("error", it.message ?: "notification_inbox_unavailable")
        }
    }

    /**
     * Reports filesystem space for the volume holding filesDir, plus bounded scan results for the
     * files and cache directories.
     */
    private fun collectStorage(context: Context): JSONObject {
        // StatFs describes the whole volume that holds filesDir, not only this app's share of it.
        val stat = StatFs(context.filesDir.absolutePath)
        // Both figures are clamped to 0 before the storage state thresholds are applied.
        val free = stat.availableBytes.coerceAtLeast(0L)
        val total = stat.totalBytes.coerceAtLeast(0L)
        // Each scan stops after 5000 entries, or at directory depth 24, and reports that through
        // its truncated flag. When truncated is true, the byte count is a lower bound.
        val appFiles = safeSizeBounded(context.filesDir)
        val cache = safeSizeBounded(context.cacheDir)
        // state depends only on free bytes. Below 64 MiB (67,108,864 bytes) is CRITICAL, below 256
        // MiB is LOW, and anything else is OK. So 100 MiB free gives LOW and 300 MiB gives OK.
        return JSONObject()
            .put("free_bytes", free)
            .put("total_bytes", total)
            .put("app_files_bytes", appFiles.bytes)
            .put("app_files_entries_scanned", appFiles.entries)
            .put("app_files_scan_truncated", appFiles.truncated)
            .put("cache_bytes", cache.bytes)
            .put("cache_entries_scanned", cache.entries)
            .put("cache_scan_truncated", cache.truncated)
            .put("external_storage_state", Environment.getExternalStorageState())
            .put("state", if (free < 64L * 1024L * 1024L) "CRITICAL" else if (free < 256L * 1024L * 1024L) "LOW" else "OK")
    }

    /**
     * Opens the local archive store and counts native archive tables plus this account's and
     * device's live, corrupt and unresolved-recovery records, then adds the latest readiness
     * result. The record counts and readiness need both ids non-blank; with either blank they stay
     * 0 and readiness is NOT_CHECKED. Any thrown failure, such as a missing table, gives
     * db_open=false with the message.
     */
    private fun collectNativeArchive(context: Context, userId: String, deviceId: String): JSONObject {
        return runCatching {
            // use closes the store once the JSON is built, and also when a query throws inside the
            // block.
            OfflineBridgeStore(context).use { store ->
                val db = store.readableDatabase
                // Runs a single-value COUNT query and closes its cursor. A query that returns no
                // row gives 0.
                fun count(sql: String, args: Array<String>): Int {
                    db.rawQuery(sql, args).use { cursor ->
                        return if (cursor.moveToFirst()) cursor.getInt(0) else 0
                    }
                }
                // Counts tables in sqlite_master whose names match the native_archive_ pattern.
                // This count runs even when the ids are blank.
                val nativeTables = count("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name LIKE 'native_archive_%'", emptyArray())
                val records = if (userId.isNotBlank() && deviceId.isNotBlank()) {
                    // Live records only: rows with local_deleted_at set are excluded.
                    count("SELECT COUNT(*) FROM native_archive_records WHERE account_id=? AND device_id=? AND local_deleted_at IS NULL", arrayOf(userId, deviceId))
                } else 0
                val corrupt = if (userId.isNotBlank() && deviceId.isNotBlank()) {
                    // Uses the same filters as record_count plus integrity_state CORRUPT, so it
                    // counts the corrupt subset of the live records.
                    count("SELECT COUNT(*) FROM native_archive_records WHERE account_id=? AND device_id=? AND local_deleted_at IS NULL AND integrity_state='CORRUPT'", arrayOf(userId, deviceId))
                } else 0
                val recovery = if (userId.isNotBlank() && deviceId.isNotBlank()) {
                    // Counts recovery index entries with no resolved_at, joined to records through
                    // record_key so only this account and device count. This join does not filter
                    // on local_deleted_at.
                    count("SELECT COUNT(*) FROM native_archive_recovery_index x JOIN native_archive_records r ON r.record_key=x.record_key WHERE r.account_id=? AND r.device_id=? AND x.resolved_at IS NULL", arrayOf(userId, deviceId))
                } else 0
                val readiness = if (userId.isNotBlank() && deviceId.isNotBlank()) {
                    // Reads the latest readiness result through the same open database handle. A
                    // null result becomes a NOT_CHECKED placeholder below.
                    NativeArchiveFinalReadiness(db).latest(userId, deviceId)
                } else null
                // db_version and schema_version are written as fixed numbers here, not read from
                // the database.
                JSONObject()
                    .put("db_open", true)
                    .put("db_version", 80)
                    .put("schema_version", 10)
                    .put("native_table_count", nativeTables)
                    .put("record_count", records)
                    .put("corrupt_count", corrupt)
                    .put("open_recovery_count", recovery)
                    .put("readiness", readiness ?: JSONObject().put("readiness_state", "NOT_CHECKED"))
                    .put("retention_eligible", false)
                    .put("server_delete_allowed", false)
            }
        }.getOrElse {
            JSONObject().put("db_open", false).put("error", it.message ?: "native_archive_unavailable")
        }
    }

    /**
     * Result of one bounded scan: bytes summed from files only, entries visited including the root
     * and directories, and whether the scan stopped early.
     */
    private data class SizeScan(val bytes: Long, val entries: Int, val truncated: Boolean)

    // Breadth-first size scan, capped by entry count and directory depth.
    private fun safeSizeBounded(root: File?, maxEntries: Int = 5000, maxDepth: Int = 24): SizeScan {
        /**
         * A null or missing root, or a non-positive entry cap, reports an empty scan that is not
         * truncated.
         */
        if (root == null || !root.exists() || maxEntries <= 0) return SizeScan(0L, 0, false)
        var total = 0L
        var entries = 0
        var truncated = false
        /**
         * Each queue item carries its depth, with the root at 0. First-in-first-out order means
         * shallow entries are counted before deeper ones when the cap is hit.
         */
        val queue = ArrayDeque<Pair<File, Int>>()
        queue.add(root to 0)
        while (queue.isNotEmpty()) {
            // The cap is checked before taking the next item, so at most maxEntries entries are
            // visited. With maxEntries 3 and a root holding four files, the scan counts the root
            // and two files, then stops with truncated=true.
            if (entries >= maxEntries) {
                truncated = true
                break
            }
            val (f, depth) = queue.removeFirst()
            // Every item taken from the queue counts as an entry, including directories and items
            // whose check throws.
            entries++
            try {
                when {
                    // The sum stays non-negative: a negative length adds nothing, and a total that
                    // overflows to a negative number is clamped to 0.
                    f.isFile -> total = (total + f.length().coerceAtLeast(0L)).coerceAtLeast(0L)
                    // Directories shallower than maxDepth enqueue their children one level deeper.
                    // listFiles returning null, for example on an unreadable directory, adds
                    // nothing.
                    f.isDirectory && depth < maxDepth -> f.listFiles()?.forEach { queue.addLast(it to depth + 1) }
                    // A directory at maxDepth is not opened and marks the scan truncated. Files at
                    // that depth are still counted.
                    f.isDirectory -> truncated = true
                }
            } catch (_: Throwable) {
            }
        }
        /**
         * Items left in the queue mean part of the tree was never visited, so the scan is marked
         * truncated.
         */
        if (queue.isNotEmpty()) truncated = true
        return SizeScan(total, entries, truncated)
    }

    /**
     * Short fingerprint of the push token: the SHA-256 digest of its UTF-8 bytes, keeping the
     * first 6 bytes as lowercase hex. A non-blank token gives 12 hex characters unless the digest
     * call fails; a blank token or a failure gives an empty string.
     */
    private fun shortHash(value: String): String {
        if (value.isBlank()) return ""
        return runCatching {
            val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
            // %02x formats a Byte as unsigned, so a byte of -1 prints as ff and each byte gives
            // exactly two characters.
            digest.take(6).joinToString("") { "%02x".format(it) }
        }.getOrDefault("")
    }
}
