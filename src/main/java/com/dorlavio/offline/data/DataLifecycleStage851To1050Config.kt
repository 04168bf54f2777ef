/*
 * Holds compile-time constants for the stage 851-1050 build. Owner gate, one-time arm, killswitch
 * and rollback are marked required, while every allow, execute, approval, token and release flag
 * stays false.
 */
package com.dorlavio.offline.data

object DataLifecycleStage851To1050Config {
    const val VERSION_CODE: Int = 527
    const val VERSION_NAME: String = "527.0-offline-data-lifecycle-stage851-to-stage1050-full-real-operation-completion-gated-r1"
    const val DB_VERSION: Int = 65
    const val REPORT_ONLY: Boolean = true
    const val DRY_RUN_ONLY: Boolean = true
    const val CONTROLLED_CANARY_ALLOWED: Boolean = false
    const val CONTROLLED_CANARY_EXECUTED: Boolean = false
    /**
     * Real runs are not allowed even though the required gates are declared.
     */
    const val REAL_RUN_ALLOWED: Boolean = false
    const val ACTUAL_DELETE: Boolean = false
    const val ACTUAL_PURGE: Boolean = false
    const val OWNER_GATE_REQUIRED: Boolean = true
    const val ONE_TIME_ARM_REQUIRED: Boolean = true
    const val DUAL_CONTROL_SATISFIED: Boolean = false
    const val OWNER_APPROVAL_ISSUED: Boolean = false
    const val ONE_TIME_ARM_TOKEN_ISSUED: Boolean = false
    const val ARM_TOKEN_CONSUMED: Boolean = false
    const val KILLSWITCH_REQUIRED: Boolean = true
    const val ROLLBACK_REQUIRED: Boolean = true
    const val PRODUCTION_RELEASE_ALLOWED: Boolean = false
    const val RUNTIME_STATE: String = "GATED/LOCKED"
}
