/*
 * Starts a background sync for the page the activity has committed at top level and records how it
 * ended. request resolves a plan from the URL, checks that the URL matches the committed page and
 * that the runtime authority snapshot allows it, then throttles by execution key before launching
 * execute on the IO dispatcher. A single shared mutex runs one execute at a time across all keys.
 * Each execute either refreshes local backup readiness or runs a priority sync through one of two
 * agents, then checks dataset readback. persistEvidence stores the Outcome in preferences, one
 * entry per page domain.
 */
package com.evdatra.app

import android.content.Context
import android.os.SystemClock
import android.util.Log
import android.webkit.CookieManager
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Build 33 page-context sync.
 * Runs the sync plan for the committed top-level page, throttled per execution key,
 * and records the last outcome per page domain.
 */
object YorenPageContextSyncR617Build33 {
    private const val PREFS = "yoren_build33_page_context_sync"
    /**
     * Minimum gaps between repeated requests for one execution key, chosen by plan priority in
     * request.
     */
    private const val MIN_REPEAT_CRITICAL_MS = 5_000L
    private const val MIN_REPEAT_HIGH_MS = 15_000L
    private const val MIN_REPEAT_NORMAL_MS = 60_000L
    /**
     * Elapsed-realtime stamps keyed by execution key. They live in memory only, so the throttle
     * resets when the process restarts.
     */
    private val lastRequestedAt = ConcurrentHashMap<String, Long>()
    /**
     * One lock for every plan, so executions never overlap even when their keys differ.
     */
    private val executionMutex = Mutex()

    /**
     * Result of one execute call. The default NOT_RUN codes and zero counters remain whenever a
     * step was skipped or an early return happened.
     */
    data class Outcome(
        val ok: Boolean,
        val code: String,
        val route: String,
        val build28Code: String = "NOT_RUN",
        val build27Code: String = "NOT_RUN",
        val selectedDatasets: Int = 0,
        val selectedMedia: Int = 0,
        val unchangedDatasets: Int = 0,
        val unchangedMedia: Int = 0,
        val readbackReady: Boolean = false
    )

    /**
     * Returns without doing anything if the plan is missing or not executable, if admission fails,
     * or if the throttle window is still open.
     */
    fun request(activity: MainActivity, rawUrl: String?) {
        val plan = YorenPageContextSyncPolicyR617Build33.resolve(rawUrl) ?: return
        if (!plan.executable) return
        if (!admitted(activity, rawUrl, plan.networkRequired)) return
        val now = SystemClock.elapsedRealtime()
        val minInterval = when (plan.priority) {
            YorenPageContextRegistryR617Build31.Priority.FOREGROUND_CRITICAL -> MIN_REPEAT_CRITICAL_MS
            YorenPageContextRegistryR617Build31.Priority.FOREGROUND_HIGH -> MIN_REPEAT_HIGH_MS
            YorenPageContextRegistryR617Build31.Priority.BACKGROUND_NORMAL -> MIN_REPEAT_NORMAL_MS
        }
        val executionKey = plan.executionKey()
        val previous = lastRequestedAt[executionKey] ?: 0L
        // A stored value of 0 means the key was never requested. Example: HIGH priority, previous
        // 100_000 and now 110_000 gives a gap of 10_000, which is under 15_000, so the request is
        // dropped.
        if (previous > 0L && now - previous < minInterval) return
        // The stamp is written before the launch, so a run that fails still blocks repeats until
        // the interval passes.
        lastRequestedAt[executionKey] = now

        activity.lifecycleScope.launch(Dispatchers.IO) {
            // Only execute holds the lock. Saving and logging happen after it is released.
            val outcome = executionMutex.withLock { execute(activity.applicationContext, plan, rawUrl) }
            persistEvidence(activity.applicationContext, plan, outcome)
            Log.d(
                "YorenBuild33PageSync",
                "route=${plan.route} code=${outcome.code} b28=${outcome.build28Code} b27=${outcome.build27Code}"
            )
        }
    }

