/*
 * Watches the main thread for stalls while at least one activity is started, and writes
 * breadcrumbs through RuntimeBreadcrumbStoreB46. Two detectors share the foreground count. One is
 * a heartbeat on the main looper that reposts itself every 5 s and records a stall when it runs 2
 * s or more late. The other is a daemon watchdog that every 2 s posts an acknowledgement to the
 * main thread and, once the last acknowledgement is 3 s old, samples the main thread's stack at
 * most once per 10 s. install must run once with the Application; it also chains a default
 * uncaught-exception handler.
 */
package com.evdatra.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.system.exitProcess

object PerformanceLifecycleMonitorB46 : Application.ActivityLifecycleCallbacks {
    private val installed = AtomicBoolean(false)
    private val foregroundActivities = AtomicInteger(0)
    private val handler = Handler(Looper.getMainLooper())
    private val watchdog = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "yoren-main-watchdog").apply { isDaemon = true }
    }
    @Volatile private var app: Application? = null
    private val lastMainAckAt = AtomicLong(SystemClock.uptimeMillis())
    private val lastStackCaptureAt = AtomicLong(0L)
    /**
     * Read and written only on the main thread, by the heartbeat and onActivityStarted, so it is a
     * plain field.
     */
    private var lastBeatAt = 0L
    private val heartbeat = object : Runnable {
        override fun run() {
            val now = SystemClock.uptimeMillis()
            if (lastBeatAt > 0L) {
                // Lateness beyond the 5000 ms schedule: a beat running 8000 ms after the previous
                // one gives drift 3000 and is recorded, while 6500 ms gives 1500 and is not.
                val drift = (now - lastBeatAt - 5000L).coerceAtLeast(0L)
                if (drift >= 2000L) {
                    app?.let { RuntimeBreadcrumbStoreB46.recordAsync(it, "MAIN_THREAD_STALL", "drift_ms=$drift") }
                }
            }
            lastBeatAt = now
            // Not reposting when no activity is started ends the loop without a separate cancel.
            if (foregroundActivities.get() > 0) handler.postDelayed(this, 5000L)
        }
    }

    fun install(application: Application) {
        // Later calls return here, so callbacks, the watchdog task and the crash handler are
        // registered only once.
        if (!installed.compareAndSet(false, true)) return
        app = application
        application.registerActivityLifecycleCallbacks(this)
        watchdog.scheduleWithFixedDelay({
            if (foregroundActivities.get() <= 0) return@scheduleWithFixedDelay
            val probeAt = SystemClock.uptimeMillis()
            // The post runs later, so this probe reads the acknowledgement left by earlier probes.
            // Lag is the time since the main thread last drained one: if it has been blocked for 4
            // s, no acknowledgement has landed and lag is at least 3000.
            handler.post { lastMainAckAt.set(SystemClock.uptimeMillis()) }
            val lag = probeAt - lastMainAckAt.get()
            val lastCapture = lastStackCaptureAt.get()
            // The compareAndSet lets only one probe claim each 10 s capture window.
            if (lag >= 3_000L && (probeAt - lastCapture) >= 10_000L &&
                lastStackCaptureAt.compareAndSet(lastCapture, probeAt)
            ) {
                // The top two frames are skipped, and each frame is shortened to its simple class
                // and method name; the result is capped at 900 characters.
                val stack = Looper.getMainLooper().thread.stackTrace
                    .drop(2)
                    .take(10)
                    .joinToString(" > ") { "${it.className.substringAfterLast('.')}.${it.methodName}" }
                    .take(900)
                RuntimeBreadcrumbStoreB46.recordAsync(
                    application,
                    "MAIN_THREAD_STALL",
                    "lag_ms=$lag stack=$stack"
                )
            }
        }, 2L, 2L, TimeUnit.SECONDS)
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Uses the synchronous record, since the process is about to end; runCatching keeps a
        // failed write from replacing the original exception.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                RuntimeBreadcrumbStoreB46.record(
                    application,
                    "CRASH_LAST_STAGE",
                    "thread=${thread.name.take(32)} type=${throwable.javaClass.simpleName.take(48)}"
                )
            }
            // Hands off to the earlier handler if there was one; otherwise the process is killed
            // and exits with code 10.
            if (previous != null) {
                previous.uncaughtException(thread, throwable)
            } else {
                Process.killProcess(Process.myPid())
                exitProcess(10)
            }
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        RuntimeBreadcrumbStoreB46.recordAsync(activity, "ACTIVITY_OPENED", activity.javaClass.simpleName)
    }
    override fun onActivityStarted(activity: Activity) {
        // Only the change from 0 to 1 started activities restarts monitoring, and it resets both
        // baselines so the first beat and probe do not count time spent in the background.
        if (foregroundActivities.incrementAndGet() != 1) return
        val now = SystemClock.uptimeMillis()
        lastBeatAt = now
        lastMainAckAt.set(now)
        // Removing first keeps a single heartbeat loop.
        handler.removeCallbacks(heartbeat)
        handler.postDelayed(heartbeat, 5000L)
    }
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) {
        // Clamped at zero so an unmatched stop cannot make the count negative.
        val remaining = foregroundActivities.updateAndGet { value ->
            if (value > 0) value - 1 else 0
        }
        if (remaining == 0) handler.removeCallbacks(heartbeat)
    }
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
