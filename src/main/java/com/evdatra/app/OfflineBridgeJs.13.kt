package com.evdatra.app

import android.webkit.JavascriptInterface
import java.time.Instant
import org.json.JSONObject

// This file shows part 13 of 31 of the OfflineBridgeJs class. This part holds the JavaScript bridge
// entry points for the stage 60 to stage 63 offline archive, succession, receipt and custody records.
// Members used here and declared in other parts:
//   private fun getStore(): OfflineBridgeStore
//   private fun nowIso(): String
//   private fun sha256(s: String): String
//   private fun httpGet(path: String): String
//   private fun httpPost(path: String, optionsJson: String?): String
//   private fun httpPostJson(path: String, optionsJson: String): String
class OfflineBridgeJs {

    @JavascriptInterface
    fun createTerminalPermanentHandoffArchiveIndexV60(optionsJson: String?): String =
        try {
            // A null options string is treated as an empty object; malformed JSON throws here, so
            // the catch below answers ok:false and nothing reaches the store.
            val opt = JSONObject(optionsJson ?: "{}")
            val canonical = opt.toString()
            // Without an explicit key, the key is the SHA-256 of the options as read, so resending
            // the same options in the same field order gives the same key instead of a new record.
            // A missing created_at_device is not part of that hash, so retries over time keep one
            // key.
            val key = opt.optString("handoff_archive_key",
                "stage60_terminal_permanent_handoff_archive_index_${sha256(canonical)}")
            // A caller-supplied device time wins; the local clock is used only when the field is
            // absent.
            val now = opt.optString("created_at_device", nowIso())
            getStore().putTerminalPermanentHandoffArchiveIndexV60(
                key,
                opt.optString("device_id", ""),
                opt.optString("client_id", ""),
                opt.optString("app_version", "689.0-driver-native-presence-r1"),
                opt.optString("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1"),
                opt.optInt("receipt_count", 0),
                opt.optInt("closure_chain_item_count", 0),
                opt.optInt("mismatch_count", 0),
                opt.toString(),
                now
            )
            // The reply only confirms the local write: it echoes the key so the page can link
            // child records, and its flags always report a locked, dry-run state with no deletion.
            JSONObject()
                .put("ok", true)
                .put("version", "OFFLINE_STAGE60_TERMINAL_PERMANENT_HANDOFF_ARCHIVE_INDEX")
                .put("handoff_archive_key", key)
                .put("runtime_state", "LOCKED/OFF")
                .put("dry_run_only", true)
                .put("actual_delete", false)
                .toString()
        } catch (e: Exception) {
            // Failure replies also carry actual_delete false, so the page can read that flag
            // without first checking ok. A null exception message is replaced by a fixed code.
            JSONObject().put("ok", false).put("error", e.message ?: "stage60_create_failed").put("actual_delete", false).toString()
        }

    /**
     * The options are ignored; the list comes from the server status endpoint, not from the local
     * store.
     */
    @JavascriptInterface
    fun listTerminalPermanentHandoffArchiveIndexesV60(optionsJson: String?): String =
        httpGet("/api/offline/terminal_permanent_handoff_archive_index_status_v60.php")

    @JavascriptInterface
    fun recordNoActionClosureReceiptChainItemV60(optionsJson: String?): String =
        try {
            // The same keying and timestamp rules as the stage 60 index apply here.
            val opt = JSONObject(optionsJson ?: "{}")
            val canonical = opt.toString()
            val key = opt.optString("closure_chain_item_key",
                "stage60_no_action_closure_receipt_chain_item_${sha256(canonical)}")
            val now = opt.optString("created_at_device", nowIso())
            getStore().putNoActionClosureReceiptChainItemV60(
                key,
                opt.optString("handoff_archive_key", ""),
                opt.optString("item_scope", "NO_ACTION_CLOSURE_RECEIPT_CHAIN_ITEM"),
                opt.optString("item_status", "CLOSURE_CHAIN_ITEM_RECORDED_REPORT_ONLY"),
                opt.optString("item_result", "NO_RUNTIME_ACTION_ALLOWED"),
                opt.optString("receipt_hash", ""),
                opt.optString("closure_chain_hash", ""),
                opt.optInt("mismatch_flag", 0),
                opt.toString(),
                now
            )
            // The store write runs first, so a failed write stops the report from being sent. The
            // page then gets the server reply, not a local result, and the raw options text is
            // forwarded unchanged, null included.
            httpPost("/api/offline/no_action_closure_receipt_chain_item_report_v60.php", optionsJson)
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", e.message ?: "stage60_item_failed").put("actual_delete", false).toString()
        }