    /**
     * Both URLs must resolve and share one canonical URL, so a request for a page other than the
     * committed one is refused.
     */
    private fun admitted(activity: MainActivity, rawUrl: String?, networkRequired: Boolean): Boolean {
        val requested = YorenOnlineCapabilityPolicyR617Build32.route(rawUrl) ?: return false
        val committed = YorenOnlineCapabilityPolicyR617Build32.route(activity.build32CommittedTopLevelUrl())
            ?: return false
        if (requested.canonicalUrl != committed.canonicalUrl) return false
        val snapshot = activity.build32RuntimeAuthoritySnapshot()
        if (!snapshot.authenticatedIdentity || !snapshot.onlineSessionAuthority ||
            !snapshot.onlineWebPresentationAllowed || !snapshot.committedTopLevelTrusted ||
            !snapshot.committedAuthenticatedCookie
        ) return false
        // A validated network is checked only when the plan needs one.
        if (networkRequired && !snapshot.validatedNetwork) return false
        if (!YorenLoginFirstR617Fix17.hasAuthenticatedCookie(committed.canonicalUrl)) return false
        return SecurityPenetrationSupplyChainB47.releaseSignerTrusted(activity)
    }

    private suspend fun execute(
        context: Context,
        plan: YorenPageContextSyncPolicyR617Build33.Plan,
        rawUrl: String?
    ): Outcome {
        // A negative stored id is clamped to 0, so a missing or negative id fails the check below.
        val accountId = context.getSharedPreferences("lk24h_prefs", Context.MODE_PRIVATE)
            .getLong("retention_user_id", 0L)
            .coerceAtLeast(0L)
        if (accountId <= 0L) return Outcome(false, "ACCOUNT_SCOPE_MISSING", plan.route)
        val deviceId = CanonicalDeviceIdentity.getOrCreate(context)
        if (deviceId.isBlank()) return Outcome(false, "DEVICE_SCOPE_MISSING", plan.route)

        // This branch always returns. It never reads the cookie and never runs either sync agent.
        if (plan.refreshLocalBackupReadiness) {
            val helper = OfflineBridgeStore(context.applicationContext)
            return try {
                helper.writableDatabase.let { YorenDeviceBackupRestoreR617Build29.ensureSchema(it) }
                val readiness = YorenDeviceBackupRestoreR617Build29.readiness(
                    context,
                    helper.readableDatabase,
                    accountId,
                    deviceId
                )
                    .let { build29 ->
                        YorenDatasetGenerationR617Build34.augmentReadiness(
                            context,
                            helper.writableDatabase,
                            accountId,
                            deviceId,
                            build29
                        )
                    }
                // If the readiness JSON lacks the keys, ok and readbackReady default to false, and
                // code falls back to the refreshed marker.
                Outcome(
                    ok = readiness.optBoolean("ready", false),
                    code = readiness.optString("code", "LOCAL_ARCHIVE_READINESS_REFRESHED"),
                    route = plan.route,
                    readbackReady = readiness.optBoolean("verified_ready", false)
                )
            } catch (error: Throwable) {
                // Any Throwable, including errors, becomes a failed Outcome carrying its message.
                Outcome(false, error.message ?: "LOCAL_ARCHIVE_READINESS_FAILED", plan.route)
            } finally {
                // Closes the helper on success and on failure alike.
                helper.close()
            }
        }

        // Falls back to the base URL's cookies when rawUrl is null. A null cookie string becomes
        // empty and fails the check below.
        val cookie = CookieManager.getInstance().getCookie(rawUrl ?: AppConfig.BASE_URL).orEmpty()
        if (cookie.isBlank() || !cookie.contains("lk_jwt=")) {
            return Outcome(false, "SESSION_COOKIE_MISSING", plan.route)
        }
        val build28Selection = YorenCloudDataAgentR617Build28.Selection(
            plan.build28DatasetKeys,
            plan.build28MediaKinds,
            plan.build28MediaStoreId,
            plan.build28MediaKinds.isNotEmpty()
        )
        // These placeholders stand when neither agent runs, for example when the plan selects no
        // datasets or media and skips the entity archive.
        var build28 = YorenCloudDataAgentR617Build28.Result(true, "NOT_RUN")
        var build27 = AppGlobalDeviceDataAgentB49.Outcome(true, "NOT_RUN")

        if (plan.runBuild27EntityArchive) {
            val sourceId = "page_context:${plan.domain.name.lowercase()}:${plan.route}"
            build27 = AppGlobalDeviceDataAgentB49.runPageContextOnce(
                context,
                sourceId,
                plan.build27PriorityModule ?: return Outcome(false, "BUILD27_PRIORITY_MODULE_MISSING", plan.route),
                build28Selection
            )
            if (!build27.ok) {
                return Outcome(
                    false,
                    "BUILD27_PRIORITY_SYNC_FAILED",
                    plan.route,
                    build27Code = build27.code
                )
            }
            // Rebuilds the build28 result from the counters the entity-archive run reports, so the
            // final Outcome reads one source in both branches.
            build28 = YorenCloudDataAgentR617Build28.Result(
                true,
                build27.build28Code,
                selectedDatasets = build27.build28SelectedDatasets,
                selectedMedia = build27.build28SelectedMedia,
                unchangedDatasets = build27.build28UnchangedDatasets,
                unchangedMedia = build27.build28UnchangedMedia
            )
        } else if (plan.build28DatasetKeys.isNotEmpty() || plan.build28MediaKinds.isNotEmpty()) {
            build28 = YorenCloudDataAgentR617Build28.runSelected(
                context,
                accountId,
                deviceId,
                cookie,
                build28Selection
            )
            if (!build28.ok) {
                return Outcome(
                    false,
                    "BUILD28_PRIORITY_SYNC_FAILED",
                    plan.route,
                    build28Code = build28.code
                )
            }
        }

        // Readback is checked after either path, and also when neither agent ran.
        val readbackReady = YorenCloudDataAgentR617Build28.selectedDatasetsReady(
            context,
            accountId,
            deviceId,
            plan.build28DatasetKeys
        )
        if (!readbackReady) {
            return Outcome(
                false,
                "SELECTED_DATASET_READBACK_NOT_READY",
                plan.route,
                build28.code,
                build27.code
            )
        }
        // Any reused dataset or media count above zero selects the UNCHANGED_REUSED code. With 0
        // and 0 the code is plain PAGE_CONTEXT_READY.
        val unchargedShortcut = build28.unchangedDatasets > 0 || build28.unchangedMedia > 0
        return Outcome(
            ok = true,
            code = if (unchargedShortcut) "PAGE_CONTEXT_READY_UNCHANGED_REUSED" else "PAGE_CONTEXT_READY",
            route = plan.route,
            build28Code = build28.code,
            build27Code = build27.code,
            selectedDatasets = build28.selectedDatasets,
            selectedMedia = build28.selectedMedia,
            unchangedDatasets = build28.unchangedDatasets,
            unchangedMedia = build28.unchangedMedia,
            readbackReady = true
        )
    }

