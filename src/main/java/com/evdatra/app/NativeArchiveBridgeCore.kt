package com.evdatra.app

import android.content.Context
import java.util.UUID
import org.json.JSONObject

class NativeArchiveBridgeCore(
    private val context: Context,
    private val store: OfflineBridgeStore,
    private val deviceIdProvider: () -> String,
    private val currentTopLevelUrlProvider: () -> String,
    private val sessionTokenProvider: () -> String,
) {

    /**
     * Lazy, so the file store is only built the first time it is used.
     */
    private val fileStore by lazy { NativeArchiveFileStore(context) }
    private val mutationLock = Any()

    fun getDeviceId(requestJson: String?): String {
        // Unparseable JSON carries no request id, so the failure response gets a fresh random UUID
        // instead.
        val request = parse(requestJson.orEmpty()) ?: return failure("INVALID_JSON", UUID.randomUUID().toString(), "request_json_invalid")
        val requestId = requestId(request)
        // Session and storage errors are caught here and returned as failure responses tagged with
        // this request's id, rather than thrown to the caller.
        return runCatching {
            requireSession(request)
            success("DEVICE_ID", requestId, JSONObject().put("device_id", stableDeviceId()))
        }.getOrElse { throwableResponse(it, requestId) }
    }

    fun getStorageHealth(requestJson: String?): String {
        val request = parse(requestJson.orEmpty()) ?: return failure("INVALID_JSON", UUID.randomUUID().toString(), "request_json_invalid")
        val requestId = requestId(request)
        return runCatching {
            requireSession(request)
            val db = store.readableDatabase
            // Record counts skip soft-deleted rows (local_deleted_at set), and integrity errors
            // count only unresolved events.
            success("STORAGE_HEALTH", requestId, JSONObject()
                .put("database", NativeArchiveSchema.status(db))
                .put("file_store", JSONObject(fileStore.health()))
                .put("record_count", scalarInt(db, "SELECT COUNT(*) FROM native_archive_records WHERE local_deleted_at IS NULL"))
                .put("store_record_count", scalarInt(db, "SELECT COUNT(*) FROM native_archive_records WHERE domain='store_order' AND local_deleted_at IS NULL"))
                .put("driver_record_count", scalarInt(db, "SELECT COUNT(*) FROM native_archive_records WHERE domain='driver_trip' AND local_deleted_at IS NULL"))
                .put("integrity_error_count", scalarInt(db, "SELECT COUNT(*) FROM native_archive_integrity_events WHERE resolved_at IS NULL"))
                .put("latest_health_snapshot", latestHealthSnapshot(db))
                .put("runtime_stage", "A9_BOUNDED_SCALE_RECOVERY_MAINTENANCE"))
        }.getOrElse { throwableResponse(it, requestId) }
    }

    companion object {
        private const val DRIVER_GATE = "driver_archive_enabled"
        private const val DRIVER_REPLAY_GATE = "driver_native_replay_enabled"
        /**
         * 8388608 bytes is 8 * 1024 * 1024, i.e. 8 MiB.
         */
        private const val MAX_PAYLOAD_BYTES = 8388608
        private const val STORE_REPLAY_GATE = "store_native_replay_enabled"
        private const val STORE_RESTORE_GATE = "store_native_restore_enabled"
        private const val STORE_WRITE_GATE = "store_dual_write_shadow_enabled"
        private val STORE_ROLES = setOf("store", "customer")
        private val DRIVER_ROLES = setOf("driver")

        // Pages allowed to call into the archive bridge
        private val ALLOWED_SOURCE_PAGES = setOf(
            "/store_orders.php",
            "/order_history.php",
            "/order_success.php",
            "/driver/orders.php",
            "/driver/history_order_driver.php",
            "/device_archive.php",
        )
    }

}
