/*
 * Defines the startup-smoothness release identifiers, a preferences file name with the keys stored
 * under it, and three delay values.
 */
package com.evdatra.app

/** Startup-smoothness constants and preference keys. */
object StartupSmoothnessContract {
    const val RELEASE = "LK24H_APP_STARTUP_SMOOTHNESS_ENGINE_B7_R1_FIXED_R1"
    const val VERSION = "v20260720_app_startup_smoothness_engine_b7_r1_fixed_r1_locked"
    const val CONTRACT_VERSION = "LK24H_STARTUP_SMOOTHNESS_CONTRACT_V1"
    const val PREFS_NAME = "lk24h_startup_smoothness_b7"
    const val PREF_LAST_FIRST_FRAME_MS = "last_first_frame_ms"
    const val PREF_LAST_FIRST_CONTENT_MS = "last_first_content_ms"
    const val PREF_LAST_CONTENT_PATH = "last_content_path"
    const val PREF_LAST_CAPTURED_AT_MS = "last_captured_at_ms"
    const val PREF_POST_CONTENT_TASKS_SCHEDULED = "post_content_tasks_scheduled"
    /**
     * All three delays are Long milliseconds: 1,500 ms is 1.5 s, 350 ms is 0.35 s, and 20,000 ms
     * is 20 s.
     */
    const val PLAY_UPDATE_DELAY_MS = 1_500L
    const val FCM_FOREGROUND_DELAY_MS = 350L
    const val FCM_WORKER_FALLBACK_DELAY_MS = 20_000L
}
