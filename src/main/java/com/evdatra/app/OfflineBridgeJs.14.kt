package com.evdatra.app

import android.webkit.JavascriptInterface
import java.time.Instant
import org.json.JSONObject

// This file shows part 14 of 31 of the OfflineBridgeJs class. This part holds the
// JavaScript-facing methods for the stage 63, 64 and 65 offline records: creating,
// listing, recording and reporting terminal custody handoff vaults, finality registries,
// finality witnesses and archive lockboxes.
//
// Members used here but declared in other parts of the class:
//   private fun getStore(): OfflineBridgeStore
//   private fun nowIso(): String
//   private fun sha256(s: String): String
//   private fun stableDeviceId(): String
//   private fun httpPostJson(path: String, optionsJson: String): String
class OfflineBridgeJs {
    /**
     * Takes the stage 63 vault options from JavaScript and always answers with a JSON string,
     * never an exception. A null argument is treated as an empty object, and unparseable JSON
     * comes back as ok:false.
     */
    @JavascriptInterface
    fun createTerminalCustodyHandoffVaultV63(optionsJson: String?): String {
        return try {
            val input = JSONObject(optionsJson ?: "{}")
            // The default key hashes the whole input, so the same input text always yields the
            // same key. For example, a null argument gives
            // "stage63_terminal_custody_handoff_vault_" plus sha256("{}"). The hash is computed
            // even when a key is supplied.
            val key = input.optString(
                "handoff_vault_key",
                "stage63_terminal_custody_handoff_vault_" + sha256(input.toString())
            )
            // The device's own timestamp is kept if sent. Otherwise the current UTC instant is
            // used in ISO-8601 form.
            val createdAt = input.optString("created_at_device", Instant.now().toString())
            // Absent counts, or counts that cannot be read as numbers, are stored as 0. The full
            // input text is stored beside the extracted fields.
            getStore().putTerminalCustodyHandoffVaultV63(
                key,
                input.optString("device_id", ""),
                input.optString("client_id", ""),
                input.optString("app_version", "384.0-offline-stage63-terminal-custody-handoff-vault-r1"),
                input.optString("bridge_version", "OFFLINE_STAGE63_TERMINAL_CUSTODY_HANDOFF_VAULT"),
                input.optInt("witness_count", 0),
                input.optInt("handoff_receipt_count", 0),
                input.optInt("mismatch_count", 0),
                input.toString(),
                createdAt
            )
            // Only the create methods add runtime_state and dry_run_only. Every reply, success or
            // failure, carries actual_delete:false.
            JSONObject()
                .put("ok", true)
                .put("version", "OFFLINE_STAGE63_TERMINAL_CUSTODY_HANDOFF_VAULT")
                .put("handoff_vault_key", key)
                .put("runtime_state", "LOCKED/OFF")
                .put("dry_run_only", true)
                .put("actual_delete", false)
                .toString()
        } catch (e: Exception) {
            // Some exceptions have no message, so a fixed per-method code stands in for the error
            // text.
            JSONObject()
                .put("ok", false)
                .put("error", e.message ?: "stage63_create_failed")
                .put("actual_delete", false)
                .toString()
        }
    }

    /**
     * This returns the store status, not a filtered list. It has no catch, so a store failure is
     * not turned into an ok:false reply.
     */
    @JavascriptInterface
    fun listTerminalCustodyHandoffVaultsV63(): String = getStore().stage63StatusJson().toString()

    @JavascriptInterface
    fun recordPermanentNoActionSuccessionWitnessV63(optionsJson: String?): String {
        return try {
            val input = JSONObject(optionsJson ?: "{}")
            // The witness key follows the same rule as the vault key: identical input gives an
            // identical key.
            val key = input.optString(
                "witness_key",
                "stage63_permanent_no_action_succession_witness_" + sha256(input.toString())
            )
            val createdAt = input.optString("created_at_device", Instant.now().toString())
            // The typed null selects the two-argument optString, so an absent link or hash reaches
            // the store as null. The stage 65 methods store an empty string instead.
            getStore().putPermanentNoActionSuccessionWitnessV63(
                key,
                input.optString("handoff_vault_key", null as String?),
                input.optString("witness_scope", "PERMANENT_NO_ACTION_SUCCESSION_WITNESS"),
                input.optString("witness_status", "SUCCESSION_WITNESS_RECORDED_REPORT_ONLY"),
                input.optString("witness_result", "NO_RUNTIME_ACTION_ALLOWED"),
                input.optString("predecessor_hash", null as String?),
                input.optString("successor_hash", null as String?),
                input.optInt("mismatch_flag", 0),
                input.toString(),
                createdAt
            )
            JSONObject()
                .put("ok", true)
                .put("version", "OFFLINE_STAGE63_TERMINAL_CUSTODY_HANDOFF_VAULT")
                .put("witness_key", key)
                .put("actual_delete", false)
                .toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("error", e.message ?: "stage63_witness_failed")
                .put("actual_delete", false)
                .toString()
        }
    }

