package com.evdatra.app

import android.webkit.JavascriptInterface
import org.json.JSONObject

// This file shows part 7 of 31 of the OfflineBridgeJs class. This part holds the JavaScript bridge
// entry points for the stage 38 to stage 42 readiness, authorization, activation and retention
// evidence calls. The init calls return a fixed locked-state JSON, the status and list calls fetch a
// report over HTTP, and the create and record calls post a report and also write a record to the local store.
// The members used here but declared in other parts:
//   private fun getStore(): OfflineBridgeStore
//   private fun nowIso(): String
//   private fun sha256(s: String): String
//   private fun stableDeviceId(): String
//   private fun httpGet(path: String): String
//   private fun httpPost(path: String, optionsJson: String?): String
class OfflineBridgeJs {
    companion object

    @JavascriptInterface
    fun createPreRealCanaryReadinessDossierV38(optionsJson: String?): String {
        // The post is sent before the options are parsed. The server therefore gets the raw text
        // even when it is null or not valid JSON, and its reply is returned whatever happens to
        // the local write below.
        val out = httpPost("/api/offline/pre_real_canary_readiness_report_v38.php", optionsJson)
        // The try covers both parsing and the store write. Because it catches Throwable, it also
        // swallows Errors, so nothing from either step reaches the JavaScript caller.
        try {
            // A null argument is treated as an empty object. Malformed text throws here, which
            // skips only the local record.
            val obj = JSONObject(optionsJson ?: "{}")
            // The fallback key hashes the re-serialized object, not the raw argument. Inputs that
            // differ only in whitespace get the same key, and every call with no fields shares one
            // key.
            val fallbackKey = "stage38_" + sha256(obj.toString())
            val dossierKey = obj.optString("dossier_key", fallbackKey)
            val reportKey = obj.optString("report_key", "")
            // optJSONArray returns null when the field is absent or is not an array, so a string
            // or number in this field is stored as "[]".
            val missingJson = obj.optJSONArray("missing_required_items")?.toString() ?: "[]"
            getStore().putPreRealCanaryReadinessDossierV38(
                dossierKey,
                reportKey,
                obj.optString("device_id", ""),
                obj.optString("client_type", "APP_CLIENT"),
                obj.optString("app_version", "689.0-driver-native-presence-r1"),
                obj.optString("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1"),
                obj.optString("readiness_status", "NO_GO_PENDING_EVIDENCE"),
                missingJson,
                obj.toString(),
                nowIso()
            )
        } catch (e: Throwable) {
            // Local dossier persistence failures are ignored; the server response is still returned.
        }
        return out
    }

    /**
     * The options are not sent. The same endpoint serves every caller no matter what it passes.
     */
    @JavascriptInterface
    fun listPreRealCanaryReadinessDossiersV38(optionsJson: String?): String =
        httpGet("/api/offline/pre_real_canary_readiness_status_v38.php")

    @JavascriptInterface
    fun recordOwnerApprovalBlockerV38(optionsJson: String?): String {
        // Unlike the create calls, this one tries the local record first. The post always follows,
        // even when parsing or the store write fails.
        try {
            val obj = JSONObject(optionsJson ?: "{}")
            // Without a blocker_key, identical options always produce the same key.
            val blockerKey = obj.optString("blocker_key", "stage38_blocker_" + sha256(obj.toString()))
            getStore().putOwnerApprovalBlockerV38(
                blockerKey,
                obj.optString("reason", "OWNER_GO_NOT_ISSUED"),
                obj.toString(),
                nowIso()
            )
        } catch (e: Throwable) {
            // Owner blocker record failures are ignored; the report is still posted.
        }
        // The raw argument is posted, not the parsed object, so a null or malformed argument is
        // forwarded as given.
        return httpPost("/api/offline/owner_approval_blocker_report_v38.php", optionsJson)
    }

    /**
     * This uses the same endpoint as the create call but writes no local record, so a report sent
     * this way is never stored on the device.
     */
    @JavascriptInterface
    fun reportPreRealCanaryReadinessDossierV38(optionsJson: String?): String =
        httpPost("/api/offline/pre_real_canary_readiness_report_v38.php", optionsJson)

