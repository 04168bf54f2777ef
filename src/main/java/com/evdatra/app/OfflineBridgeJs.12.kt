package com.evdatra.app

import android.webkit.JavascriptInterface
import org.json.JSONObject

class OfflineBridgeJs {

    /**
     * Used as the default bridge_version when a caller's options omit one.
     */
    private val bridgeVersion = "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1"
    private val appVersion = "689.0-driver-native-presence-r1"

    companion object

    @JavascriptInterface
    fun reportTerminalReceiptChecksumRegistryV56(optionsJson: String?): String {
        return httpPost("/api/offline/terminal_receipt_checksum_registry_report_v56.php", optionsJson)
    }
    @JavascriptInterface
    fun initTerminalWitnessReceiptRegistryV57(): String {
        val store = getStore()
        return store.stage57StatusJson().toString()
    }

    @JavascriptInterface
    fun terminalWitnessReceiptRegistryStatusV57(optionsJson: String?): String {
        return httpGet("/api/offline/terminal_witness_receipt_registry_status_v57.php")
    }

    @JavascriptInterface
    fun createTerminalWitnessReceiptRegistryV57(optionsJson: String?): String {
        // The server call runs before the local write and its result is kept. A failure in the
        // local store therefore never changes what the page receives.
        val response = httpPost("/api/offline/terminal_witness_receipt_registry_report_v57.php", optionsJson)
        try {
            val input = JSONObject(optionsJson ?: "{}")
            // Without an explicit key, the key is a hash of the parsed options. Identical payloads
            // map to the same key. A null options string is treated as "{}".
            val key = input.optString("witness_registry_key", "stage57_terminal_witness_receipt_registry_" + sha256(input.toString()))
            getStore().putTerminalWitnessReceiptRegistryV57(
                key,
                input.optString("device_id", stableDeviceId()),
                input.optString("client_id", ""),
                input.optString("app_version", appVersion),
                input.optString("bridge_version", bridgeVersion),
                input.optInt("witness_receipt_count", 0),
                input.optInt("mismatch_count", 0),
                input.toString(),
                nowIso()
            )
        } catch (e: Throwable) {
            // Local bookkeeping failures don't change the server response.
        }
        return response
    }

    @JavascriptInterface
    fun listTerminalWitnessReceiptRegistriesV57(optionsJson: String?): String {
        return httpGet("/api/offline/terminal_witness_receipt_registry_status_v57.php")
    }

    @JavascriptInterface
    fun recordTerminalWitnessReceiptItemV57(optionsJson: String?): String {
        // The local write comes first, but its failure is swallowed. The raw options string is
        // still posted even when it did not parse.
        try {
            val input = JSONObject(optionsJson ?: "{}")
            val key = input.optString("witness_item_key", "stage57_terminal_witness_receipt_item_" + sha256(input.toString()))
            getStore().putTerminalWitnessReceiptItemV57(
                key,
                input.optString("witness_registry_key", ""),
                input.optString("item_scope", "TERMINAL_WITNESS_RECEIPT_ITEM"),
                input.optString("item_status", "WITNESS_RECEIPT_ITEM_RECORDED_REPORT_ONLY"),
                input.optString("item_result", "NO_RUNTIME_ACTION_ALLOWED"),
                input.optString("receipt_hash", ""),
                input.optString("witness_hash", ""),
                input.optInt("mismatch_flag", 0),
                input.toString(),
                nowIso()
            )
        } catch (e: Throwable) {
            // Local bookkeeping failures don't stop the report.
        }
        return httpPost("/api/offline/terminal_witness_receipt_item_report_v57.php", optionsJson)
    }

    @JavascriptInterface
    fun recordPermanentNoActionCloseoutIndexV57(optionsJson: String?): String {
        try {
            val input = JSONObject(optionsJson ?: "{}")
            val key = input.optString("closeout_index_key", "stage57_permanent_no_action_closeout_index_" + sha256(input.toString()))
            getStore().putPermanentNoActionCloseoutIndexV57(
                key,
                input.optString("witness_registry_key", ""),
                input.optString("closeout_scope", "PERMANENT_NO_ACTION_CLOSEOUT_INDEX"),
                input.optString("closeout_status", "NO_ACTION_CLOSEOUT_INDEX_RECORDED_REPORT_ONLY"),
                input.optString("closeout_result", "PERMANENT_NO_ACTION_CLOSEOUT_INDEXED"),
                input.toString(),
                nowIso()
            )
        } catch (e: Throwable) {
            // Local bookkeeping failures don't stop the report.
        }
        return httpPost("/api/offline/permanent_no_action_closeout_index_report_v57.php", optionsJson)
    }

    @JavascriptInterface
    fun reportTerminalWitnessReceiptRegistryV57(optionsJson: String?): String {
        return httpPost("/api/offline/terminal_witness_receipt_registry_report_v57.php", optionsJson)
    }
    @JavascriptInterface
    fun initPermanentCloseoutReceiptCatalogueV58(): String {
        val store = getStore()
        return store.stage58StatusJson().toString()
    }

