package com.evdatra.app

import android.webkit.JavascriptInterface
import org.json.JSONObject

// JavaScript-facing bridge methods for stages 53 to 56: each one records a receipt, seal,
// registry, ledger or verification item in the store, or reports and reads the matching
// server status.
class OfflineBridgeJs {
    /**
     * Defaults written into create records when the options omit app_version or bridge_version, so
     * each stored row names the build that wrote it.
     */
    companion object {
        const val APP_VERSION = "689.0-driver-native-presence-r1"
        const val BRIDGE_VERSION = "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1"
    }

    /**
     * Writes the receipt to the store, then posts the same options to the server. The store step
     * is best effort: bad JSON or a store error is swallowed, and the post still runs with the
     * original text, even when that text is null.
     */
    @JavascriptInterface
    fun recordTerminalDossierReceiptV53(optionsJson: String?): String {
        try {
            // Null options become an empty object, so every field takes its default and the
            // derived key hashes "{}".
            val json = JSONObject(optionsJson ?: "{}")
            // Without receipt_key, the key is the prefix plus a hash of the whole payload, so
            // sending identical options twice gives the same key. A receipt_key sent as an empty
            // string is kept, not replaced.
            val terminalDossierReceiptKey = json.optString("receipt_key", "stage53_terminal_dossier_receipt_" + sha256(json.toString()))
            getStore().putTerminalDossierReceiptV53(
                terminalDossierReceiptKey,
                json.optString("dossier_key", ""),
                json.optString("receipt_scope", "TERMINAL_DOSSIER_RECEIPT"),
                json.optString("receipt_status", "TERMINAL_DOSSIER_RECEIPT_RECORDED_REPORT_ONLY"),
                json.optString("evidence_hash", ""),
                json.toString(),
                nowIso()
            )
        } catch (_: Throwable) {}
        // The caller gets the server's reply whatever happened to the local write.
        return httpPost("/api/offline/terminal_dossier_receipt_report_v53.php", optionsJson)
    }

    /**
     * Same order as the receipt recorder: local seal write first with any failure ignored, then
     * the post.
     */
    @JavascriptInterface
    fun recordTerminalNoActionContinuitySealV53(optionsJson: String?): String {
        try {
            val json = JSONObject(optionsJson ?: "{}")
            val terminalNoActionContinuitySealKey = json.optString("seal_key", "stage53_terminal_no_action_seal_" + sha256(json.toString()))
            getStore().putTerminalNoActionContinuitySealV53(
                terminalNoActionContinuitySealKey,
                json.optString("dossier_key", ""),
                json.optString("seal_scope", "TERMINAL_NO_ACTION_CONTINUITY_SEAL"),
                json.optString("seal_status", "TERMINAL_NO_ACTION_CONTINUITY_SEALED_REPORT_ONLY"),
                json.optString("seal_result", "NO_RUNTIME_ACTION_ALLOWED"),
                json.toString(),
                nowIso()
            )
        } catch (_: Throwable) {}
        return httpPost("/api/offline/terminal_no_action_continuity_seal_report_v53.php", optionsJson)
    }

    /**
     * Report only; nothing is written to the store.
     */
    @JavascriptInterface
    fun reportTerminalDossierIndexV53(optionsJson: String?): String {
        return httpPost("/api/offline/terminal_dossier_index_report_v53.php", optionsJson)
    }

    /**
     * Reads stage 54 state from the store only; no network call.
     */
    @JavascriptInterface
    fun initPermanentTerminalArchiveVerificationV54(): String {
        return getStore().stage54StatusJson().toString()
    }

    /**
     * optionsJson is ignored; this and the list method call the same status endpoint.
     */
    @JavascriptInterface
    fun permanentTerminalArchiveVerificationStatusV54(optionsJson: String?): String {
        return httpGet("/api/offline/permanent_terminal_archive_verification_status_v54.php")
    }