    @JavascriptInterface
    fun recordTerminalHandoffArchiveReceiptV60(optionsJson: String?): String =
        try {
            val opt = JSONObject(optionsJson ?: "{}")
            val canonical = opt.toString()
            val key = opt.optString("archive_receipt_key",
                "stage60_terminal_handoff_archive_receipt_${sha256(canonical)}")
            val now = opt.optString("created_at_device", nowIso())
            getStore().putTerminalHandoffArchiveReceiptV60(
                key,
                opt.optString("handoff_archive_key", ""),
                opt.optString("receipt_scope", "TERMINAL_HANDOFF_ARCHIVE_RECEIPT"),
                opt.optString("receipt_status", "HANDOFF_ARCHIVE_RECEIPT_RECORDED_REPORT_ONLY"),
                opt.optString("receipt_result", "TERMINAL_HANDOFF_ARCHIVE_RECEIPT_INDEXED_NO_ACTION"),
                opt.toString(),
                now
            )
            // Like the chain item, the receipt is stored locally before the server report, and the
            // reply is the server's.
            httpPost("/api/offline/terminal_handoff_archive_receipt_report_v60.php", optionsJson)
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", e.message ?: "stage60_receipt_failed").put("actual_delete", false).toString()
        }

    /**
     * Reports only; nothing is written to the local store.
     */
    @JavascriptInterface
    fun reportTerminalPermanentHandoffArchiveIndexV60(optionsJson: String?): String =
        httpPost("/api/offline/terminal_permanent_handoff_archive_index_report_v60.php", optionsJson)

    /**
     * Reads local stage 61 status; no network call.
     */
    @JavascriptInterface
    fun initTerminalArchiveSuccessionLedgerV61(): String = getStore().stage61StatusJson().toString()

    /**
     * This is the server-side view, and it can differ from the local status returned by the init
     * call.
     */
    @JavascriptInterface
    fun terminalArchiveSuccessionLedgerStatusV61(): String = httpGet("/api/offline/terminal_archive_succession_ledger_status_v61.php")

    @JavascriptInterface
    fun createTerminalArchiveSuccessionLedgerV61(optionsJson: String?): String =
        try {
            val opt = JSONObject(optionsJson ?: "{}")
            val canonical = opt.toString()
            val key = opt.optString("succession_key",
                "stage61_terminal_archive_succession_ledger_${sha256(canonical)}")
            val now = opt.optString("created_at_device", nowIso())
            getStore().putTerminalArchiveSuccessionLedgerV61(
                key,
                opt.optString("device_id", ""),
                opt.optString("client_id", ""),
                opt.optString("app_version", "689.0-driver-native-presence-r1"),
                opt.optString("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1"),
                opt.optInt("inheritance_receipt_count", 0),
                opt.optInt("succession_receipt_count", 0),
                opt.optInt("mismatch_count", 0),
                opt.toString(),
                now
            )
            // Same fixed locked, dry-run reply shape as stage 60, keyed by succession_key.
            JSONObject().put("ok", true).put("version", "OFFLINE_STAGE61_TERMINAL_ARCHIVE_SUCCESSION_LEDGER").put("succession_key", key).put("runtime_state", "LOCKED/OFF").put("dry_run_only", true).put("actual_delete", false).toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", e.message ?: "stage61_create_failed").put("actual_delete", false).toString()
        }

    /**
     * The options are ignored and the server status is returned, the same as the status call
     * above.
     */
    @JavascriptInterface
    fun listTerminalArchiveSuccessionLedgersV61(optionsJson: String?): String =
        httpGet("/api/offline/terminal_archive_succession_ledger_status_v61.php")

