/*
 * Maps a page URL to a fixed record of the dataset selectors, priority and media and offline flags
 * for that page. resolve checks that the URL is absolute https on the configured host and default
 * port, then looks up its exact path in a constant table built once when the object loads. entries
 * lists the same table sorted by route. No state changes after loading.
 */
package com.evdatra.app

import java.net.URI

/**
 * Read-only page-context registry foundation.
 *
 * It maps a canonical page route to its dataset/media readiness selectors.
 * It does NOT execute network work.
 */
object YorenPageContextRegistryR617Build31 {
    const val RELEASE = "YOREN_POS_OFFLINE_R617_FIX118_BUILD_FIX31_PAGE_CONTEXT_REGISTRY_FOUNDATION"

    /**
     * Groups routes by the area of the app they serve; several routes can share one domain.
     */
    enum class Domain {
        STORE_POS,
        STORE_ORDERS,
        STORE_CUSTOMERS,
        DRIVER_RUNTIME,
        DEVICE_ARCHIVE_STATUS,
        COMMUNICATIONS,
    }

    enum class Priority { FOREGROUND_CRITICAL, FOREGROUND_HIGH, BACKGROUND_NORMAL }

    /**
     * Each route appears once in the table and is its lookup key; selector sets keep their listed
     * order because they are built with linkedSetOf.
     */
    data class Entry(
        val route: String,
        val domain: Domain,
        val datasetSelectors: Set<String>,
        val priority: Priority,
        val mediaRequired: Boolean,
        val offlineReadinessConsequence: Boolean,
    )

    /**
     * associateBy keeps the last entry for a repeated route, so a duplicate would silently replace
     * an earlier one. Selectors such as store:{store_id}:products are stored with the placeholder
     * as literal text, and resolve does not fill it in.
     */
    private val exact: Map<String, Entry> = listOf(
        Entry("/pos.php", Domain.STORE_POS, linkedSetOf("store:{store_id}:products", "store:{store_id}:categories", "store:{store_id}:option_groups", "store:{store_id}:option_items", "store:{store_id}:variants", "store:{store_id}:tier_prices", "store:{store_id}:sale_points", "store:{store_id}:pos_tables", "store:{store_id}:customers"), Priority.FOREGROUND_CRITICAL, true, true),
        Entry("/orders.php", Domain.STORE_ORDERS, linkedSetOf("build27:orders_history"), Priority.FOREGROUND_HIGH, false, true),
        Entry("/order_history.php", Domain.STORE_ORDERS, linkedSetOf("build27:orders_history"), Priority.FOREGROUND_HIGH, false, true),
        Entry("/order_success.php", Domain.STORE_ORDERS, linkedSetOf("build27:orders_history"), Priority.FOREGROUND_HIGH, false, true),
        Entry("/store_orders.php", Domain.STORE_ORDERS, linkedSetOf("build27:orders_history"), Priority.FOREGROUND_HIGH, false, true),
        Entry("/store_customers.php", Domain.STORE_CUSTOMERS, linkedSetOf("store:{store_id}:customers"), Priority.FOREGROUND_HIGH, false, true),
        Entry("/jobs.php", Domain.DRIVER_RUNTIME, linkedSetOf("build27:jobs_trips_history", "driver:account:tracks", "driver:account:media"), Priority.FOREGROUND_HIGH, true, true),
        Entry("/job_detail.php", Domain.DRIVER_RUNTIME, linkedSetOf("build27:jobs_trips_history", "driver:account:tracks", "driver:account:media"), Priority.FOREGROUND_CRITICAL, true, true),
        Entry("/store_jobs.php", Domain.DRIVER_RUNTIME, linkedSetOf("build27:jobs_trips_history"), Priority.FOREGROUND_HIGH, false, true),
        Entry("/driver/profile.php", Domain.DRIVER_RUNTIME, linkedSetOf("build27:jobs_trips_history", "driver:account:tracks"), Priority.BACKGROUND_NORMAL, false, true),
        Entry("/device_archive.php", Domain.DEVICE_ARCHIVE_STATUS, linkedSetOf("build27:coverage", "build28:dataset_index", "build28:media_index", "build29:backup_restore"), Priority.FOREGROUND_HIGH, true, true),
        Entry("/mess.php", Domain.COMMUNICATIONS, linkedSetOf("communications:local_cache"), Priority.BACKGROUND_NORMAL, false, false),
        Entry("/chat.php", Domain.COMMUNICATIONS, linkedSetOf("communications:local_cache"), Priority.BACKGROUND_NORMAL, false, false),
    ).associateBy { it.route }

    /**
     * Read once at object initialisation; if parsing BASE_URL throws, the fixed fallback host is
     * used instead.
     */
    private val canonicalHost: String =
        try { URI(AppConfig.BASE_URL).host.orEmpty() } catch (_: Throwable) { "pos-app.example" }

    fun resolve(rawUrl: String?): Entry? {
        // A null or all-whitespace input returns null before any parsing.
        val url = rawUrl?.trim().orEmpty()
        if (url.isBlank()) return null
        val uri = try { URI(url) } catch (_: Throwable) { return null }
        // A relative URL has a null scheme and is rejected here, as is http.
        if (!uri.scheme.equals("https", ignoreCase = true)) return null
        if (!uri.host.equals(canonicalHost, ignoreCase = true)) return null
        if (uri.port != -1 && uri.port != 443) return null
        return exact[uri.path.orEmpty().ifBlank { "/" }]
    }

    /**
     * Sorts by plain string order, so /chat.php comes before /device_archive.php.
     */
    fun entries(): List<Entry> = exact.values.sortedBy { it.route }

    const val EXECUTES_NETWORK_SYNC = false
}
