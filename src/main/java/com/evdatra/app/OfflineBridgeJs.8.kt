package com.evdatra.app

import android.webkit.JavascriptInterface
import org.json.JSONObject

// This file shows part 8 of 31 of the OfflineBridgeJs class. This part holds the bridge
// endpoints for the stage 42 to 45 export, restore, integrity and observability records,
// plus the stage 46 admin review handoff. Members declared in other parts that this part uses:
//   private fun getStore(): OfflineBridgeStore
//   private fun nowIso(): String
//   private fun sha256(s: String): String
//   private fun stableDeviceId(): String
//   private fun httpGet(path: String): String
//   private fun httpPost(path: String, optionsJson: String?): String
class OfflineBridgeJs {
    companion object

    @JavascriptInterface
    fun listLongHorizonRetentionExportEvidenceV42(optionsJson: String?): String =
        httpGet("/api/offline/long_horizon_retention_export_status_v42.php")


    @JavascriptInterface
    fun recordUserDataExportRequestV42(optionsJson: String?): String {
        // Local recording is best-effort; the report is sent either way.
        try {
            // A null optionsJson parses as an empty object. Malformed JSON throws here and skips
            // only the local write; the server still receives the raw optionsJson unchanged.
            val o = JSONObject(optionsJson ?: "{}")
            // The fallback key hashes the re-serialised payload, so an identical payload sent
            // again without export_key gets the same key. The sha256 runs even when export_key is
            // present, because the default argument is evaluated first.
            val key = o.optString("export_key", "stage42_user_export_" + sha256(o.toString()))
            // optJSONArray returns null when export_manifest is missing or not an array. In that
            // case the whole payload is stored as the manifest. stableDeviceId() is called even
            // when device_id is supplied.
            getStore().putUserDataExportRequestV42(key, o.optString("evidence_key", ""), o.optString("requester_client_id", ""), o.optString("device_id", stableDeviceId()), o.optString("export_type", "LOCAL_USER_DATA_EXPORT_REQUEST"), o.optJSONArray("export_manifest")?.toString() ?: o.toString(), o.optString("export_hash", ""), nowIso())
        } catch (e: Throwable) {}
        return httpPost("/api/offline/user_data_export_request_report_v42.php", optionsJson)
    }


    @JavascriptInterface
    fun recordServerStorageDisabledVerificationV42(optionsJson: String?): String {
        // The local write runs before the post, so a row can exist even if the report call then
        // throws.
        try {
            val o = JSONObject(optionsJson ?: "{}")
            val key = o.optString("verification_key", "stage42_storage_disabled_" + sha256(o.toString()))
            getStore().putServerStorageDisabledVerificationV42(key, o.optString("evidence_key", ""), o.optString("module_scope", "OFFLINE_BUSINESS"), o.toString(), nowIso())
        } catch (e: Throwable) {}
        return httpPost("/api/offline/server_storage_disabled_verification_report_v42.php", optionsJson)
    }


    @JavascriptInterface
    fun reportLongHorizonRetentionExportEvidenceV42(optionsJson: String?): String =
        httpPost("/api/offline/long_horizon_retention_export_report_v42.php", optionsJson)


    @JavascriptInterface
    fun initDisasterRecoveryExportRestoreEvidenceV43(): String = getStore().stage43StatusJson().toString()


    @JavascriptInterface
    fun disasterRecoveryExportRestoreStatusV43(optionsJson: String?): String =
        httpGet("/api/offline/disaster_recovery_export_restore_status_v43.php")


    @JavascriptInterface
    fun createDisasterRecoveryExportRestoreEvidenceV43(optionsJson: String?): String {
        // The report is posted before anything is stored, so if httpPost throws, no local row is
        // written. A local write failure never changes the returned server response.
        val res = httpPost("/api/offline/disaster_recovery_export_restore_report_v43.php", optionsJson)
        try {
            val o = JSONObject(optionsJson ?: "{}")
            val key = o.optString("evidence_key", "stage43_dr_evidence_" + sha256(o.toString()))
            // Each manifest prefers a JSON array and falls back to its *_manifest_json string, or
            // "" when both are missing. The version defaults are stored only when the payload
            // omits those fields.
            getStore().putDisasterRecoveryExportRestoreEvidenceV43(key, o.optString("recovery_key", ""), o.optString("device_id", stableDeviceId()), o.optString("client_id", ""), o.optString("client_type", "APP_CLIENT"), o.optString("app_version", "689.0-driver-native-presence-r1"), o.optString("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1"), o.optJSONArray("export_manifest")?.toString() ?: o.optString("export_manifest_json", ""), o.optJSONArray("restore_manifest")?.toString() ?: o.optString("restore_manifest_json", ""), o.optString("export_hash", ""), o.optString("restore_hash", ""), o.toString(), nowIso())
        } catch (e: Throwable) {}
        return res
    }


