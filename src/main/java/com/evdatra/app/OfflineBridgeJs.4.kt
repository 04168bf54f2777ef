package com.evdatra.app

import android.webkit.JavascriptInterface
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

class OfflineBridgeJs {
    @JavascriptInterface
    fun appLocalManifest(optionsJson: String?): String = try {
        // Counts come from the local store before the post, and missing counts are reported as 0.
        val status = getStore().statusJson()
        // Caller options pass through to the server, but every key set below overwrites any caller
        // value of the same name. Malformed JSON or an empty string throws here and ends in the
        // error response.
        val manifest = JSONObject(optionsJson ?: "{}")
        manifest.put("client_type", "APP_CLIENT")
        manifest.put("device_id", stableDeviceId())
        manifest.put("app_version", "689.0-driver-native-presence-r1")
        manifest.put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
        manifest.put("local_db_name", "lk24h_offline_bridge_v22.db")
        manifest.put("local_db_version", "80")
        manifest.put("schema_version", "80")
        manifest.put("record_count", status.optInt("records", 0))
        manifest.put("receipt_count", status.optInt("receipts", 0))
        manifest.put("pending_receipt_count", status.optInt("receipts", 0))
        manifest.put("reported_at_device", nowIso())
        postJson("/api/offline/app_local_manifest_v6.php", manifest).toString()
    } catch (throwable: Exception) {
        JSONObject()
            .put("ok", false)
            .put("error", "app_local_manifest_failed")
            .put("message", throwable.message ?: "unknown")
            .put("dry_run_only", true)
            .put("actual_delete", false)
            .toString()
    }

