/*
 * Holds the fixed release identifiers, status strings and on-device field scenarios used by the
 * certification screen. It also holds the rule that reduces three local checks to one static
 * status. The activity lists FIELD_SCENARIOS in declaration order, each tagged as pending field
 * evidence.
 */
package com.evdatra.app

object YorenOfflineRuntimeCertificationPolicyR617Build48 {
    const val RELEASE = "YOREN_POS_OFFLINE_R617_FIX118_BUILD_FIX48_RUNTIME_CERTIFICATION_AND_DOMAIN_WRITE_GATE"
    const val VERSION_CODE = 670
    const val DB_SCHEMA_VERSION = 80
    const val FIELD_CAMPAIGN_REQUIRED = true
    /**
     * A local snapshot alone may never mark the field campaign as done.
     */
    const val FIELD_CAMPAIGN_CAN_BE_CLAIMED_BY_LOCAL_SNAPSHOT = false

    const val STATUS_PENDING_FIELD_EVIDENCE = "PENDING_FIELD_EVIDENCE"
    /**
     * Even the ready status carries "field evidence pending" in its text, so a passing local check
     * never reads as full certification.
     */
    const val STATUS_STATIC_LOCAL_SURFACE_READY = "STATIC_LOCAL_SURFACE_READY_FIELD_EVIDENCE_PENDING"
    const val STATUS_STATIC_LOCAL_SURFACE_BLOCKED = "STATIC_LOCAL_SURFACE_BLOCKED"

    data class FieldScenario(val id: String, val operatorAction: String)

    val FIELD_SCENARIOS: List<FieldScenario> = listOf(
        FieldScenario("NETWORK_OFFLINE_ONLINE_RECONNECT", "Airplane mode/offline → online → verify no duplicate side effect"),
        FieldScenario("REBOOT_BEFORE_AND_AFTER_EXPIRY", "Reboot → verify fresh online lease is required; then verify expired read-only"),
        FieldScenario("WALL_CLOCK_AND_TIMEZONE_CHANGE", "Change wall clock/timezone → verify monotonic deadline is unchanged"),
        FieldScenario("CLONE_OR_RESTORE_BINDING", "Restore/clone test → verify device binding fails closed"),
        FieldScenario("POS_CASHIER_LONG_SOAK", "Run cashier/cart/table flow for a long soak with repeated re-entry"),
        FieldScenario("DRIVER_OFFLINE_WORKFLOW", "Run Driver local workflow and verify append is blocked after authority failure"),
        FieldScenario("CRASH_STORAGE_AND_NETWORK_FLAP", "Crash/relaunch/storage pressure/network flap → verify readable local history and no duplicate write"),
    )

    /**
     * Returns READY only when all three checks hold; for example, authority and clock available
     * with an unsafe journal gives BLOCKED.
     */
    fun staticStatus(authorityAvailable: Boolean, clockAvailable: Boolean, journalSafe: Boolean): String {
        return if (authorityAvailable && clockAvailable && journalSafe) {
            STATUS_STATIC_LOCAL_SURFACE_READY
        } else {
            STATUS_STATIC_LOCAL_SURFACE_BLOCKED
        }
    }
}