    @JavascriptInterface
    fun listDisasterRecoveryExportRestoreEvidenceV43(optionsJson: String?): String =
        httpGet("/api/offline/disaster_recovery_export_restore_status_v43.php")


    @JavascriptInterface
    fun recordDisasterRecoveryRestoreDrillV43(optionsJson: String?): String {
        try {
            val o = JSONObject(optionsJson ?: "{}")
            val key = o.optString("drill_key", "stage43_restore_drill_" + sha256(o.toString()))
            getStore().putDisasterRecoveryRestoreDrillV43(key, o.optString("evidence_key", ""), o.optString("device_id", stableDeviceId()), o.optString("drill_type", "LOCAL_EXPORT_RESTORE_DRILL"), o.optString("source_snapshot_hash", ""), o.optString("restored_snapshot_hash", ""), o.toString(), nowIso())
        } catch (e: Throwable) {}
        return httpPost("/api/offline/disaster_recovery_restore_drill_report_v43.php", optionsJson)
    }


    @JavascriptInterface
    fun recordDataPortabilityManifestV43(optionsJson: String?): String {
        try {
            val o = JSONObject(optionsJson ?: "{}")
            val key = o.optString("manifest_key", "stage43_data_portability_" + sha256(o.toString()))
            getStore().putDataPortabilityManifestV43(key, o.optString("evidence_key", ""), o.optString("device_id", stableDeviceId()), o.optString("manifest_type", "LOCAL_DATA_PORTABILITY_MANIFEST"), o.optJSONArray("manifest")?.toString() ?: o.toString(), o.optString("manifest_hash", ""), nowIso())
        } catch (e: Throwable) {}
        return httpPost("/api/offline/data_portability_manifest_report_v43.php", optionsJson)
    }


    @JavascriptInterface
    fun reportDisasterRecoveryExportRestoreEvidenceV43(optionsJson: String?): String =
        httpPost("/api/offline/disaster_recovery_export_restore_report_v43.php", optionsJson)


    @JavascriptInterface
    fun initIntegritySelftestSchemaDriftAuditV44(): String = getStore().stage44StatusJson().toString()


    @JavascriptInterface
    fun integritySelftestSchemaDriftStatusV44(optionsJson: String?): String =
        httpGet("/api/offline/integrity_selftest_schema_drift_status_v44.php")


    @JavascriptInterface
    fun createIntegritySelftestSchemaDriftAuditV44(optionsJson: String?): String {
        // This posts to the same endpoint as reportIntegritySelftestSchemaDriftAuditV44; the only
        // difference is the local audit row written afterwards.
        val res = httpPost("/api/offline/integrity_selftest_schema_drift_report_v44.php", optionsJson)
        try {
            val o = JSONObject(optionsJson ?: "{}")
            val key = o.optString("audit_key", "stage44_integrity_audit_" + sha256(o.toString()))
            // optInt yields 0 for missing or non-numeric counts. Numeric strings such as "3" are
            // coerced to 3.
            getStore().putIntegritySelftestSchemaDriftAuditV44(key, o.optString("device_id", stableDeviceId()), o.optString("client_id", ""), o.optString("app_version", "689.0-driver-native-presence-r1"), o.optString("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1"), o.optString("app_schema_hash", ""), o.optString("system_sql_hash", ""), o.optString("bridge_method_hash", ""), o.optInt("local_table_count", 0), o.optInt("expected_table_count", 0), o.optInt("drift_count", 0), o.toString(), nowIso())
        } catch (e: Throwable) {}
        // Returns the server response captured before the local write, whatever happened to that
        // write.
        return res
    }


    @JavascriptInterface
    fun listIntegritySelftestSchemaDriftAuditsV44(optionsJson: String?): String =
        httpGet("/api/offline/integrity_selftest_schema_drift_status_v44.php")


    @JavascriptInterface
    fun recordIntegritySelftestSchemaDriftItemV44(optionsJson: String?): String {
        try {
            val o = JSONObject(optionsJson ?: "{}")
            val key = o.optString("item_key", "stage44_drift_item_" + sha256(o.toString()))
            // When the payload omits drift_status and severity, the item is recorded as
            // report-only with INFO severity.
            getStore().putIntegritySelftestSchemaDriftItemV44(key, o.optString("audit_key", ""), o.optString("item_scope", "LOCAL_SCHEMA"), o.optString("item_name", ""), o.optString("expected_state", ""), o.optString("actual_state", ""), o.optString("drift_status", "NO_RUNTIME_ACTION_REPORT_ONLY"), o.optString("severity", "INFO"), o.toString(), nowIso())
        } catch (e: Throwable) {}
        return httpPost("/api/offline/integrity_selftest_schema_drift_item_report_v44.php", optionsJson)
    }


