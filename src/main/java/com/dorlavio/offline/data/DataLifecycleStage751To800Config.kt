/*
 * Repeats the 701 to 750 constants for stages 751 to 800, with VERSION_CODE raised to 525 and one
 * extra flag, CANARY_EXECUTION_PLAN_SIGNED, which is also false. DB_VERSION stays 65. As const
 * vals, these values are inlined at compile time wherever they are read.
 */
package com.dorlavio.offline.data

object DataLifecycleStage751To800Config {
    const val DB_VERSION = 65
    const val VERSION_CODE = 525
    const val VERSION_NAME = "525.0-offline-data-lifecycle-stage751-to-stage800-controlled-canary-execution-readiness-locked-r1"
    const val RUNTIME_STATE = "LOCKED/OFF"
    const val REPORT_ONLY = true
    const val DRY_RUN_ONLY = true
    const val OWNER_APPROVAL_ISSUED = false
    const val ONE_TIME_ARM_TOKEN_ISSUED = false
    const val ARM_TOKEN_CONSUMED = false
    const val DUAL_CONTROL_SATISFIED = false
    const val CONTROLLED_CANARY_ALLOWED = false
    const val CONTROLLED_CANARY_EXECUTED = false
    const val CANARY_EXECUTION_PLAN_SIGNED = false
    const val PRODUCTION_RELEASE_ALLOWED = false
    const val ACTUAL_DELETE = false
    const val ACTUAL_PURGE = false
}
