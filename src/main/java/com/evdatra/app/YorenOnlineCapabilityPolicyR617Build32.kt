/*
 * Decides whether the web page currently loaded may use a named native interface or capability,
 * based on its URL and a set of runtime authority flags. route() turns a raw URL into a Route only
 * when it is HTTPS on the single accepted host with the default port. interfaceAllowed() maps an
 * interface name to a Capability and hands both to allowed(). allowed() applies the shared trust
 * and authentication gates first, then a per-capability path rule. All state is constants and
 * fixed path sets, so the calls need no particular order.
 */
package com.evdatra.app

import java.net.URI

object YorenOnlineCapabilityPolicyR617Build32 {
    const val RELEASE = "YOREN_POS_OFFLINE_R617_FIX118_BUILD_FIX32_ONLINE_WEB_NATIVE_CAPABILITY_BRIDGE"
    const val CONTRACT_VERSION = 32

    const val SERVER_BUSINESS_WRITE_AUTHORITY_CHANGED = false
    const val DEVICE_TO_SERVER_POS_AUTO_SYNC_ENABLED = false
    const val GENERIC_NATIVE_COMMAND_SURFACE_ENABLED = false

    /**
     * canonicalUrl is the ASCII form of the accepted URI; path is never empty, because a missing
     * path becomes "/".
     */
    data class Route(val canonicalUrl: String, val path: String)

    /**
     * Runtime facts that gate every native capability decision.
     */
    data class RuntimeAuthority(
        val authenticatedIdentity: Boolean,
        val onlineSessionAuthority: Boolean,
        val onlineWebPresentationAllowed: Boolean,
        val validatedNetwork: Boolean,
        val committedTopLevelTrusted: Boolean,
        val committedAuthenticatedCookie: Boolean
    )

    /**
     * Paths are compared exactly and case-sensitively, without query or fragment, so "/POS.php" or
     * "/pos.php/" match none of these sets.
     */
    private val loginRoutes = setOf("/login.php", "/google-login.php", "/zalo-login.php")
    private val printRoutes = setOf("/pos.php", "/order_review.php", "/order_success.php", "/orders.php", "/order_history.php", "/store_orders.php", "/my_orders.php", "/driver/orders.php")
    /**
     * This is a superset of printRoutes, so every page that may print may also reach printer
     * settings.
     */
    private val printerSettingsRoutes = printRoutes + setOf("/device_settings.php", "/device_archive.php", "/profile.php")
    private val localAdminRoutes = setOf("/device_archive.php", "/device_settings.php", "/profile.php")
    private val backgroundRoutes = setOf("/background_tasks.php", "/app_health.php", "/device_archive.php")
    private val localCoreRoutes = setOf("/profile.php", "/device_settings.php", "/raovat.php", "/BDS/my_listings.php", "/BDS/appointments.php", "/BDS/create.php", "/BDS/edit.php")
    private val localTransactionRoutes = setOf("/orders.php", "/driver/orders.php", "/my_orders.php", "/order_history.php", "/store_orders.php", "/order_success.php", "/booking.php", "/driver/booking.php", "/pos.php")
    private val localCommsRoutes = setOf("/mess.php", "/calls.php", "/call.php", "/chat.php")
    private val offlineCompatibilityRoutes = setOf("/pos.php", "/orders.php", "/order_history.php", "/store_orders.php", "/my_orders.php", "/order_success.php", "/jobs.php", "/job_detail.php", "/store_jobs.php", "/device_archive.php")

    /** Strict same-origin HTTPS production routes only; no wildcard, no userinfo, no custom port. */
    fun route(rawUrl: String?): Route? {
        // Null input and whitespace-only input both end up blank here and return null.
        val raw = rawUrl?.trim().orEmpty()
        if (raw.isBlank()) return null
        // A URI syntax error is caught and turned into null instead of propagating.
        val uri = runCatching { URI(raw) }.getOrNull() ?: return null
        // Opaque URIs carry no host or path, and any user-info part is refused outright.
        if (uri.isOpaque || !uri.userInfo.isNullOrBlank()) return null
        // The scheme and host compare case-insensitively; a null host fails the comparison and is
        // rejected.
        if (!uri.scheme.equals("https", true) || !uri.host.equals("portal.example", true)) return null
        // -1 means no port was written; an explicit 443 counts as the same origin, and any other
        // port is rejected.
        if (uri.port != -1 && uri.port != 443) return null
        // A URL with no path, such as the bare host, yields an empty path, which is mapped to "/".
        val path = uri.path?.takeIf { it.isNotBlank() } ?: "/"
        return Route(uri.toASCIIString(), path)
    }

