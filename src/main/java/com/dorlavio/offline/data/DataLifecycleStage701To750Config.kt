/*
 * Groups compile-time constants for stages 701 to 750. DB_VERSION matches the value in the 651 to
 * 700 config, while VERSION_CODE is one higher. Every approval, token, dual-control, canary,
 * release, delete and purge flag is false.
 */
package com.dorlavio.offline.data

object DataLifecycleStage701To750Config {
    const val DB_VERSION = 65
    const val VERSION_CODE = 524
    const val VERSION_NAME = "524.0-offline-data-lifecycle-stage701-to-stage750-owner-activation-prearm-locked-fixed-r1"
    const val RUNTIME_STATE = "LOCKED/OFF"
    const val REPORT_ONLY = true
    const val DRY_RUN_ONLY = true
    const val OWNER_APPROVAL_ISSUED = false
    const val ONE_TIME_ARM_TOKEN_ISSUED = false
    const val ARM_TOKEN_CONSUMED = false
    const val DUAL_CONTROL_SATISFIED = false
    const val CONTROLLED_CANARY_ALLOWED = false
    const val CONTROLLED_CANARY_EXECUTED = false
    const val PRODUCTION_RELEASE_ALLOWED = false
    const val ACTUAL_DELETE = false
    const val ACTUAL_PURGE = false
}
