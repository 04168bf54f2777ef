/*
 * Turns admission checks for a controlled shell surface into AdmissionResult values built through
 * blocked(), so every field other than the code keeps its restrictive default.
 */
package com.evdatra.app

import android.content.Context

/**
 * R617-FIX90 Public Store ephemeral presentation-only admission contract.
 */
class UserStorePublicPresentationOnlyShellMountAdmissionR617Fix90(context: Context) {
    /**
     * Keeping the application context means the instance does not hold on to the caller's
     * Activity.
     */
    private val app = context.applicationContext

    /**
     * The defaults describe a closed admission: UNMOUNTED state, generation and surface identity
     * 0, presentation-only, no navigation and no client authorization.
     */
    data class AdmissionResult(
        val admitted: Boolean,
        val code: String,
        val state: String = "UNMOUNTED",
        val generation: Long = 0L,
        val surfaceIdentity: Int = 0,
        val presentationOnly: Boolean = true,
        val navigationAllowed: Boolean = false,
        val clientAuthorizationGranted: Boolean = false
    )

    // This build never admits a mount; every evaluation is blocked.
    internal fun evaluate(currentUserId: Long, surface: UserStorePublicControlledShellSurfaceR617Fix89): AdmissionResult {
        return blocked("FIX90_APP_VERSION_MISMATCH")
    }

    /**
     * Only admitted=false and the code are set here. Every other field takes the defaults above.
     */
    private fun blocked(code: String): AdmissionResult {
        return AdmissionResult(false, code)
    }
}