    /**
     * Unknown names, including a known name in a different letter case, yield null, which
     * interfaceAllowed treats as denied. Only 13 capabilities can be reached by name; the others
     * are checked only through allowed() directly.
     */
    fun interfaceCapability(name: String): Capability? = when (name) {
        "LKApp" -> Capability.BRIDGE_DIAGNOSTIC
        "LKLocalCore" -> Capability.LOCAL_CORE
        "LKNavigationBridge" -> Capability.NAVIGATION_CONTINUITY
        "LKDeviceSettingsBridge" -> Capability.DEVICE_SETTINGS
        "LKLiveApp" -> Capability.LIVE_STUDIO
        "LKLocalTransactions" -> Capability.LOCAL_TRANSACTIONS
        "LKMediaGuard" -> Capability.MEDIA_GUARD
        "LKSoundBridge" -> Capability.SOUND_SETTINGS
        "LKOfflineBridge" -> Capability.OFFLINE_COMPATIBILITY
        "LKLocalComms" -> Capability.LOCAL_COMMS
        "LKNotifyBridge" -> Capability.NOTIFICATION_SETTINGS
        "LKCallBridge" -> Capability.CALL_RUNTIME
        "LKWifiSync" -> Capability.LOCAL_WIFI_SYNC
        else -> null
    }

    /**
     * Gates run in a fixed order. A null route or an untrusted top-level commit denies everything.
     * SOCIAL_LOGIN, SESSION_CONTROL and BRIDGE_DIAGNOSTIC are decided before the authentication
     * check, so their branches in the when below are never reached.
     */
    fun allowed(capability: Capability, route: Route?, runtime: RuntimeAuthority): Boolean {
        val r = route ?: return false
        if (!runtime.committedTopLevelTrusted) return false
        // Login route is intentionally unauthenticated, but only for the exact same production HTTPS path.
        if (capability == Capability.SOCIAL_LOGIN) return r.path in loginRoutes
        val authenticated = authenticated(runtime)
        // Example: on /logout.php with presentation allowed but no session authority this returns
        // true; on /pos.php with the same flags it returns false.
        if (capability == Capability.SESSION_CONTROL) return runtime.onlineWebPresentationAllowed && (runtime.onlineSessionAuthority || r.path == "/logout.php")
        if (capability == Capability.BRIDGE_DIAGNOSTIC) return r.path in loginRoutes || authenticated
        // From here on, every capability needs all four authentication flags. validatedNetwork is
        // checked in addition only for LIVE_STUDIO and OFFLINE_COMPATIBILITY.
        if (!authenticated) return false
        // The when is exhaustive over Capability, so adding an enum value will not compile until
        // it gets a rule here.
        return when (capability) {
            Capability.SOCIAL_LOGIN -> true
            Capability.SESSION_CONTROL -> true
            Capability.BRIDGE_DIAGNOSTIC -> true
            Capability.PRINT_RECEIPT -> r.path in printRoutes
            Capability.PRINTER_SETTINGS -> r.path in printerSettingsRoutes
            Capability.DEVICE_SETTINGS -> r.path == "/device_settings.php"
            Capability.LOCAL_DATA_ADMIN -> r.path in localAdminRoutes
            Capability.LOCAL_DOWNLOADS -> r.path in localAdminRoutes || r.path.startsWith("/driver/") || r.path == "/jobs.php" || r.path == "/job_detail.php"
            Capability.DELIVERY_PROOFS -> r.path.startsWith("/driver/") || r.path == "/jobs.php" || r.path == "/job_detail.php"
            Capability.APP_HEALTH -> r.path == "/app_health.php" || r.path == "/device_archive.php" || r.path == "/profile.php"
            Capability.BACKGROUND_TASKS -> r.path in backgroundRoutes
            Capability.LIVE_STUDIO -> liveRoute(r.path) && runtime.validatedNetwork
            Capability.LOCAL_CORE -> r.path in localCoreRoutes
            Capability.LOCAL_TRANSACTIONS -> r.path in localTransactionRoutes
            Capability.LOCAL_COMMS -> r.path in localCommsRoutes
            Capability.LOCAL_WIFI_SYNC -> r.path == "/device_archive.php"
            Capability.OFFLINE_COMPATIBILITY -> dataRoute(r.path) && runtime.validatedNetwork
            // No generic native role dashboard surface.
            Capability.NATIVE_ROLE_DASHBOARD_ONLINE -> false
            // These capabilities are allowed on any accepted route once the caller is
            // authenticated.
            Capability.APP_UPDATE,
            Capability.NOTIFICATION_SETTINGS,
            Capability.NOTIFICATION_UI,
            Capability.CALL_RUNTIME,
            Capability.SOUND_SETTINGS,
            Capability.MEDIA_PERMISSION_STATE,
            Capability.MEDIA_GUARD,
            Capability.DATA_RETENTION_CONTEXT,
            Capability.DEVICE_IDENTITY_READ,
            Capability.NAVIGATION_CONTINUITY,
            Capability.SYSTEM_ALERT,
            Capability.UI_INSETS_READ -> true
        }
    }

