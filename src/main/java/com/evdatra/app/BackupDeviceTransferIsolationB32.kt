/*
 * Publishes a fixed JSON description of the backup and device-transfer policy, in which every
 * backup, transfer, restore and identity-clone flag is false, all app domains are marked excluded,
 * and the protected storage roots are listed. The constants give the contract and release names
 * written into that snapshot.
 */
package com.evdatra.app

import org.json.JSONArray
import org.json.JSONObject

object BackupDeviceTransferIsolationB32 {
    const val VERSION = "v20260720_app_backup_device_transfer_isolation_b32_r1_fixed_r1_locked"
    const val REQUEST_HEADER = "X-LK24H-Backup-Device-Transfer"
    const val CONTRACT_VERSION = "LK24H_BACKUP_DEVICE_TRANSFER_ISOLATION_CONTRACT_V1"
    const val RELEASE = "LK24H_APP_BACKUP_DEVICE_TRANSFER_ISOLATION_B32_R1_FIXED_R1"
    /**
     * Storage path prefixes reported under protected_roots; each ends with a slash, so each names
     * a directory root and not a single file.
     */
    private val protectedRoots = listOf(
        "databases/", "shared_prefs/", "app_webview/",
        "files/lk24h_native_archive_v1/",
        "files/lk24h_native_archive_exports/",
        "files/device_local_downloads/",
        "external-files/device_local_downloads/",
        "external-files/device_local_proofs/"
    )
    /**
     * Each call builds a new object with the same literal values and reads nothing from the
     * device, so it states the declared policy rather than a measured one.
     */
    fun snapshot(): JSONObject = JSONObject()
        .put("contract_version", CONTRACT_VERSION)
        .put("release", RELEASE)
        .put("allow_backup", false)
        .put("cloud_backup_allowed", false)
        .put("device_transfer_allowed", false)
        .put("restore_any_version_allowed", false)
        .put("all_app_domains_excluded", true)
        .put("native_archive_backup_allowed", false)
        .put("archive_export_backup_allowed", false)
        .put("session_backup_allowed", false)
        .put("device_identity_clone_allowed", false)
        .put("remote_restore_command_allowed", false)
        .put("protected_roots", JSONArray(protectedRoots))
        .put("database_migration", false)
        .put("business_mutation", false)
        .put("retention_changes", 0)
        .put("server_delete_changes", 0)
}
