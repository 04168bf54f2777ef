/*
 * Guards a manual cutover of the fix70 runtime behind a lease kept in private SharedPreferences
 * for this process session. Each public entry reconciles first. If fix70's raw selector is armed,
 * it forces a fix70 rollback, then wipes the lease and produces a not-ready State sourced from the
 * A5 journal. enableManual then walks the A5 binding, recovery policy and schema probe checks
 * before asking fix70 to enable and writing the lease. Public methods synchronize on the object
 * and publish their outcome in a volatile State that latest() reads without the lock.
 */
package com.evdatra.app

import android.content.Context
import android.os.SystemClock
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import org.json.JSONArray

/**
 * Runtime recovery lifecycle owner.
 *
 * Binds the fix70 runtime cutover to a lease for the current process session.
 * Reconciliation falls back to the A5 journal, rolls fix70 back when its raw
 * selector is armed and clears the lease.
 */
object UserPosRuntimeRecoveryR617Fix71 {
    const val RELEASE = "YOREN_APP_POS_RUNTIME_RECOVERY_R617_FIX71"
    const val STAGE = "R617-FIX71"
    const val SCHEMA_VERSION = 71

    /**
     * Snapshot of the last outcome: code holds a sanitized reason or result, source names where
     * displayed rows come from, and the hash fields stay empty when no lease was written.
     */
    data class State(
        val ready: Boolean,
        val enabled: Boolean,
        val code: String,
        val source: String,
        val processSessionBound: Boolean = false,
        val localDbVersion: Int = 0,
        val schemaFingerprintSha256: String = "",
        val recoveryRevisionSha256: String = "",
        val rollbackCount: Int = 0,
    )

    /**
     * All lease keys live in this one preferences file, so clearLease drops every one of them
     * together.
     */
    private const val PREF = "yoren_fix71_runtime_recovery"
    private const val SESSION_KEY = "process_session_id"
    private const val VERSION_CODE_KEY = "version_code"
    private const val VERSION_NAME_KEY = "version_name"
    private const val DB_VERSION_KEY = "db_version"
    private const val SCHEMA_HASH_KEY = "schema_hash"
    private const val POLICY_REV_KEY = "policy_revision_sha256"
    private const val SCOPE_HASH_KEY = "scope_sha256"
    private const val ARMED_ELAPSED_KEY = "armed_elapsed_ms"
    /**
     * Generated once when the object is initialised, so each new process writes a different id
     * into the lease.
     */
    private val processSessionId = UUID.randomUUID().toString()
    private val processStartedElapsedMs = SystemClock.elapsedRealtime()

    /**
     * Volatile so latest() sees writes made under the lock without taking it; starts as neither
     * ready nor enabled.
     */
    @Volatile private var latest = State(false, false, "FIX71_NOT_EVALUATED", "ENCRYPTED_A5_JOURNAL")

    fun latest(): State = latest

    @Synchronized
    fun status(context: Context, userId: Long): State {
        val app = context.applicationContext
        // Reconciling can roll fix70 back and wipe the lease, so a status call is not read-only.
        return reconcile(app, userId, requireFreshShadow = true).also { latest = it }
    }

