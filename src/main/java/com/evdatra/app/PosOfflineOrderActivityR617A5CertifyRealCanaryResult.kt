/*
 * Defers one call to the activity's certification client until invoked, reading that client only
 * at invoke time.
 */
package com.evdatra.app

internal class PosOfflineOrderActivityR617A5CertifyRealCanaryResult(
    private val activity: PosOfflineOrderActivityR617A5,
    private val values: Pair<Long, Long>
) {
    /**
     * Passes the pair's first value, then its second, and returns the client's result unchanged.
     */
    suspend operator fun invoke(): PosOfflineCertificationClientR617A9.Result =
        activity.certificationClient.certifyLatestTrusted(values.first, values.second)
}
