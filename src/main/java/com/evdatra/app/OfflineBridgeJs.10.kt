package com.evdatra.app

import android.webkit.JavascriptInterface
import org.json.JSONObject

// JavaScript bridge entry points for the stage 49 to stage 53 support, archive, vault and dossier
// reports. Each entry point records a local item through the store, forwards a request to the
// server, or does both.
class OfflineBridgeJs {
    /**
     * These two values are written into stored index records only when the caller's options omit
     * app_version or bridge_version. They are never sent to the server by this class.
     */
    companion object {
        private const val API_VERSION = "689.0-driver-native-presence-r1"
        private const val B4_VERSION = "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1"
    }

    /**
     * The local write comes before the post. Malformed JSON or a store failure is swallowed by
     * runCatching, so the post still goes out and its response is returned.
     */
    @JavascriptInterface fun recordSupportResponseSlaV49(optionsJson: String?): String {
        runCatching {
            // A null argument is parsed as an empty object, so every field falls back to its
            // default and the key becomes a hash of "{}".
            val opts = JSONObject(optionsJson ?: "{}")
            val payload = opts.toString()
            // Without an explicit key, the key is the SHA-256 of the re-serialized options. Calls
            // with the same options therefore produce the same key and address the same stored
            // item.
            val key = opts.optString("sla_key", "stage49_support_response_sla_" + sha256(payload))
            // The stored timestamp is the time of recording on this device, not any time supplied
            // in the options.
            getStore().putSupportResponseSlaV49(key, opts.optString("packet_key", ""), opts.optString("sla_scope", "SUPPORT_RESPONSE_SLA"), opts.optString("response_deadline_at", ""), opts.optString("response_actual_at", ""), opts.optString("evidence_hash", ""), opts.toString(), nowIso())
        }
        // The server receives optionsJson exactly as the caller passed it, not the parsed and
        // defaulted copy.
        return httpPost("/api/offline/support_response_sla_report_v49.php", optionsJson)
    }

    @JavascriptInterface fun reportSupportSlaEscalationAuditPacketV49(optionsJson: String?): String {
        return httpPost("/api/offline/support_sla_escalation_audit_packet_report_v49.php", optionsJson)
    }

    /**
     * This call reads only the local store and makes no network request.
     */
    @JavascriptInterface fun initFinalSupportReadinessClosureV50(): String {
        return getStore().stage50StatusJson().toString()
    }

    @JavascriptInterface fun finalSupportReadinessClosureStatusV50(optionsJson: String?): String {
        return httpGet("/api/offline/final_support_readiness_closure_status_v50.php")
    }

    /**
     * Here the post happens first and its response is returned. The local record is written
     * afterwards, whatever the server answered, because the response is never inspected.
     */
    @JavascriptInterface fun createFinalSupportReadinessClosurePacketV50(optionsJson: String?): String {
        val response = httpPost("/api/offline/final_support_readiness_closure_packet_report_v50.php", optionsJson)
        // A failure in this block is discarded and does not change the returned response.
        runCatching {
            val opts = JSONObject(optionsJson ?: "{}")
            val payload = opts.toString()
            val key = opts.optString("packet_key", "stage50_final_support_closure_" + sha256(payload))
            // When fields are missing, device_id falls back to this device's stable id and the
            // versions fall back to the class constants. The counts become 0 when absent or not
            // numeric.
            getStore().putFinalSupportReadinessClosurePacketV50(key, opts.optString("device_id", stableDeviceId()), opts.optString("client_id", ""), opts.optString("app_version", API_VERSION), opts.optString("bridge_version", B4_VERSION), opts.optInt("readiness_item_count", 0), opts.optInt("open_support_gap_count", 0), opts.optInt("unresolved_no_action_exception_count", 0), opts.toString(), nowIso())
        }
        return response
    }

    @JavascriptInterface fun listFinalSupportReadinessClosurePacketsV50(optionsJson: String?): String {
        return httpGet("/api/offline/final_support_readiness_closure_status_v50.php")
    }

    @JavascriptInterface fun recordPostStage49SupportReadinessItemV50(optionsJson: String?): String {
        runCatching {
            val opts = JSONObject(optionsJson ?: "{}")
            val payload = opts.toString()
            val key = opts.optString("item_key", "stage50_support_readiness_item_" + sha256(payload))
            getStore().putPostStage49SupportReadinessItemV50(key, opts.optString("packet_key", ""), opts.optString("readiness_scope", "POST_STAGE49_SUPPORT_READINESS"), opts.optString("readiness_status", "SUPPORT_READINESS_ITEM_RECORDED_REPORT_ONLY"), opts.optString("blocker_status", "NO_ACTION_BLOCKER_REVIEW_REQUIRED"), opts.toString(), nowIso())
        }
        return httpPost("/api/offline/post_stage49_support_readiness_item_report_v50.php", optionsJson)
    }