    @JavascriptInterface
    fun recordNoActionInheritanceReceiptV61(optionsJson: String?): String =
        try {
            val opt = JSONObject(optionsJson ?: "{}")
            val canonical = opt.toString()
            val key = opt.optString("inheritance_receipt_key",
                "stage61_no_action_inheritance_receipt_${sha256(canonical)}")
            val now = opt.optString("created_at_device", nowIso())
            // The store write comes before the server report, so an exception here means nothing
            // is sent.
            getStore().putNoActionInheritanceReceiptV61(
                key,
                opt.optString("succession_key", ""),
                opt.optString("receipt_scope", "PERMANENT_NO_ACTION_INHERITANCE_RECEIPT"),
                opt.optString("receipt_status", "INHERITANCE_RECEIPT_RECORDED_REPORT_ONLY"),
                opt.optString("receipt_result", "NO_RUNTIME_ACTION_ALLOWED"),
                opt.optString("predecessor_hash", ""),
                opt.optString("successor_hash", ""),
                opt.optInt("mismatch_flag", 0),
                opt.toString(),
                now
            )
            httpPost("/api/offline/no_action_inheritance_receipt_report_v61.php", optionsJson)
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", e.message ?: "stage61_inheritance_receipt_failed").put("actual_delete", false).toString()
        }

    @JavascriptInterface
    fun recordTerminalArchiveSuccessionReceiptV61(optionsJson: String?): String =
        try {
            val opt = JSONObject(optionsJson ?: "{}")
            val canonical = opt.toString()
            val key = opt.optString("succession_receipt_key",
                "stage61_terminal_archive_succession_receipt_${sha256(canonical)}")
            val now = opt.optString("created_at_device", nowIso())
            getStore().putTerminalArchiveSuccessionReceiptV61(
                key,
                opt.optString("succession_key", ""),
                opt.optString("receipt_scope", "TERMINAL_ARCHIVE_SUCCESSION_RECEIPT"),
                opt.optString("receipt_status", "SUCCESSION_RECEIPT_RECORDED_REPORT_ONLY"),
                opt.optString("receipt_result", "TERMINAL_ARCHIVE_SUCCESSION_INDEXED_NO_ACTION"),
                opt.toString(),
                now
            )
            httpPost("/api/offline/terminal_archive_succession_receipt_report_v61.php", optionsJson)
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", e.message ?: "stage61_succession_receipt_failed").put("actual_delete", false).toString()
        }

    @JavascriptInterface
    fun reportTerminalArchiveSuccessionLedgerV61(optionsJson: String?): String =
        httpPost("/api/offline/terminal_archive_succession_ledger_report_v61.php", optionsJson)

    /**
     * Reads local stage 62 status; no network call.
     */
    @JavascriptInterface
    fun initTerminalSuccessionReceiptVaultV62(): String = getStore().stage62StatusJson().toString()

    @JavascriptInterface
    fun terminalSuccessionReceiptVaultStatusV62(): String = httpGet("/api/offline/terminal_succession_receipt_vault_status_v62.php")

    @JavascriptInterface
    fun createTerminalSuccessionReceiptVaultV62(optionsJson: String?): String =
        try {
            val opt = JSONObject(optionsJson ?: "{}")
            val canonical = opt.toString()
            val vaultKey = opt.optString("vault_key", "stage62_terminal_succession_receipt_vault_${sha256(canonical)}")
            // Stage 62 uses Instant.now(), an ISO-8601 UTC instant, rather than nowIso().
            val now = opt.optString("created_at_device", Instant.now().toString())
            getStore().putTerminalSuccessionReceiptVaultV62(
                vaultKey,
                opt.optString("device_id", ""),
                opt.optString("client_id", ""),
                opt.optString("app_version", "383.0-offline-stage62-terminal-succession-receipt-vault-r1"),
                opt.optString("bridge_version", "OFFLINE_STAGE62_TERMINAL_SUCCESSION_RECEIPT_VAULT"),
                opt.optInt("custody_ledger_count", 0),
                opt.optInt("custody_receipt_count", 0),
                opt.optInt("mismatch_count", 0),
                opt.toString(),
                now
            )
            JSONObject().put("ok", true)
                .put("version", "OFFLINE_STAGE62_TERMINAL_SUCCESSION_RECEIPT_VAULT")
                .put("vault_key", vaultKey)
                .put("runtime_state", "LOCKED/OFF")
                .put("dry_run_only", true)
                .put("actual_delete", false)
                .toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", e.message ?: "stage62_create_failed").put("actual_delete", false).toString()
        }

