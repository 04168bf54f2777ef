package com.evdatra.app

/**
 * Runs the dry-run certification manually for this uid only.
 */
private suspend fun UserTransactionsBridgeR617Fix22.startPosImportDryRunCertification(uid: Long) {
    UserPosImportDryRunCertificationR617Fix37.runManual(activity, uid)
}