    @JavascriptInterface
    fun createPermanentTerminalArchiveVerificationV54(optionsJson: String?): String {
        // Posted before the local write, so the server gets the options even if parsing fails
        // afterwards. The local row is written even when the post fails.
        val res = httpPost("/api/offline/permanent_terminal_archive_verification_report_v54.php", optionsJson)
        try {
            val json = JSONObject(optionsJson ?: "{}")
            // Same derived-key rule as the recorders: payload hash when verification_key is
            // absent.
            val archiveVerificationKey = json.optString("verification_key", "stage54_terminal_archive_verification_" + sha256(json.toString()))
            // device_id falls back to stableDeviceId(). The counts fall back to 0 when absent or
            // not numeric.
            getStore().putPermanentTerminalArchiveVerificationV54(
                archiveVerificationKey,
                json.optString("device_id", stableDeviceId()),
                json.optString("client_id", ""),
                json.optString("app_version", APP_VERSION),
                json.optString("bridge_version", BRIDGE_VERSION),
                json.optInt("receipt_count", 0),
                json.optInt("mismatch_count", 0),
                json.toString(),
                nowIso()
            )
        } catch (_: Throwable) {}
        // Returns only the post result; the caller never learns whether the store write succeeded.
        return res
    }

    @JavascriptInterface
    fun listPermanentTerminalArchiveVerificationsV54(optionsJson: String?): String {
        return httpGet("/api/offline/permanent_terminal_archive_verification_status_v54.php")
    }

    /**
     * The item links to its verification only through verification_key, which defaults to empty,
     * so an item can be stored with no parent.
     */
    @JavascriptInterface
    fun recordTerminalArchiveVerificationItemV54(optionsJson: String?): String {
        try {
            val json = JSONObject(optionsJson ?: "{}")
            val archiveVerificationItemKey = json.optString("item_key", "stage54_terminal_archive_item_" + sha256(json.toString()))
            getStore().putTerminalArchiveVerificationItemV54(
                archiveVerificationItemKey,
                json.optString("verification_key", ""),
                json.optString("item_scope", "TERMINAL_ARCHIVE_VERIFICATION_ITEM"),
                json.optString("item_status", "ARCHIVE_VERIFICATION_ITEM_RECORDED_REPORT_ONLY"),
                json.optString("item_result", "NO_RUNTIME_ACTION_ALLOWED"),
                json.optString("evidence_hash", ""),
                json.toString(),
                nowIso()
            )
        } catch (_: Throwable) {}
        return httpPost("/api/offline/terminal_archive_verification_item_report_v54.php", optionsJson)
    }

    @JavascriptInterface
    fun recordNoActionFinalReceiptRegistryV54(optionsJson: String?): String {
        try {
            val json = JSONObject(optionsJson ?: "{}")
            val finalReceiptRegistryKey = json.optString("registry_key", "stage54_no_action_final_receipt_registry_" + sha256(json.toString()))
            getStore().putNoActionFinalReceiptRegistryV54(
                finalReceiptRegistryKey,
                json.optString("verification_key", ""),
                json.optString("registry_scope", "NO_ACTION_FINAL_RECEIPT_REGISTRY"),
                json.optString("registry_status", "FINAL_RECEIPT_REGISTRY_RECORDED_REPORT_ONLY"),
                json.optString("registry_result", "NO_ACTION_CONTINUITY_PERMANENTLY_RECORDED"),
                json.toString(),
                nowIso()
            )
        } catch (_: Throwable) {}
        return httpPost("/api/offline/no_action_final_receipt_registry_report_v54.php", optionsJson)
    }

    /**
     * Posts to the same endpoint as the create method but skips the store write.
     */
    @JavascriptInterface
    fun reportPermanentTerminalArchiveVerificationV54(optionsJson: String?): String {
        return httpPost("/api/offline/permanent_terminal_archive_verification_report_v54.php", optionsJson)
    }

    /**
     * Reads stage 55 state from the store only; no network call.
     */
    @JavascriptInterface
    fun initPermanentTerminalReceiptVaultIndexV55(): String {
        return getStore().stage55StatusJson().toString()
    }

