/*
 * Reports a fixed, failed offline authorization decision. evaluate always throws inside its own
 * try block and turns the caught exception into a Gate with ok false and a sanitized code.
 * authorized and claims both call evaluate, and claims throws that code as an
 * IllegalStateException when the gate is not ok, so its JSON of offline flags is built only for an
 * ok gate.
 */
package com.evdatra.app

import android.content.Context
import java.util.Locale
import org.json.JSONObject

/** R617 FIX8 baseline-converged offline authority. Always fails closed with FIX8_APP_VERSION_MISMATCH. */
object PosOfflineFunctionalAuthorityR617Fix8 {
    const val STAGE = "R617-FIX8"
    const val SCHEMA_VERSION = 8
    const val MODE = "LOCAL_ONLY_UNSYNCED"
    const val EXPECTED_APP_VERSION_CODE = 670
    const val CONVERGENCE_REVISION = "PRODUCTION_BASELINE_CONVERGED_FIX8"
    const val PRODUCTION_BASELINE_PARENT_SHA256 = "e0a14c6b50d6c5bb00942822cf1d10d59d6f76fc19722727af9a214a474d42ec"

    /**
     * Result of evaluate; the hash, store, sale point and expiry fields keep their empty or zero
     * defaults in the failed Gate that evaluate builds.
     */
    data class Gate(
        val ok: Boolean,
        val code: String,
        val profileHash: String = "",
        val storeId: Long = 0L,
        val salePointId: Long = 0L,
        val validUntilEpoch: Long = 0L
    )

    fun evaluate(context: Context): Gate {
        return try {
            context.applicationContext
            throw IllegalStateException("FIX8_APP_VERSION_MISMATCH")
        } catch (error: Throwable) {
            val raw = error.message ?: error.javaClass.simpleName
            // Uppercases, turns each character outside A-Z, 0-9 and underscore into an underscore
            // and keeps at most 96 characters, so FIX8_APP_VERSION_MISMATCH passes through
            // unchanged.
            Gate(false, raw.uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9_]"), "_").take(96))
        }
    }

    fun authorized(context: Context): Boolean = evaluate(context).ok

    fun claims(context: Context): JSONObject {
        val gate = evaluate(context)
        if (!gate.ok) throw IllegalStateException(gate.code)
        // The max_offline_seconds_fix13 value of 432000 seconds is five days.
        return JSONObject().put("functional_offline_fix8", true).put("functional_offline_mode_fix8", MODE)
            .put("functional_offline_profile_hash_fix8", gate.profileHash).put("functional_offline_valid_until_epoch_fix8", gate.validUntilEpoch)
            .put("snapshot_data_parity_fix9", true)
            .put("authority_continuity_fix13", true)
            .put("max_offline_seconds_fix13", 432000L)
            .put("server_import_allowed_fix8", false).put("automatic_sync_allowed_fix8", false)
            .put("payment_reconciliation_allowed_fix8", false).put("production_activation_fix8", false)
    }
}
