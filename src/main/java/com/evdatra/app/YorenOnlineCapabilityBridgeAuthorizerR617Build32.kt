/*
 * Decides whether MainActivity may use an online capability or a named interface. It combines the
 * release-signer check with policy decisions about the committed top-level route. Both methods
 * take the activity's runtime authority snapshot and narrow its committed authenticated cookie
 * flag to the relevant canonical URL. Only allow records an event when it denies.
 */
package com.evdatra.app

object YorenOnlineCapabilityBridgeAuthorizerR617Build32 {
    /**
     * The route is null when the committed URL does not resolve. It is still passed to the policy,
     * and the rejection event then logs "uncommitted" as the path.
     */
    fun allow(activity: MainActivity, capability: YorenOnlineCapabilityPolicyR617Build32.Capability): Boolean {
        var auth = activity.build32RuntimeAuthoritySnapshot()
        val route = YorenOnlineCapabilityPolicyR617Build32.route(activity.build32CommittedTopLevelUrl())
        // Keep the committed cookie flag only when an authenticated cookie exists for the committed route.
        auth = auth.copy(
            committedAuthenticatedCookie = auth.committedAuthenticatedCookie &&
                YorenLoginFirstR617Fix17.hasAuthenticatedCookie(route?.canonicalUrl)
        )
        // The signer check runs first, so when the signer is untrusted the policy is never
        // consulted.
        val allowed = SecurityPenetrationSupplyChainB47.releaseSignerTrusted(activity) &&
            YorenOnlineCapabilityPolicyR617Build32.allowed(capability, route, auth)
        if (!allowed) {
            SecurityPenetrationSupplyChainB47.recordEvent(
                activity,
                "build32_capability_rejected",
                "${capability.name}:${route?.path ?: "uncommitted"}"
            )
        }
        return allowed
    }

    /** Denies unless the frame URL resolves to the same canonical route as the committed top-level URL. */
    fun interfaceAllowed(activity: MainActivity, name: String, url: String?): Boolean {
        val frame = YorenOnlineCapabilityPolicyR617Build32.route(url) ?: return false
        val committed = YorenOnlineCapabilityPolicyR617Build32.route(activity.build32CommittedTopLevelUrl()) ?: return false
        if (committed.canonicalUrl != frame.canonicalUrl) return false
        // The cookie check uses the frame's canonical URL, which is known to equal the committed
        // one at this point.
        var auth = activity.build32RuntimeAuthoritySnapshot()
        auth = auth.copy(
            committedAuthenticatedCookie = auth.committedAuthenticatedCookie &&
                YorenLoginFirstR617Fix17.hasAuthenticatedCookie(frame.canonicalUrl)
        )
        // Unlike allow, a denial here returns false without recording an event.
        return SecurityPenetrationSupplyChainB47.releaseSignerTrusted(activity) &&
            YorenOnlineCapabilityPolicyR617Build32.interfaceAllowed(name, frame, auth)
    }
}
