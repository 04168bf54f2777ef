package com.evdatra.app

import android.app.Application
import androidx.work.Configuration

/**
 * The app's process entry. No library manifest is merged, so WorkManager is initialised on
 * demand from this class's configuration (default executors) instead of androidx.startup.
 */
class YorenApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        RuntimePerformanceTelemetryR614A4.onProcessStart(this)
        PerformanceLifecycleMonitorB46.install(this)
        RuntimeContinuityGuard.onAppLaunch(this)
        // Scheduling failures must not stop the process from starting.
        runCatching { BackgroundTaskScheduler.ensureScheduled(this) }
    }
}