    @JavascriptInterface fun recordNoActionContinuityCertificateV50(optionsJson: String?): String {
        runCatching {
            val opts = JSONObject(optionsJson ?: "{}")
            val payload = opts.toString()
            val key = opts.optString("certificate_key", "stage50_no_action_certificate_" + sha256(payload))
            getStore().putNoActionContinuityCertificateV50(key, opts.optString("packet_key", ""), opts.optString("certificate_scope", "NO_ACTION_CONTINUITY_CERTIFICATE"), opts.optString("evidence_hash", ""), opts.toString(), nowIso())
        }
        return httpPost("/api/offline/no_action_continuity_certificate_report_v50.php", optionsJson)
    }

    /**
     * This posts to the same endpoint as createFinalSupportReadinessClosurePacketV50 but keeps no
     * local copy.
     */
    @JavascriptInterface fun reportFinalSupportReadinessClosurePacketV50(optionsJson: String?): String {
        return httpPost("/api/offline/final_support_readiness_closure_packet_report_v50.php", optionsJson)
    }

    @JavascriptInterface fun initFinalOperationsArchiveIndexV51(): String {
        return getStore().stage51StatusJson().toString()
    }

    @JavascriptInterface fun finalOperationsArchiveIndexStatusV51(optionsJson: String?): String {
        return httpGet("/api/offline/final_operations_archive_status_v51.php")
    }

    @JavascriptInterface fun createFinalOperationsArchiveIndexV51(optionsJson: String?): String {
        // This uses the same post-then-store order as the stage 50 packet, so a local failure
        // never hides the server response.
        val response = httpPost("/api/offline/final_operations_archive_index_report_v51.php", optionsJson)
        runCatching {
            val opts = JSONObject(optionsJson ?: "{}")
            val payload = opts.toString()
            val key = opts.optString("archive_key", "stage51_final_operations_archive_" + sha256(payload))
            getStore().putFinalOperationsArchiveIndexV51(key, opts.optString("device_id", stableDeviceId()), opts.optString("client_id", ""), opts.optString("app_version", API_VERSION), opts.optString("bridge_version", B4_VERSION), opts.optInt("archive_item_count", 0), opts.optInt("open_evidence_gap_count", 0), opts.toString(), nowIso())
        }
        return response
    }

    @JavascriptInterface fun listFinalOperationsArchiveIndexesV51(optionsJson: String?): String {
        return httpGet("/api/offline/final_operations_archive_status_v51.php")
    }

    @JavascriptInterface fun recordNoActionAuditContinuityItemV51(optionsJson: String?): String {
        runCatching {
            val opts = JSONObject(optionsJson ?: "{}")
            val payload = opts.toString()
            val key = opts.optString("item_key", "stage51_no_action_audit_item_" + sha256(payload))
            // These status strings are only defaults. A caller-supplied audit_status or
            // blocker_status is stored unchanged.
            getStore().putNoActionAuditContinuityItemV51(key, opts.optString("archive_key", ""), opts.optString("audit_scope", "NO_ACTION_AUDIT_CONTINUITY"), opts.optString("audit_status", "NO_ACTION_AUDIT_ITEM_RECORDED_REPORT_ONLY"), opts.optString("blocker_status", "EXECUTION_REMAINS_BLOCKED"), opts.toString(), nowIso())
        }
        return httpPost("/api/offline/no_action_audit_continuity_item_report_v51.php", optionsJson)
    }

    @JavascriptInterface fun recordFinalOperationsArchiveReceiptV51(optionsJson: String?): String {
        runCatching {
            val opts = JSONObject(optionsJson ?: "{}")
            val payload = opts.toString()
            val key = opts.optString("receipt_key", "stage51_final_operations_receipt_" + sha256(payload))
            getStore().putFinalOperationsArchiveReceiptV51(key, opts.optString("archive_key", ""), opts.optString("receipt_scope", "FINAL_OPERATIONS_ARCHIVE_RECEIPT"), opts.optString("evidence_hash", ""), opts.toString(), nowIso())
        }
        return httpPost("/api/offline/final_operations_archive_receipt_report_v51.php", optionsJson)
    }

    /**
     * This posts to the same endpoint as createFinalOperationsArchiveIndexV51 without writing to
     * the store.
     */
    @JavascriptInterface fun reportFinalOperationsArchiveIndexV51(optionsJson: String?): String {
        return httpPost("/api/offline/final_operations_archive_index_report_v51.php", optionsJson)
    }

    @JavascriptInterface fun initPermanentNoActionReceiptVaultV52(): String {
        return getStore().stage52StatusJson().toString()
    }

    @JavascriptInterface fun permanentNoActionReceiptVaultStatusV52(optionsJson: String?): String {
        return httpGet("/api/offline/permanent_no_action_receipt_vault_status_v52.php")
    }

