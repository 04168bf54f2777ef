/*
 * Holds fixed values for adaptive background network work: a request header name, a 60-second work
 * backoff, a response size cap and boolean policy flags, several of which the diagnostics snapshot
 * reports as they are.
 */
package com.evdatra.app

/**
 * B22: hằng số hợp đồng mạng nền thích ứng. Không replay/migrate.
 */
object AdaptiveBackgroundNetworkContract {
    const val RELEASE = "LK24H_APP_ADAPTIVE_BACKGROUND_NETWORK_EFFICIENCY_B22_R1_FIXED_R1"
    const val VERSION = "v20260720_app_adaptive_background_network_efficiency_b22_r1_fixed_r1_locked"
    const val CONTRACT_VERSION = "LK24H_ADAPTIVE_BACKGROUND_NETWORK_CONTRACT_V1"
    const val REQUEST_HEADER = "X-LK24H-Adaptive-Background-Network"
    const val WORK_BACKOFF_SECONDS = 60L
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms, six hours.
     */
    const val AUTH_DEFER_MS = 6L * 60L * 60L * 1000L
    /**
     * 64 × 1024 = 65,536 bytes.
     */
    const val MAX_RESPONSE_BYTES = 64 * 1024
    const val AUTH_FAILURE_CONSUMES_ATTEMPT = false
    const val BLOCKING_IO_ON_DISPATCHERS_IO = true
    const val EXPLICIT_EXPONENTIAL_BACKOFF = true
    const val BUSINESS_ACTION_REPLAY = false
    const val DATABASE_MIGRATION = false
    const val SERVER_DELETE_ALLOWED = false
}
