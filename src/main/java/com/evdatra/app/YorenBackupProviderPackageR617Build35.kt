/*
 * Holds one encrypted backup file with its SHA-256 and MD5 hashes, manifest hash, byte size,
 * owning account and device, and remote name.
 */
package com.evdatra.app

import java.io.File

data class YorenBackupProviderPackageR617Build35(
    val backupSetId: String,
    val accountId: Long,
    val deviceId: String,
    val encryptedFile: File,
    val encryptedSha256: String,
    val encryptedMd5: String,
    val manifestSha256: String,
    val encryptedBytes: Long,
    val remoteFileName: String
)
