/*
 * Defers one snapshot download through the activity's snapshot client until this object is
 * invoked.
 */
package com.evdatra.app

internal class PosOfflineOrderActivityR617A5DownloadA5SnapshotResult(
    private val activity: PosOfflineOrderActivityR617A5,
    private val values: Pair<Long, Long>
) {
    /**
     * Forwards the pair's two values in order and suspends until the client returns.
     */
    suspend operator fun invoke(): PosOfflineSnapshotClientR617A5.Result =
        activity.snapshotClient.downloadLocalJournalSnapshot(values.first, values.second)
}
