/*
 * Decides whether this build, fixed at version code 689, is current, behind a recommended version,
 * or below a minimum version, using a rollout policy from the app's server or an unexpired cached
 * copy. refreshAndApply runs refresh on the IO dispatcher and then shows at most one toast on the
 * main thread. refresh fetches, sanitizes, caches and evaluates the policy, then persists the
 * decision; snapshot reads that decision back. All state shares one private preferences file, and
 * every decision written here carries the enforcement mode "advisory", so nothing blocks the app.
 */
package com.evdatra.app

import android.content.Context
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ReleaseRolloutGuard {
    private const val PREFS = "lk24h_release_rollout_guard_v1"
    private const val FETCH_TIMEOUT_MS = 6000

    enum class State { CURRENT, UPDATE_AVAILABLE, BELOW_MINIMUM_ADVISORY, UNKNOWN_FAIL_OPEN }

    /**
     * policyAgeMs is measured from the last successful network fetch, not from when the decision
     * was made.
     */
    data class Decision(
        val state: State,
        val currentVersion: Int,
        val minimumVersion: Int,
        val recommendedVersion: Int,
        val source: String,
        val policyAgeMs: Long,
        val rolloutStage: String,
        val enforcementMode: String
    )

    /**
     * The coroutine is tied to the activity's lifecycle scope, so it is cancelled if the activity
     * is destroyed mid-fetch; the toast must run on Main.
     */
    fun refreshAndApply(activity: MainActivity) {
        activity.lifecycleScope.launch(Dispatchers.IO) {
            val decision = refresh(activity.applicationContext)
            withContext(Dispatchers.Main) { applyNotice(activity, decision) }
        }
    }

    fun refresh(context: Context): Decision {
        val now = System.currentTimeMillis()
        val remote = fetchPolicy(context)
        // A network policy wins; the cache is used only when the fetch fails and the cached copy
        // has not expired.
        val policy = remote ?: cachedPolicy(context, now)
        if (policy == null) {
            // With no policy at all, the fail-open decision is stored and then read back, so the
            // returned policyAgeMs reflects any earlier fetched_at_ms rather than the 0 written
            // here.
            persistDecision(context, Decision(State.UNKNOWN_FAIL_OPEN, 689, 0, 0, "none", 0L, "unknown", "advisory"))
            return snapshotDecision(context)
        }
        val sanitized = sanitizePolicy(policy)
        // Only network results are cached, so serving from the cache never extends its expiry.
        if (remote != null) cachePolicy(context, sanitized, now)
        val decision = evaluate(context, sanitized, now, if (remote != null) "network" else "cache")
        persistDecision(context, decision)
        return decision
    }

    /**
     * Reports the last persisted decision without refreshing, plus fixed contract flags.
     */
    fun snapshot(context: Context): JSONObject {
        val d = snapshotDecision(context)
        return JSONObject()
            .put("contract_version", "LK24H_SAFE_ROLLOUT_COMPATIBILITY_CONTRACT_V1")
            .put("release", "LK24H_APP_UNIFIED_NATIVE_DESIGN_SYSTEM_B44_R1_FIXED_R1")
            .put("state", d.state.name)
            .put("current_version_code", d.currentVersion)
            .put("min_supported_version_code", d.minimumVersion)
            .put("recommended_version_code", d.recommendedVersion)
            .put("source", d.source)
            .put("policy_age_ms", d.policyAgeMs)
            .put("rollout_stage", d.rolloutStage)
            .put("enforcement_mode", d.enforcementMode)
            .put("hard_block_allowed", false)
            .put("fallback_mode", "FAIL_OPEN")
            .put("business_mutation", false)
            .put("database_migration", false)
    }

    /**
     * Returns null on any failure (connection error, non-2xx status, oversized body, bad JSON, ok
     * not true, contract mismatch), which makes refresh fall back to the cache.
     */
    private fun fetchPolicy(context: Context): JSONObject? {
        val endpoint = AppConfig.BASE_URL.trimEnd('/') + "/api/app_rollout_policy.php"
        val conn = try {
            (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = FETCH_TIMEOUT_MS
                readTimeout = FETCH_TIMEOUT_MS
                useCaches = false
                // With redirects off, a 3xx reply falls outside 200..299 and yields null.
                instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("X-LK24H-Release-Rollout", "LK24H_SAFE_ROLLOUT_COMPATIBILITY_CONTRACT_V1")
                setRequestProperty("X-LK24H-App-Version-Code", "689")
                setRequestProperty("X-LK24H-App-Version", "689.0-driver-native-presence-r1")
            }
        } catch (e: Throwable) { return null }
        return try {
            if (conn.responseCode !in 200..299) return null
            val bytes = conn.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(8192)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    // Responses larger than 64 KiB are rejected.
                    if (out.size() + n > 65536) return null
                    out.write(buf, 0, n)
                }
                out.toByteArray()
            }
            // This inner return exits fetchPolicy itself; the finally block still disconnects.
            val parsed = try { JSONObject(String(bytes, Charsets.UTF_8)) } catch (e: Throwable) { return null }
            if (!parsed.optBoolean("ok", false)) return null
            if (parsed.optString("contract_version") != "LK24H_SAFE_ROLLOUT_COMPATIBILITY_CONTRACT_V1") return null
            // The server may nest the policy under "policy" or send it at the top level.
            parsed.optJSONObject("policy") ?: parsed
        } catch (e: Throwable) {
            null
        } finally { runCatching { conn.disconnect() } }
    }

    /**
     * Clamps server values: a min of -5 becomes 0, a recommended 600 with min 700 becomes 700, a
     * TTL of 1000 ms becomes 60000, and a missing TTL becomes 21,600,000 (six hours). Enforcement
     * flags are rewritten to advisory regardless of input.
     */
    private fun sanitizePolicy(raw: JSONObject): JSONObject {
        val min = raw.optInt("min_supported_version_code", 0).coerceAtLeast(0)
        val rec = raw.optInt("recommended_version_code", min).coerceAtLeast(min)
        val ttl = raw.optLong("policy_ttl_ms", 21_600_000L).coerceIn(60_000L, 86_400_000L)
        return JSONObject()
            .put("contract_version", "LK24H_SAFE_ROLLOUT_COMPATIBILITY_CONTRACT_V1")
            .put("min_supported_version_code", min)
            .put("recommended_version_code", rec)
            .put("policy_ttl_ms", ttl)
            .put("rollout_stage", raw.optString("rollout_stage", "production_ready").take(40))
            .put("enforcement_mode", "advisory")
            .put("hard_block", false)
            .put("runtime_kill_switch", false)
            .put("business_mutation", false)
    }

    private fun evaluate(context: Context, policy: JSONObject, now: Long, source: String): Decision {
        val current = 689
        val min = policy.optInt("min_supported_version_code", 0)
        val rec = policy.optInt("recommended_version_code", min)
        // With current 689: min 700 gives BELOW_MINIMUM_ADVISORY; min 600 and recommended 700
        // gives UPDATE_AVAILABLE; min 600 and recommended 689 gives CURRENT.
        val state = when {
            current < min -> State.BELOW_MINIMUM_ADVISORY
            current < rec -> State.UPDATE_AVAILABLE
            else -> State.CURRENT
        }
        // On the network path cachePolicy has just stored fetched_at_ms as now, so the age is 0;
        // from cache it is the time since that fetch.
        val fetchedAt = appPrefs(context).getLong("fetched_at_ms", now)
        return Decision(state, current, min, rec, source, (now - fetchedAt).coerceAtLeast(0L), policy.optString("rollout_stage", "production_ready"), "advisory")
    }

    private fun cachePolicy(context: Context, policy: JSONObject, now: Long) {
        val ttl = policy.optLong("policy_ttl_ms", 21_600_000L)
        // Expiry is fetch time plus the sanitized TTL, at most one day ahead.
        appPrefs(context).edit().putString("policy_json", policy.toString()).putLong("fetched_at_ms", now).putLong("expires_at_ms", now + ttl).apply()
    }

    private fun cachedPolicy(context: Context, now: Long): JSONObject? {
        val p = appPrefs(context)
        // A never-written expiry reads as 0 and counts as expired; a missing policy string parses
        // as "" and fails to null.
        if (p.getLong("expires_at_ms", 0L) < now) return null
        return runCatching { JSONObject(p.getString("policy_json", "") ?: "") }.getOrNull()
    }

    private fun persistDecision(context: Context, d: Decision) {
        appPrefs(context).edit()
            .putString("decision_state", d.state.name)
            .putInt("decision_current", d.currentVersion)
            .putInt("decision_min", d.minimumVersion)
            .putInt("decision_recommended", d.recommendedVersion)
            .putString("decision_source", d.source)
            .putString("decision_rollout_stage", d.rolloutStage)
            .putString("decision_enforcement", d.enforcementMode)
            .putLong("decision_at_ms", System.currentTimeMillis())
            .apply()
    }

    private fun snapshotDecision(context: Context): Decision {
        val p = appPrefs(context)
        // An unrecognised stored state name falls back to UNKNOWN_FAIL_OPEN.
        val state = runCatching { State.valueOf(p.getString("decision_state", State.UNKNOWN_FAIL_OPEN.name) ?: "") }.getOrDefault(State.UNKNOWN_FAIL_OPEN)
        val fetchedAt = p.getLong("fetched_at_ms", 0L)
        // Age is 0 if no network fetch has ever succeeded.
        return Decision(state, p.getInt("decision_current", 689), p.getInt("decision_min", 0), p.getInt("decision_recommended", 0), p.getString("decision_source", "none") ?: "", if (fetchedAt > 0L) (System.currentTimeMillis() - fetchedAt).coerceAtLeast(0L) else 0L, p.getString("decision_rollout_stage", "unknown") ?: "", p.getString("decision_enforcement", "advisory") ?: "")
    }

    private fun applyNotice(activity: MainActivity, decision: Decision) {
        // Only the two outdated states produce a notice.
        if (decision.state == State.CURRENT || decision.state == State.UNKNOWN_FAIL_OPEN) return
        val p = appPrefs(activity)
        val now = System.currentTimeMillis()
        val sameVersion = p.getInt("last_notice_version", -1) == decision.recommendedVersion
        val lastNotice = p.getLong("last_notice_at_ms", 0L)
        // Throttles per recommended version: after a notice for 700 at time T, another refresh at
        // T plus two hours with 700 is silent, while one recommending 710 shows immediately.
        if (sameVersion && now - lastNotice < 86_400_000L) return
        // The notice is recorded before showing, so a toast that fails to display still counts
        // toward the 24-hour window.
        p.edit().putInt("last_notice_version", decision.recommendedVersion).putLong("last_notice_at_ms", now).apply()
        val message = if (decision.state == State.BELOW_MINIMUM_ADVISORY) "Phiên bản app đã cũ. Hãy cập nhật để bảo đảm tương thích." else "Đã có phiên bản Yoren mới trên Google Play."
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Always resolves through the application context, so every caller shares the same preferences
     * file.
     */
    private fun appPrefs(context: Context) = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
