/*
 * Decides whether an incoming route type may use an opt-in full-screen surface, allowing only a
 * fixed set of order and offer routes.
 */
package com.evdatra.app

import java.util.Locale

object UrgentIncomingSurfacePolicyR673 {
    const val RELEASE = "YOREN_R673_URGENT_INCOMING_SURFACES"

    private val businessUrgentRoutes = setOf(
        "order_new",
        "incoming_order",
        "driver_offer",
        "job_offer",
        "driver_job_offer"
    )

    /**
     * Trims and lowercases with Locale.ROOT, so " Driver_Offer " matches; blank or unknown values
     * return false.
     */
    fun allowsOptInFullScreen(routeType: String): Boolean =
        routeType.trim().lowercase(Locale.ROOT) in businessUrgentRoutes
}
