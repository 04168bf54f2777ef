/*
 * Holds the fixed settings for the foreground sessions: the session kinds, sanitizers for ids and
 * labels, duration clamping and a JSON snapshot of the contract flags. Each Kind carries its wire
 * name, its notification title, its longest allowed duration and a priority. The controller runs
 * safeSessionId, safeLabel and boundedDuration on caller input before it stores a session record.
 */
package com.evdatra.app

import org.json.JSONObject

object ActiveSessionForegroundContractB43 {
    const val RELEASE = "LK24H_APP_ACTIVE_SESSION_FOREGROUND_RUNTIME_B43_R1_FIXED_R1"
    const val CONTRACT_VERSION = "LK24H_ACTIVE_SESSION_FOREGROUND_RUNTIME_CONTRACT_V1"
    const val VERSION = "v20260721_app_active_session_foreground_runtime_b43_r1_fixed_r1_locked"
    const val VERSION_CODE = 585
    const val PREVIOUS_VERSION_CODE = 584

    const val CHANNEL_ID = "lk24h_active_session_b43"
    const val NOTIFICATION_ID = 43043
    const val POLL_INTERVAL_MS = 60_000L

    const val SERVER_ENDPOINT = "/api/app_active_session_foreground_policy.php"
    const val REQUEST_HEADER = "X-LK24H-Active-Session-Foreground"

    const val BUSINESS_MUTATION = false
    const val DATABASE_MIGRATION = false
    const val REMOTE_PERMISSION_GRANT = false

    /**
     * Priority falls from CALL at 500 to PRINT at 100. The duration caps are in milliseconds, so
     * CALL allows 4 × 3,600,000 = 14,400,000 ms and UPLOAD allows 20 × 60,000 = 1,200,000 ms.
     */
    enum class Kind(val wire: String, val title: String, val defaultMaxDurationMs: Long, val priority: Int) {
        CALL("call", "Cuộc gọi đang hoạt động", 4L * 60 * 60 * 1_000L, 500),
        LIVE("live", "Đang phát Live", 12L * 60 * 60 * 1_000L, 400),
        ACTIVE_TRIP("active_trip", "Cuốc đang hoạt động", 12L * 60 * 60 * 1_000L, 300),
        UPLOAD("upload", "Đang tải tệp", 20L * 60 * 1_000L, 200),
        PRINT("print", "Đang xử lý lệnh in", 5L * 60 * 1_000L, 100);

        companion object {
            /**
             * Input is trimmed and lowercased before matching, so " Call " resolves to CALL. Null
             * input, or a name that matches no wire value, returns null.
             */
            fun fromWire(raw: String?): Kind? {
                val value = raw?.trim()?.lowercase()
                return entries.firstOrNull { it.wire == value }
            }
        }
    }

    /**
     * Trims the input, turns every character outside letters, digits, '.', '_', ':' and '-' into
     * '_', then keeps at most 96 characters. "job 7/a" becomes "job_7_a". Only null or
     * whitespace-only input reaches the "session" fallback.
     */
    fun safeSessionId(raw: String?): String {
        val cleaned = (raw ?: "").trim()
            .replace(Regex("[^A-Za-z0-9._:-]"), "_")
            .take(96)
        return cleaned.ifBlank { "session" }
    }

    /**
     * Collapses each run of whitespace into one space and keeps at most 120 characters. Null or
     * blank input returns the fallback, which the controller sets to the kind's title.
     */
    fun safeLabel(raw: String?, fallback: String): String {
        val cleaned = (raw ?: "").trim().replace(Regex("\\s+"), " ").take(120)
        return cleaned.ifBlank { fallback }
    }

    /**
     * A request of zero or less means "use the cap". The result is then clamped between the kind's
     * floor and its cap. UPLOAD with 10,000 gives 30,000; UPLOAD with 0 gives 1,200,000; PRINT
     * with 0 gives 300,000.
     */
    fun boundedDuration(kind: Kind, requestedMs: Long): Long {
        val upper = kind.defaultMaxDurationMs
        val lower = when (kind) {
            Kind.PRINT -> 15_000L
            Kind.UPLOAD -> 30_000L
            else -> 60_000L
        }
        return (requestedMs.takeIf { it > 0L } ?: upper).coerceIn(lower, upper)
    }

    /**
     * Builds a new object on every call. active_kinds follows enum order:
     * "call,live,active_trip,upload,print".
     */
    fun snapshot(): JSONObject = JSONObject()
        .put("contract_version", CONTRACT_VERSION)
        .put("release", RELEASE)
        .put("version", VERSION)
        .put("version_code", VERSION_CODE)
        .put("previous_version_code", PREVIOUS_VERSION_CODE)
        .put("session_driven_only", true)
        .put("boot_start_allowed", false)
        .put("fcm_delivery_start_allowed", false)
        .put("visible_activity_start_required", true)
        .put("active_kinds", Kind.entries.joinToString(",") { it.wire })
        .put("call_live_types", "camera,microphone")
        .put("trip_type", "location")
        .put("upload_type", "dataSync")
        .put("print_type", "connectedDevice")
        .put("business_mutation", BUSINESS_MUTATION)
        .put("database_migration", DATABASE_MIGRATION)
        .put("remote_permission_grant", REMOTE_PERMISSION_GRANT)
}
