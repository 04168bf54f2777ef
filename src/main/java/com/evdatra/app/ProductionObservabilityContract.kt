/*
 * Holds fixed constants for local-only production observability: release and version labels, and
 * flags that turn off server ingest, sensitive payloads, business mutation and migration. It also
 * names the event preference file and keys, and caps event count, age and detail length.
 */
package com.evdatra.app

/** B13 constant-only contract. */
object ProductionObservabilityContract {
    const val RELEASE = "LK24H_APP_PRODUCTION_OBSERVABILITY_APP_HEALTH_B13_R1_FIXED_R1"
    const val VERSION = "v20260720_app_production_observability_app_health_b13_r1_fixed_r1_locked"
    const val RECOMMENDED_VERSION_CODE = 555
    const val LOCAL_ONLY = true
    const val SERVER_INGEST_ENABLED = false
    const val REQUEST_HEADER = "X-LK24H-Production-Observability"
    const val SENSITIVE_PAYLOAD_ALLOWED = false
    const val BUSINESS_MUTATION = false
    const val DATABASE_MIGRATION = false
    const val PREFS_NAME = "lk24h_production_observability_b13"
    const val KEY_EVENTS = "events_json"
    const val KEY_LAST_EXIT_TIMESTAMP = "last_exit_timestamp_ms"
    const val MAX_EVENTS = 128
    /**
     * 7 × 24 × 60 × 60 × 1000 gives 604,800,000 ms, which is seven days.
     */
    const val MAX_AGE_MS = 7L * 24L * 60L * 60L * 1000L
    const val CONTRACT_VERSION = "LK24H_PRODUCTION_OBSERVABILITY_CONTRACT_V1"
    const val RECENT_EVENTS = 20
    const val MAX_DETAIL_STRING = 120
}