    @JavascriptInterface
    fun recordTerminalCustodyHandoffReceiptV63(optionsJson: String?): String {
        return try {
            val input = JSONObject(optionsJson ?: "{}")
            val key = input.optString(
                "handoff_receipt_key",
                "stage63_terminal_custody_handoff_receipt_" + sha256(input.toString())
            )
            val createdAt = input.optString("created_at_device", Instant.now().toString())
            getStore().putTerminalCustodyHandoffReceiptV63(
                key,
                input.optString("handoff_vault_key", null as String?),
                input.optString("receipt_scope", "TERMINAL_CUSTODY_HANDOFF_RECEIPT"),
                input.optString("receipt_status", "HANDOFF_RECEIPT_RECORDED_REPORT_ONLY"),
                input.optString("receipt_result", "TERMINAL_CUSTODY_HANDOFF_INDEXED_NO_ACTION"),
                input.toString(),
                createdAt
            )
            JSONObject()
                .put("ok", true)
                .put("version", "OFFLINE_STAGE63_TERMINAL_CUSTODY_HANDOFF_VAULT")
                .put("handoff_receipt_key", key)
                .put("actual_delete", false)
                .toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("error", e.message ?: "stage63_handoff_receipt_failed")
                .put("actual_delete", false)
                .toString()
        }
    }

    /**
     * The options go to the server unchanged, and a null argument is sent as "{}". The reply is
     * whatever httpPostJson returns.
     */
    @JavascriptInterface
    fun reportTerminalCustodyHandoffVaultV63(optionsJson: String?): String = httpPostJson(
        "/api/offline/terminal_custody_handoff_vault_report_v63.php",
        optionsJson ?: "{}"
    )

    /**
     * This returns the same text as the status and list methods for stage 64. No record is created
     * here.
     */
    @JavascriptInterface
    fun initTerminalCustodyReceiptFinalityRegistryV64(): String = getStore().stage64StatusJson().toString()

    @JavascriptInterface
    fun terminalCustodyReceiptFinalityRegistryStatusV64(): String = getStore().stage64StatusJson().toString()

    @JavascriptInterface
    fun createTerminalCustodyReceiptFinalityRegistryV64(optionsJson: String?): String {
        return try {
            val input = JSONObject(optionsJson ?: "{}")
            val key = input.optString(
                "registry_key",
                "stage64_terminal_custody_receipt_finality_registry_" + sha256(input.toString())
            )
            val createdAt = input.optString("created_at_device", Instant.now().toString())
            // Unlike stage 63, bridge_version is fixed and cannot be set by the caller, and absent
            // ids and app_version are stored as null.
            getStore().putTerminalCustodyReceiptFinalityRegistryV64(
                key,
                input.optString("device_id", null as String?),
                input.optString("client_id", null as String?),
                input.optString("app_version", null as String?),
                "OFFLINE_STAGE64_TERMINAL_CUSTODY_RECEIPT_FINALITY_REGISTRY",
                input.optInt("witness_count", 0),
                input.optInt("finality_receipt_count", 0),
                input.optInt("mismatch_count", 0),
                input.toString(),
                createdAt
            )
            JSONObject()
                .put("ok", true)
                .put("version", "OFFLINE_STAGE64_TERMINAL_CUSTODY_RECEIPT_FINALITY_REGISTRY")
                .put("registry_key", key)
                .put("runtime_state", "LOCKED/OFF")
                .put("dry_run_only", true)
                .put("actual_delete", false)
                .toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("error", e.message ?: "stage64_registry_failed")
                .put("actual_delete", false)
                .toString()
        }
    }

    /**
     * The output is the same as initTerminalCustodyReceiptFinalityRegistryV64 and
     * terminalCustodyReceiptFinalityRegistryStatusV64.
     */
    @JavascriptInterface
    fun listTerminalCustodyReceiptFinalityRegistriesV64(): String = getStore().stage64StatusJson().toString()

