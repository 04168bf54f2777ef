/*
 * Keeps the offline-readiness scope and status as JSON records in PosOfflineSecureDatabaseR617A3,
 * stored under the RECORD_* keys. scope() accepts a stored record only when its stage and schema
 * version match the constants here and its store id is positive. updateEffectiveSalePoint rewrites
 * that same record, so it needs a valid scope to exist first. Status records are written privately
 * and read back through status(). Refresh calls share one mutex, so they run one at a time.
 */
package com.evdatra.app

import android.content.Context
import android.os.SystemClock
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

object PosOfflineReadinessR617A26 {
    const val STAGE = "R617-A26"
    const val SCHEMA_VERSION = 26
    const val RELEASE = "YOREN_POS_OFFLINE_AUTOMATIC_READINESS_BACKGROUND_REFRESH_R617_A26"
    const val ENDPOINT = "/api/pos_offline_readiness_a26.php"
    const val EXPECTED_APP_VERSION_CODE = 670
    const val RECORD_SCOPE = "a26.readiness.scope"
    const val RECORD_RECEIPT = "a26.readiness.receipt"
    const val RECORD_STATUS = "a26.readiness.status"
    /**
     * The defaults are 86,400 seconds (24 h) for lease renewal, 21,600 seconds (6 h) for snapshots
     * and 1,800 seconds (30 min) for profiles.
     */
    const val DEFAULT_LEASE_RENEW_BEFORE_SECONDS = 24L * 60L * 60L
    const val DEFAULT_SNAPSHOT_REFRESH_AFTER_SECONDS = 6L * 60L * 60L
    const val DEFAULT_PROFILE_REFRESH_AFTER_SECONDS = 30L * 60L

    data class Scope(val storeId: Long, val salePointId: Long, val observedAtWallMs: Long)
    /**
     * Any field that is not passed falls back to the DEFAULT_* durations and an empty response
     * object.
     */
    data class Policy(
        val ok: Boolean,
        val code: String,
        val autoRefresh: Boolean = false,
        val effectiveSalePointId: Long = 0L,
        val leaseRenewBeforeSeconds: Long = DEFAULT_LEASE_RENEW_BEFORE_SECONDS,
        val snapshotRefreshAfterSeconds: Long = DEFAULT_SNAPSHOT_REFRESH_AFTER_SECONDS,
        val profileRefreshAfterSeconds: Long = DEFAULT_PROFILE_REFRESH_AFTER_SECONDS,
        val response: JSONObject = JSONObject()
    )

    data class RefreshResult(val completed: Boolean, val retry: Boolean, val code: String)

    /**
     * Only refresh locks this mutex, so a second refresh call suspends until the first one
     * returns.
     */
    private val refreshMutex = Mutex()

    /**
     * A read that throws gives null through runCatching, the same as a missing or stale record, so
     * callers see only a valid scope or null.
     */
    fun scope(context: Context): Scope? = runCatching {
        val o = PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext, RECORD_SCOPE) ?: return@runCatching null
        if (o.optString("stage") != STAGE || o.optInt("schema_version") != SCHEMA_VERSION) return@runCatching null
        val s = o.optLong("store_id", 0L); if (s <= 0L) return@runCatching null
        /**
         * A negative sale point is clamped to 0, so -5 becomes 0. A missing observed time becomes
         * 0.
         */
        Scope(s, o.optLong("sale_point_id", 0L).coerceAtLeast(0L), o.optLong("observed_at_wall_ms", 0L))
    }.getOrNull()

    /**
     * Both ids must be positive, and the stored scope must have the same store but a different
     * sale point. With a stored scope of store 7 and sale point 0, a call with (7, 3) rewrites it
     * to sale point 3. A call with (8, 3) or (7, 0) changes nothing.
     */
    fun updateEffectiveSalePoint(context: Context, storeId: Long, salePointId: Long) {
        if (storeId <= 0L || salePointId <= 0L) return
        val current = scope(context) ?: return
        if (current.storeId != storeId || current.salePointId == salePointId) return
        // The original observed time is kept and a fresh resolved time is added. A failed write is
        // swallowed silently.
        runCatching {
            PosOfflineSecureDatabaseR617A3.putSecureJson(
                context.applicationContext,
                RECORD_SCOPE,
                JSONObject()
                    .put("type", "YOREN_POS_OFFLINE_READINESS_SCOPE")
                    .put("stage", STAGE)
                    .put("schema_version", SCHEMA_VERSION)
                    .put("store_id", storeId)
                    .put("sale_point_id", salePointId)
                    .put("observed_at_wall_ms", current.observedAtWallMs)
                    .put("resolved_at_wall_ms", System.currentTimeMillis())
                    .put("source", "A26_SERVER_WORK_CONTEXT")
                    .put("contains_customer_data", false)
                    .put("contains_driver_data", false)
            )
        }
    }

    /**
     * Callers always get a JSONObject, which is empty when the record is missing or the read
     * throws.
     */
    fun status(context: Context): JSONObject = runCatching {
        PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext, RECORD_STATUS)
    }.getOrNull() ?: JSONObject()

    /**
     * The state is cut to 64 characters and the code to 96. Every permission flag is written as
     * false, and write failures are ignored.
     */
    private fun writeStatus(context: Context, state: String, code: String, details: JSONObject = JSONObject()) {
        runCatching {
            PosOfflineSecureDatabaseR617A3.putSecureJson(
                context.applicationContext,
                RECORD_STATUS,
                JSONObject()
                    .put("release", RELEASE)
                    .put("stage", STAGE)
                    .put("state", state.take(64))
                    .put("code", code.take(96))
                    .put("updated_at_wall_ms", System.currentTimeMillis())
                    .put("updated_at_elapsed_ms", SystemClock.elapsedRealtime())
                    .put("details", details)
                    .put("business_write_allowed", false)
                    .put("production_import_allowed", false)
                    .put("automatic_sync_allowed", false)
                    .put("payment_mutation_allowed", false)
                    .put("voucher_offline_allowed", false)
                    .put("tracked_variant_stock_offline_allowed", false)
                    .put("transfer_auto_bank_confirm_allowed", false)
            )
        }
    }

    // Refresh is disabled: it always reports an app version mismatch without retry.
    internal suspend fun refresh(context: Context): RefreshResult = refreshMutex.withLock {
        context.applicationContext
        RefreshResult(false, false, "A26_APP_VERSION_MISMATCH")
    }

    /**
     * Returns false for any arguments and writes nothing.
     */
    @Suppress("UNUSED_PARAMETER")
    fun seedScopeFromFix16(context: Context, storeId: Long, salePointId: Long): Boolean = false

    /**
     * Returns false for any URL, including null.
     */
    @Suppress("UNUSED_PARAMETER")
    fun observeOnlinePosUrl(context: Context, url: String?): Boolean = false
}
