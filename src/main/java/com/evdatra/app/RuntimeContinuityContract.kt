/*
 * Fixed labels, keys and limits for runtime continuity: a 24-hour route lifetime (24×60×60×1000 =
 * 86,400,000 ms), a 2048-character route cap, and four flags that snapshots report as false.
 */
package com.evdatra.app

object RuntimeContinuityContract {

    const val RELEASE =
        "LK24H_APP_RUNTIME_CONTINUITY_UPDATE_RECOVERY_B20_R1_FIXED_R1"

    const val VERSION =
        "v20260720_app_runtime_continuity_update_recovery_b20_r1_fixed_r1_locked"

    const val CONTRACT_VERSION =
        "LK24H_RUNTIME_CONTINUITY_CONTRACT_V1"

    const val SAVED_STATE_KEY = "lk24h_b20_safe_route"
    const val REQUEST_HEADER = "X-LK24H-Runtime-Continuity"

    const val ROUTE_TTL_MS = 24L * 60L * 60L * 1000L

    const val MAX_ROUTE_LENGTH = 2048

    const val BUSINESS_ACTION_REPLAY = false

    const val PAYMENT_REPLAY = false

    const val SERVER_DELETE_ALLOWED = false

    const val DATABASE_MIGRATION = false
}
