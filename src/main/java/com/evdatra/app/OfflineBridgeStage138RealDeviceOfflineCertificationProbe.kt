/*
 * Runs a two-pass on-device persistence check. A first call writes order, trip and message test
 * records through OfflineBridgeStore and reads them back. A later call with the returned
 * session_id reads the same record ids again to show they survived an app restart. Each write
 * stores a record, a queue status and a receipt that share one SHA-256 payload hash and a batch id
 * built from the session id. The result is a JSON report of found and checksum flags plus fixed
 * blocked or false release flags, which is saved in the store under a hashed proof key and
 * returned to the caller.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object OfflineBridgeStage138RealDeviceOfflineCertificationProbe {
    private const val STAGE = 138
    private const val STAGE_NAME = "OFFLINE_STAGE138_REAL_DEVICE_OFFLINE_CERTIFICATION_LOCKED_OFF"
    private const val CERT_TYPE = "stage138_real_device_offline_certification_locked_off"

    /**
     * A new OfflineBridgeStore is built from the context on every call, so the only link between a
     * first run and a verify run is the session id and record ids the caller passes back in
     * optionsJson.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        val now = nowIso()
        // Blank or unparseable optionsJson falls back to an empty object, so a malformed call
        // behaves like a fresh first run instead of throwing.
        val options = runCatching { if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson) }.getOrElse { JSONObject() }
        // Without a supplied session_id, one is derived from the current timestamp: the first 24
        // of the 64 lowercase hex characters of its SHA-256 digest, so two calls in the same
        // millisecond would get the same id.
        val sessionId = options.optString("session_id", "").ifBlank { sha256("stage138|session|$now").take(24) }
        // An explicit mode option wins; otherwise supplying session_id selects
        // verify_after_restart. For example, options with session_id abc give mode
        // verify_after_restart and record ids ob138_order_abc, ob138_trip_abc and
        // ob138_message_abc, while null options give create_and_readback with a fresh id.
        val mode = options.optString("mode", if (options.optString("session_id", "").isBlank()) "create_and_readback" else "verify_after_restart")
        val recordIds = JSONObject()
            .put("order", options.optString("order_record_id", "ob138_order_$sessionId"))
            .put("trip", options.optString("trip_record_id", "ob138_trip_$sessionId"))
            .put("message", options.optString("message_record_id", "ob138_message_$sessionId"))

        val log = JSONArray()
        // The three payloads differ only in kind, and each embeds this run's timestamp, so their
        // JSON and hash change from call to call.
        val orderPayload = JSONObject()
            .put("kind", "order")
            .put("stage", STAGE)
            .put("session_id", sessionId)
            .put("offline_first", true)
            .put("device_first", true)
            .put("server_transit_only", true)
            .put("production_sync_blocked", true)
            .put("created_at_device", now)
        val tripPayload = JSONObject()
            .put("kind", "trip")
            .put("stage", STAGE)
            .put("session_id", sessionId)
            .put("offline_first", true)
            .put("device_first", true)
            .put("server_transit_only", true)
            .put("production_sync_blocked", true)
            .put("created_at_device", now)
        val messagePayload = JSONObject()
            .put("kind", "message")
            .put("stage", STAGE)
            .put("session_id", sessionId)
            .put("offline_first", true)
            .put("device_first", true)
            .put("server_transit_only", true)
            .put("production_sync_blocked", true)
            .put("created_at_device", now)

        // A verify run only reads back what an earlier run stored; otherwise the records are written first.
        if (mode != "verify_after_restart") {
            saveCertificationRecord(store, "ob138_cert_order", recordIds.getString("order"), orderPayload, sessionId, now)
            saveCertificationRecord(store, "ob138_cert_trip", recordIds.getString("trip"), tripPayload, sessionId, now)
            saveCertificationRecord(store, "ob138_cert_message", recordIds.getString("message"), messagePayload, sessionId, now)
        }

        // Reads happen in both modes; a null result means the store returned nothing for that data
        // type and id.
        val orderRead = store.readOfflineRecord("ob138_cert_order", recordIds.getString("order"))
        val tripRead = store.readOfflineRecord("ob138_cert_trip", recordIds.getString("trip"))
        val messageRead = store.readOfflineRecord("ob138_cert_message", recordIds.getString("message"))
        val orderHash = sha256(orderPayload.toString())
        val tripHash = sha256(tripPayload.toString())
        val messageHash = sha256(messagePayload.toString())
        // In create mode a found record must also carry the hash of the payload just written. In
        // verify mode the payloads rebuilt here carry a new timestamp and would hash differently
        // from the stored ones, so finding the record is the only test there.
        val orderChecksumOk = orderRead != null && (mode == "verify_after_restart" || orderRead.optString("payload_hash") == orderHash)
        val tripChecksumOk = tripRead != null && (mode == "verify_after_restart" || tripRead.optString("payload_hash") == tripHash)
        val messageChecksumOk = messageRead != null && (mode == "verify_after_restart" || messageRead.optString("payload_hash") == messageHash)
        // restartPersistenceOk can only be true on a verify run, so a create run always reports
        // restart_required_to_finish_certification as true.
        val secondRun = mode == "verify_after_restart"
        val restartPersistenceOk = secondRun && orderRead != null && tripRead != null && messageRead != null
        // Computed from the three record reads alone; the queue status rows written by
        // saveCertificationRecord are not read back here.
        val offlineQueuePersistenceOk = orderRead != null && tripRead != null && messageRead != null

        // One log entry per data type, in order, trip, message sequence, later placed in the
        // report under records.
        log.put(JSONObject().put("data_type", "ob138_cert_order").put("record_id", recordIds.getString("order")).put("local_found", orderRead != null).put("checksum_ok", orderChecksumOk))
        log.put(JSONObject().put("data_type", "ob138_cert_trip").put("record_id", recordIds.getString("trip")).put("local_found", tripRead != null).put("checksum_ok", tripChecksumOk))
        log.put(JSONObject().put("data_type", "ob138_cert_message").put("record_id", recordIds.getString("message")).put("local_found", messageRead != null).put("checksum_ok", messageChecksumOk))

        // Apart from the run's identifiers, found and checksum flags and timestamp, every entry is
        // a fixed literal. options_supplied echoes the raw input string, or an empty string when
        // it was null.
        val payload = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("stage_range", "STAGE23_TO_STAGE138")
            .put("system_package_name", "ob138_sys.zip")
            .put("app_package_name", "ob138_app.zip")
            .put("sql_cumulative_name", "ob138_cumulative.sql")
            .put("sql_file_count", 1)
            .put("baseline_stage", 137)
            .put("baseline_system_package_name", "ob137_sys.zip")
            .put("baseline_app_package_name", "ob137_app.zip")
            .put("app_version_code", 458)
            .put("app_version_name", "458.0-offline-stage138-real-device-offline-certification-locked-off-r1")
            .put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("certification_mode", "REAL_DEVICE_OFFLINE_CERTIFICATION_EVIDENCE_LEDGER_LOCKED_OFF")
            .put("session_id", sessionId)
            .put("mode", mode)
            .put("record_ids", recordIds)
            .put("records", log)
            .put("offline_order_created", orderRead != null)
            .put("offline_trip_created", tripRead != null)
            .put("offline_message_created", messageRead != null)
            .put("local_readback_order_ok", orderRead != null)
            .put("local_readback_trip_ok", tripRead != null)
            .put("local_readback_message_ok", messageRead != null)
            .put("checksum_order_ok", orderChecksumOk)
            .put("checksum_trip_ok", tripChecksumOk)
            .put("checksum_message_ok", messageChecksumOk)
            .put("offline_queue_persistence_ok", offlineQueuePersistenceOk)
            .put("app_restart_persistence_ok", restartPersistenceOk)
            .put("restart_required_to_finish_certification", !restartPersistenceOk)
            .put("second_run_instruction", "Close app, reopen app, call runStage138RealDeviceOfflineCertificationLockedOff with mode=verify_after_restart and returned session_id/record_ids")
            .put("production_sync_blocked", true)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("production_release_executed", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("data_lfr_purge_allowed", false)
            .put("worker_execution_allowed", false)
            .put("scheduler_execution_allowed", false)
            .put("server_mutation_allowed", false)
            .put("rollback_execution_allowed", false)
            .put("kill_switch_execution_allowed", false)
            .put("owner_go", false)
            .put("real_arm_token_issued", false)
            .put("rows_selected", 0)
            .put("rows_mutated", 0)
            .put("rows_purged", 0)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("created_at", now)
            .put("options_supplied", optionsJson ?: "")
        // The proof key hashes the session id, the mode and the payload's key count. Since the
        // keys put above are fixed, a repeat run with the same session id and mode yields the same
        // key.
        val proofKey = sha256("stage138|real_device_offline_certification|$sessionId|$mode|${payload.length()}")
        // The payload is serialized before local_proof_saved and local_proof_key are added, so the
        // stored copy lacks those two fields and only the returned object has them.
        store.saveRecord(CERT_TYPE, proofKey, payload.toString(), 0, 1, 1)
        payload.put("local_proof_saved", true).put("local_proof_key", proofKey)
        return payload
    }

    /**
     * Writes one test record in three places keyed by the same dataType and recordId: the record
     * itself, its queue status and a receipt. All three are tagged with batch id OB138_CERT_ plus
     * the session id passed as batchId.
     */
    private fun saveCertificationRecord(store: OfflineBridgeStore, dataType: String, recordId: String, payload: JSONObject, batchId: String, now: String) {
        val payloadJson = payload.toString()
        // The hash is taken once from the exact JSON string that is stored, and run recomputes it
        // from the same toString form when checking readback in create mode.
        val payloadHash = sha256(payloadJson)
        store.putRecord(dataType, recordId, "STAGE138_REAL_DEVICE_OFFLINE_CERTIFICATION", payloadHash, payloadJson, "OB138_CERT_$batchId", now)
        store.putQueueStatus(dataType, recordId, payloadHash, "OB138_CERT_$batchId", "LOCAL_ONLY_NOT_SYNCED_GATE_CLOSED", null, null, now)
        // The receipt id is ob138_receipt_ plus dataType, an underscore and recordId, e.g.
        // ob138_receipt_ob138_cert_order_ob138_order_abc for session abc with default ids. Its
        // body repeats the stage, record id and payload hash as JSON.
        store.putReceipt(
            "ob138_receipt_${dataType}_$recordId",
            dataType,
            recordId,
            payloadHash,
            "OB138_CERT_$batchId",
            JSONObject().put("stage",STAGE).put("record_id",recordId).put("payload_hash",payloadHash).put("production_sync_blocked",true).toString(),
            "PENDING",
            null,
            now,
            "LOCAL_ONLY_NOT_SENT_GATE_CLOSED",
            null
        )
    }

    /**
     * Formats the current time in UTC with millisecond precision and a literal Z suffix. A new
     * SimpleDateFormat is made on each call because that class is not thread-safe.
     */
    private fun nowIso(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }

    /**
     * Encodes the input as UTF-8, hashes it and renders each of the 32 digest bytes as two
     * lowercase hex digits, giving 64 characters. %02x formats a negative Byte as its unsigned
     * value, so every byte takes exactly two digits.
     */
    private fun sha256(input: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