    @JavascriptInterface
    fun initRealCanaryAuthorizationPreflightLockV39(): String =
        JSONObject().apply {
            put("ok", true)
            put("version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            put("stage", "39")
            put("runtime_state", "LOCKED/OFF")
            put("dry_run_only", true)
            put("report_only", true)
            put("actual_delete", false)
            put("server_delete_allowed", false)
            put("production_delete_allowed", false)
            put("real_canary_allowed", false)
            put("real_arm_token_issued", false)
            put("owner_go_for_execution", false)
            put("owner_approval_accepted", false)
            put("authorization_gate_status", "NO_GO_UNTIL_SIGNED_OWNER_PACKET_REAL_CANARY_PROJECT_OPENED")
        }.toString()

    @JavascriptInterface
    fun realCanaryAuthorizationPreflightStatusV39(optionsJson: String?): String =
        httpGet("/api/offline/real_canary_authorization_preflight_status_v39.php")

    @JavascriptInterface
    fun createRealCanaryAuthorizationPreflightLockV39(optionsJson: String?): String {
        // The ordering matches stage 38: post first, then a local write whose failure never
        // changes the returned reply.
        val out = httpPost("/api/offline/real_canary_authorization_preflight_report_v39.php", optionsJson)
        try {
            val obj = JSONObject(optionsJson ?: "{}")
            val fallbackKey = "stage39_lock_" + sha256(obj.toString())
            val lockKey = obj.optString("lock_key", fallbackKey)
            val reportKey = obj.optString("report_key", "")
            // Each array falls back to "[]" on its own, so a missing required list does not clear
            // the missing list, and the reverse holds too.
            val requiredJson = obj.optJSONArray("required_items")?.toString() ?: "[]"
            val missingJson = obj.optJSONArray("missing_required_items")?.toString() ?: "[]"
            getStore().putRealCanaryAuthorizationPreflightLockV39(
                lockKey,
                reportKey,
                obj.optString("device_id", ""),
                obj.optString("client_type", "APP_CLIENT"),
                obj.optString("app_version", "689.0-driver-native-presence-r1"),
                obj.optString("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1"),
                obj.optString("lock_status", "NO_GO_LOCKED"),
                obj.optString("authorization_status", "NOT_AUTHORIZED"),
                requiredJson,
                missingJson,
                obj.toString(),
                nowIso()
            )
        } catch (e: Throwable) {
            // Local preflight lock persistence failures are ignored; the server response is still returned.
        }
        return out
    }

    @JavascriptInterface
    fun listRealCanaryAuthorizationPreflightLocksV39(optionsJson: String?): String =
        httpGet("/api/offline/real_canary_authorization_preflight_status_v39.php")

    @JavascriptInterface
    fun recordRealCanaryAuthorizationAttemptBlockV39(optionsJson: String?): String {
        try {
            val obj = JSONObject(optionsJson ?: "{}")
            // lock_key defaults to empty, so an attempt block is tied to a lock only when the
            // caller names one.
            val attemptKey = obj.optString("attempt_key", "stage39_attempt_block_" + sha256(obj.toString()))
            getStore().putRealCanaryAuthorizationAttemptBlockV39(
                attemptKey,
                obj.optString("lock_key", ""),
                obj.optString("reason", "REAL_CANARY_AUTHORIZATION_NOT_GRANTED"),
                obj.toString(),
                nowIso()
            )
        } catch (e: Throwable) {
            // Attempt blocker record failures are ignored; the report is still posted.
        }
        // This post runs whether or not the attempt block above was stored.
        return httpPost("/api/offline/real_canary_authorization_attempt_block_report_v39.php", optionsJson)
    }

    @JavascriptInterface
    fun reportRealCanaryAuthorizationPreflightLockV39(optionsJson: String?): String =
        httpPost("/api/offline/real_canary_authorization_preflight_report_v39.php", optionsJson)

    @JavascriptInterface
    fun initProductionActivationImpossibilityProofV40(): String =
        JSONObject().apply {
            // Stage 40 adds release flags to the stage 39 set. All of them are fixed false, so
            // this call cannot report an allowed release.
            put("ok", true)
            put("version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            put("stage", "40")
            put("activation_status", "IMPOSSIBLE_UNTIL_EXTERNAL_EVIDENCE_AND_OWNER_PROJECT")
            put("release_freeze_status", "ACTIVE_NO_GO")
            put("runtime_state", "LOCKED/OFF")
            put("dry_run_only", true)
            put("report_only", true)
            put("actual_delete", false)
            put("server_delete_allowed", false)
            put("production_delete_allowed", false)
            put("real_canary_allowed", false)
            put("real_arm_token_issued", false)
            put("owner_go_for_execution", false)
            put("owner_approval_accepted", false)
            put("production_release_allowed", false)
            put("release_go_allowed", false)
        }.toString()

    @JavascriptInterface
    fun productionActivationImpossibilityStatusV40(optionsJson: String?): String =
        httpGet("/api/offline/production_activation_impossibility_status_v40.php")

    @JavascriptInterface
    fun createProductionActivationImpossibilityProofV40(optionsJson: String?): String {
        val out = httpPost("/api/offline/production_activation_impossibility_report_v40.php", optionsJson)
        try {
            val obj = JSONObject(optionsJson ?: "{}")
            // Without a proof_key, repeating the same options reuses one proof key.
            val fallbackKey = "stage40_activation_impossible_" + sha256(obj.toString())
            val proofKey = obj.optString("proof_key", fallbackKey)
            val reportKey = obj.optString("report_key", "")
            // impossibility_reasons and missing_required_items are stored as separate JSON array
            // strings, each "[]" when absent or not an array.
            val reasonsJson = obj.optJSONArray("impossibility_reasons")?.toString() ?: "[]"
            val missingJson = obj.optJSONArray("missing_required_items")?.toString() ?: "[]"
            getStore().putProductionActivationImpossibilityProofV40(
                proofKey,
                reportKey,
                obj.optString("device_id", ""),
                obj.optString("client_type", "APP_CLIENT"),
                obj.optString("app_version", "689.0-driver-native-presence-r1"),
                obj.optString("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1"),
                obj.optString("proof_status", "PRODUCTION_ACTIVATION_IMPOSSIBLE"),
                obj.optString("freeze_status", "RELEASE_FREEZE_ACTIVE"),
                reasonsJson,
                missingJson,
                obj.toString(),
                nowIso()
            )
        } catch (e: Throwable) {
            // Local proof persistence failures are ignored; the server response is still returned.
        }
        return out
    }

    @JavascriptInterface
    fun listProductionActivationImpossibilityProofsV40(optionsJson: String?): String =
        httpGet("/api/offline/production_activation_impossibility_status_v40.php")

    @JavascriptInterface
    fun recordReleaseFreezeV40(optionsJson: String?): String {
        try {
            val obj = JSONObject(optionsJson ?: "{}")
            // The freeze is linked to a proof only when proof_key is given, and otherwise the link
            // is an empty string.
            val freezeKey = obj.optString("freeze_key", "stage40_release_freeze_" + sha256(obj.toString()))
            getStore().putReleaseFreezeV40(
                freezeKey,
                obj.optString("proof_key", ""),
                obj.optString("reason", "PRODUCTION_ACTIVATION_IMPOSSIBILITY_PROOF_ACTIVE"),
                obj.toString(),
                nowIso()
            )
        } catch (e: Throwable) {
            // Release freeze record failures are ignored; the report is still posted.
        }
        // This post runs even when the freeze record above failed.
        return httpPost("/api/offline/release_freeze_report_v40.php", optionsJson)
    }

    @JavascriptInterface
    fun reportProductionActivationImpossibilityProofV40(optionsJson: String?): String =
        httpPost("/api/offline/production_activation_impossibility_report_v40.php", optionsJson)

    @JavascriptInterface
    fun initReleaseFreezeAuditV41(): String =
        JSONObject().apply {
            // The fields match stage 40 except for the activation status. The flags are again
            // fixed rather than read from the server.
            put("ok", true)
            put("version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            put("stage", "41")
            put("activation_status", "NOOP_IMMUTABLE_BLOCKED_BY_RELEASE_FREEZE_AUDIT")
            put("release_freeze_status", "ACTIVE_NO_GO")
            put("runtime_state", "LOCKED/OFF")
            put("dry_run_only", true)
            put("report_only", true)
            put("actual_delete", false)
            put("server_delete_allowed", false)
            put("production_delete_allowed", false)
            put("real_canary_allowed", false)
            put("real_arm_token_issued", false)
            put("owner_go_for_execution", false)
            put("owner_approval_accepted", false)
            put("production_release_allowed", false)
            put("release_go_allowed", false)
        }.toString()

    @JavascriptInterface
    fun releaseFreezeAuditStatusV41(optionsJson: String?): String =
        httpGet("/api/offline/release_freeze_audit_status_v41.php")

    @JavascriptInterface
    fun createReleaseFreezeAuditV41(optionsJson: String?): String {
        val out = httpPost("/api/offline/release_freeze_audit_report_v41.php", optionsJson)
        try {
            val obj = JSONObject(optionsJson ?: "{}")
            val fallbackKey = "stage41_release_freeze_audit_" + sha256(obj.toString())
            val auditKey = obj.optString("audit_key", fallbackKey)
            // Only no_go_reasons is kept as an array. This stage stores no missing-items list.
            val reasonsJson = obj.optJSONArray("no_go_reasons")?.toString() ?: "[]"
            getStore().putReleaseFreezeAuditV41(
                auditKey,
                obj.optString("report_key", ""),
                obj.optString("proof_key", ""),
                obj.optString("device_id", stableDeviceId()),
                obj.optString("client_type", "APP_CLIENT"),
                obj.optString("app_version", "689.0-driver-native-presence-r1"),
                obj.optString("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1"),
                reasonsJson,
                obj.toString(),
                nowIso()
            )
        } catch (e: Throwable) {
            // Local audit persistence failures are ignored; the server response is still returned.
        }
        return out
    }

    @JavascriptInterface
    fun listReleaseFreezeAuditsV41(optionsJson: String?): String =
        httpGet("/api/offline/release_freeze_audit_status_v41.php")

    @JavascriptInterface
    fun recordImmutableNoopActivationV41(optionsJson: String?): String {
        try {
            val obj = JSONObject(optionsJson ?: "{}")
            // Without a noop_key, identical attempts map to a single key.
            val noopKey = obj.optString("noop_key", "stage41_immutable_noop_" + sha256(obj.toString()))
            getStore().putImmutableNoopActivationV41(
                noopKey,
                obj.optString("audit_key", ""),
                obj.optString("attempted_action", "UNKNOWN_ACTIVATION_ATTEMPT"),
                obj.toString(),
                nowIso()
            )
        } catch (e: Throwable) {
            // NOOP activation record failures are ignored; the report is still posted.
        }
        // The report is posted after the local record attempt, whatever its outcome.
        return httpPost("/api/offline/immutable_noop_activation_report_v41.php", optionsJson)
    }

    @JavascriptInterface
    fun reportReleaseFreezeAuditV41(optionsJson: String?): String =
        httpPost("/api/offline/release_freeze_audit_report_v41.php", optionsJson)

    @JavascriptInterface
    fun initLongHorizonRetentionExportEvidenceV42(): String =
        JSONObject().apply {
            // This stage describes a local-only retention and export scope alongside the same
            // fixed false flags as the earlier stages.
            put("ok", true)
            put("version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            put("stage", "42")
            put("retention_scope", "APP_LOCAL_ONLY")
            put("export_scope", "USER_INITIATED_LOCAL_EXPORT_ONLY")
            put("server_storage_status", "SERVER_STORAGE_NOT_AUTHORIZED_BY_STAGE42")
            put("activation_status", "NO_GO_RELEASE_FREEZE_ACTIVE")
            put("runtime_state", "LOCKED/OFF")
            put("dry_run_only", true)
            put("report_only", true)
            put("actual_delete", false)
            put("server_delete_allowed", false)
            put("production_delete_allowed", false)
            put("real_canary_allowed", false)
            put("real_arm_token_issued", false)
            put("owner_go_for_execution", false)
            put("owner_approval_accepted", false)
            put("production_release_allowed", false)
            put("release_go_allowed", false)
        }.toString()

    @JavascriptInterface
    fun longHorizonRetentionExportEvidenceStatusV42(optionsJson: String?): String =
        httpGet("/api/offline/long_horizon_retention_export_status_v42.php")

    @JavascriptInterface
    fun createLongHorizonRetentionExportEvidenceV42(optionsJson: String?): String {
        // Post first, then the local write, as in the earlier create calls. The store call takes
        // no array fields here, so only the full serialized object keeps any lists the caller
        // sent.
        val out = httpPost("/api/offline/long_horizon_retention_export_report_v42.php", optionsJson)
        try {
            val obj = JSONObject(optionsJson ?: "{}")
            val fallbackKey = "stage42_retention_export_" + sha256(obj.toString())
            val evidenceKey = obj.optString("evidence_key", fallbackKey)
            getStore().putLongHorizonRetentionExportEvidenceV42(
                evidenceKey,
                obj.optString("report_key", ""),
                obj.optString("audit_key", ""),
                obj.optString("device_id", stableDeviceId()),
                obj.optString("client_type", "APP_CLIENT"),
                obj.optString("app_version", "689.0-driver-native-presence-r1"),
                obj.optString("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1"),
                obj.toString(),
                nowIso()
            )
        } catch (e: Throwable) {
            // Local retention/export evidence persistence failures are ignored; the server response is still returned.
        }
        return out
    }

}
