/*
 * Reports the state of a runtime cutover request in a dialog and then reloads the host activity.
 * The title depends on whether the state is enabled, while the message lists the same fields
 * either way.
 */
package com.evdatra.app

import android.app.AlertDialog
import android.view.View

internal class CutoverResultDialog(
    private val activity: PosOfflineSupportDiagnosticsActivityR617Fix63,
    private val result: UserPosControlledRuntimeCutoverR617Fix70.State
) {
    fun show() {
        activity.progress.visibility = View.GONE
        // An empty evidence hash prints as NONE, since take(20) of a blank string stays blank.
        AlertDialog.Builder(activity)
            .setTitle(
                if (result.enabled) {
                    "FIX71 cutover session đã bật"
                } else {
                    "FIX71 giữ A5"
                }
            )
            .setMessage(
                "${result.code}\n" +
                    "Source: ${result.source}\n" +
                    "Exact rows: ${result.exactRows}\n" +
                    "Evidence: ${result.latestEvidenceSha256.take(20).ifBlank { "NONE" }}\n" +
                    "Rollback count: ${result.rollbackCount}"
            )
            .setPositiveButton("Đóng", null)
            .show()
        activity.refresh(false)
    }
}
