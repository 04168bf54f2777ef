/*
 * Gates selection of a store item. routeRequirements returns fixed route requirements only for a
 * positive user with two active policy records. auditSelection always returns a blocked, not-ok
 * intent. Both data classes default to no authority granted and server authorization required.
 */
package com.evdatra.app

import android.content.Context

/** FIX108: blocked stub; every selection audit is blocked and no route authority is granted. */
object UserStorePublicReadOnlyItemSelectionIntentR617Fix108 {
    /**
     * Every field is defaulted, so the no-argument instance from routeRequirements carries the
     * blocked status with routeAuthorityGranted false.
     */
    data class RouteRequirements(
        val canonicalPath: String = "/store.php",
        val queryKey: String = "id",
        val stableIdentity: String = "stores.id",
        val currentStatus: String = "BLOCKED_PENDING_READ_ONLY_DETAIL_ADMISSION",
        val serverAuthorizationRequired: Boolean = true,
        val freshRuntimeRevalidationRequired: Boolean = true,
        val readOnlyModeCertificationRequired: Boolean = true,
        val routeAuthorityGranted: Boolean = false
    )
    /**
     * Only ok and code need values; blocked relies on the zero, empty and UNAVAILABLE defaults.
     */
    data class SelectionIntent(
        val ok: Boolean,
        val code: String,
        val userId: Long = 0L,
        val storeId: Long = 0L,
        val runtimeState: String = "UNAVAILABLE",
        val itemCount: Int = 0,
        val projectionSha256: String = "",
        val sourceContentSha256: String = "",
        val selectionSha256: String = "",
        val serverAuthorizationRequired: Boolean = true,
        val navigationAuthorityGranted: Boolean = false,
        val deepLinkAuthorityGranted: Boolean = false,
        val routeIncluded: Boolean = false
    )

    fun routeRequirements(context: Context, userId: Long): RouteRequirements? {
        /**
         * A zero or negative id returns null before either policy is checked; then a null from
         * either lookup, tried in order, also returns null.
         */
        if (userId <= 0L) return null
        UserStorePublicReadOnlyItemSelectionRouteAuthorityAuditPolicyR617Fix108.active(context, userId) ?: return null
        UserStorePublicReadOnlyItemListFreshLocalMainActivityPresentationRuntimeClosurePolicyR617Fix107.active(context, userId) ?: return null
        return RouteRequirements()
    }

    fun auditSelection(
        context: Context,
        userId: Long,
        storeId: Long,
        connectivity: String = "OFFLINE",
        nowWallMs: Long = System.currentTimeMillis()
    ): SelectionIntent {
        context.applicationContext
        // The user, store, connectivity and time do not change the result.
        return blocked("FIX108_APP_VERSION_MISMATCH")
    }

    private fun blocked(code: String): SelectionIntent = SelectionIntent(false, code)
}
