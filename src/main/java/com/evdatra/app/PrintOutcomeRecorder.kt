/*
 * Records a print attempt's success, route and message against its correlation in the offline
 * print ledger.
 */
package com.evdatra.app

internal class PrintOutcomeRecorder(
    private val activity: MainActivity,
    private val correlation: PosOfflinePrintLedgerR617Build40.Correlation,
    private val result: MainActivity.PrintAttemptResult,
) {
    fun run() {
        PosOfflinePrintLedgerR617Build40.recordOutcome(activity, correlation, result.success, result.route, result.message)
    }

}