    private fun persistEvidence(
        context: Context,
        plan: YorenPageContextSyncPolicyR617Build33.Plan,
        outcome: Outcome
    ) {
        // The two false flags are fixed constants written into every record.
        val evidence = JSONObject()
            .put("release", "YOREN_POS_OFFLINE_R617_FIX118_BUILD_FIX33_PAGE_CONTEXT_SYNC_REGISTRY")
            .put("route", plan.route)
            .put("domain", plan.domain.name)
            .put("priority", plan.priority.name)
            .put("ok", outcome.ok)
            .put("code", outcome.code)
            .put("build28_code", outcome.build28Code)
            .put("build27_code", outcome.build27Code)
            .put("selected_datasets", outcome.selectedDatasets)
            .put("selected_media", outcome.selectedMedia)
            .put("unchanged_datasets", outcome.unchangedDatasets)
            .put("unchanged_media", outcome.unchangedMedia)
            .put("readback_ready", outcome.readbackReady)
            .put("business_write_authority_changed", false)
            .put("device_to_server_pos_auto_sync", false)
            .put("at_epoch_ms", System.currentTimeMillis())
        // One key per domain, overwritten on each run, so only the latest outcome for that domain
        // is kept. apply writes to disk asynchronously.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("last_${plan.domain.name.lowercase()}", evidence.toString())
            .apply()
    }
}