    @JavascriptInterface
    fun permanentTerminalReceiptVaultIndexStatusV55(optionsJson: String?): String {
        return httpGet("/api/offline/permanent_terminal_receipt_vault_index_status_v55.php")
    }

    @JavascriptInterface
    fun createPermanentTerminalReceiptVaultIndexV55(optionsJson: String?): String {
        // Same post-then-store order as the stage 54 create.
        val res = httpPost("/api/offline/permanent_terminal_receipt_vault_index_report_v55.php", optionsJson)
        try {
            val json = JSONObject(optionsJson ?: "{}")
            val vaultIndexKey = json.optString("vault_index_key", "stage55_terminal_receipt_vault_index_" + sha256(json.toString()))
            getStore().putPermanentTerminalReceiptVaultIndexV55(
                vaultIndexKey,
                json.optString("device_id", stableDeviceId()),
                json.optString("client_id", ""),
                json.optString("app_version", APP_VERSION),
                json.optString("bridge_version", BRIDGE_VERSION),
                json.optInt("receipt_count", 0),
                json.optInt("mismatch_count", 0),
                json.toString(),
                nowIso()
            )
        } catch (_: Throwable) {}
        return res
    }

    @JavascriptInterface
    fun listPermanentTerminalReceiptVaultIndexesV55(optionsJson: String?): String {
        return httpGet("/api/offline/permanent_terminal_receipt_vault_index_status_v55.php")
    }

    /**
     * Links to its index only through vault_index_key, empty when absent.
     */
    @JavascriptInterface
    fun recordTerminalReceiptVaultIndexItemV55(optionsJson: String?): String {
        try {
            val json = JSONObject(optionsJson ?: "{}")
            val vaultIndexItemKey = json.optString("item_key", "stage55_terminal_receipt_vault_item_" + sha256(json.toString()))
            getStore().putTerminalReceiptVaultIndexItemV55(
                vaultIndexItemKey,
                json.optString("vault_index_key", ""),
                json.optString("item_scope", "TERMINAL_RECEIPT_VAULT_INDEX_ITEM"),
                json.optString("item_status", "VAULT_INDEX_ITEM_RECORDED_REPORT_ONLY"),
                json.optString("item_result", "NO_RUNTIME_ACTION_ALLOWED"),
                json.optString("evidence_hash", ""),
                json.toString(),
                nowIso()
            )
        } catch (_: Throwable) {}
        return httpPost("/api/offline/terminal_receipt_vault_index_item_report_v55.php", optionsJson)
    }

    @JavascriptInterface
    fun recordFinalNoActionPreservationLedgerV55(optionsJson: String?): String {
        try {
            val json = JSONObject(optionsJson ?: "{}")
            val finalNoActionPreservationKey = json.optString("preservation_key", "stage55_final_no_action_preservation_" + sha256(json.toString()))
            getStore().putFinalNoActionPreservationLedgerV55(
                finalNoActionPreservationKey,
                json.optString("vault_index_key", ""),
                json.optString("preservation_scope", "FINAL_NO_ACTION_PRESERVATION_LEDGER"),
                json.optString("preservation_status", "NO_ACTION_PRESERVATION_RECORDED_REPORT_ONLY"),
                json.optString("preservation_result", "PERMANENT_NO_ACTION_PRESERVED"),
                json.toString(),
                nowIso()
            )
        } catch (_: Throwable) {}
        return httpPost("/api/offline/final_no_action_preservation_ledger_report_v55.php", optionsJson)
    }

    @JavascriptInterface
    fun reportPermanentTerminalReceiptVaultIndexV55(optionsJson: String?): String {
        return httpPost("/api/offline/permanent_terminal_receipt_vault_index_report_v55.php", optionsJson)
    }

    /**
     * Reads stage 56 state from the store only; no network call.
     */
    @JavascriptInterface
    fun initTerminalReceiptChecksumRegistryV56(): String {
        return getStore().stage56StatusJson().toString()
    }

