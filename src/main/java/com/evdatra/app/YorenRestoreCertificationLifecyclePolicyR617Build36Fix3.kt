/*
 * Stateless lifecycle rules for certification work. They decide when the store may close and UI
 * may be posted after the activity is destroyed, and whether a global operation may start. They
 * also turn PendingAction into its enum name and back, with a fallback for unknown names.
 */
package com.evdatra.app

internal object YorenRestoreCertificationLifecyclePolicyR617Build36Fix3 {
    const val RELEASE = "YOREN_POS_OFFLINE_R617_FIX118_BUILD_FIX36_FIX3_DEVICE_CERTIFICATION_LIFECYCLE_HARDENING"
    const val PARENT = "YOREN_POS_OFFLINE_R617_FIX118_BUILD_FIX36_FIX2_SELF_CONTAINED_BACKUP_RESTORE_CERTIFICATION"
    const val NEXT_BUILD = "BUILD37_NATIVE_OFFLINE_ROUTER_OFFLINE_HOME"

    const val PASS_STATE = "VERIFIED_RESTORE_PASS"
    const val PASS_CODE = "BUILD36_VERIFIED_RESTORE_PASS"

    enum class PendingAction { NONE, DISCOVER, CREATE_AND_CERTIFY }

    /**
     * After destruction the store stays open while an operation is still active; it closes only
     * when destroyed and idle.
     */
    fun shouldCloseStore(activityDestroyed: Boolean, activeOperation: Boolean): Boolean =
        activityDestroyed && !activeOperation

    fun shouldPostUi(activityDestroyed: Boolean): Boolean = !activityDestroyed

    fun canStartGlobalOperation(globalRunning: Boolean, accountReady: Boolean): Boolean =
        !globalRunning && accountReady

    fun pendingActionName(value: PendingAction): String = value.name

    /**
     * Parsing is exact and case-sensitive, so null, "discover" or any unknown name yields NONE
     * instead of throwing.
     */
    fun pendingActionFromName(value: String?): PendingAction =
        runCatching { PendingAction.valueOf(value.orEmpty()) }.getOrDefault(PendingAction.NONE)

    /**
     * Uses the same inclusive 10..256 range as validBackupPasswordLength, so 9 does not resume and
     * 10 does.
     */
    fun shouldResumeCreateAfterAuthorization(passwordLength: Int): Boolean =
        passwordLength in 10..256

    fun isCertificationPass(state: String, cleanSandbox: Boolean, liveMutation: Boolean): Boolean =
        state == PASS_STATE && cleanSandbox && !liveMutation
}