    @JavascriptInterface
    fun recordPermanentNoActionFinalityWitnessV64(optionsJson: String?): String {
        return try {
            val input = JSONObject(optionsJson ?: "{}")
            val key = input.optString(
                "witness_key",
                "stage64_permanent_no_action_finality_witness_" + sha256(input.toString())
            )
            val createdAt = input.optString("created_at_device", Instant.now().toString())
            getStore().putPermanentNoActionFinalityWitnessV64(
                key,
                input.optString("registry_key", null as String?),
                input.optString("witness_scope", "PERMANENT_NO_ACTION_FINALITY_WITNESS"),
                input.optString("witness_status", "FINALITY_WITNESS_RECORDED_REPORT_ONLY"),
                input.optString("witness_result", "NO_RUNTIME_ACTION_ALLOWED"),
                input.optString("predecessor_hash", null as String?),
                input.optString("successor_hash", null as String?),
                input.optInt("mismatch_flag", 0),
                input.toString(),
                createdAt
            )
            JSONObject()
                .put("ok", true)
                .put("version", "OFFLINE_STAGE64_TERMINAL_CUSTODY_RECEIPT_FINALITY_REGISTRY")
                .put("witness_key", key)
                .put("actual_delete", false)
                .toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("error", e.message ?: "stage64_witness_failed")
                .put("actual_delete", false)
                .toString()
        }
    }

    @JavascriptInterface
    fun recordTerminalCustodyFinalityReceiptV64(optionsJson: String?): String {
        return try {
            val input = JSONObject(optionsJson ?: "{}")
            val key = input.optString(
                "finality_receipt_key",
                "stage64_terminal_custody_finality_receipt_" + sha256(input.toString())
            )
            val createdAt = input.optString("created_at_device", Instant.now().toString())
            getStore().putTerminalCustodyFinalityReceiptV64(
                key,
                input.optString("registry_key", null as String?),
                input.optString("receipt_scope", "TERMINAL_CUSTODY_FINALITY_RECEIPT"),
                input.optString("receipt_status", "FINALITY_RECEIPT_RECORDED_REPORT_ONLY"),
                input.optString("receipt_result", "TERMINAL_CUSTODY_FINALITY_INDEXED_NO_ACTION"),
                input.toString(),
                createdAt
            )
            JSONObject()
                .put("ok", true)
                .put("version", "OFFLINE_STAGE64_TERMINAL_CUSTODY_RECEIPT_FINALITY_REGISTRY")
                .put("finality_receipt_key", key)
                .put("actual_delete", false)
                .toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("error", e.message ?: "stage64_receipt_failed")
                .put("actual_delete", false)
                .toString()
        }
    }

    @JavascriptInterface
    fun reportTerminalCustodyReceiptFinalityRegistryV64(optionsJson: String?): String = httpPostJson(
        "/api/offline/terminal_custody_receipt_finality_registry_report_v64.php",
        optionsJson ?: "{}"
    )

    // === STAGE 65: TERMINAL FINALITY ARCHIVE LOCKBOX ===
    // These bridge methods only record metadata in the local store and always report
    // actual_delete = false.
    @JavascriptInterface
    fun initTerminalFinalityArchiveLockboxV65(): String = try {
        // The status object is nested under "status", while
        // terminalFinalityArchiveLockboxStatusV65 returns it flat with ok added.
        JSONObject()
            .put("ok", true)
            .put("status", getStore().stage65StatusJson())
            .put("actual_delete", false)
            .toString()
    } catch (e: Exception) {
        JSONObject()
            .put("ok", false)
            .put("error", e.message ?: "stage65_init_failed")
            .put("actual_delete", false)
            .toString()
    }

    @JavascriptInterface
    fun terminalFinalityArchiveLockboxStatusV65(): String = try {
        // This adds ok to the object returned by stage65StatusJson and does not add actual_delete
        // itself.
        getStore().stage65StatusJson().put("ok", true).toString()
    } catch (e: Exception) {
        JSONObject()
            .put("ok", false)
            .put("error", e.message ?: "stage65_status_failed")
            .put("actual_delete", false)
            .toString()
    }

