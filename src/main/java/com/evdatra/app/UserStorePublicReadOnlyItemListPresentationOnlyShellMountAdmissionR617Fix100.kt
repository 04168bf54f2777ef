/*
 * Decides whether a read-only item-list shell surface may be mounted for a user, and reports the
 * outcome as an AdmissionResult. As the code stands, evaluate ignores the user id and the surface
 * it is given and returns a blocked result. That result sets only admitted and code, so every
 * other field keeps its default.
 */
package com.evdatra.app

import android.content.Context

class UserStorePublicReadOnlyItemListPresentationOnlyShellMountAdmissionR617Fix100(
    context: Context
) {
    data class AdmissionResult(
        val admitted: Boolean,
        val code: String,
        val state: String = "UNMOUNTED",
        val userId: Long = 0L,
        val generation: Long = 0L,
        val surfaceIdentity: Int = 0,
        val itemCount: Int = 0,
        val projectionSha256: String = "",
        val sourceContentSha256: String = "",
        val presentationOnly: Boolean = true,
        val navigationAllowed: Boolean = false,
        val clientAuthorizationGranted: Boolean = false,
        val businessAuthorityGranted: Boolean = false,
        val moduleEnablementGranted: Boolean = false
    )

    private val app = context.applicationContext

    internal fun evaluate(
        currentUserId: Long,
        surface: UserStorePublicReadOnlyItemListControlledShellSurfaceActivityR617Fix99
    ): AdmissionResult {
        // Admission always fails closed.
        return blocked("FIX100_APP_VERSION_MISMATCH")
    }

    private fun validSha(value: String): Boolean {
        // matches needs the whole string to be exactly 64 hex digits in either case, so a 63- or
        // 65-character value, or one with whitespace, fails.
        return value.matches(Regex("[0-9a-fA-F]{64}"))
    }

    private fun blocked(code: String): AdmissionResult {
        return AdmissionResult(admitted = false, code = code)
    }
}
