/*
 * Declares constant identifiers and fixed boolean policy flags for secure transport and external
 * navigation, with no behavior of its own.
 */
package com.evdatra.app

/** Transport and external-navigation contract. */
object TransportSecurityContract {
    const val VERSION = "v20260720_app_secure_transport_external_navigation_b25_r1_fixed_r1_locked"
    const val RELEASE = "LK24H_APP_SECURE_TRANSPORT_EXTERNAL_NAVIGATION_B25_R1_FIXED_R1"
    const val CONTRACT_VERSION = "LK24H_SECURE_TRANSPORT_EXTERNAL_NAVIGATION_CONTRACT_V1"
    const val REQUEST_HEADER = "X-LK24H-Secure-Transport"
    const val ROOT_HOST = "transport-root.example"
    /**
     * Every flag is a compile-time constant that is inlined wherever it is read, so changing one
     * needs a rebuild of each reader.
     */
    const val CLEARTEXT_TRAFFIC_ALLOWED = false
    const val HTTPS_DOWNGRADE_REDIRECT_ALLOWED = false
    const val CERTIFICATE_PINNING_ENABLED = false
    const val EXTERNAL_HTTP_NAVIGATION_ALLOWED = false
    const val DATABASE_MIGRATION = false
    const val BUSINESS_MUTATION = false
}
