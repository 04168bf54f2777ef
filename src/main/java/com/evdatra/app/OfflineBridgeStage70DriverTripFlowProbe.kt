/*
 * Runs an offline driver trip flow against the local store as a dry run and reports whether each
 * expected state can be read back. run writes a cached trip, then a status update for the same
 * trip id, a location record and a new-trip guard. Each write carries a SHA-256 hash of its JSON
 * and a queue status row under one shared sync batch id. It then saves one outbox entry twice and
 * writes a receipt, reads records back, counts rows with raw SQL through countQuery, and folds the
 * checks into one ok flag. The status update must come after the cache write for the final status
 * check to pass.
 */
package com.evdatra.app

import android.content.Context
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONObject

object OfflineBridgeStage70DriverTripFlowProbe {
    private const val STAGE = 70
    private const val STAGE_NAME = "OFFLINE_STAGE70_DRIVER_TRIP_OFFLINE_FLOW"

    /**
     * Builds every id from the options or from defaults, and returns a report object rather than
     * throwing on a failed check.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // Null, blank or unparseable options all become an empty object, so every id falls back to
        // its default.
        val options = try {
            if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
        } catch (e: Throwable) {
            JSONObject()
        }

        val now = nowIso()
        // The nonce has the form "stage70_<millis>_<first 8 hex chars of a random UUID>". It makes
        // the default trip, blocked trip and batch ids unique per run.
        val nonce = "stage70_${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(8)}"
        val driverId = options.optString("driver_id", "stage70_driver_local")
        val vehicleId = options.optString("vehicle_id", "stage70_vehicle_local")
        // The trip id and blocked trip id differ by default. If a caller passes the same value for
        // both, the blocked-trip row count includes this run's trip and ok turns false.
        val tripId = options.optString("trip_id", "stage70_trip_$nonce")
        val blockedTripId = options.optString("blocked_trip_id", "stage70_blocked_trip_$nonce")
        val batchId = options.optString("sync_batch_id", "stage70_batch_$nonce")

        val tripPayload = JSONObject()
            .put("id", tripId)
            .put("driver_id", driverId)
            .put("vehicle_id", vehicleId)
            .put("status", "TRIP_CACHED_OFFLINE")
            .put("source", "APP_LOCAL_SQLITE_STAGE70")
            .put("flow", "DRIVER_READ_CACHED_TRIP_OFFLINE")
            .put("pickup_lat", 10.762622)
            .put("pickup_lng", 106.660172)
            .put("dropoff_lat", 10.776889)
            .put("dropoff_lng", 106.700806)
            .put("cached_at_device", now)
            .put("dry_run_only", true)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("new_trip_claim_allowed", false)
        // The hash covers the exact serialized string, so it depends on key insertion order as
        // well as values.
        val tripHash = sha256(tripPayload.toString())

        // The record and its queue status share the hash and batch id, which later lets the queue
        // count be filtered by batch.
        store.putRecord("trip", tripId, "driver_cached_trip_v1", tripHash, tripPayload.toString(), batchId, now)
        store.putQueueStatus("trip", tripId, tripHash, batchId, "DRIVER_TRIP_CACHE_LOCAL_READY", null, null, now)
        val cachedTrip = store.readOfflineRecord("trip", tripId)
        // A missing record or payload makes the chain null. The comparison is then false rather
        // than throwing.
        val driverReadsCachedTripOk = cachedTrip?.optJSONObject("payload")?.optString("status") == "TRIP_CACHED_OFFLINE"

        // Copies through a string round trip, so the edits below leave tripPayload unchanged. The
        // copy keeps the coordinates and cached_at_device.
        val statusPayload = JSONObject(tripPayload.toString())
            .put("status", "DRIVER_STARTED_TRIP_OFFLINE")
            .put("flow", "DRIVER_STATUS_UPDATE_OFFLINE")
            .put("driver_status_updated_at_device", nowIso())
            .put("dry_run_only", true)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("new_trip_claim_allowed", false)
        val statusHash = sha256(statusPayload.toString())
        // Writes the same data_type and record_id as the cached trip under a different schema tag.
        // The status check further down expects reading the trip back to return this updated
        // payload.
        store.putRecord("trip", tripId, "driver_status_offline_v2", statusHash, statusPayload.toString(), batchId, nowIso())
        store.putQueueStatus("trip", tripId, statusHash, batchId, "DRIVER_TRIP_STATUS_LOCAL_UPDATED", null, null, nowIso())

        // Depends only on driverId, so runs that use the default driver id reuse the same location
        // id.
        val locationId = "stage70_location_$driverId"
        val locationPayload = JSONObject()
            .put("id", locationId)
            .put("driver_id", driverId)
            .put("trip_id", tripId)
            .put("lat", 10.771234)
            .put("lng", 106.698765)
            .put("accuracy_m", 18)
            .put("speed_mps", 0)
            .put("captured_at_device", nowIso())
            .put("source", "APP_LOCAL_SQLITE_STAGE70")
            .put("flow", "DRIVER_LOCATION_LOCAL_SAVE_OFFLINE")
            .put("dry_run_only", true)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
        val locationHash = sha256(locationPayload.toString())
        store.putRecord("driver_location", locationId, "driver_location_offline_v1", locationHash, locationPayload.toString(), batchId, nowIso())
        store.putQueueStatus("driver_location", locationId, locationHash, batchId, "DRIVER_LOCATION_LOCAL_STORED", null, null, nowIso())

        // The guard id is derived from the blocked trip id, and that trip itself is never written.
        val guardId = "stage70_guard_$blockedTripId"
        val guardPayload = JSONObject()
            .put("id", guardId)
            .put("driver_id", driverId)
            .put("blocked_trip_id", blockedTripId)
            .put("guard_type", "NEW_TRIP_CONDITION_GUARD")
            .put("driver_has_active_cached_trip", true)
            .put("new_trip_claim_allowed", false)
            .put("new_trip_claim_performed", false)
            .put("reason", "DRIVER_HAS_ACTIVE_LOCAL_TRIP_OR_CONDITION_NOT_MET")
            .put("created_at_device", nowIso())
            .put("dry_run_only", true)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
        // This hash is reported only in the receipt and is not tied to the outbox entry.
        val guardHash = sha256(guardPayload.toString())
        store.putRecord("driver_trip_guard", guardId, "new_trip_guard_offline_v1", guardHash, guardPayload.toString(), batchId, nowIso())
        store.putQueueStatus("driver_trip_guard", guardId, guardHash, batchId, "NEW_TRIP_BLOCKED_CONDITION_NOT_MET", null, null, nowIso())

        // The outbox key is derived from the trip id, so the row count below is scoped to this
        // trip.
        val outboxKey = "stage70_trip_sync_$tripId"
        val outboxPayload = JSONObject()
            .put("operation", "DRIVER_TRIP_SYNC_DRY_RUN")
            .put("trip_id", tripId)
            .put("driver_id", driverId)
            .put("location_id", locationId)
            .put("sync_batch_id", batchId)
            .put("payload_hash", statusHash)
            .put("location_hash", locationHash)
            .put("server_delete_allowed", false)
            .put("new_trip_claim_allowed", false)
            .put("actual_delete", false)
        // Saved twice under the same key; the outbox row count below must stay at one.
        store.saveRetryOutbox(outboxKey, "DRIVER_TRIP_SYNC_DRY_RUN", outboxPayload.toString(), "QUEUED_DRY_RUN_NO_SERVER_DELETE", null, nowIso())
        store.saveRetryOutbox(outboxKey, "DRIVER_TRIP_SYNC_DRY_RUN", outboxPayload.toString(), "QUEUED_DRY_RUN_NO_SERVER_DELETE", null, nowIso())

        val receiptPayload = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("trip_id", tripId)
            .put("driver_id", driverId)
            .put("location_id", locationId)
            .put("guard_id", guardId)
            .put("sync_batch_id", batchId)
            .put("cached_hash", tripHash)
            .put("status_hash", statusHash)
            .put("location_hash", locationHash)
            .put("guard_hash", guardHash)
            .put("proof_type", "LOCAL_DRIVER_TRIP_FLOW_DRY_RUN")
            .put("server_call_performed", false)
            .put("server_delete_called", false)
            .put("new_trip_claim_performed", false)
            .put("actual_delete", false)
        val receiptKey = "stage70_driver_trip_receipt_$tripId"
        // Keyed by the status hash, not the cached hash, because the receipt describes the updated
        // trip state.
        store.putReceipt(receiptKey, "trip", tripId, statusHash, batchId, receiptPayload.toString(), "PENDING_DRY_RUN_NO_SERVER_DELETE", null, nowIso(), "LOCAL_ONLY_VERIFIED", null)

        val finalTrip = store.readOfflineRecord("trip", tripId)
        // orEmpty turns a missing record or status into "", which fails the comparison below.
        val finalTripStatus = finalTrip?.optJSONObject("payload")?.optString("status").orEmpty()
        val location = store.readOfflineRecord("driver_location", locationId)
        val guard = store.readOfflineRecord("driver_trip_guard", guardId)
        val driverStatusUpdateOk = finalTripStatus == "DRIVER_STARTED_TRIP_OFFLINE"
        val driverLocationLocalSaveOk = location?.optJSONObject("payload")?.optString("trip_id") == tripId
        // If the guard record is missing, the chain is null and the check fails. If the payload
        // lacks the key, optBoolean yields false and the check passes.
        val newTripBlockedByConditionOk = guard?.optJSONObject("payload")?.optBoolean("new_trip_claim_allowed", false) == false

        // Expected to be 0, because no record is ever written under the blocked trip id in this
        // run.
        val blockedTripAcceptedRows = countQuery(
            store,
            "SELECT COUNT(*) FROM offline_records WHERE data_type=? AND record_id=?",
            arrayOf("trip", blockedTripId)
        )
        // Counts the queue rows from all three record types in this batch. The value is reported
        // but plays no part in ok.
        val queueBatchRows = countQuery(
            store,
            "SELECT COUNT(*) FROM offline_queue_status WHERE sync_batch_id=? AND data_type IN ('trip','driver_location','driver_trip_guard')",
            arrayOf(batchId)
        )
        val outboxRows = countQuery(
            store,
            "SELECT COUNT(*) FROM offline_retry_outbox WHERE outbox_key=?",
            arrayOf(outboxKey)
        )
        val receiptRows = countQuery(
            store,
            "SELECT COUNT(*) FROM offline_receipts WHERE receipt_key=?",
            arrayOf(receiptKey)
        )
        // Anything other than exactly one row means the second save did not land on the same
        // outbox entry.
        val outboxNoDuplicate = outboxRows == 1
        val receiptLocalProofOk = receiptRows == 1

        // Every check must hold for ok to be true. The blocked-trip count must be exactly zero.
        val ok = driverReadsCachedTripOk &&
            driverStatusUpdateOk &&
            driverLocationLocalSaveOk &&
            newTripBlockedByConditionOk &&
            blockedTripAcceptedRows == 0 &&
            outboxNoDuplicate &&
            receiptLocalProofOk

        // The new_trip_blocked flag combines the guard payload check with the zero-row count. The
        // safety flags and runtime_state that follow are constants, the same on every run.
        return JSONObject()
            .put("ok", ok)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("app_version", "689.0-driver-native-presence-r1")
            .put("db_version", 80)
            .put("run_key", nonce)
            .put("driver_id", driverId)
            .put("trip_id", tripId)
            .put("blocked_trip_id", blockedTripId)
            .put("sync_batch_id", batchId)
            .put("driver_reads_cached_trip_ok", driverReadsCachedTripOk)
            .put("driver_status_update_local_ok", driverStatusUpdateOk)
            .put("driver_location_local_save_ok", driverLocationLocalSaveOk)
            .put("new_trip_blocked_by_condition_ok", newTripBlockedByConditionOk && blockedTripAcceptedRows == 0)
            .put("blocked_trip_accepted_rows", blockedTripAcceptedRows)
            .put("queue_rows_for_driver_trip_flow", queueBatchRows)
            .put("outbox_rows_for_trip", outboxRows)
            .put("receipt_rows_for_trip", receiptRows)
            .put("outbox_no_duplicate", outboxNoDuplicate)
            .put("receipt_local_proof_ok", receiptLocalProofOk)
            .put("final_trip_status", finalTripStatus)
            .put("server_call_performed", false)
            .put("server_delete_called", false)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("new_trip_claim_allowed", false)
            .put("production_delete_allowed", false)
            .put("real_canary_allowed", false)
            .put("real_arm_token_issued", false)
            .put("owner_go", false)
            .put("production_release_allowed", false)
            .put("runtime_state", "LOCKED/OFF")
    }

    /**
     * Returns the first column of the first row, or 0 when the cursor is empty. use closes the
     * cursor even if reading throws.
     */
    private fun countQuery(store: OfflineBridgeStore, sql: String, args: Array<String>): Int {
        return store.readableDatabase.rawQuery(sql, args).use { cursor ->
            if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }
    }

    private fun nowIso(): String {
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // threads. The 'Z' is a literal, which is correct only because the zone is set to UTC on
        // the next line.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date())
    }

    private fun sha256(value: String): String {
        // Formats each byte as two lowercase hex digits, giving a 64-character string for the
        // 32-byte digest.
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
}
