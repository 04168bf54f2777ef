/*
 * Holds constants for building native workspaces. CONTRACT_VERSION is the only workspace version
 * the model accepts besides a blank one, and the limits cap how many parsed entries it reads.
 */
package com.evdatra.app

internal object NativeProfessionalWorkspaceContract {
    const val VERSION = "v20260720_app_native_professional_role_workspaces_b11_r1_fixed_r1_locked"
    const val RELEASE = "LK24H_APP_NATIVE_PROFESSIONAL_ROLE_WORKSPACES_B11_R1_FIXED_R1"
    const val CONTRACT_VERSION = "LK24H_NATIVE_PROFESSIONAL_ROLE_WORKSPACE_CONTRACT_V1"
    const val SERVER_FIELD = "workspace_contract_version"

    /**
     * NativeProfessionalWorkspaceModel applies these caps to array indices scanned, not to entries
     * kept.
     */
    const val MAX_SECTIONS = 6
    const val MAX_QUICK_ACTIONS = 6
    const val MAX_ACTIONS_PER_SECTION = 8

    const val WEB_FALLBACK_PRESERVED = true
    const val CACHE_FIRST = true

    val SUPPORTED_ROLES = setOf("customer", "store", "driver")
}
