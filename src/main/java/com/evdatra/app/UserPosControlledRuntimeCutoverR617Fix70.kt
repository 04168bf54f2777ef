/*
 * Chooses whether POS display rows come from the A5 order journal or from a canonical model, and
 * keeps that choice in private SharedPreferences. status reads the verified A5 payload for store
 * and sale point and checks the cutover policy. It counts the stored canonical mode as armed only
 * when the scope hash and policy revision also match. enableManual and resolveDisplay gate on
 * FIX69 shadow evidence and an exact canonical row proposal, and any failure there resets the
 * selector to A5. Every public operation except latest and rawSelectorArmedFix71 writes its
 * outcome into the latest snapshot.
 */
package com.evdatra.app

import android.content.Context
import android.os.SystemClock
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray

/**
 * R617-FIX70 — Controlled active runtime cutover and rollback.
 *
 * The A5 journal remains the default display source. A stored canonical mode only counts as armed when its
 * scope hash and policy revision match the current binding. The operator must explicitly call [enableManual].
 * Each display request then re-verifies the A5 binding, the current policy, fresh zero-mismatch FIX69 evidence
 * and a bounded, exactly matching canonical row set. Any failure rolls the selector back to A5 and returns
 * the authoritative rows.
 */
object UserPosControlledRuntimeCutoverR617Fix70 {
    const val RELEASE = "YOREN_APP_POS_CONTROLLED_RUNTIME_CUTOVER_R617_FIX70"
    const val STAGE = "R617-FIX70"
    const val SCHEMA_VERSION = 70

    /**
     * Preference file holding the mode, scope hash, policy revision, rollback counter and last
     * rollback code; it is the only state here that persists across restarts.
     */
    private const val PREF = "yoren_fix70_local_runtime_selector"
    private const val MODE_KEY = "mode"
    private const val SCOPE_KEY = "scope_sha256"
    private const val POLICY_REV_KEY = "policy_revision_sha256"
    private const val ROLLBACK_COUNT_KEY = "rollback_count"
    private const val LAST_ROLLBACK_CODE_KEY = "last_rollback_code"
    private const val MODE_A5 = "A5"
    private const val MODE_CANONICAL = "CANONICAL_FIX67"

    @Volatile private var latest = State(policyReady = false, enabled = false, code = "FIX70_NOT_EVALUATED", source = "ENCRYPTED_A5_JOURNAL")

    /**
     * evidence hash and exactRows keep their defaults except after a successful enable or a
     * re-verified display.
     */
    data class State(
        val policyReady: Boolean,
        val enabled: Boolean,
        val code: String,
        val source: String,
        val rollbackCount: Int = 0,
        val latestEvidenceSha256: String = "",
        val exactRows: Int = 0,
    )

    fun latest(): State = latest

    fun status(context: Context, userId: Long): State {
        return runCatching {
            val app = context.applicationContext
            // A missing payload throws, and getOrElse turns the message into the state code;
            // status never touches the stored selector.
            val payload = PosOfflineSnapshotStoreR617A5.verifiedPayload(app)
                ?: throw IllegalStateException("FIX70_A5_BINDING_REQUIRED")
            val storeId = payload.optLong("store_id")
            val salePointId = payload.optLong("sale_point_id")
            val policy = UserPosControlledRuntimeCutoverPolicyR617Fix70.status(app, userId, storeId, salePointId)
            // The policy code is returned unsanitized here, and enabled stays false whatever the
            // selector holds.
            if (!policy.ready) return@runCatching State(false, false, policy.code, "ENCRYPTED_A5_JOURNAL", rollbackCount(app))
            val prefs = app.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            // All three must match. For example, a selector armed for another user or sale point
            // hashes differently and reads as FIX70_A5_DEFAULT_ACTIVE without being cleared.
            // Revision comparison ignores case; scope comparison is exact against the lowercase
            // hex from scopeHash.
            val armed = prefs.getString(MODE_KEY, MODE_A5) == MODE_CANONICAL &&
                prefs.getString(SCOPE_KEY, "") == scopeHash(app, userId, storeId, salePointId) &&
                prefs.getString(POLICY_REV_KEY, "").equals(policy.cutoverRevisionSha256, ignoreCase = true)
            State(true, armed, if (armed) "FIX70_CANONICAL_DISPLAY_CUTOVER_ARMED" else "FIX70_A5_DEFAULT_ACTIVE", if (armed) "LOCAL_DATA_CORE_FIX67_VERIFIED_CANONICAL_MODEL" else "ENCRYPTED_A5_JOURNAL", rollbackCount(app))
        }.getOrElse {
            State(false, false, sanitize(it.message ?: "FIX70_STATUS_FAILED"), "ENCRYPTED_A5_JOURNAL", rollbackCount(context.applicationContext))
        }.also { latest = it }
    }