    @JavascriptInterface
    fun terminalReceiptChecksumRegistryStatusV56(optionsJson: String?): String {
        return httpGet("/api/offline/terminal_receipt_checksum_registry_status_v56.php")
    }

    @JavascriptInterface
    fun createTerminalReceiptChecksumRegistryV56(optionsJson: String?): String {
        // Same post-then-store order as the earlier create methods. Here the first count is
        // checksum_count, not receipt_count.
        val res = httpPost("/api/offline/terminal_receipt_checksum_registry_report_v56.php", optionsJson)
        try {
            val json = JSONObject(optionsJson ?: "{}")
            val terminalReceiptChecksumRegistryKey = json.optString("checksum_registry_key", "stage56_terminal_receipt_checksum_registry_" + sha256(json.toString()))
            getStore().putTerminalReceiptChecksumRegistryV56(
                terminalReceiptChecksumRegistryKey,
                json.optString("device_id", stableDeviceId()),
                json.optString("client_id", ""),
                json.optString("app_version", APP_VERSION),
                json.optString("bridge_version", BRIDGE_VERSION),
                json.optInt("checksum_count", 0),
                json.optInt("mismatch_count", 0),
                json.toString(),
                nowIso()
            )
        } catch (_: Throwable) {}
        return res
    }

    @JavascriptInterface
    fun listTerminalReceiptChecksumRegistriesV56(optionsJson: String?): String {
        return httpGet("/api/offline/terminal_receipt_checksum_registry_status_v56.php")
    }

    /**
     * expected_hash and observed_hash are stored as given and are not compared here. mismatch_flag
     * comes from the caller as an int, 0 when absent or not numeric.
     */
    @JavascriptInterface
    fun recordTerminalReceiptChecksumItemV56(optionsJson: String?): String {
        try {
            val json = JSONObject(optionsJson ?: "{}")
            val terminalReceiptChecksumItemKey = json.optString("checksum_item_key", "stage56_terminal_receipt_checksum_item_" + sha256(json.toString()))
            getStore().putTerminalReceiptChecksumItemV56(
                terminalReceiptChecksumItemKey,
                json.optString("checksum_registry_key", ""),
                json.optString("item_scope", "TERMINAL_RECEIPT_CHECKSUM_ITEM"),
                json.optString("item_status", "CHECKSUM_ITEM_RECORDED_REPORT_ONLY"),
                json.optString("item_result", "NO_RUNTIME_ACTION_ALLOWED"),
                json.optString("expected_hash", ""),
                json.optString("observed_hash", ""),
                json.optInt("mismatch_flag", 0),
                json.toString(),
                nowIso()
            )
        } catch (_: Throwable) {}
        return httpPost("/api/offline/terminal_receipt_checksum_item_report_v56.php", optionsJson)
    }

    /**
     * Links to its registry only through checksum_registry_key, empty when absent.
     */
    @JavascriptInterface
    fun recordPermanentNoActionWitnessLedgerV56(optionsJson: String?): String {
        try {
            val json = JSONObject(optionsJson ?: "{}")
            val permanentNoActionWitnessKey = json.optString("witness_key", "stage56_permanent_no_action_witness_" + sha256(json.toString()))
            getStore().putPermanentNoActionWitnessLedgerV56(
                permanentNoActionWitnessKey,
                json.optString("checksum_registry_key", ""),
                json.optString("witness_scope", "PERMANENT_NO_ACTION_WITNESS_LEDGER"),
                json.optString("witness_status", "NO_ACTION_WITNESS_RECORDED_REPORT_ONLY"),
                json.optString("witness_result", "PERMANENT_NO_ACTION_WITNESSED"),
                json.toString(),
                nowIso()
            )
        } catch (_: Throwable) {}
        return httpPost("/api/offline/permanent_no_action_witness_ledger_report_v56.php", optionsJson)
    }
}