    @JavascriptInterface
    fun recordBridgeMethodIntegrityV44(optionsJson: String?): String {
        try {
            val o = JSONObject(optionsJson ?: "{}")
            val key = o.optString("method_key", "stage44_bridge_method_" + sha256(o.toString()))
            getStore().putBridgeMethodIntegrityV44(key, o.optString("audit_key", ""), o.optString("method_name", ""), o.optString("bridge_scope", "OFFLINE_BRIDGE_JS"), o.optString("method_hash", ""), o.toString(), nowIso())
        } catch (e: Throwable) {}
        return httpPost("/api/offline/bridge_method_integrity_report_v44.php", optionsJson)
    }


    @JavascriptInterface
    fun reportIntegritySelftestSchemaDriftAuditV44(optionsJson: String?): String =
        httpPost("/api/offline/integrity_selftest_schema_drift_report_v44.php", optionsJson)


    @JavascriptInterface
    fun initObservabilitySnapshotAdminReviewPacketV45(): String = getStore().stage45StatusJson().toString()


    @JavascriptInterface
    fun observabilitySnapshotAdminReviewStatusV45(optionsJson: String?): String =
        httpGet("/api/offline/observability_snapshot_admin_review_status_v45.php")


    @JavascriptInterface
    fun createObservabilitySnapshotAdminReviewPacketV45(optionsJson: String?): String {
        val res = httpPost("/api/offline/observability_snapshot_admin_review_report_v45.php", optionsJson)
        try {
            val o = JSONObject(optionsJson ?: "{}")
            val key = o.optString("snapshot_key", "stage45_observability_" + sha256(o.toString()))
            // evidence_coverage_percent is stored as given. Nothing here clamps it to 0..100.
            getStore().putObservabilitySnapshotPacketV45(key, o.optString("device_id", stableDeviceId()), o.optString("client_id", ""), o.optString("app_version", "689.0-driver-native-presence-r1"), o.optString("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1"), o.optInt("evidence_coverage_percent", 0), o.optInt("warning_count", 0), o.optInt("fail_count", 0), o.toString(), nowIso())
        } catch (e: Throwable) {}
        return res
    }


    @JavascriptInterface
    fun listObservabilitySnapshotAdminReviewPacketsV45(optionsJson: String?): String =
        httpGet("/api/offline/observability_snapshot_admin_review_status_v45.php")


    @JavascriptInterface
    fun recordObservabilitySnapshotMetricV45(optionsJson: String?): String {
        try {
            val o = JSONObject(optionsJson ?: "{}")
            val key = o.optString("metric_key", "stage45_metric_" + sha256(o.toString()))
            // metric_value is kept as a string, so numeric metrics are stored as text.
            getStore().putObservabilitySnapshotMetricV45(key, o.optString("snapshot_key", ""), o.optString("metric_scope", "OFFLINE_BUSINESS"), o.optString("metric_name", ""), o.optString("metric_value", ""), o.optString("metric_status", "METRIC_LEDGER_ONLY"), o.toString(), nowIso())
        } catch (e: Throwable) {}
        return httpPost("/api/offline/observability_snapshot_metric_report_v45.php", optionsJson)
    }


    @JavascriptInterface
    fun recordAdminReviewPacketV45(optionsJson: String?): String {
        try {
            val o = JSONObject(optionsJson ?: "{}")
            val key = o.optString("review_key", "stage45_admin_review_" + sha256(o.toString()))
            // Without reviewer_scope, the packet is stored with the pending-review scope.
            getStore().putAdminReviewPacketV45(key, o.optString("snapshot_key", ""), o.optString("reviewer_scope", "ADMIN_REVIEW_PENDING"), o.optString("packet_hash", ""), o.toString(), nowIso())
        } catch (e: Throwable) {}
        return httpPost("/api/offline/admin_review_packet_report_v45.php", optionsJson)
    }


    @JavascriptInterface
    fun reportObservabilitySnapshotAdminReviewPacketV45(optionsJson: String?): String =
        httpPost("/api/offline/observability_snapshot_admin_review_report_v45.php", optionsJson)


    @JavascriptInterface
    fun initAdminReviewDecisionOwnerHandoffBlockerV46(): String = getStore().stage46StatusJson().toString()


    @JavascriptInterface
    fun adminReviewDecisionOwnerHandoffStatusV46(optionsJson: String?): String =
        httpGet("/api/offline/admin_review_decision_owner_handoff_status_v46.php")

}
