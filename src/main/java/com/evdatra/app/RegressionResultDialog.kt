/*
 * Shows the outcome of an automated regression run in a dialog and then triggers a refresh of the
 * host activity.
 */
package com.evdatra.app

import android.app.AlertDialog
import android.view.View

internal class RegressionResultDialog(
    private val activity: PosOfflineSupportDiagnosticsActivityR617Fix63,
    private val result: UserPosAutomatedRegressionR617Fix64.RunResult
) {
    fun show() {
        activity.progress.visibility = View.GONE
        // The success message shortens the result SHA-256 to its first 20 characters.
        AlertDialog.Builder(activity)
            .setTitle(if (result.ok) "Automated E2E PASS" else "Automated E2E dừng an toàn")
            .setMessage(
                if (result.ok) {
                    "${result.code}\nPASS ${result.passedCount} · FAIL ${result.failedCount}\n" +
                        "Result SHA-256: ${result.resultSha256.take(20)}\n" +
                        "Receipt được mã hóa cục bộ."
                } else {
                    // A failed run shows only its code, without pass and fail counts or the result
                    // hash.
                    result.code
                }
            )
            .setPositiveButton("Đóng", null)
            .show()
        activity.refresh(false)
    }
}
