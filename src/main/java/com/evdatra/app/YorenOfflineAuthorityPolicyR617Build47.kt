/*
 * Maps clock and continuity signals plus remaining offline seconds to a Gate that says whether
 * business writes may proceed. evaluate checks cases in a fixed order, so expiry outranks reboot
 * and reboot outranks clone or binding problems. Only a trusted, continuous state inside the
 * five-day window allows writes.
 */
package com.evdatra.app

object YorenOfflineAuthorityPolicyR617Build47 {
    const val RELEASE = "YOREN_POS_OFFLINE_R617_FIX118_BUILD_FIX47_5DAY_OFFLINE_AUTHORITY_EXPIRY_CERTIFICATION"
    const val VERSION_CODE = 670
    /**
     * Five days in seconds: 5 × 86,400.
     */
    const val MAX_OFFLINE_SECONDS = 432_000L
    const val WALL_CLOCK_CAN_EXTEND_AUTHORITY = false
    const val TIMEZONE_CAN_EXTEND_AUTHORITY = false
    const val REBOOT_CAN_EXTEND_AUTHORITY = false
    const val SAME_LEASE_REANCHOR_AFTER_REBOOT_ALLOWED = false
    const val DEVICE_DATA_READ_AFTER_EXPIRY_ALLOWED = true
    const val READ_ONLY_HISTORY_AFTER_EXPIRY_ALLOWED = true
    const val BUSINESS_WRITE_AFTER_EXPIRY_ALLOWED = false
    const val POS_AUTO_UPLOAD_ALLOWED = false
    const val DRIVER_AUTO_UPLOAD_ALLOWED = false

    /**
     * Every Gate from evaluate sets readOnlyAllowed true; only the ready case allows business
     * writes without a fresh online lease.
     */
    data class Gate(val businessWriteAllowed: Boolean, val readOnlyAllowed: Boolean, val code: String, val remainingSeconds: Long, val expired: Boolean, val freshOnlineLeaseRequired: Boolean)

    fun evaluate(clockTrusted: Boolean, clockRevalidationRequired: Boolean, clockState: String, remainingSeconds: Long, continuityOk: Boolean, continuityCode: String): Gate {
        /**
         * Trimming and uppercasing lets " lease_expired " match the same rules as LEASE_EXPIRED.
         */
        val clock = clockState.trim().uppercase(); val continuity = continuityCode.trim().uppercase()
        return when {
            // && binds tighter than ||, so zero or negative time counts as expiry only with a
            // trusted clock; an untrusted clock at 0 falls through.
            clock == "LEASE_EXPIRED" || continuity.contains("EXPIRED") || remainingSeconds <= 0L && clockTrusted ->
                Gate(false, true, "BUILD47_5DAY_AUTHORITY_EXPIRED_READ_ONLY", 0L, true, true)
            clock.contains("REBOOT") || clock == "ELAPSED_CLOCK_ROLLBACK" || continuity.contains("REBOOT") ->
                Gate(false, true, "BUILD47_REBOOT_FRESH_ONLINE_LEASE_REQUIRED", remainingSeconds.coerceAtLeast(0L), false, true)
            clock.contains("CLONE") || clock.contains("BINDING") || continuity.contains("BINDING") || continuity.contains("CLONE") ->
                Gate(false, true, "BUILD47_DEVICE_BINDING_REVALIDATION_REQUIRED", remainingSeconds.coerceAtLeast(0L), false, true)
            // E.g. 432,001 s yields OFFLINE_WINDOW_INVALID, while 3,600 s yields READY.
            clockTrusted && !clockRevalidationRequired && continuityOk ->
                if (remainingSeconds in 1L..MAX_OFFLINE_SECONDS) Gate(true, true, "BUILD47_5DAY_AUTHORITY_READY", remainingSeconds, false, false)
                else Gate(false, true, "BUILD47_OFFLINE_WINDOW_INVALID", remainingSeconds.coerceAtLeast(0L), false, true)
            else -> Gate(false, true, "BUILD47_AUTHORITY_REVALIDATION_REQUIRED", remainingSeconds.coerceAtLeast(0L), false, true)
        }
    }
}
