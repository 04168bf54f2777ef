/*
 * Keeps one dashboard JSON payload per account in private shared preferences, under four keys
 * suffixed with the account id: body, save time, ETag and verification time. save writes all four
 * only when the payload's account id and contract version match. markVerified refreshes the
 * verification time and, optionally, the ETag. load reads the keys back and asks
 * DashboardRecoveryPolicyR614A3 for a state based on the later of the two timestamps. load removes
 * every key through clear when the state is NONE or EXPIRED, the body is blank or not valid JSON,
 * or the payload no longer matches the account.
 */
package com.evdatra.app

import android.content.Context
import kotlin.math.max
import org.json.JSONObject

object NativeRoleDashboardCache {
    /**
     * Snapshot returned by load; state is computed when load runs, so the same stored values can
     * give a different state on a later load.
     */
    data class Cached(
        val body: JSONObject,
        val savedAt: Long,
        val verifiedAt: Long,
        val etag: String,
        val state: DashboardRecoveryPolicyR614A3.CacheState
    ) {
        val isFresh: Boolean get() = state == DashboardRecoveryPolicyR614A3.CacheState.FRESH
        val isDegraded: Boolean get() = state == DashboardRecoveryPolicyR614A3.CacheState.DEGRADED
    }

    fun save(
        context: Context,
        accountId: Long,
        body: JSONObject,
        etag: String = "",
        verifiedAt: Long = System.currentTimeMillis()
    ) {
        // Every method rejects an id of zero or below, so no keys are ever written or removed for
        // such ids.
        if (accountId <= 0L) return
        val bodyAccount = body.optJSONObject("account")?.optLong("id", 0L) ?: 0L
        // Only cache payloads that belong to this account and use the expected contract.
        if (bodyAccount != accountId || body.optString("contract_version") != "LK24H_NATIVE_ROLE_DASHBOARD_CONTRACT_V1") return
        val now = System.currentTimeMillis()
        context.getSharedPreferences("lk24h_prefs", Context.MODE_PRIVATE).edit()
            .putString("native_role_dashboard_cache_$accountId", body.toString())
            .putLong("native_role_dashboard_cache_at_$accountId", now)
            .putString("native_role_dashboard_cache_etag_$accountId", etag.take(256))
            .putLong("native_role_dashboard_cache_verified_at_$accountId", verifiedAt.coerceAtLeast(now))
            .apply()
    }

    fun markVerified(context: Context, accountId: Long, etag: String = "", verifiedAt: Long = System.currentTimeMillis()): Cached? {
        if (accountId <= 0L) return null
        val prefs = context.getSharedPreferences("lk24h_prefs", Context.MODE_PRIVATE)
        // Unlike save, this stores verifiedAt as given without raising it, and a blank etag leaves
        // the stored one in place. apply updates the in-memory preferences at once, so the load
        // below already sees the new time; if no body was stored, that load clears these keys and
        // returns null.
        prefs.edit().also { editor ->
            editor.putLong("native_role_dashboard_cache_verified_at_$accountId", verifiedAt)
            if (etag.isNotBlank()) editor.putString("native_role_dashboard_cache_etag_$accountId", etag.take(256))
        }.apply()
        return load(context, accountId)
    }

    fun load(context: Context, accountId: Long): Cached? {
        if (accountId <= 0L) return null
        val prefs = context.getSharedPreferences("lk24h_prefs", Context.MODE_PRIVATE)
        val raw = prefs.getString("native_role_dashboard_cache_$accountId", "").orEmpty()
        val savedAt = prefs.getLong("native_role_dashboard_cache_at_$accountId", 0L)
        // If only the save time exists, the verification time falls back to it; e.g. savedAt 1000
        // with no verified key gives max(1000, 1000) = 1000.
        val verifiedAt = prefs.getLong("native_role_dashboard_cache_verified_at_$accountId", savedAt)
        val state = DashboardRecoveryPolicyR614A3.cacheState(max(savedAt, verifiedAt))
        if (raw.isBlank() || state == DashboardRecoveryPolicyR614A3.CacheState.NONE || state == DashboardRecoveryPolicyR614A3.CacheState.EXPIRED) {
            clear(context, accountId)
            return null
        }
        // A stored body that is not valid JSON is removed rather than kept for a later attempt.
        val body = runCatching { JSONObject(raw) }.getOrElse { clear(context, accountId); return null }
        val bodyAccount = body.optJSONObject("account")?.optLong("id", 0L) ?: 0L
        if (bodyAccount == accountId && body.optString("contract_version") == "LK24H_NATIVE_ROLE_DASHBOARD_CONTRACT_V1") {
            return Cached(
                body,
                savedAt,
                verifiedAt,
                prefs.getString("native_role_dashboard_cache_etag_$accountId", "").orEmpty(),
                state
            )
        }
        clear(context, accountId)
        return null
    }

    fun clear(context: Context, accountId: Long) {
        if (accountId <= 0L) return
        context.getSharedPreferences("lk24h_prefs", Context.MODE_PRIVATE).edit()
            .remove("native_role_dashboard_cache_$accountId")
            .remove("native_role_dashboard_cache_at_$accountId")
            .remove("native_role_dashboard_cache_etag_$accountId")
            .remove("native_role_dashboard_cache_verified_at_$accountId")
            .apply()
    }
}
