/*
 * Keeps the state of one offline POS failover session in secure JSON storage and decides when the
 * app may switch back to the online POS page. startOfflineSession checks evaluate and, if the gate
 * allows it, writes a session record that the mark functions later change through updateSession.
 * canReturnOnline reads that record and the stored policy to require a stable network period
 * before going back online. The session, policy and status records are kept under separate storage
 * keys. Most storage errors are swallowed, so callers get a default result instead of an
 * exception.
 */
package com.evdatra.app

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

object PosOfflineFailoverR617A27 {
    const val RELEASE = "YOREN_POS_OFFLINE_POS_UX_PARITY_SEAMLESS_FAILOVER_R617_A27"
    const val STAGE = ""
    const val EXPECTED_APP_VERSION_CODE = 670
    const val SCHEMA_VERSION = 27
    const val ENDPOINT = "/api/pos_offline_failover_a27.php"

    private const val STATUS_FILE = "a27.failover.status"
    private const val POLICY_FILE = "a27.failover.policy"
    private const val SESSION_FILE = "a27.failover.session"

    /**
     * Result of a failover check: whether the offline UI may be shown, whether checkout is
     * allowed, a reason code and the scope values copied into a new session. The
     * stableReturnSeconds default of 3 is the same default that canReturnOnline uses.
     */
    data class Gate(
        val uiEligible: Boolean,
        val checkoutAuthorized: Boolean,
        val code: String,
        val storeId: Long = 0L,
        val salePointId: Long = 0L,
        val onlinePosUrl: String = "",
        val stableReturnSeconds: Int = 3
    )

    /**
     * Outcome of a policy refresh; retry tells the caller whether another attempt makes sense.
     */
    data class RefreshResult(val ok: Boolean, val retry: Boolean, val code: String)

    fun observeOnlinePosUrl(context: Context, url: String?): Boolean = false

    /**
     * Runs on the IO dispatcher and returns a fixed result with the app-version-mismatch code,
     * without reading or writing any storage.
     */
    suspend fun refreshPolicy(context: Context): RefreshResult = withContext(Dispatchers.IO) {
        context.applicationContext
        RefreshResult(false, false, "A27_APP_VERSION_MISMATCH")
    }

    /**
     * Returns a fixed gate with both flags false and the app-version-mismatch code, whatever
     * failedUrl is.
     */
    fun evaluate(context: Context, failedUrl: String?): Gate {
        context.applicationContext
        return Gate(false, false, "A27_APP_VERSION_MISMATCH")
    }

    /**
     * Returns the gate unchanged when it is not UI-eligible; only an eligible gate leads to a
     * session write.
     */
    fun startOfflineSession(context: Context, failedUrl: String?): Gate {
        val app = context.applicationContext
        val gate = evaluate(app, failedUrl)
        if (!gate.uiEligible) return gate
        try {
            val existing = session(app)
            // Reuses the id of a valid stored session so repeated failovers keep one session;
            // otherwise makes a new lowercase UUID.
            val sessionId = existing?.optString("session_id")?.takeIf { it.isNotBlank() }
                ?: UUID.randomUUID().toString().lowercase(Locale.ROOT)
            // Uses the monotonic clock so later restore timings in canReturnOnline are not
            // affected by changes to the wall clock.
            val nowElapsed = SystemClock.elapsedRealtime()
            val record = JSONObject()
                .put("type", "YOREN_POS_OFFLINE_FAILOVER_SESSION")
                .put("stage", "")
                .put("schema_version", SCHEMA_VERSION)
                .put("session_id", sessionId)
                .put("mode", "OFFLINE_NATIVE")
                .put("store_id", gate.storeId)
                .put("sale_point_id", gate.salePointId)
                .put("online_pos_url", gate.onlinePosUrl)
                .put("failed_url", failedUrl.orEmpty().take(1024))
                .put("offline_started_wall_ms", System.currentTimeMillis())
                .put("offline_started_elapsed_ms", nowElapsed)
                .put("network_restored_elapsed_ms", 0L)
                .put("checkout_attempt_in_flight", false)
                .put("cart_dirty", false)
                .put("offline_checkout_authorized", false)
                .put("business_write_allowed", false)
            // Overwrites any earlier session, which also resets the restore time, cart and
            // checkout flags.
            PosOfflineSecureDatabaseR617A3.putSecureJson(app, SESSION_FILE, record)
            // Evidence is recorded only when the certification module reports that it is
            // authorized. Any failure here or in the write above is ignored, and the gate is still
            // returned.
            if (PosOfflineFinalLiveCertificationR617A31.authorized(app)) {
                PosOfflineFinalLiveCertificationR617A31.recordEvidence(
                    app,
                    "NETWORK_OFFLINE_FAILOVER_VERIFIED",
                    JSONObject()
                        .put("proof_source", "A27_MAIN_FRAME_NETWORK_FAILOVER")
                        .put("failover_session_id", sessionId)
                        .put("ui_eligible", gate.uiEligible)
                        .put("failed_pos_route", true)
                        .put("offline_started_elapsed_ms", nowElapsed)
                )
            }
        } catch (ignored: Throwable) {
        }
        return gate
    }