    /**
     * Unlike the stage 60 and 61 lists, this reads the local store and returns the same JSON as
     * the init call.
     */
    @JavascriptInterface
    fun listTerminalSuccessionReceiptVaultsV62(): String = getStore().stage62StatusJson().toString()

    @JavascriptInterface
    fun recordPermanentNoActionCustodyLedgerV62(optionsJson: String?): String =
        try {
            val opt = JSONObject(optionsJson ?: "{}")
            val canonical = opt.toString()
            // Without an explicit custody_key, the key is the hash of the options, as in earlier
            // stages.
            val key = opt.optString("custody_key", "stage62_permanent_no_action_custody_ledger_${sha256(canonical)}")
            val now = opt.optString("created_at_device", Instant.now().toString())
            // Unlike earlier stages, missing vault and hash fields reach the store as null, not as
            // empty strings, because optString returns its fallback unchanged.
            getStore().putPermanentNoActionCustodyLedgerV62(
                key,
                opt.optString("vault_key", null),
                opt.optString("custody_scope", "PERMANENT_NO_ACTION_CUSTODY_LEDGER"),
                opt.optString("custody_status", "CUSTODY_LEDGER_RECORDED_REPORT_ONLY"),
                opt.optString("custody_result", "NO_RUNTIME_ACTION_ALLOWED"),
                opt.optString("predecessor_hash", null),
                opt.optString("successor_hash", null),
                opt.optInt("mismatch_flag", 0),
                opt.toString(),
                now
            )
            // Stage 62 records stay local: no server report is sent, and the reply only confirms
            // the key.
            JSONObject().put("ok", true)
                .put("version", "OFFLINE_STAGE62_TERMINAL_SUCCESSION_RECEIPT_VAULT")
                .put("custody_key", key)
                .put("actual_delete", false)
                .toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", e.message ?: "stage62_custody_ledger_failed").put("actual_delete", false).toString()
        }

    @JavascriptInterface
    fun recordTerminalSuccessionCustodyReceiptV62(optionsJson: String?): String =
        try {
            val opt = JSONObject(optionsJson ?: "{}")
            val canonical = opt.toString()
            val key = opt.optString("custody_receipt_key", "stage62_terminal_succession_custody_receipt_${sha256(canonical)}")
            val now = opt.optString("created_at_device", Instant.now().toString())
            // A missing vault_key is passed to the store as null.
            getStore().putTerminalSuccessionCustodyReceiptV62(
                key,
                opt.optString("vault_key", null),
                opt.optString("receipt_scope", "TERMINAL_SUCCESSION_CUSTODY_RECEIPT"),
                opt.optString("receipt_status", "CUSTODY_RECEIPT_RECORDED_REPORT_ONLY"),
                opt.optString("receipt_result", "TERMINAL_SUCCESSION_CUSTODY_INDEXED_NO_ACTION"),
                opt.toString(),
                now
            )
            JSONObject().put("ok", true)
                .put("version", "OFFLINE_STAGE62_TERMINAL_SUCCESSION_RECEIPT_VAULT")
                .put("custody_receipt_key", key)
                .put("actual_delete", false)
                .toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", e.message ?: "stage62_custody_receipt_failed").put("actual_delete", false).toString()
        }

    @JavascriptInterface
    fun reportTerminalSuccessionReceiptVaultV62(optionsJson: String?): String =
        httpPostJson("/api/offline/terminal_succession_receipt_vault_report_v62.php", optionsJson ?: "{}")

    /**
     * Reads local stage 63 status; no network call.
     */
    @JavascriptInterface
    fun initTerminalCustodyHandoffVaultV63(): String = getStore().stage63StatusJson().toString()

    @JavascriptInterface
    fun terminalCustodyHandoffVaultStatusV63(): String = httpGet("/api/offline/terminal_custody_handoff_vault_status_v63.php")

}
