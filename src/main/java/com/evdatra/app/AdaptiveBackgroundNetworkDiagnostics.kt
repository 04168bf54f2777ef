/*
 * Counts auth deferrals and reports them as JSON next to the contract's constants.
 * recordAuthDeferred adds 1 to a counter and stamps the time and source in its own preferences
 * file. snapshot reads that same file by name and keys, so the two methods must keep those strings
 * in step. All other snapshot fields are constants and do not depend on stored state.
 */
package com.evdatra.app

import android.content.Context

import org.json.JSONException
import org.json.JSONObject

object AdaptiveBackgroundNetworkDiagnostics {
    fun recordAuthDeferred(context: Context, source: String) {
        val prefs = context.applicationContext.getSharedPreferences(
            "lk24h_adaptive_background_network_b22",
            Context.MODE_PRIVATE,
        )
        // The counter starts from 0 when absent, so the first call stores 1; the time and source
        // are overwritten on each call, and the source is cut to 48 characters, all in one editor.
        prefs.edit()
            .putLong("auth_deferred_count", prefs.getLong("auth_deferred_count", 0L) + 1L)
            .putLong("last_auth_deferred_at_ms", System.currentTimeMillis())
            .putString("last_auth_deferred_source", source.take(48))
            .apply()
    }

    @Throws(JSONException::class)
    fun snapshot(context: Context): JSONObject {
        val prefs = context.applicationContext.getSharedPreferences(
            "lk24h_adaptive_background_network_b22",
            Context.MODE_PRIVATE,
        )
        // blocking_io_dispatcher is a literal string and does not read
        // BLOCKING_IO_ON_DISPATCHERS_IO; before any deferral is recorded, the stored fields report
        // 0 and an empty source.
        return JSONObject()
            .put("contract_version", AdaptiveBackgroundNetworkContract.CONTRACT_VERSION)
            .put("release", AdaptiveBackgroundNetworkContract.RELEASE)
            .put("blocking_io_dispatcher", "Dispatchers.IO")
            .put("auth_failure_consumes_attempt", AdaptiveBackgroundNetworkContract.AUTH_FAILURE_CONSUMES_ATTEMPT)
            .put("explicit_exponential_backoff", AdaptiveBackgroundNetworkContract.EXPLICIT_EXPONENTIAL_BACKOFF)
            .put("work_backoff_seconds", AdaptiveBackgroundNetworkContract.WORK_BACKOFF_SECONDS)
            .put("auth_defer_ms", AdaptiveBackgroundNetworkContract.AUTH_DEFER_MS)
            .put("auth_deferred_count", prefs.getLong("auth_deferred_count", 0L))
            .put("last_auth_deferred_at_ms", prefs.getLong("last_auth_deferred_at_ms", 0L))
            .put("last_auth_deferred_source", prefs.getString("last_auth_deferred_source", "").orEmpty())
            .put("business_action_replay", AdaptiveBackgroundNetworkContract.BUSINESS_ACTION_REPLAY)
            .put("database_migration", AdaptiveBackgroundNetworkContract.DATABASE_MIGRATION)
            .put("server_delete_allowed", AdaptiveBackgroundNetworkContract.SERVER_DELETE_ALLOWED)
    }
}
