/*
 * Reports the result of a journal shadow migration in a dialog, then reloads the host activity
 * after the dialog is shown.
 */
package com.evdatra.app

import android.app.AlertDialog
import android.view.View

internal class ShadowMigrationResultDialog(
    private val activity: PosOfflineSupportDiagnosticsActivityR617Fix63,
    private val result: UserPosLosslessJournalShadowMigrationR617Fix66.Result
) {
    fun show() {
        activity.progress.visibility = View.GONE
        // Success lists source, inserted, replay and readback counts with the fingerprint cut to
        // 20 characters, while failure shows only the code.
        AlertDialog.Builder(activity)
            .setTitle(if (result.ok) "FIX66 đã xác minh" else "FIX66 dừng an toàn")
            .setMessage(
                if (result.ok) {
                    "${result.code}\n" +
                        "Source ${result.sourceOrders} · Insert ${result.insertedVersions} · " +
                        "Exact replay ${result.exactReplays} · Readback ${result.verifiedReadbacks}\n" +
                        "Fingerprint: ${result.sourceFingerprintSha256.take(20)}\n" +
                        "Nguồn giữ nguyên; runtime cutover và production dispatch vẫn OFF."
                } else {
                    result.code
                }
            )
            .setPositiveButton("Đóng", null)
            .show()
        // Because show() returns at once, this reload runs while the dialog is still open.
        activity.refresh(false)
    }
}
