/*
 * Forwards the bridge's activity and the uid to the manual dry-run certification, suspending until
 * it returns.
 */
package com.evdatra.app

internal suspend fun runPosImportDryRunCertification(bridge: UserTransactionsBridgeR617Fix22, uid: Long) {
    val activity = bridge.activity
    UserPosImportDryRunCertificationR617Fix37.runManual(activity, uid)
}
