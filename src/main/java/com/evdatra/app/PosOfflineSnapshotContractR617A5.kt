/*
 * Constants for the local order journal stage. Offline orders may be created here but stay in the
 * local journal. Payment, import and server writes remain off. The file also holds a readiness
 * check and the same POS URL matcher as the A4 snapshot contract.
 */
package com.evdatra.app

import android.net.Uri

object PosOfflineSnapshotContractR617A5 {
    const val RELEASE = "YOREN_POS_OFFLINE_LOCAL_ORDER_JOURNAL_R617_A5"
    const val CONTRACT_VERSION = "YOREN_POS_OFFLINE_CONTRACT_V1"
    const val EXPECTED_VERSION_CODE = 631
    const val SIGNED_SNAPSHOT_DOWNLOAD_ENABLED = true
    const val SNAPSHOT_READ_ONLY = true
    const val OFFLINE_ORDER_CREATE_ENABLED = true
    const val LOCAL_ORDER_JOURNAL_ONLY = true
    const val PAYMENT_OFFLINE_ENABLED = false
    const val IMPORT_ACCEPT_ENABLED = false
    const val LIVE_ORDER_IMPORT_ENABLED = false
    const val SERVER_BUSINESS_WRITE_ALLOWED = false
    const val DRIVER_CHANGED = false
    const val KILL_SWITCH_ENABLED = true
    const val SCHEMA_VERSION = 5
    /**
     * The dataset schema and contract name are versioned apart from SCHEMA_VERSION.
     */
    const val FIX9_DATASET_SCHEMA_VERSION = 2
    const val FIX9_DATASET_CONTRACT = "YOREN_POS_OFFLINE_DATASET_V2_FIX9"
    /**
     * 16 * 1024 * 1024 = 16,777,216 bytes, twice the A4 cap.
     */
    const val MAX_PAYLOAD_BYTES = 16 * 1024 * 1024
    const val MAX_PRODUCTS = 5000
    const val MAX_CUSTOMERS = 2000
    const val SNAPSHOT_ENDPOINT = "/api/pos_offline_snapshot.php"
    const val CONTRACT_HEADER = "X-Yoren-Pos-Offline-Contract"
    const val SNAPSHOT_RECORD_KEY = "verified_snapshot_local_journal_r617a5"
    // The A5 order store: its hash chain starts from an all-zero head, and an offline order only
    // carries a locally generated reference until the server assigns its own on import.
    const val GENESIS_HASH = "0000000000000000000000000000000000000000000000000000000000000000"
    const val OFFLINE_REFERENCE_POLICY = "LOCAL_GENERATED_REFERENCE_PENDING_SERVER_ASSIGNMENT"
    /**
     * Names the server-assigned reference as the finance authority.
     */
    const val OFFLINE_SERVER_REFERENCE_FINANCE_POLICY = "SERVER_ASSIGNED_REFERENCE_IS_FINANCE_AUTHORITY"

    /**
     * Unlike the A4 check, this also requires order creation and journal-only mode to be on. It
     * tests SERVER_BUSINESS_WRITE_ALLOWED in place of BUSINESS_WRITE_ALLOWED. With the current
     * constants it is true.
     */
    fun safeLocalJournalState(): Boolean =
        SIGNED_SNAPSHOT_DOWNLOAD_ENABLED &&
            SNAPSHOT_READ_ONLY &&
            OFFLINE_ORDER_CREATE_ENABLED &&
            LOCAL_ORDER_JOURNAL_ONLY &&
            !PAYMENT_OFFLINE_ENABLED &&
            !IMPORT_ACCEPT_ENABLED &&
            !LIVE_ORDER_IMPORT_ENABLED &&
            !SERVER_BUSINESS_WRITE_ALLOWED &&
            !DRIVER_CHANGED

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
