/*
 * Pure checks for restore certification inputs. They cover account ids, remote object ids,
 * password lengths and evidence file names, and they match the pass code and pass state against
 * fixed constants. Each result depends only on its arguments.
 */
package com.evdatra.app

/** Pure validators for the BUILD/FIX36-FIX1 device restore certification. */
object YorenRestoreCertificationFieldPolicyR617Build36Fix1 {
    const val RELEASE = "YOREN_POS_OFFLINE_R617_FIX118_BUILD_FIX36_FIX1_DEVICE_RESTORE_CERTIFICATION_HARNESS"
    const val PARENT = "YOREN_POS_OFFLINE_R617_FIX118_BUILD_FIX36_RESTORE_CERTIFICATION_ONLINE_FINAL_CLOSURE"
    const val NEXT_BUILD = "BUILD37_NATIVE_OFFLINE_ROUTER_OFFLINE_HOME"
    const val PASS_CODE = "BUILD36_VERIFIED_RESTORE_PASS"
    const val PASS_STATE = "VERIFIED_RESTORE_PASS"
    const val ACTION_OPEN = "com.evdatra.app.OPEN_BUILD36_RESTORE_CERTIFICATION"
    const val REQUIRED_SCOPE = "https://www.googleapis.com/auth/drive.file"

    fun accountReady(accountId: Long): Boolean = accountId > 0L

    /**
     * Kotlin's isLetterOrDigit also accepts non-ASCII letters and digits.
     */
    fun validRemoteObjectId(value: String): Boolean =
        value.length in 8..200 && value.all { it.isLetterOrDigit() || it == '_' || it == '-' }

    fun validBackupPasswordLength(length: Int): Boolean = length in 10..256

    /**
     * All five conditions must hold at once: ok, the exact pass code and state, a sandbox run, and
     * no live mutation.
     */
    fun isCertificationPass(
        ok: Boolean,
        code: String,
        state: String,
        sandbox: Boolean,
        liveMutation: Boolean
    ): Boolean = ok &&
        code == PASS_CODE &&
        state == PASS_STATE &&
        sandbox &&
        !liveMutation

    /**
     * The online branch may close only when the state equals PASS_STATE and the caller reports the
     * branch closed.
     */
    fun canCloseOnlineBranch(verificationState: String, onlineBranchClosed: Boolean): Boolean =
        verificationState == PASS_STATE && onlineBranchClosed

    /**
     * The allowed characters leave out '/' and '.', so the id cannot add path parts. "abc12345"
     * becomes "build36_verified_restore_abc12345.json", and an id that fails the check gives null.
     */
    fun safeEvidenceFileName(certificationId: String): String? =
        if (certificationId.length in 8..80 &&
            certificationId.all { it.isLetterOrDigit() || it == '-' || it == '_' }
        ) "build36_verified_restore_$certificationId.json" else null
}
