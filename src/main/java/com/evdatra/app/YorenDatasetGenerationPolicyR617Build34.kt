package com.evdatra.app

import java.util.Locale

/**
 * Build 34 generation rules: the allowed state transitions, the data class of a dataset key, and
 * the deterministic ids and hashes that bind a generation to its staged pages.
 */
object YorenDatasetGenerationPolicyR617Build34 {
    /** Store and driver datasets feed the offline screens; anything else is history archive. */
    enum class DataClass { OPERATIONAL, ARCHIVE }

    enum class GenerationState { DOWNLOADING, STAGED, VERIFYING, READY, FAILED }

    /**
     * A generation moves forward one step at a time and may fail from any unfinished step. READY
     * and FAILED are final, so a verified generation is never failed afterwards.
     */
    fun canTransition(from: GenerationState, to: GenerationState): Boolean = when (from) {
        GenerationState.DOWNLOADING -> to == GenerationState.STAGED || to == GenerationState.FAILED
        GenerationState.STAGED -> to == GenerationState.VERIFYING || to == GenerationState.FAILED
        GenerationState.VERIFYING -> to == GenerationState.READY || to == GenerationState.FAILED
        GenerationState.READY, GenerationState.FAILED -> false
    }

    fun dataClass(datasetKey: String): DataClass =
        if (datasetKey.startsWith("store:") || datasetKey.startsWith("driver:")) DataClass.OPERATIONAL else DataClass.ARCHIVE

    /** The same account, device, dataset, snapshot and revision always give the same id. */
    fun generationId(accountId: Long, deviceId: String, datasetKey: String, snapshotId: String, revisionEpoch: Long): String =
        "b34_" + AppGlobalDeviceDataStoreB49.sha256(
            listOf(accountId.toString(), deviceId, datasetKey, snapshotId.lowercase(Locale.ROOT), revisionEpoch.toString()).joinToString("|")
        ).take(40)

    fun pageToken(pageCursor: Long, nextCursor: Long, recordCount: Long, pageSha256: String): String =
        "$pageCursor:$nextCursor:$recordCount:${pageSha256.lowercase(Locale.ROOT)}"

    /** Hash over the pages in cursor order, so a missing, extra or reordered page changes it. */
    fun aggregateHash(datasetKey: String, snapshotId: String, recordCount: Long, pageTokens: List<String>): String =
        AppGlobalDeviceDataStoreB49.sha256(
            "$datasetKey|${snapshotId.lowercase(Locale.ROOT)}|$recordCount\n" + pageTokens.joinToString("\n")
        )
}