    /**
     * Returns null when the read fails or the record's stage or schema version differs, so records
     * from another schema version (for example 26) count as no session.
     */
    fun session(context: Context): JSONObject? = try {
        PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext, SESSION_FILE)
    } catch (ignored: Throwable) {
        null
    }?.takeIf { it.optString("stage") == STAGE && it.optInt("schema_version") == SCHEMA_VERSION }

    fun markCartState(context: Context, dirty: Boolean) {
        updateSession(context) { it.put("cart_dirty", dirty) }
    }

    fun markCheckoutInFlight(context: Context, inFlight: Boolean) {
        updateSession(context) { it.put("checkout_attempt_in_flight", inFlight) }
    }

    /**
     * Stores only the first restore time; later calls leave it alone so the stability timer does
     * not restart.
     */
    fun markNetworkRestored(context: Context) {
        updateSession(context) { record ->
            if (record.optLong("network_restored_elapsed_ms", 0L) <= 0L) {
                record.put("network_restored_elapsed_ms", SystemClock.elapsedRealtime())
            } else record
        }
    }

    /**
     * Resets the restore time to zero, which makes canReturnOnline false until markNetworkRestored
     * runs again.
     */
    fun markNetworkLost(context: Context) {
        updateSession(context) { it.put("network_restored_elapsed_ms", 0L) }
    }

    /**
     * Stays offline while the cart is dirty or a checkout is in flight, when there is no session,
     * or when no restore time has been recorded.
     */
    fun canReturnOnline(context: Context, cartDirty: Boolean, checkoutInFlight: Boolean): Boolean {
        if (cartDirty || checkoutInFlight) return false
        val record = session(context) ?: return false
        val restored = record.optLong("network_restored_elapsed_ms", 0L)
        if (restored <= 0L) return false
        val policy = policyRecord(context)
        val failover = policy?.optJSONObject("verified_payload")?.optJSONObject("failover") ?: JSONObject()
        // The policy value is clamped to 2..30 seconds with a default of 3. For example, a policy
        // value of 1 becomes 2, so a restore at 10,000 ms allows the return only from 12,000 ms.
        val seconds = failover.optInt("stable_online_return_seconds", 3).coerceIn(2, 30)
        return SystemClock.elapsedRealtime() - restored >= seconds * 1000L
    }

    /**
     * Prefers the URL saved in the session if it passes the route check. Otherwise it builds a URL
     * from the readiness scope when its store id is positive, and it returns an empty string when
     * neither works.
     */
    fun onlinePosUrl(context: Context): String {
        val saved = session(context)?.optString("online_pos_url").orEmpty()
        if (isExactPosRoute(saved)) return saved
        val scope = PosOfflineReadinessR617A26.scope(context.applicationContext)
        return if (scope != null && scope.storeId > 0L) buildOnlinePosUrl(scope.storeId) else ""
    }

    fun checkoutAuthorized(context: Context): Boolean = false
    /**
     * Returns null instead of throwing when the policy cannot be read.
     */
    private fun policyRecord(context: Context): JSONObject? = try {
        PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext, POLICY_FILE)
    } catch (ignored: Throwable) { null }

    internal fun storePolicy(context: Context, record: JSONObject) {
        PosOfflineSecureDatabaseR617A3.putSecureJson(context.applicationContext, POLICY_FILE, record)
    }

    /**
     * Does nothing when there is no valid session. The mutation works on a copy made by
     * serializing and parsing the record, and it is stamped with wall and elapsed update times
     * before it is saved.
     */
    private fun updateSession(context: Context, mutate: (JSONObject) -> JSONObject) {
        try {
            val current = session(context) ?: return
            val next = mutate(JSONObject(current.toString()))
                .put("updated_wall_ms", System.currentTimeMillis())
                .put("updated_elapsed_ms", SystemClock.elapsedRealtime())
            PosOfflineSecureDatabaseR617A3.putSecureJson(context.applicationContext, SESSION_FILE, next)
        } catch (ignored: Throwable) {
        }
    }

    /**
     * Caps state at 64 and code at 96 characters and always writes the business, checkout, import,
     * sync and reconciliation flags as false.
     */
    private fun writeStatus(context: Context, state: String, code: String) {
        try {
            PosOfflineSecureDatabaseR617A3.putSecureJson(
                context.applicationContext,
                STATUS_FILE,
                JSONObject()
                    .put("release", RELEASE).put("stage", STAGE).put("state", state.take(64))
                    .put("code", code.take(96)).put("updated_wall_ms", System.currentTimeMillis())
                    .put("business_write_allowed", false).put("offline_checkout_authorized", false)
                    .put("production_import_enabled", false).put("automatic_sync_enabled", false)
                    .put("payment_reconciliation_enabled", false)
            )
        } catch (ignored: Throwable) {
        }
    }

    /**
     * Accepts only URLs whose scheme and host match AppConfig.BASE_URL, ignoring case, and which
     * pass the path and query checks below. Parse failures count as a rejection.
     */
    private fun isExactPosRoute(raw: String?): Boolean {
        if (raw.isNullOrBlank()) return false
        val uri = try { Uri.parse(raw) } catch (ignored: Throwable) { null } ?: return false
        val base = try { Uri.parse(AppConfig.BASE_URL) } catch (ignored: Throwable) { null } ?: return false
        return uri.scheme.equals(base.scheme, ignoreCase = true) &&
            uri.host.equals(base.host, ignoreCase = true) &&
            uri.path.orEmpty().trimEnd(*charArrayOf()).equals("", ignoreCase = true) &&
            ((uri.getQueryParameter("")?.toLongOrNull() ?: 0L) > 0L)
    }

    /**
     * Builds the online POS URL from AppConfig.BASE_URL followed by the store id.
     */
    private fun buildOnlinePosUrl(storeId: Long): String =
        AppConfig.BASE_URL.trimEnd(*charArrayOf()) + "" + storeId
}
