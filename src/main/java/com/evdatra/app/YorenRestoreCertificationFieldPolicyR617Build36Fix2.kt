/*
 * Stateless checks that gate creating and certifying a backup restore: password length, remote
 * object id shape, account readiness, and the final pass decision. canCreateAndCertify combines
 * the account, local-readiness and password checks into one go/no-go answer.
 */
package com.evdatra.app

internal object YorenRestoreCertificationFieldPolicyR617Build36Fix2 {
    const val RELEASE = "YOREN_POS_OFFLINE_R617_FIX118_BUILD_FIX36_FIX2_SELF_CONTAINED_BACKUP_RESTORE_CERTIFICATION"
    const val PARENT = "YOREN_POS_OFFLINE_R617_FIX118_BUILD_FIX36_FIX1_DEVICE_RESTORE_CERTIFICATION_HARNESS"
    const val NEXT_BUILD = "BUILD37_NATIVE_OFFLINE_ROUTER_OFFLINE_HOME"

    const val REQUIRED_SCOPE = "https://www.googleapis.com/auth/drive.file"
    const val PASS_STATE = "VERIFIED_RESTORE_PASS"
    const val PASS_CODE = "BUILD36_VERIFIED_RESTORE_PASS"

    enum class PendingAction {
        NONE,
        DISCOVER,
        CREATE_AND_CERTIFY
    }

    /**
     * Both bounds are inclusive, so lengths 10 and 256 pass while 9 and 257 fail.
     */
    fun validBackupPasswordLength(length: Int): Boolean = length in 10..256

    fun validRemoteObjectId(value: String): Boolean {
        // Length is checked before any character is scanned, so a 300-character id is rejected at
        // once.
        if (value.length !in 8..200) return false
        // isLetterOrDigit accepts Unicode letters and digits, not only ASCII; "abc_123-XY" passes,
        // while "abc.1234" fails on the dot.
        return value.all { it.isLetterOrDigit() || it == '_' || it == '-' }
    }

    /**
     * Both zero and negative ids count as not ready.
     */
    fun accountReady(accountId: Long): Boolean = accountId > 0L

    fun canCreateAndCertify(accountId: Long, localReady: Boolean, passwordLength: Int): Boolean =
        accountReady(accountId) && localReady && validBackupPasswordLength(passwordLength)

    /**
     * The state must equal PASS_STATE exactly (case-sensitive), the sandbox must be clean, and no
     * live mutation may have occurred.
     */
    fun isCertificationPass(state: String, cleanSandbox: Boolean, liveMutation: Boolean): Boolean =
        state == PASS_STATE && cleanSandbox && !liveMutation
}
