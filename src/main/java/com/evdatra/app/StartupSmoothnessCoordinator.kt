/*
 * Holds back follow-up startup work (background scheduling, an FCM token request and a Play update
 * check) until the activity shows content, and records startup timings to shared preferences along
 * the way. schedulePostContentTasks stores the three callbacks and, on the next frame, records
 * first-frame time and arms a 15s fallback. markFirstContentVisible records content timing and
 * starts the tasks 10s later. Atomic flags let each stage run at most once, so whichever trigger
 * reaches executePostContentTasks first wins. snapshot reads the stored values back as JSON.
 */
package com.evdatra.app

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.view.Choreographer
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

class StartupSmoothnessCoordinator(
    private val activity: MainActivity,
    private val startedAtElapsedMs: Long,
) {
    /**
     * Keeps the first set of callbacks; later calls to schedulePostContentTasks return early.
     */
    private val postContentScheduled = AtomicBoolean(false)
    /**
     * Set on the first content report, which also stops the fallback deadline from running the
     * tasks.
     */
    private val firstContentReported = AtomicBoolean(false)
    /**
     * Lets the deferred tasks start once, even if both the fallback and the first-content timer
     * fire.
     */
    private val postContentExecuted = AtomicBoolean(false)
    @Volatile private var pendingBackgroundTasks: (() -> Unit)? = null
    @Volatile private var pendingFcm: (() -> Unit)? = null
    @Volatile private var pendingPlayUpdate: (() -> Unit)? = null

    fun schedulePostContentTasks(
        scheduleBackgroundTasks: () -> Unit,
        requestFcmToken: () -> Unit,
        checkPlayUpdate: () -> Unit,
    ) {
        if (!postContentScheduled.compareAndSet(false, true)) return
        pendingBackgroundTasks = scheduleBackgroundTasks
        pendingFcm = requestFcmToken
        pendingPlayUpdate = checkPlayUpdate
        // The callback runs on the next frame, so the first-frame time is measured there and the
        // 15s fallback counts from that frame, not from this call.
        Choreographer.getInstance().postFrameCallback {
            recordFirstFrame()
            // First-content signal is the primary trigger; this 15s deadline is a fallback only
            activity.window.decorView.postDelayed({
                if (!firstContentReported.get()) executePostContentTasks("fallback_deadline")
            }, 15_000L)
        }
    }

    /**
     * Only the first call counts. The pending callbacks are read when the 10s timer fires, so
     * schedulePostContentTasks must have stored them by then for them to run.
     */
    fun markFirstContentVisible(rawUrl: String?) {
        if (!firstContentReported.compareAndSet(false, true)) return
        val elapsed = elapsedSinceStart()
        // Keeps only the URL path, capped at 180 characters; a null or unparsable URL gives an
        // empty string, and a URL with path /shop/item plus a query stores just /shop/item.
        val path = runCatching { Uri.parse(rawUrl.orEmpty()).path.orEmpty() }.getOrDefault("").take(180)
        // Any failure from reportFullyDrawn is ignored.
        runCatching { activity.reportFullyDrawn() }
        // Telemetry and preference writes run on the IO dispatcher, off the main thread.
        activity.lifecycleScope.launch(Dispatchers.IO) {
            RuntimePerformanceTelemetryR614A4.onFirstContent(activity, elapsed)
            activity.getSharedPreferences("lk24h_startup_smoothness_b7", Context.MODE_PRIVATE)
                .edit()
                .putLong("last_first_content_ms", elapsed)
                .putString("last_content_path", path)
                .putLong("last_captured_at_ms", System.currentTimeMillis())
                .apply()
        }
        // Wait 10s after first content before running the deferred tasks
        activity.window.decorView.postDelayed({ executePostContentTasks("first_content") }, 10_000L)
    }

    /**
     * Logs the time to first frame and marks in preferences that the post-content tasks were
     * scheduled.
     */
    private fun recordFirstFrame() {
        val elapsed = elapsedSinceStart()
        activity.lifecycleScope.launch(Dispatchers.IO) {
            RuntimePerformanceTelemetryR614A4.onFirstFrame(activity, elapsed)
            activity.getSharedPreferences("lk24h_startup_smoothness_b7", Context.MODE_PRIVATE)
                .edit()
                .putLong("last_first_frame_ms", elapsed)
                .putBoolean("post_content_tasks_scheduled", true)
                .putLong("last_captured_at_ms", System.currentTimeMillis())
                .apply()
        }
    }

    private fun executePostContentTasks(reason: String) {
        if (!postContentExecuted.compareAndSet(false, true)) return
        // The executed flag is already set at this point, so if the activity is finishing or
        // destroyed, no later trigger will run the tasks.
        if (!isActivityUsable()) return
        // Copies the callbacks to locals and clears the fields, so this coordinator does not keep
        // holding them after dispatch.
        val bg = pendingBackgroundTasks
        val fcm = pendingFcm
        val play = pendingPlayUpdate
        pendingBackgroundTasks = null
        pendingFcm = null
        pendingPlayUpdate = null
        // Background work runs on IO, and runCatching swallows its exceptions.
        if (bg != null) activity.lifecycleScope.launch(Dispatchers.IO) { runCatching { bg() } }
        // FCM runs before Play Update
        if (fcm != null) activity.window.decorView.postDelayed({ if (isActivityUsable()) runCatching { fcm() } }, StartupSmoothnessContract.FCM_FOREGROUND_DELAY_MS)
        // Play Update runs last, with a longer delay
        if (play != null) activity.window.decorView.postDelayed({ if (isActivityUsable()) runCatching { play() } }, StartupSmoothnessContract.PLAY_UPDATE_DELAY_MS)
        // Stores which trigger ran the tasks, "first_content" or "fallback_deadline", and the
        // wall-clock time.
        activity.lifecycleScope.launch(Dispatchers.IO) {
            activity.getSharedPreferences("lk24h_startup_smoothness_b7", Context.MODE_PRIVATE)
                .edit()
                .putString("build21_post_content_reason", reason)
                .putLong("build21_post_content_started_at_ms", System.currentTimeMillis())
                .apply()
        }
    }

    /**
     * Clamped at zero, so a start of 5000 and a clock reading of 4000 gives 0, not -1000.
     */
    private fun elapsedSinceStart(): Long = (SystemClock.elapsedRealtime() - startedAtElapsedMs).coerceAtLeast(0L)
    private fun isActivityUsable(): Boolean = !activity.isFinishing && !activity.isDestroyed

    companion object {
        /**
         * Uses applicationContext, so any context works. A -1 timing means it was never recorded,
         * and a 0 timestamp or an empty string means nothing was captured.
         */
        fun snapshot(context: Context): JSONObject {
            val prefs = context.applicationContext.getSharedPreferences("lk24h_startup_smoothness_b7", Context.MODE_PRIVATE)
            return JSONObject()
                .put("contract_version", "LK24H_STARTUP_SMOOTHNESS_CONTRACT_V1")
                .put("release", "LK24H_APP_STARTUP_SMOOTHNESS_ENGINE_B7_R1_FIXED_R1")
                .put("first_frame_ms", prefs.getLong("last_first_frame_ms", -1L))
                .put("first_content_ms", prefs.getLong("last_first_content_ms", -1L))
                .put("content_path", prefs.getString("last_content_path", "").orEmpty())
                .put("captured_at_ms", prefs.getLong("last_captured_at_ms", 0L))
                .put("post_content_tasks_scheduled", prefs.getBoolean("post_content_tasks_scheduled", false))
                .put("build21_post_content_reason", prefs.getString("build21_post_content_reason", "").orEmpty())
                .put("build21_post_content_started_at_ms", prefs.getLong("build21_post_content_started_at_ms", 0L))
                .put("local_only", true)
        }
    }
}