    @Synchronized
    fun enableManual(context: Context, userId: Long): State {
        val app = context.applicationContext
        return runCatching {
            val payload = PosOfflineSnapshotStoreR617A5.verifiedPayload(app) ?: throw IllegalStateException("FIX70_A5_BINDING_REQUIRED")
            val storeId = payload.optLong("store_id")
            val salePointId = payload.optLong("sale_point_id")
            val policy = UserPosControlledRuntimeCutoverPolicyR617Fix70.status(app, userId, storeId, salePointId)
            if (!policy.ready) throw IllegalStateException(policy.code)
            // The journal listing is capped at the policy row limit, so the parity check below
            // compares at most that many rows.
            val orders = PosOfflineOrderJournalR617A5.list(app, policy.maximumCutoverRows)
            val evidence = UserPosShadowDualReadRuntimeR617Fix69.latest()
            // A non-positive observation time means no evidence was recorded; Long.MAX_VALUE then
            // fails the age range. Example: observed at 1,000,000 ms, now 1,045,000 ms, gives age
            // 45,000, which passes a 60,000 ms limit.
            val age = if (evidence.observedElapsedMs > 0L) SystemClock.elapsedRealtime() - evidence.observedElapsedMs else Long.MAX_VALUE
            // Enabling also demands that exactRows equal sampledRows, a check resolveDisplay does
            // not repeat.
            if (!evidence.enabled || evidence.sampledRows <= 0 || evidence.mismatchRows != 0 || evidence.missingModels != 0 || evidence.exactRows != evidence.sampledRows) throw IllegalStateException("FIX70_FIX69_ZERO_MISMATCH_EVIDENCE_REQUIRED")
            if (age !in 0L..policy.maxShadowEvidenceAgeMs) throw IllegalStateException("FIX70_FIX69_EVIDENCE_STALE")
            val proposal = UserLocalDataCoreR617Fix18.prepareCanonicalDisplayRowsFix70(app, userId, storeId, salePointId, orders, policy.maximumCutoverRows)
            // The first mismatch code becomes the failure code when one exists.
            if (!proposal.exact || proposal.rows.length() != orders.length() || proposal.mismatchCodes.isNotEmpty()) throw IllegalStateException(proposal.mismatchCodes.firstOrNull() ?: "FIX70_CURRENT_SET_PARITY_FAILED")
            val prefs = app.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            // commit is synchronous, so a failed write is detected before success is reported.
            val committed = prefs.edit()
                .putString(MODE_KEY, MODE_CANONICAL)
                .putString(SCOPE_KEY, scopeHash(app, userId, storeId, salePointId))
                .putString(POLICY_REV_KEY, policy.cutoverRevisionSha256)
                .commit()
            if (!committed) throw IllegalStateException("FIX70_SELECTOR_COMMIT_FAILED")
            State(true, true, "FIX70_CANONICAL_DISPLAY_CUTOVER_ENABLED", "LOCAL_DATA_CORE_FIX67_VERIFIED_CANONICAL_MODEL", rollbackCount(app), proposal.evidenceSha256, proposal.exactRows)
        }.getOrElse {
            val code = sanitize(it.message ?: "FIX70_ENABLE_FAILED")
            // Any failure also rolls back, so a selector armed earlier is disarmed even when a
            // fresh enable attempt fails.
            rollbackInternal(app, code)
            State(false, false, code, "ENCRYPTED_A5_JOURNAL", rollbackCount(app))
        }.also { latest = it }
    }

    @Synchronized
    fun rollbackManual(context: Context, userId: Long): State {
        val app = context.applicationContext
        rollbackInternal(app, "FIX70_MANUAL_ROLLBACK")
        // status is recomputed after the reset so the policy fields are current; only the code is
        // replaced.
        return status(app, userId).copy(code = "FIX70_MANUAL_ROLLBACK_TO_A5").also { latest = it }
    }

