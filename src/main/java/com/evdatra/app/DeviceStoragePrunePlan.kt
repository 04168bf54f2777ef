/*
 * Pairs the files chosen for pruning with their planned byte total.
 */
package com.evdatra.app

data class DeviceStoragePrunePlan(val selected: List<DeviceStorageFileCandidate>, val plannedBytes: Long)
