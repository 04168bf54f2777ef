/*
 * Turns a page URL into a sync Plan. The URL is looked up in YorenPageContextRegistryR617Build31,
 * which supplies the route, domain, priority and dataset selectors. A positive "id" query value is
 * read as the store id and written into any selector that has a store-id placeholder. Each domain
 * then fixes which datasets and media kinds apply, whether an entity archive or local backup check
 * runs, whether network is needed, and whether the plan may run. The object keeps no state, so
 * each resolve call stands alone.
 */
package com.evdatra.app

import com.evdatra.app.YorenPageContextRegistryR617Build31.Domain
import com.evdatra.app.YorenPageContextRegistryR617Build31.Priority
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

/**
 * BUILD/FIX33 - web-page/native local/server-data synchronization contract.
 *
 * Canonical route metadata and business-domain membership come from BUILD/FIX31
 * YorenPageContextRegistryR617Build31; this object never downloads directly.
 */
object YorenPageContextSyncPolicyR617Build33 {
    const val RELEASE = "YOREN_POS_OFFLINE_R617_FIX118_BUILD_FIX33_PAGE_CONTEXT_SYNC_REGISTRY"
    const val BUILD = 33
    const val VERSION_CODE = 670
    const val LOCAL_DB_VERSION = 80
    /**
     * These fixed flags are published as compile-time constants, and resolve reads none of them.
     */
    const val SERVER_BUSINESS_WRITE_AUTHORITY_CHANGED = false
    const val DEVICE_TO_SERVER_POS_AUTO_SYNC_ENABLED = false
    const val SERVER_DELTA_REQUIRED = false
    const val BUILD34_ATOMIC_GENERATION_CLAIMED = false

    /**
     * One page's sync work. executable false means the plan must not run, and admissionCode names
     * the reason or the priority lane.
     */
    data class Plan(
        val route: String,
        val domain: Domain,
        val priority: Priority,
        val storeId: Long?,
        val build28DatasetKeys: Set<String>,
        val build28MediaKinds: Set<String>,
        val build28MediaStoreId: Long?,
        val build27PriorityModule: String?,
        val runBuild27EntityArchive: Boolean,
        val refreshLocalBackupReadiness: Boolean,
        val networkRequired: Boolean,
        val executable: Boolean,
        val admissionCode: String
    ) {
        /**
         * Sorting the datasets makes the key independent of set order, and a null storeId or
         * module becomes an empty field. Route "/s", STORE_POS, store 12 and datasets {b,a} give
         * "/s|STORE_POS|12|a,b|". Media kinds and flags are not part of the key.
         */
        fun executionKey(): String = listOf(
            route,
            domain.name,
            storeId?.toString().orEmpty(),
            build28DatasetKeys.sorted().joinToString(","),
            build27PriorityModule.orEmpty()
        ).joinToString("|")
    }

    fun resolve(rawUrl: String?): Plan? {
        val entry = YorenPageContextRegistryR617Build31.resolve(rawUrl) ?: return null
        // The registry has already accepted the URL. A string that java.net.URI rejects still
        // yields null here instead of throwing.
        val parsed = runCatching { URI(rawUrl?.trim().orEmpty()) }.getOrElse { return null }
        // Zero, negative, non-numeric or missing ids all leave storeId null.
        val storeId = queryLong(parsed, "id")?.takeIf { it > 0L }
        // A placeholder selector is filled in when there is a store id and dropped when there is
        // none. "store:{store_id}:menu" with id 7 becomes "store:7:menu".
        val datasets = entry.datasetSelectors.mapNotNull { selector ->
            when {
                selector.contains("{store_id}") && storeId != null -> selector.replace("{store_id}", storeId.toString())
                selector.contains("{store_id}") -> null
                else -> selector
            }
        }.toSet()
        return when (entry.domain) {
            Domain.STORE_POS -> {
                // The plan is ready only with a store id and as many datasets as the registry
                // listed selectors, so a dropped placeholder makes it STORE_ID_REQUIRED.
                val ready = storeId != null && datasets.size == entry.datasetSelectors.size
                Plan(entry.route, entry.domain, entry.priority, storeId, datasets,
                    setOf("store_product", "store_option"), storeId, null,
                    runBuild27EntityArchive = false,
                    refreshLocalBackupReadiness = false,
                    networkRequired = true,
                    executable = ready,
                    admissionCode = if (ready) "STORE_POS_PRIORITY" else "STORE_ID_REQUIRED")
            }
            Domain.STORE_CUSTOMERS -> {
                val ready = storeId != null && datasets.size == entry.datasetSelectors.size
                Plan(entry.route, entry.domain, entry.priority, storeId, datasets,
                    emptySet(), null, null,
                    runBuild27EntityArchive = false,
                    refreshLocalBackupReadiness = false,
                    networkRequired = true,
                    executable = ready,
                    admissionCode = if (ready) "STORE_CUSTOMERS_PRIORITY" else "STORE_ID_REQUIRED")
            }
            // Order history runs even without a store id, through the entity archive under module
            // "store" and not through datasets.
            Domain.STORE_ORDERS -> Plan(entry.route, entry.domain, entry.priority, storeId, emptySet(),
                emptySet(), null, "store",
                runBuild27EntityArchive = true,
                refreshLocalBackupReadiness = false,
                networkRequired = true,
                executable = true,
                admissionCode = "STORE_ORDER_HISTORY_PRIORITY")
            Domain.DRIVER_RUNTIME -> {
                // Only datasets prefixed "driver:" are kept. The driver_job media kind is added
                // only when the registry entry requires media.
                val driverDatasets = datasets.filter { it.startsWith("driver:") }.toSet()
                Plan(entry.route, entry.domain, entry.priority, storeId, driverDatasets,
                    if (entry.mediaRequired) setOf("driver_job") else emptySet(), null, "driver",
                    runBuild27EntityArchive = true,
                    refreshLocalBackupReadiness = false,
                    networkRequired = true,
                    executable = true,
                    admissionCode = "DRIVER_OPERATIONAL_PRIORITY")
            }
            // Works only on the device, so it needs no network.
            Domain.DEVICE_ARCHIVE_STATUS -> Plan(entry.route, entry.domain, entry.priority, storeId, emptySet(),
                emptySet(), null, null,
                runBuild27EntityArchive = false,
                refreshLocalBackupReadiness = true,
                networkRequired = false,
                executable = true,
                admissionCode = "LOCAL_ARCHIVE_READINESS_PRIORITY")
            // The plan is never executable.
            Domain.COMMUNICATIONS -> Plan(entry.route, entry.domain, entry.priority, storeId, emptySet(),
                emptySet(), null, null,
                runBuild27EntityArchive = false,
                refreshLocalBackupReadiness = false,
                networkRequired = false,
                executable = false,
                admissionCode = "NO_BUILD33_SERVER_DATASET")
        }
    }

    /**
     * Splits the raw query on '&' and URL-decodes each name and value, returning the first value
     * under key that parses as a Long. "id=x&id=5" gives 5. A pair with no '=' has an empty value
     * and is skipped, and a URL with no query gives null.
     */
    private fun queryLong(uri: URI, key: String): Long? = uri.rawQuery.orEmpty().split('&').firstNotNullOfOrNull { pair ->
        val pieces = pair.split('=', limit = 2)
        val name = URLDecoder.decode(pieces[0], StandardCharsets.UTF_8.name())
        if (name != key) return@firstNotNullOfOrNull null
        URLDecoder.decode(pieces.getOrElse(1) { "" }, StandardCharsets.UTF_8.name()).toLongOrNull()
    }
}