    @Synchronized
    fun enableManual(context: Context, userId: Long): UserPosControlledRuntimeCutoverR617Fix70.State {
        val app = context.applicationContext
        // Drops a lease left behind while fix70 is not armed, before any check runs.
        clearLeaseIfSelectorNotArmed(app)
        // The gates run in order: reconcile, A5 payload, recovery policy, schema probe. The first
        // failure forces a fix70 rollback tagged with that gate's code and returns fix70's state.
        val pre = reconcile(app, userId, requireFreshShadow = false)
        if (!pre.ready) return UserPosControlledRuntimeCutoverR617Fix70.forceRollbackFromFix71(app, pre.code)

        val a5 = PosOfflineSnapshotStoreR617A5.verifiedPayload(app)
            ?: return UserPosControlledRuntimeCutoverR617Fix70.forceRollbackFromFix71(app, "FIX71_A5_BINDING_REQUIRED")
        // optLong yields 0 when the key is absent, so a payload without these fields is scoped to
        // store 0 and sale point 0.
        val storeId = a5.optLong("store_id")
        val salePointId = a5.optLong("sale_point_id")
        val policyStatus = UserPosRuntimeRecoveryPolicyR617Fix71.status(app, userId, storeId, salePointId)
        if (!policyStatus.ready) {
            return UserPosControlledRuntimeCutoverR617Fix70.forceRollbackFromFix71(app, policyStatus.code)
        }
        val runtime = UserLocalDataCoreR617Fix18.runtimeRecoverySchemaProbeFix71(app, userId)
        if (!runtime.currentSchemaReady) {
            return UserPosControlledRuntimeCutoverR617Fix70.forceRollbackFromFix71(app, runtime.code)
        }

        val result = UserPosControlledRuntimeCutoverR617Fix70.enableManual(app, userId)
        // On a rejected enable, the lease is cleared and fix70's result is returned unchanged.
        // latest records ready but not enabled, with fix70's code folded into a prefixed reason.
        if (!result.enabled) {
            clearLease(app)
            latest = State(
                true, false, "FIX71_FIX70_ENABLE_REJECTED_${sanitize(result.code)}",
                "ENCRYPTED_A5_JOURNAL",
                processSessionBound = false, localDbVersion = runtime.dbVersion,
                schemaFingerprintSha256 = runtime.schemaFingerprintSha256,
                recoveryRevisionSha256 = policyStatus.recoveryRevisionSha256,
                rollbackCount = result.rollbackCount,
            )
            return result
        }
        val scopeHash = scopeHash(app, userId, storeId, salePointId)
        // commit writes synchronously and reports success, so a failed write is caught before the
        // cutover is reported armed.
        val stored = app.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString(SESSION_KEY, processSessionId)
            .putInt(VERSION_CODE_KEY, 689)
            .putString(VERSION_NAME_KEY, "689.0-driver-native-presence-r1")
            .putInt(DB_VERSION_KEY, runtime.dbVersion)
            .putString(SCHEMA_HASH_KEY, runtime.schemaFingerprintSha256)
            .putString(POLICY_REV_KEY, policyStatus.recoveryRevisionSha256)
            .putString(SCOPE_HASH_KEY, scopeHash)
            .putLong(ARMED_ELAPSED_KEY, SystemClock.elapsedRealtime())
            .commit()
        // Without a stored lease, the enabled fix70 runtime is rolled back rather than left
        // running unbound.
        if (!stored) {
            clearLease(app)
            return UserPosControlledRuntimeCutoverR617Fix70.forceRollbackFromFix71(
                app, "FIX71_SESSION_LEASE_COMMIT_FAILED",
            )
        }
        latest = State(
            true, true, "FIX71_PROCESS_SESSION_CUTOVER_ARMED", "LOCAL_DATA_CORE_FIX67_VERIFIED_CANONICAL_MODEL",
            processSessionBound = true, localDbVersion = runtime.dbVersion,
            schemaFingerprintSha256 = runtime.schemaFingerprintSha256,
            recoveryRevisionSha256 = policyStatus.recoveryRevisionSha256,
            rollbackCount = result.rollbackCount,
        )
        // Only the code is replaced; the rest of fix70's state passes through.
        return result.copy(code = "FIX71_PROCESS_SESSION_CUTOVER_ARMED")
    }

    @Synchronized
    fun rollbackManual(context: Context, userId: Long): UserPosControlledRuntimeCutoverR617Fix70.State {
        val app = context.applicationContext
        // The lease goes first, so it is gone even if the forced rollback throws.
        clearLease(app)
        val result = UserPosControlledRuntimeCutoverR617Fix70.forceRollbackFromFix71(app, "FIX71_MANUAL_ROLLBACK")
        latest = State(true, false, "FIX71_MANUAL_ROLLBACK_TO_A5", "ENCRYPTED_A5_JOURNAL", rollbackCount = result.rollbackCount)
        return result.copy(code = "FIX71_MANUAL_ROLLBACK_TO_A5")
    }

