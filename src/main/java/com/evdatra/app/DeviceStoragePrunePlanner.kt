/*
 * Picks cache files to delete so the cache drops from currentBytes to targetBytes. Valid
 * candidates are sorted oldest first, with ties broken by path, and capped at maxFiles.
 */
package com.evdatra.app

object DeviceStoragePrunePlanner {
    fun plan(
        candidates: List<DeviceStorageFileCandidate>,
        currentBytes: Long,
        targetBytes: Long,
        maxFiles: Int
    ): DeviceStoragePrunePlan {
        val required = (currentBytes - targetBytes).coerceAtLeast(0L)
        if (required <= 0L || maxFiles <= 0) {
            return DeviceStoragePrunePlan(emptyList(), 0L)
        }
        val selected = ArrayList<DeviceStorageFileCandidate>()
        var selectedBytes = 0L
        candidates
            .asSequence()
            .filter { it.sizeBytes >= 0L && it.path.isNotBlank() }
            .sortedWith(compareBy<DeviceStorageFileCandidate> { it.lastModifiedMs }.thenBy { it.path })
            .take(maxFiles)
            .forEach { candidate ->
                if (selectedBytes >= required) {
                    return@forEach
                }
                selected.add(candidate)
                selectedBytes += candidate.sizeBytes
            }
        return DeviceStoragePrunePlan(selected, selectedBytes)
    }
}