    fun interfaceAllowed(name: String, route: Route?, runtime: RuntimeAuthority): Boolean {
        val r = route ?: return false
        // On the logout page LKApp skips the authentication check in allowed(). It works even when
        // the session, identity or cookie flags are false; otherwise allowed() would require all
        // of them for BRIDGE_DIAGNOSTIC there.
        if (name == "LKApp" && r.path == "/logout.php") {
            return runtime.committedTopLevelTrusted && runtime.onlineWebPresentationAllowed
        }
        val capability = interfaceCapability(name) ?: return false
        return allowed(capability, r, runtime)
    }

    fun isLoginRoute(path: String): Boolean = path in loginRoutes

    /**
     * All four flags must hold; validatedNetwork and committedTopLevelTrusted are not part of this
     * check.
     */
    private fun authenticated(runtime: RuntimeAuthority): Boolean =
        runtime.authenticatedIdentity && runtime.onlineSessionAuthority &&
            runtime.onlineWebPresentationAllowed && runtime.committedAuthenticatedCookie

    /**
     * "/live" matches exactly and anything under "/live/" matches by prefix, while "/lively.php"
     * does not match because it lacks the slash.
     */
    private fun liveRoute(path: String): Boolean =
        path == "/live.php" || path == "/live_room.php" || path == "/live" || path == "/live/" || path.startsWith("/live/") || path == "/shorts.php"

    /**
     * Any /driver/ path counts as a data route in addition to the fixed set.
     */
    private fun dataRoute(path: String): Boolean = path in offlineCompatibilityRoutes || path.startsWith("/driver/")

    enum class Capability {
        SOCIAL_LOGIN, BRIDGE_DIAGNOSTIC, SESSION_CONTROL, PRINT_RECEIPT, PRINTER_SETTINGS,
        DEVICE_IDENTITY_READ, DATA_RETENTION_CONTEXT, NAVIGATION_CONTINUITY, LOCAL_DATA_ADMIN,
        LOCAL_DOWNLOADS, DELIVERY_PROOFS, APP_UPDATE, APP_HEALTH, NOTIFICATION_UI,
        NATIVE_ROLE_DASHBOARD_ONLINE, BACKGROUND_TASKS, CALL_RUNTIME, MEDIA_PERMISSION_STATE,
        NOTIFICATION_SETTINGS, SYSTEM_ALERT, UI_INSETS_READ, SOUND_SETTINGS, DEVICE_SETTINGS,
        LIVE_STUDIO, OFFLINE_COMPATIBILITY, LOCAL_CORE, LOCAL_COMMS, LOCAL_TRANSACTIONS,
        MEDIA_GUARD, LOCAL_WIFI_SYNC
    }
}