    @Synchronized
    fun resolveDisplay(context: Context, userId: Long, authoritativeRows: JSONArray): JSONArray {
        val app = context.applicationContext
        val status = reconcile(app, userId, requireFreshShadow = true).also { latest = it }
        // When not enabled, the caller's rows come back as the same array.
        if (!status.enabled) return authoritativeRows
        val resolved = UserPosControlledRuntimeCutoverR617Fix70.resolveDisplay(app, userId, authoritativeRows)
        // A fix70 selector that is no longer armed means the runtime rolled back;
        // drop the lease and show the A5 rows.
        if (!UserPosControlledRuntimeCutoverR617Fix70.rawSelectorArmedFix71(app)) {
            clearLease(app)
            latest = status.copy(
                enabled = false, processSessionBound = false,
                code = "FIX71_FIX70_RUNTIME_ROLLBACK_OBSERVED",
                source = "ENCRYPTED_A5_JOURNAL",
            )
            return authoritativeRows
        }
        // Reached only while fix70 is still armed after resolving, so its resolved rows are shown.
        return resolved
    }

    /**
     * Catches every Throwable, so a failure ends in a rollback and a not-ready state instead of an
     * exception. The catch branch repeats the rollback-then-clear steps, using the sanitized
     * message as the code.
     */
    private fun reconcile(context: Context, userId: Long, requireFreshShadow: Boolean): State = try {
        if (UserPosControlledRuntimeCutoverR617Fix70.rawSelectorArmedFix71(context)) {
            UserPosControlledRuntimeCutoverR617Fix70.forceRollbackFromFix71(context, "FIX71_APP_OR_USER_BINDING_INVALID")
        }
        clearLease(context)
        State(false, false, "FIX71_APP_OR_USER_BINDING_INVALID", "ENCRYPTED_A5_JOURNAL")
    } catch (error: Throwable) {
        if (UserPosControlledRuntimeCutoverR617Fix70.rawSelectorArmedFix71(context)) {
            UserPosControlledRuntimeCutoverR617Fix70.forceRollbackFromFix71(context, sanitize(error.message ?: "FIX71_RECOVERY_FAILED"))
        }
        clearLease(context)
        // The rollback count comes from fix70's latest state, since no fix70 result is at hand on
        // this path.
        State(
            false, false, sanitize(error.message ?: "FIX71_RECOVERY_FAILED"),
            "ENCRYPTED_A5_JOURNAL",
            rollbackCount = UserPosControlledRuntimeCutoverR617Fix70.latest().rollbackCount,
        )
    }

    private fun clearLeaseIfSelectorNotArmed(context: Context) {
        if (!UserPosControlledRuntimeCutoverR617Fix70.rawSelectorArmedFix71(context)) clearLease(context)
    }

    private fun clearLease(context: Context) {
        // Removes every key in the lease file synchronously.
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().clear().commit()
    }

    private fun scopeHash(context: Context, userId: Long, storeId: Long, salePointId: Long): String {
        val key = PosOfflineDeviceKeyStoreR617A2.descriptor(context)
        // Binds user, store, sale point and this device's key descriptor. The pipe separators keep
        // user 12 with store 3 apart from user 1 with store 23.
        val payload = "FIX71_SCOPE|$userId|$storeId|$salePointId|${key.installationId}|${key.publicKeyFingerprint}"
        // Masking with 0xff maps negative bytes into 0..255, so byte -1 prints as ff and the
        // result is always 64 lowercase hex characters.
        return MessageDigest.getInstance("SHA-256").digest(payload.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /**
     * For example, "fix70 rejected: x" becomes "FIX70_REJECTED__X". Input of only symbols, such as
     * "--", becomes "__", trims to empty and falls back to the default code. Output is at most 120
     * characters.
     */
    private fun sanitize(value: String): String = value
        .uppercase(Locale.ROOT)
        .replace(Regex("[^A-Z0-9_]"), "_")
        .trim('_')
        .take(120)
        .ifBlank { "FIX71_RECOVERY_FAILED" }
}