    @JavascriptInterface
    fun createTerminalFinalityArchiveLockboxV65(optionsJson: String?): String = try {
        val obj = JSONObject(optionsJson ?: "{}")
        // Stage 65 ignores created_at_device and always stamps with nowIso().
        val createdAt = nowIso()
        // The default key mixes in stableDeviceId(), so the same input gives the same key on one
        // device but a different key on another. The "|" separators keep the prefix, device id and
        // input apart.
        val key = obj.optString(
            "lockbox_key",
            sha256(
                "stage65_terminal_finality_archive_lockbox|" +
                    stableDeviceId() + "|" + obj.toString()
            )
        )
        // The device id comes from stableDeviceId(), not from the input, and app_version and
        // bridge_version are fixed values. Only client_id, the counts and the raw input come from
        // the caller.
        getStore().putTerminalFinalityArchiveLockboxV65(
            key,
            stableDeviceId(),
            obj.optString("client_id", ""),
            "689.0-driver-native-presence-r1",
            "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1",
            obj.optInt("custody_ledger_count", 0),
            obj.optInt("archive_receipt_count", 0),
            obj.optInt("mismatch_count", 0),
            obj.toString(),
            createdAt
        )
        JSONObject()
            .put("ok", true)
            .put("version", "OFFLINE_STAGE65_TERMINAL_FINALITY_ARCHIVE_LOCKBOX")
            .put("lockbox_key", key)
            .put("actual_delete", false)
            .toString()
    } catch (e: Exception) {
        JSONObject()
            .put("ok", false)
            .put("error", e.message ?: "stage65_lockbox_failed")
            .put("actual_delete", false)
            .toString()
    }

    /**
     * This gives the same output as terminalFinalityArchiveLockboxStatusV65, including its
     * ok:false reply on failure.
     */
    @JavascriptInterface
    fun listTerminalFinalityArchiveLockboxesV65(): String = terminalFinalityArchiveLockboxStatusV65()

    @JavascriptInterface
    fun recordPermanentNoActionFinalityCustodyLedgerV65(optionsJson: String?): String = try {
        val obj = JSONObject(optionsJson ?: "{}")
        val createdAt = nowIso()
        // The default key includes createdAt, so repeating the same input makes a new key each
        // time, unless nowIso() returns the same value twice.
        val key = obj.optString(
            "custody_key",
            sha256("stage65_finality_custody|" + obj.toString() + "|" + createdAt)
        )
        // An absent lockbox_key or hash is stored as an empty string, not null.
        getStore().putPermanentNoActionFinalityCustodyLedgerV65(
            key,
            obj.optString("lockbox_key", ""),
            obj.optString("custody_scope", "PERMANENT_NO_ACTION_FINALITY_CUSTODY_LEDGER"),
            obj.optString("custody_status", "FINALITY_CUSTODY_RECORDED_REPORT_ONLY"),
            obj.optString("custody_result", "NO_RUNTIME_ACTION_ALLOWED"),
            obj.optString("predecessor_hash", ""),
            obj.optString("successor_hash", ""),
            obj.optInt("mismatch_flag", 0),
            obj.toString(),
            createdAt
        )
        JSONObject()
            .put("ok", true)
            .put("version", "OFFLINE_STAGE65_TERMINAL_FINALITY_ARCHIVE_LOCKBOX")
            .put("custody_key", key)
            .put("actual_delete", false)
            .toString()
    } catch (e: Exception) {
        JSONObject()
            .put("ok", false)
            .put("error", e.message ?: "stage65_custody_failed")
            .put("actual_delete", false)
            .toString()
    }

    @JavascriptInterface
    fun recordTerminalFinalityArchiveReceiptV65(optionsJson: String?): String = try {
        val obj = JSONObject(optionsJson ?: "{}")
        val createdAt = nowIso()
        // As with the custody ledger, the timestamp in the hash means that identical receipts sent
        // at different times get different keys.
        val key = obj.optString(
            "archive_receipt_key",
            sha256("stage65_archive_receipt|" + obj.toString() + "|" + createdAt)
        )
        getStore().putTerminalFinalityArchiveReceiptV65(
            key,
            obj.optString("lockbox_key", ""),
            obj.optString("receipt_scope", "TERMINAL_FINALITY_ARCHIVE_RECEIPT"),
            obj.optString("receipt_status", "ARCHIVE_RECEIPT_RECORDED_REPORT_ONLY"),
            obj.optString("receipt_result", "TERMINAL_FINALITY_ARCHIVE_LOCKBOX_INDEXED_NO_ACTION"),
            obj.toString(),
            createdAt
        )
        JSONObject()
            .put("ok", true)
            .put("version", "OFFLINE_STAGE65_TERMINAL_FINALITY_ARCHIVE_LOCKBOX")
            .put("archive_receipt_key", key)
            .put("actual_delete", false)
            .toString()
    } catch (e: Exception) {
        JSONObject()
            .put("ok", false)
            .put("error", e.message ?: "stage65_receipt_failed")
            .put("actual_delete", false)
            .toString()
    }

    /**
     * A null argument is sent as "{}"; nothing is recorded locally.
     */
    @JavascriptInterface
    fun reportTerminalFinalityArchiveLockboxV65(optionsJson: String?): String = httpPostJson(
        "/api/offline/terminal_finality_archive_lockbox_report_v65.php",
        optionsJson ?: "{}"
    )

}
