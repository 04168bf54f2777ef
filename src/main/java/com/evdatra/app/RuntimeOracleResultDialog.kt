/*
 * Displays the summary of a runtime-oracle comparison in a dialog and then refreshes the host
 * activity. Title and message use different tests, so a ready summary that has mismatches still
 * gets the full message but the fallback title.
 */
package com.evdatra.app

import android.app.AlertDialog
import android.view.View

internal class RuntimeOracleResultDialog(
    private val activity: PosOfflineSupportDiagnosticsActivityR617Fix63,
    private val summary: UserPosCanonicalRuntimeOracleRunnerR617Fix68.Summary
) {
    fun show() {
        activity.progress.visibility = View.GONE
        // At most five mismatch codes are listed, and with none the text becomes NONE; for
        // example, codes A through G give "A, B, C, D, E".
        val mismatch = summary.mismatchCodes.take(5).joinToString(", ")
            .ifBlank { "NONE" }
        AlertDialog.Builder(activity)
            .setTitle(
                if (summary.ready && summary.mismatchVersions == 0) {
                    "FIX68 equivalence verified"
                } else {
                    "FIX68 giữ cutover OFF"
                }
            )
            .setMessage(
                if (summary.ready) {
                    "${summary.code}\n" +
                        "Models ${summary.modelVersions} · Exact ${summary.exactVersions} · " +
                        "Mismatch ${summary.mismatchVersions}\n" +
                        "Codes: $mismatch\n" +
                        "Oracle set: ${summary.oracleSetSha256.take(20)}\n" +
                        "Kết quả không được persist; runtime cutover và production dispatch vẫn OFF."
                } else {
                    // A summary that is not ready shows only its code.
                    summary.code
                }
            )
            .setPositiveButton("Đóng", null)
            .show()
        activity.refresh(false)
    }
}
