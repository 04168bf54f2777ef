/*
 * Constants for the signed read-only snapshot stage, a check that these flags describe a read-only
 * client, and a matcher for POS page URLs.
 */
package com.evdatra.app

import android.net.Uri

object PosOfflineSnapshotContractR617A4 {
    const val RELEASE = "YOREN_POS_OFFLINE_SIGNED_READ_ONLY_SNAPSHOT_R617_A4"
    const val CONTRACT_VERSION = "YOREN_POS_OFFLINE_CONTRACT_V1"
    const val EXPECTED_VERSION_CODE = 630
    const val SIGNED_SNAPSHOT_DOWNLOAD_ENABLED = true
    const val SNAPSHOT_READ_ONLY = true
    const val OFFLINE_ORDER_CREATE_ENABLED = false
    const val PAYMENT_OFFLINE_ENABLED = false
    const val IMPORT_ACCEPT_ENABLED = false
    const val LIVE_ORDER_IMPORT_ENABLED = false
    const val BUSINESS_WRITE_ALLOWED = false
    const val DRIVER_CHANGED = false
    const val KILL_SWITCH_ENABLED = true
    const val SCHEMA_VERSION = 4
    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes.
     */
    const val MAX_PAYLOAD_BYTES = 8 * 1024 * 1024
    const val MAX_PRODUCTS = 1000
    const val SNAPSHOT_ENDPOINT = "/api/pos_offline_snapshot.php"
    const val CONTRACT_HEADER = "X-Yoren-Pos-Offline-Contract"
    const val SNAPSHOT_RECORD_KEY = "verified_snapshot_readonly_r617a4"

    /**
     * True only when download is enabled, the snapshot is read-only and the six blocking flags are
     * all false. With the current constants it is true.
     */
    fun safeReadOnlyState(): Boolean =
        SIGNED_SNAPSHOT_DOWNLOAD_ENABLED && SNAPSHOT_READ_ONLY && !OFFLINE_ORDER_CREATE_ENABLED && !PAYMENT_OFFLINE_ENABLED && !IMPORT_ACCEPT_ENABLED && !LIVE_ORDER_IMPORT_ENABLED && !BUSINESS_WRITE_ALLOWED && !DRIVER_CHANGED

    fun isPosRoute(raw: String?): Boolean {
        return try {
            val uri = Uri.parse(raw.orEmpty())
            val host = uri.host.orEmpty().lowercase()
            val path = uri.path.orEmpty().lowercase()
            (host == "pos-vendor.example" || host == "www.pos-vendor.example" || host == "shop-portal.example" || host == "www.shop-portal.example") && (path.endsWith("/pos.php") || path == "/pos" || path == "/pos/")
        } catch (e: Throwable) {
            false
        }
    }
}