    @JavascriptInterface
    fun permanentCloseoutReceiptCatalogueStatusV58(): String {
        return httpGet("/api/offline/permanent_closeout_receipt_catalogue_status_v58.php")
    }

    @JavascriptInterface
    fun createPermanentCloseoutReceiptCatalogueV58(optionsJson: String?): String {
        // This method is local only and makes no HTTP call. The reply always reports runtime_state
        // LOCKED/OFF, dry_run_only true and actual_delete false.
        return try {
            val input = JSONObject(optionsJson ?: "{}")
            val key = input.optString("catalogue_key", "stage58_permanent_closeout_receipt_catalogue_" + sha256(input.toString()))
            // A caller-supplied created_at_device overrides the device clock. Stage 57 writes
            // always use nowIso().
            val now = input.optString("created_at_device", nowIso())
            getStore().putPermanentCloseoutReceiptCatalogueV58(
                key,
                input.optString("device_id", ""),
                input.optString("client_id", ""),
                input.optString("app_version", appVersion),
                input.optString("bridge_version", bridgeVersion),
                input.optInt("receipt_count", 0),
                input.optInt("audit_item_count", 0),
                input.optInt("mismatch_count", 0),
                input.toString(),
                now
            )
            JSONObject().put("ok", true).put("version", "OFFLINE_STAGE58_PERMANENT_CLOSEOUT_RECEIPT_CATALOGUE")
                .put("catalogue_key", key).put("runtime_state", "LOCKED/OFF")
                .put("dry_run_only", true).put("actual_delete", false)
                .toString()
        } catch (e: Exception) {
            // Error replies also carry actual_delete false, so the page reads the same flag on
            // either path.
            JSONObject().put("ok", false).put("error", e.message ?: "stage58_create_failed").put("actual_delete", false).toString()
        }
    }

    @JavascriptInterface
    fun listPermanentCloseoutReceiptCataloguesV58(optionsJson: String?): String {
        // The list and status calls use the same endpoint, so both return the same data.
        return httpGet("/api/offline/permanent_closeout_receipt_catalogue_status_v58.php")
    }

    @JavascriptInterface
    fun recordTerminalNoActionAuditRegistryItemV58(optionsJson: String?): String {
        // Unlike stage 57, the local write and the post share one try. If the store throws,
        // nothing is posted and an error JSON is returned. A post that throws an Exception also
        // lands here. Only Exception is caught, so Errors still propagate.
        return try {
            val input = JSONObject(optionsJson ?: "{}")
            val key = input.optString("audit_item_key", "stage58_terminal_no_action_audit_item_" + sha256(input.toString()))
            val now = input.optString("created_at_device", nowIso())
            getStore().putTerminalNoActionAuditRegistryItemV58(
                key,
                input.optString("catalogue_key", ""),
                input.optString("item_scope", "TERMINAL_NO_ACTION_AUDIT_REGISTRY_ITEM"),
                input.optString("item_status", "AUDIT_REGISTRY_ITEM_RECORDED_REPORT_ONLY"),
                input.optString("item_result", "NO_RUNTIME_ACTION_ALLOWED"),
                input.optString("receipt_hash", ""),
                input.optString("audit_hash", ""),
                input.optInt("mismatch_flag", 0),
                input.toString(),
                now
            )
            // The reply is the server response, not a local acknowledgement. The page sees the
            // local write only through the absence of an error.
            httpPost("/api/offline/terminal_no_action_audit_registry_item_report_v58.php", optionsJson)
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", e.message ?: "stage58_item_failed").put("actual_delete", false).toString()
        }
    }

    @JavascriptInterface
    fun recordPermanentCloseoutReceiptRegistryV58(optionsJson: String?): String {
        return try {
            val input = JSONObject(optionsJson ?: "{}")
            val key = input.optString("receipt_registry_key", "stage58_permanent_closeout_receipt_registry_" + sha256(input.toString()))
            val now = input.optString("created_at_device", nowIso())
            getStore().putPermanentCloseoutReceiptRegistryV58(
                key,
                input.optString("catalogue_key", ""),
                input.optString("registry_scope", "PERMANENT_CLOSEOUT_RECEIPT_REGISTRY"),
                input.optString("registry_status", "CLOSEOUT_RECEIPT_REGISTRY_RECORDED_REPORT_ONLY"),
                input.optString("registry_result", "PERMANENT_CLOSEOUT_RECEIPTS_INDEXED_NO_ACTION"),
                input.toString(),
                now
            )
            httpPost("/api/offline/permanent_closeout_receipt_registry_report_v58.php", optionsJson)
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", e.message ?: "stage58_registry_failed").put("actual_delete", false).toString()
        }
    }

    @JavascriptInterface
    fun reportPermanentCloseoutReceiptCatalogueV58(optionsJson: String?): String {
        return httpPost("/api/offline/permanent_closeout_receipt_catalogue_report_v58.php", optionsJson)
    }
    @JavascriptInterface
    fun initTerminalPermanentCloseoutBundleRegistryV59(): String {
        // Reads the local store's stage 59 status. No network call is made.
        val store = getStore()
        return store.stage59StatusJson().toString()
    }

