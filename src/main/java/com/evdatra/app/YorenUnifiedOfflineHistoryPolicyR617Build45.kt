/*
 * Holds the rules for whether offline history is shown for an account and device. It maps three
 * flags to a display state, and it fixes which actions are allowed. No result here ever allows
 * server mutation or automatic upload.
 */
package com.evdatra.app

object YorenUnifiedOfflineHistoryPolicyR617Build45 {
    const val VERSION_CODE = 670
    const val RELEASE = "YOREN_POS_OFFLINE_R617_FIX118_BUILD_FIX45_UNIFIED_OFFLINE_HISTORY_DEVICE_ARCHIVE"
    enum class Domain { POS, DRIVER, DEVICE_DATA }
    enum class State { VERIFIED_LOCAL, PENDING_RECONCILIATION, PROTECTED, NOT_READY }
    data class Gate(val visible: Boolean, val canMutateServer: Boolean, val canAutoUpload: Boolean, val code: String)

    /**
     * The checks run in order, so a zero account id gives the account code even when the device id
     * is also blank. The restore flag changes only the code, never the three permissions.
     */
    fun gate(accountId: Long, deviceId: String, restorePass: Boolean): Gate {
        if (accountId <= 0) return Gate(false, false, false, "BUILD45_ACCOUNT_NOT_READY")
        if (deviceId.isBlank()) return Gate(false, false, false, "BUILD45_DEVICE_ID_NOT_READY")
        if (!restorePass) return Gate(true, false, false, "BUILD45_READ_ONLY_PRE_RESTORE_CERTIFICATION")
        return Gate(true, false, false, "BUILD45_UNIFIED_HISTORY_READY")
    }

    /**
     * PROTECTED wins over everything else, and pending counts only together with verified. For
     * example, (false, true, false) gives NOT_READY.
     */
    fun state(verified: Boolean, pending: Boolean, protected: Boolean): State = when {
        protected -> State.PROTECTED
        verified && pending -> State.PENDING_RECONCILIATION
        verified -> State.VERIFIED_LOCAL
        else -> State.NOT_READY
    }

    fun posReprintAllowed(receiptVerified: Boolean): Boolean = receiptVerified
    fun driverPrintAllowed(): Boolean = false
    fun serverMutationAllowed(): Boolean = false
    fun automaticUploadAllowed(): Boolean = false
}
