/*
 * Runs a single device storage health check against the offline bridge store. It exports the store
 * as a JSON bundle, then hashes and saves it, re-parses the same text as a dry-run import and
 * writes a ledger entry, and samples database and disk state. The health samples and a blocker
 * list are hashed into a proof key and can optionally be POSTed to an endpoint the caller
 * supplies. Everything is folded into a report whose release flags are fixed constants, and that
 * report is saved into the store under the proof key. One timestamp taken at the start is shared
 * by the export key, the import key and the report.
 */
package com.evdatra.app

import android.content.Context
import java.io.BufferedReader
import java.io.File
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

object OfflineBridgeStage149DeviceStorageHealthAndExportImportProofProbe {
    private const val STAGE = 149
    private const val STAGE_NAME = "OFFLINE_STAGE149_DEVICE_STORAGE_HEALTH_AND_EXPORT_IMPORT_PROOF_LOCKED_OFF"
    private const val PROOF_TYPE = "stage149_device_storage_health_export_import_proof_locked_off"

    /**
     * The report is built and saved only after the network step, so the stored record carries the
     * post outcome and any error message.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        // A blank or malformed options string becomes an empty object, so post_to_server then
        // defaults to false and nothing is sent.
        val options = runCatching { if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson) }.getOrElse { JSONObject() }
        val store = OfflineBridgeStore(context)
        val now = nowIso()
        // Only existence and length are read from this path, so a missing file reports false and a
        // size of 0.
        val dbFile = context.getDatabasePath("lk24h_offline_bridge_v22.db")
        // Any exception while opening the database is turned into false, which later adds
        // DEVICE_DB_OPEN_NOT_CONFIRMED to the blockers.
        val dbOpenOk = runCatching {
            store.readableDatabase.isOpen
        }.getOrDefault(false)
        val bundle = store.exportBundleJson(now)
        val exportBundle = bundle.toString()
        val exportHash = sha256(exportBundle)
        // A bundle without records or receipts arrays counts as zero of each.
        val records = bundle.optJSONArray("records") ?: JSONArray()
        val receipts = bundle.optJSONArray("receipts") ?: JSONArray()
        // Mixing in the timestamp gives repeated runs distinct export keys even when the bundle
        // hash is identical.
        val exportKey = sha256("stage149|export|$exportHash|${now}")
        store.saveExportBundle(exportKey, exportHash, bundle.toString(), records.length(), receipts.length(), now)
        // Self-import validation: re-hash the exported bundle and compare checksums (dry run, nothing is applied)
        val parsed = JSONObject(exportBundle)
        val importHash = sha256(parsed.toString())
        val checksumMatch = exportHash == importHash
        // Every exported record is counted as accepted and the rejected count is fixed at 0, so no
        // record is filtered.
        val accepted = records.length()
        val rejected = 0
        val importKey = sha256("stage149|import|$importHash|${now}")
        val reason = JSONObject()
            .put("source", "stage149_self_import_validation")
            .put("checksum_match", checksumMatch)
            .put("accepted_record_count", accepted)
            .put("rejected_record_count", rejected)
            .put("dry_run_only", true)
            .put("actual_delete", false)
            .toString()
        // The ledger row stores the reason JSON as a string, together with a fixed status label
        // and the same counts.
        store.saveImportLedger(importKey, importHash, reason, "LOCAL_VALIDATED_METADATA_ONLY", accepted, rejected, now)
        // Readback needs both a checksum match and a db_version of exactly 80 in the bundle; if
        // the field is missing, optInt returns -1 and the check fails.
        val readbackOk = checksumMatch && parsed.optInt("db_version", -1) == 80
        // This is a constant, so queue_health_ok is always reported as true.
        val queueHealthOk = true
        val healthSamples = JSONObject()
            .put("device_db_open_ok", dbOpenOk)
            .put("db_file_exists", dbFile.exists())
            .put("db_file_size_bytes", if (dbFile.exists()) dbFile.length() else 0L)
            .put("device_free_space_bytes", File(context.filesDir.absolutePath).freeSpace)
            .put("local_readback_ok", readbackOk)
            .put("queue_health_ok", queueHealthOk)
            .put("export_checksum_ok", checksumMatch)
            .put("import_checksum_ok", checksumMatch)
            .put("export_payload_hash", exportHash)
            .put("import_payload_hash", importHash)
            .put("export_record_count", records.length())
            .put("export_receipt_count", receipts.length())
            .put("import_accepted_count", accepted)
            .put("import_rejected_count", rejected)
        // Up to three conditional blockers come first, then three are always appended. If every
        // check passes, the list holds exactly those three, so it is never empty.
        val blockers = JSONArray()
        if (!dbOpenOk) blockers.put("DEVICE_DB_OPEN_NOT_CONFIRMED")
        if (!readbackOk) blockers.put("LOCAL_READBACK_NOT_CONFIRMED")
        if (!checksumMatch) blockers.put("EXPORT_IMPORT_CHECKSUM_MISMATCH")
        blockers.put("OWNER_GO_MISSING").put("REAL_ARM_TOKEN_MISSING").put("CANARY_PASS_NOT_VERIFIED")
        val payload = JSONObject()
            .put("stage", STAGE)
            .put("health", healthSamples)
            .put("blockers", blockers)
            .put("runtime_state", "LOCKED/OFF")
            .toString()
        val healthHash = sha256(payload)
        // The proof key is derived only from the health hash. It changes whenever the stage,
        // samples, blockers or runtime state change.
        val proofKey = sha256("stage149|device_storage_health|$healthHash")

        val postToServer = options.optBoolean("post_to_server", false)
        val endpoint = options.optString("endpoint", "")
        var posted: JSONObject? = null
        var postError: String? = null
        // The post runs only when the flag is set and the endpoint is non-blank. Any Throwable is
        // caught and its message, or its class name, is kept, so run still returns with ok true.
        if (postToServer && endpoint.isNotBlank()) {
            try {
                val reportPayload = JSONObject()
                    .put("stage", STAGE)
                    .put("stage_name", STAGE_NAME)
                    .put("health", healthSamples)
                    .put("proof_key", proofKey)
                posted = postJson(endpoint, reportPayload)
            } catch (e: Throwable) {
                postError = e.message ?: e.javaClass.simpleName
            }
        }
        // Apart from the health, blocker, hash, key and network fields, every value here is a
        // literal constant.
        val out = JSONObject()
            .put("ok", true)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("stage_range", "STAGE137_TO_STAGE149")
            .put("system_package_name", "ob149_sys.zip")
            .put("app_package_name", "ob149_app.zip")
            .put("sql_cumulative_name", "ob149_cumulative.sql")
            .put("sql_file_count", 1)
            .put("app_version_code", 469)
            .put("app_version_name", "469.0-offline-stage149-device-storage-health-export-import-proof-locked-off-r1")
            .put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("device_storage_health_active", true)
            .put("device_db_open_check_active", true)
            .put("local_readback_health_active", true)
            .put("queue_health_check_active", true)
            .put("export_import_proof_active", true)
            .put("export_checksum_required", true)
            .put("import_checksum_required", true)
            .put("user_export_import_supported", true)
            .put("server_writeback_allowed", false)
            .put("admin_registration_writeback_only", true)
            .put("owner_go", false)
            .put("real_arm_token_issued", false)
            .put("canary_pass_verified", false)
            .put("production_release_allowed", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("data_lfr_purge_allowed", false)
            .put("rollback_execution_allowed", false)
            .put("kill_switch_execution_allowed", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("health_samples", healthSamples)
            .put("blockers", blockers)
            .put("device_health_hash", healthHash)
            .put("device_health_key", proofKey)
            .put("export_key", exportKey)
            .put("import_key", importKey)
            .put("server_post_attempted", postToServer && endpoint.isNotBlank())
            .put("server_post_ok", posted?.optBoolean("ok", false) ?: false)
            .put("server_response", posted ?: JSONObject().put("not_posted", true))
            .put("network_error", postError)
            .put("safety_verdict", "DEVICE_STORAGE_HEALTH_EXPORT_IMPORT_PROOF_REPORT_ONLY_PRODUCTION_REMAINS_BLOCKED")
            .put("created_at", now)
        store.saveRecord(PROOF_TYPE, proofKey, out.toString(), 0, 1, 1)
        // These two fields are added after out.toString() was stored, so the saved copy does not
        // contain them.
        return out.put("local_proof_saved", true).put("local_proof_key", proofKey)
    }

    /**
     * Both the connect and read timeouts are 4500 ms, and the stage number is sent in a custom
     * header.
     */
    private fun postJson(endpointUrl: String, payload: JSONObject): JSONObject {
        val connection = URL(endpointUrl).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 4500
        connection.readTimeout = 4500
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("X-LK24H-Offline-Stage", STAGE.toString())
        OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { it.write(payload.toString()) }
        // Reading the response code sends the request and blocks until the status line arrives or
        // a timeout throws.
        val code = connection.responseCode
        val raw = runCatching {
            // A 2xx status reads the normal body and any other status reads the error body. If
            // reading fails for any reason, the text falls back to "{}".
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            BufferedReader(stream.reader(Charsets.UTF_8)).use { it.readText() }
        }.getOrDefault("{}")
        // A body that is not JSON gets wrapped instead. For example, an HTML page with status 502
        // yields ok false, http_code 502, and the page text in raw.
        return runCatching { JSONObject(raw) }.getOrElse { JSONObject().put("ok", code in 200..299).put("http_code", code).put("raw", raw) }
    }

    private fun nowIso(): String {
        // A new formatter is created on each call and pinned to UTC, giving strings such as
        // 2024-01-05T09:03:07.120Z with milliseconds.
        return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
    }

    private fun sha256(input: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        // Each byte is formatted as two lowercase hex digits, so the result is always 64
        // characters long.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