    @JavascriptInterface fun createPermanentNoActionReceiptVaultV52(optionsJson: String?): String {
        // This uses the same post-then-store order. The local vault record exists even when the
        // server rejected the post.
        val response = httpPost("/api/offline/permanent_no_action_receipt_vault_report_v52.php", optionsJson)
        runCatching {
            val opts = JSONObject(optionsJson ?: "{}")
            val payload = opts.toString()
            val key = opts.optString("vault_key", "stage52_no_action_receipt_vault_" + sha256(payload))
            getStore().putPermanentNoActionReceiptVaultV52(key, opts.optString("device_id", stableDeviceId()), opts.optString("client_id", ""), opts.optString("app_version", API_VERSION), opts.optString("bridge_version", B4_VERSION), opts.optInt("receipt_count", 0), opts.optInt("open_exception_count", 0), opts.toString(), nowIso())
        }
        return response
    }

    @JavascriptInterface fun listPermanentNoActionReceiptVaultsV52(optionsJson: String?): String {
        return httpGet("/api/offline/permanent_no_action_receipt_vault_status_v52.php")
    }

    @JavascriptInterface fun recordPermanentNoActionReceiptItemV52(optionsJson: String?): String {
        runCatching {
            val opts = JSONObject(optionsJson ?: "{}")
            val payload = opts.toString()
            val key = opts.optString("item_key", "stage52_no_action_receipt_item_" + sha256(payload))
            // A missing evidence_hash is stored as an empty string rather than being rejected.
            getStore().putPermanentNoActionReceiptItemV52(key, opts.optString("vault_key", ""), opts.optString("receipt_scope", "PERMANENT_NO_ACTION_RECEIPT_ITEM"), opts.optString("receipt_status", "NO_ACTION_RECEIPT_ITEM_RECORDED_REPORT_ONLY"), opts.optString("blocker_status", "EXECUTION_REMAINS_BLOCKED"), opts.optString("evidence_hash", ""), opts.toString(), nowIso())
        }
        return httpPost("/api/offline/permanent_no_action_receipt_item_report_v52.php", optionsJson)
    }

    @JavascriptInterface fun recordFinalArchiveIntegrityWatchV52(optionsJson: String?): String {
        runCatching {
            val opts = JSONObject(optionsJson ?: "{}")
            val payload = opts.toString()
            val key = opts.optString("watch_key", "stage52_archive_integrity_watch_" + sha256(payload))
            // A caller may override watch_result. The default applies only when the field is
            // absent.
            getStore().putFinalArchiveIntegrityWatchV52(key, opts.optString("vault_key", ""), opts.optString("watch_scope", "FINAL_ARCHIVE_INTEGRITY_WATCH"), opts.optString("watch_status", "ARCHIVE_INTEGRITY_WATCH_RECORDED_REPORT_ONLY"), opts.optString("watch_result", "NO_RUNTIME_ACTION_ALLOWED"), opts.toString(), nowIso())
        }
        return httpPost("/api/offline/final_archive_integrity_watch_report_v52.php", optionsJson)
    }

    /**
     * This posts to the same endpoint as createPermanentNoActionReceiptVaultV52 without writing to
     * the store.
     */
    @JavascriptInterface fun reportPermanentNoActionReceiptVaultV52(optionsJson: String?): String {
        return httpPost("/api/offline/permanent_no_action_receipt_vault_report_v52.php", optionsJson)
    }

    @JavascriptInterface fun initTerminalDossierIndexV53(): String {
        return getStore().stage53StatusJson().toString()
    }

    @JavascriptInterface fun terminalDossierIndexStatusV53(optionsJson: String?): String {
        return httpGet("/api/offline/terminal_dossier_index_status_v53.php")
    }

    @JavascriptInterface fun createTerminalDossierIndexV53(optionsJson: String?): String {
        val response = httpPost("/api/offline/terminal_dossier_index_report_v53.php", optionsJson)
        runCatching {
            val opts = JSONObject(optionsJson ?: "{}")
            val payload = opts.toString()
            val key = opts.optString("dossier_key", "stage53_terminal_dossier_index_" + sha256(payload))
            // The dossier index reads the same receipt_count and open_exception_count fields as
            // the stage 52 vault.
            getStore().putTerminalDossierIndexV53(key, opts.optString("device_id", stableDeviceId()), opts.optString("client_id", ""), opts.optString("app_version", API_VERSION), opts.optString("bridge_version", B4_VERSION), opts.optInt("receipt_count", 0), opts.optInt("open_exception_count", 0), opts.toString(), nowIso())
        }
        return response
    }

    @JavascriptInterface fun listTerminalDossierIndexesV53(optionsJson: String?): String {
        return httpGet("/api/offline/terminal_dossier_index_status_v53.php")
    }

}