    /**
     * Returns the canonical display rows when the cutover is enabled and every gate re-verifies against the
     * given authoritative rows. Failure rolls back automatically and returns the untouched authoritative rows.
     */
    @Synchronized
    fun resolveDisplay(context: Context, userId: Long, authoritativeRows: JSONArray): JSONArray {
        val app = context.applicationContext
        // When the selector is not armed, the given rows come back unchanged and nothing is rolled
        // back or counted.
        val status = status(app, userId)
        if (!status.enabled) return authoritativeRows
        return runCatching {
            val payload = PosOfflineSnapshotStoreR617A5.verifiedPayload(app) ?: throw IllegalStateException("FIX70_A5_BINDING_REQUIRED")
            val storeId = payload.optLong("store_id")
            val salePointId = payload.optLong("sale_point_id")
            val policy = UserPosControlledRuntimeCutoverPolicyR617Fix70.status(app, userId, storeId, salePointId)
            // Input longer than the policy limit fails rather than being truncated.
            if (!policy.ready || authoritativeRows.length() > policy.maximumCutoverRows) throw IllegalStateException("FIX70_POLICY_OR_BOUND_INVALID")
            val evidence = UserPosShadowDualReadRuntimeR617Fix69.latest()
            val age = if (evidence.observedElapsedMs > 0L) SystemClock.elapsedRealtime() - evidence.observedElapsedMs else Long.MAX_VALUE
            if (!evidence.enabled || evidence.sampledRows <= 0 || evidence.mismatchRows != 0 || evidence.missingModels != 0 || age !in 0L..policy.maxShadowEvidenceAgeMs)
                throw IllegalStateException("FIX70_SHADOW_EVIDENCE_NOT_ELIGIBLE")
            val proposal = UserLocalDataCoreR617Fix18.prepareCanonicalDisplayRowsFix70(app, userId, storeId, salePointId, authoritativeRows, policy.maximumCutoverRows)
            if (!proposal.exact || proposal.rows.length() != authoritativeRows.length() || proposal.mismatchCodes.isNotEmpty())
                throw IllegalStateException(proposal.mismatchCodes.firstOrNull() ?: "FIX70_RUNTIME_PARITY_FAILED")
            latest = State(true, true, "FIX70_CANONICAL_DISPLAY_ACTIVE_EXACT_REVERIFIED", "LOCAL_DATA_CORE_FIX67_VERIFIED_CANONICAL_MODEL", rollbackCount(app), proposal.evidenceSha256, proposal.exactRows)
            // On success the canonical rows are returned in place of the input, and they have the
            // same length.
            proposal.rows
        }.getOrElse {
            val code = sanitize(it.message ?: "FIX70_RUNTIME_CUTOVER_FAILED")
            rollbackInternal(app, code)
            // The code is prefixed to the sanitized cause, and policyReady is reported true on
            // this path.
            latest = State(true, false, "FIX70_IMMEDIATE_ROLLBACK_$code", "ENCRYPTED_A5_JOURNAL", rollbackCount(app))
            authoritativeRows
        }
    }

    private fun rollbackInternal(context: Context, code: String) {
        // Mode goes back to A5 and scope and revision are removed, so status cannot read armed
        // until enableManual writes them again. The stored code is cut to 120 characters.
        val prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val next = (prefs.getInt(ROLLBACK_COUNT_KEY, 0) + 1).coerceAtMost(Int.MAX_VALUE)
        prefs.edit()
            .putString(MODE_KEY, MODE_A5)
            .remove(SCOPE_KEY)
            .remove(POLICY_REV_KEY)
            .putInt(ROLLBACK_COUNT_KEY, next)
            .putString(LAST_ROLLBACK_CODE_KEY, code.take(120))
            .commit()
    }

    private fun rollbackCount(context: Context): Int = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getInt(ROLLBACK_COUNT_KEY, 0)

    /**
     * The hash binds the selector to user, store, sale point and this device's key descriptor; a
     * change in any of them yields a different digest.
     */
    private fun scopeHash(context: Context, userId: Long, storeId: Long, salePointId: Long): String {
        val key = PosOfflineDeviceKeyStoreR617A2.descriptor(context)
        val raw = "FIX70_SCOPE|$userId|$storeId|$salePointId|${key.installationId}|${key.publicKeyFingerprint}"
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, giving 64 characters.
        return digest.joinToString(separator = "") { "%02x".format(it) }
    }

    /**
     * Reports only whether the persisted selector mode is canonical, without checking scope or policy revision.
     */
    fun rawSelectorArmedFix71(context: Context): Boolean {
        // An absent key defaults to A5, so a fresh install reports false.
        return context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(MODE_KEY, MODE_A5) == MODE_CANONICAL
    }

    @Synchronized
    fun forceRollbackFromFix71(context: Context, code: String): State {
        val app = context.applicationContext
        // The caller's code is sanitized before storage and prefixing, so arbitrary text is
        // reduced to A-Z, 0-9 and underscores.
        val safeCode = sanitize(code)
        rollbackInternal(app, safeCode)
        return State(true, false, "FIX71_FORCED_ROLLBACK_$safeCode", "ENCRYPTED_A5_JOURNAL", rollbackCount(app)).also { latest = it }
    }

    /**
     * Example: "stale: 5m" becomes "STALE: 5M", then "STALE__5M". Leading and trailing underscores
     * are trimmed before the 96-character cut, and a result left blank becomes FIX70_FAILED.
     */
    private fun sanitize(value: String): String = value.uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9_]"), "_").trim('_').take(96).ifBlank { "FIX70_FAILED" }
}
