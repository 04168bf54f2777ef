/*
 * Describes one stored file by path, size and modification time.
 */
package com.evdatra.app

data class DeviceStorageFileCandidate(
    val path: String,
    val sizeBytes: Long,
    val lastModifiedMs: Long,
)