    @JavascriptInterface
    fun exportOfflineData(optionsJson: String?): String = try {
        val exportedAt = nowIso()
        val bundle = getStore().exportBundleJson(exportedAt)
        val records = bundle.optJSONArray("records") ?: JSONArray()
        val receipts = bundle.optJSONArray("receipts") ?: JSONArray()
        val bundleString = bundle.toString()
        val hash = sha256(bundleString)
        // The key includes the export time, so exporting an unchanged bundle again gives a new
        // export key while payload_hash stays the same.
        val exportKey = sha256("export|${stableDeviceId()}|$hash|$exportedAt")
        // The bundle is saved locally before the server call, so if the post throws, the saved
        // export stays but the caller gets ok=false.
        getStore().saveExportBundle(exportKey, hash, bundle.toString(), records.length(), receipts.length(), exportedAt)

        val remotePayload = JSONObject(optionsJson ?: "{}")
        remotePayload.put("device_id", stableDeviceId())
        remotePayload.put("app_version", "689.0-driver-native-presence-r1")
        remotePayload.put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
        remotePayload.put("record_count", records.length())
        remotePayload.put("receipt_count", receipts.length())
        remotePayload.put("payload_hash", hash)
        remotePayload.put("requested_at_device", exportedAt)
        val remote = postJson("/api/offline/app_local_export_v6.php", remotePayload)

        // The bundle is embedded as a JSON object, not as the string that was hashed.
        JSONObject()
            .put("ok", true)
            .put("version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("export_key", exportKey)
            .put("payload_hash", hash)
            .put("bundle", bundle)
            .put("server", remote)
            .put("dry_run_only", true)
            .put("actual_delete", false)
            .toString()
    } catch (throwable: Exception) {
        JSONObject()
            .put("ok", false)
            .put("error", "export_offline_data_failed")
            .put("message", throwable.message ?: "unknown")
            .put("dry_run_only", true)
            .put("actual_delete", false)
            .toString()
    }

    @JavascriptInterface
    fun importOfflineData(importJson: String?): String = try {
        val source = JSONObject(importJson ?: "{}")
        val incomingRecords = source.optJSONArray("records") ?: JSONArray()
        var accepted = 0
        var rejected = 0
        for (i in 0 until incomingRecords.length()) {
            // Entries that are not objects are skipped and counted neither accepted nor rejected,
            // so declared_record_count can be larger than accepted plus rejected.
            val item = incomingRecords.optJSONObject(i) ?: continue
            val payload = item.optJSONObject("payload") ?: JSONObject()
            val dataType = item.optString("data_type", "unknown")
            // A missing record_id defaults to "0" and a missing data_type to "unknown", so the
            // blank check below only rejects keys that are sent as empty strings.
            val recordId = item.optString("record_id", "0")
            // A payload_hash present in the item is kept as is, even if it does not match the
            // payload; the SHA-256 of the payload is used only when the key is missing.
            val hash = item.optString("payload_hash", sha256(payload.toString()))
            // Only records with a type, an id and a SHA-256 hex hash are stored
            if (dataType.isBlank() || recordId.isBlank() || hash.length != 64) {
                rejected++
            } else {
                getStore().putRecord(dataType, recordId, item.optString("record_version", "imported"), hash, payload.toString(), item.optString("sync_batch_id", "import_v6"), nowIso())
                accepted++
            }
        }

        // The hash covers the exact input text, so the same records with different whitespace or
        // key order give a different rawHash.
        val rawImport = importJson ?: "{}"
        val rawHash = sha256(rawImport)
        // The key includes the current time, so importing the same text twice creates two ledger
        // entries, not one.
        val importKey = sha256("import|${stableDeviceId()}|$rawHash|${nowIso()}")
        getStore().saveImportLedger(importKey, rawHash, rawImport, "LOCAL_VALIDATED_METADATA_ONLY", accepted, rejected, nowIso())

        val remotePayload = JSONObject()
            .put("device_id", stableDeviceId())
            .put("app_version", "689.0-driver-native-presence-r1")
            .put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("payload_hash", rawHash)
            .put("declared_record_count", incomingRecords.length())
            .put("accepted_record_count", accepted)
            .put("rejected_record_count", rejected)
            .put("manifest", source)
            .put("imported_at_device", nowIso())
        val remote = postJson("/api/offline/app_local_import_v6.php", remotePayload)

        JSONObject()
            .put("ok", true)
            .put("version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("import_key", importKey)
            .put("accepted_record_count", accepted)
            .put("rejected_record_count", rejected)
            .put("server", remote)
            .put("server_writeback_allowed", false)
            .put("server_mutation_performed", false)
            .put("dry_run_only", true)
            .put("actual_delete", false)
            .toString()
    } catch (throwable: Exception) {
        JSONObject()
            .put("ok", false)
            .put("error", "import_offline_data_failed")
            .put("message", throwable.message ?: "unknown")
            .put("dry_run_only", true)
            .put("actual_delete", false)
            .toString()
    }

    @JavascriptInterface
    fun readOfflineRecord(optionsJson: String?): String = try {
        val opts = JSONObject(optionsJson ?: "{}")
        val dataType = opts.optString("data_type", "")
        val recordId = opts.optString("record_id", "")
        // If either key is blank, the store is not queried and the read counts as a miss.
        val local = if (dataType.isNotBlank() && recordId.isNotBlank()) getStore().readOfflineRecord(dataType, recordId) else null
        // The caller's payload_hash is used only when no local record was found; a found record's
        // own hash takes precedence.
        val payloadHash = local?.optString("payload_hash", "") ?: opts.optString("payload_hash", "")
        val readbackStatus = if (local != null) "LOCAL_READ_OK" else "LOCAL_READ_MISS"
        val readbackKey = sha256("readback|${stableDeviceId()}|$dataType|$recordId|${nowIso()}")
        getStore().saveReadback(readbackKey, dataType, recordId, payloadHash, local != null, local != null, readbackStatus, nowIso())

        val remotePayload = JSONObject()
            .put("device_id", stableDeviceId())
            .put("app_version", "689.0-driver-native-presence-r1")
            .put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("data_type", dataType)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("local_found", local != null)
            .put("read_at_device", nowIso())
        val remote = postJson("/api/offline/app_offline_readback_v6.php", remotePayload)

        JSONObject()
            .put("ok", true)
            .put("version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("readback_key", readbackKey)
            .put("readback_status", readbackStatus)
            .put("record", local)
            .put("server", remote)
            .put("dry_run_only", true)
            .put("actual_delete", false)
            .toString()
    } catch (throwable: Exception) {
        JSONObject()
            .put("ok", false)
            .put("error", "read_offline_record_failed")
            .put("message", throwable.message ?: "unknown")
            .put("dry_run_only", true)
            .put("actual_delete", false)
            .toString()
    }

    @JavascriptInterface
    fun flushRetryOutbox(optionsJson: String?): String = try {
        val operationKey = sha256("flush|${stableDeviceId()}|${nowIso()}")
        val payload = JSONObject(optionsJson ?: "{}")
        payload.put("device_id", stableDeviceId())
        payload.put("app_version", "689.0-driver-native-presence-r1")
        payload.put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
        // This keeps the caller's operation_type or sets DEVICE_RECEIPT, so it is always present
        // when the outbox row is written.
        payload.put("operation_type", payload.optString("operation_type", "DEVICE_RECEIPT"))
        payload.put("operation_status", "DRY_RUN_ONLY")
        // The outbox row is written before the post, so a network failure still leaves a
        // DRY_RUN_ONLY row behind.
        getStore().saveRetryOutbox(operationKey, payload.optString("operation_type", "UNKNOWN"), payload.toString(), "DRY_RUN_ONLY", null, nowIso())
        val remote = postJson("/api/offline/app_retry_outbox_v6.php", payload)
        JSONObject()
            .put("ok", true)
            .put("version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("outbox_key", operationKey)
            .put("server", remote)
            .put("dry_run_only", true)
            .put("actual_delete", false)
            .toString()
    } catch (throwable: Exception) {
        JSONObject()
            .put("ok", false)
            .put("error", "flush_retry_outbox_failed")
            .put("message", throwable.message ?: "unknown")
            .put("dry_run_only", true)
            .put("actual_delete", false)
            .toString()
    }

    @JavascriptInterface
    fun browserOfflineHint(): String = JSONObject()
        .put("ok", true)
        .put("version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
        .put("browser_bridge_version", "OFFLINE_STAGE7_V7")
        .put("browser_indexeddb_script", "/assets/js/offline_bridge_stage7.js")
        .put("browser_service_worker", "/assets/js/offline_bridge_sw_stage7.js")
        .put("storage_policy", "APP_CLIENT uses SQLite; WEB_BROWSER_CLIENT uses IndexedDB/Cache Storage")
        .put("dry_run_only", true)
        .put("actual_delete", false)
        .toString()

    @JavascriptInterface
    fun canaryDryRunPlan(): String = try {
        getJson("/api/offline/canary_dryrun_plan_v8.php").toString()
    } catch (throwable: Exception) {
        JSONObject().put("ok", false).put("error", "canary_plan_failed").put("message", throwable.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
    }

    @JavascriptInterface
    fun runCanaryDryRun(optionsJson: String?): String = try {
        // A null or blank string becomes an empty object here, whereas the methods that use ?:
        // "{}" fail on an empty string.
        val payload = if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
        payload.put("client_type", "APP_CLIENT")
        payload.put("device_id", stableDeviceId())
        payload.put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
        // The request sends these flags as 1 and 0, while the bridge's own responses use booleans.
        payload.put("dry_run_only", 1)
        payload.put("actual_delete", 0)
        val remote = postJson("/api/offline/canary_dryrun_execute_v8.php", payload)
        // The report may be nested under "canary_dryrun". If it is not, the whole response is
        // stored as the report.
        val report = remote.optJSONObject("canary_dryrun") ?: remote
        // Without a server report_key, the key is the hash of the report text, so an identical
        // report maps to the same key.
        val reportKey = report.optString("report_key", sha256(report.toString()))
        val runKey = report.optString("run_key", "")
        // The status is taken from run_status, then from the top-level report_status, then
        // defaults to WARN.
        val status = report.optString("run_status", remote.optString("report_status", "WARN"))
        getStore().putCanaryDryRunReport(reportKey, runKey, status, report.toString(), nowIso())
        remote.toString()
    } catch (throwable: Exception) {
        JSONObject().put("ok", false).put("error", "canary_dryrun_failed").put("message", throwable.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
    }

    @JavascriptInterface
    fun latestCanaryDryRunReport(runKey: String?): String = try {
        // A missing run key is sent as an empty string, not omitted.
        val body = JSONObject().put("run_key", runKey ?: "").put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
        postJson("/api/offline/canary_dryrun_report_v8.php", body).toString()
    } catch (throwable: Exception) {
        JSONObject().put("ok", false).put("error", "canary_report_failed").put("message", throwable.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
    }

    @JavascriptInterface
    fun stage1FinalReconcile(optionsJson: String?): String = try {
        val payload = if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
        payload.put("client_type", "APP_CLIENT")
        payload.put("device_id", stableDeviceId())
        payload.put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
        payload.put("dry_run_only", 1)
        payload.put("actual_delete", 0)
        val remote = postJson("/api/offline/stage1_final_reconcile_v9.php", payload)
        // The result may be nested under "result". If it is not, the whole response is treated as
        // the report.
        val report = remote.optJSONObject("result") ?: remote
        val reportKey = report.optString("report_key", sha256(report.toString()))
        val runKey = report.optString("run_key", "")
        // This lookup order is the reverse of the canary run: report_status first, then
        // run_status, then WARN, and both are read from the report.
        val status = report.optString("report_status", report.optString("run_status", "WARN"))
        getStore().putStage1FinalReport(reportKey, runKey, status, report.toString(), report.optBoolean("stage1_pass_candidate", false), report.optBoolean("next_stage_design_allowed", false), nowIso())
        remote.toString()
    } catch (throwable: Exception) {
        JSONObject().put("ok", false).put("error", "stage1_final_reconcile_failed").put("message", throwable.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
    }

    @JavascriptInterface
    fun latestStage1FinalReport(runKey: String?): String = try {
        // The run key is URL-encoded into the query string and left out completely when blank.
        val suffix = if (runKey.isNullOrBlank()) "" else "?run_key=" + URLEncoder.encode(runKey, "UTF-8")
        getJson("/api/offline/stage1_final_report_v9.php$suffix").toString()
    } catch (throwable: Exception) {
        JSONObject().put("ok", false).put("error", "stage1_final_report_failed").put("message", throwable.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
    }

    @JavascriptInterface
    fun activationReadinessStatus(): String = try {
        getJson("/api/offline/activation_readiness_status_v9.php").toString()
    } catch (throwable: Exception) {
        JSONObject().put("ok", false).put("error", "activation_readiness_status_failed").put("message", throwable.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
    }


    @JavascriptInterface
    fun stage1CompletionSeal(runKey: String?): String = try {
        val payload = JSONObject()
        // A blank run key is omitted from the body rather than sent as an empty string.
        if (!runKey.isNullOrBlank()) payload.put("run_key", runKey)
        payload.put("client_type", "APP_CLIENT")
        payload.put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
        payload.put("dry_run_only", 1)
        payload.put("actual_delete", 0)
        postJson("/api/offline/stage1_completion_seal_v9.php", payload).toString()
    } catch (throwable: Exception) {
        JSONObject().put("ok", false).put("error", "stage1_completion_seal_failed").put("message", throwable.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
    }


    @JavascriptInterface
    fun stage2CanaryPreflightPlan(): String = try {
        getJson("/api/offline/stage2_canary_preflight_plan_v10.php").toString()
    } catch (throwable: Exception) {
        JSONObject().put("ok", false).put("error", "stage2_canary_preflight_plan_failed").put("message", throwable.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
    }

}