    @JavascriptInterface
    fun terminalPermanentCloseoutBundleRegistryStatusV59(): String {
        return httpGet("/api/offline/terminal_permanent_closeout_bundle_registry_status_v59.php")
    }

    @JavascriptInterface
    fun createTerminalPermanentCloseoutBundleRegistryV59(optionsJson: String?): String {
        return try {
            val input = JSONObject(optionsJson ?: "{}")
            // The key is derived from the whole parsed payload. Changing any field, including
            // created_at_device, yields a different default key.
            val key = input.optString("bundle_registry_key", "stage59_terminal_permanent_closeout_bundle_registry_" + sha256(input.toString()))
            val now = input.optString("created_at_device", nowIso())
            getStore().putTerminalPermanentCloseoutBundleRegistryV59(
                key,
                input.optString("device_id", ""),
                input.optString("client_id", ""),
                input.optString("app_version", appVersion),
                input.optString("bridge_version", bridgeVersion),
                input.optInt("receipt_count", 0),
                input.optInt("audit_chain_item_count", 0),
                input.optInt("mismatch_count", 0),
                input.toString(),
                now
            )
            JSONObject().put("ok", true).put("version", "OFFLINE_STAGE59_TERMINAL_PERMANENT_CLOSEOUT_BUNDLE_REGISTRY")
                .put("bundle_registry_key", key).put("runtime_state", "LOCKED/OFF")
                .put("dry_run_only", true).put("actual_delete", false)
                .toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", e.message ?: "stage59_create_failed").put("actual_delete", false).toString()
        }
    }

    @JavascriptInterface
    fun listTerminalPermanentCloseoutBundleRegistriesV59(optionsJson: String?): String {
        return httpGet("/api/offline/terminal_permanent_closeout_bundle_registry_status_v59.php")
    }

    @JavascriptInterface
    fun recordNoActionReceiptAuditChainItemV59(optionsJson: String?): String {
        // Same contract as the stage 58 item recorder. The store write must succeed before the
        // report is posted, and any Exception becomes an error JSON with a stage-specific fallback
        // message.
        return try {
            val input = JSONObject(optionsJson ?: "{}")
            val key = input.optString("audit_chain_item_key", "stage59_no_action_receipt_audit_chain_item_" + sha256(input.toString()))
            val now = input.optString("created_at_device", nowIso())
            getStore().putNoActionReceiptAuditChainItemV59(
                key,
                input.optString("bundle_registry_key", ""),
                input.optString("item_scope", "NO_ACTION_RECEIPT_AUDIT_CHAIN_ITEM"),
                input.optString("item_status", "AUDIT_CHAIN_ITEM_RECORDED_REPORT_ONLY"),
                input.optString("item_result", "NO_RUNTIME_ACTION_ALLOWED"),
                input.optString("receipt_hash", ""),
                input.optString("chain_hash", ""),
                input.optInt("mismatch_flag", 0),
                input.toString(),
                now
            )
            httpPost("/api/offline/no_action_receipt_audit_chain_item_report_v59.php", optionsJson)
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", e.message ?: "stage59_item_failed").put("actual_delete", false).toString()
        }
    }

    @JavascriptInterface
    fun recordTerminalCloseoutBundleReceiptV59(optionsJson: String?): String {
        return try {
            val input = JSONObject(optionsJson ?: "{}")
            val key = input.optString("bundle_receipt_key", "stage59_terminal_closeout_bundle_receipt_" + sha256(input.toString()))
            val now = input.optString("created_at_device", nowIso())
            getStore().putTerminalCloseoutBundleReceiptV59(
                key,
                input.optString("bundle_registry_key", ""),
                input.optString("receipt_scope", "TERMINAL_CLOSEOUT_BUNDLE_RECEIPT"),
                input.optString("receipt_status", "BUNDLE_RECEIPT_RECORDED_REPORT_ONLY"),
                input.optString("receipt_result", "TERMINAL_BUNDLE_RECEIPT_INDEXED_NO_ACTION"),
                input.toString(),
                now
            )
            httpPost("/api/offline/terminal_closeout_bundle_receipt_report_v59.php", optionsJson)
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", e.message ?: "stage59_receipt_failed").put("actual_delete", false).toString()
        }
    }

    @JavascriptInterface
    fun reportTerminalPermanentCloseoutBundleRegistryV59(optionsJson: String?): String {
        return httpPost("/api/offline/terminal_permanent_closeout_bundle_registry_report_v59.php", optionsJson)
    }
    @JavascriptInterface
    fun initTerminalPermanentHandoffArchiveIndexV60(): String {
        // Status comes from the local store. The server-side status is fetched separately by
        // terminalPermanentHandoffArchiveIndexStatusV60.
        val store = getStore()
        return store.stage60StatusJson().toString()
    }

    @JavascriptInterface
    fun terminalPermanentHandoffArchiveIndexStatusV60(): String {
        return httpGet("/api/offline/terminal_permanent_handoff_archive_index_status_v60.php")
    }

}
