/*
 * Reports an advanced-model parity result in a modal dialog, then asks the host activity to
 * reload. Each show call hides the progress view, builds the dialog from the result fields and
 * triggers refresh, in that order.
 */
package com.evdatra.app

import android.app.AlertDialog
import android.view.View

internal class AdvancedModelResultDialog(
    private val activity: PosOfflineSupportDiagnosticsActivityR617Fix63,
    private val result: UserPosAdvancedModelParityR617Fix67.Result
) {
    fun show() {
        activity.progress.visibility = View.GONE
        AlertDialog.Builder(activity)
            .setTitle(
                if (result.ok) {
                    "FIX67 parity verified"
                } else {
                    "FIX67 dừng an toàn"
                }
            )
            .setMessage(
                if (result.ok) {
                    "${result.code}\n" +
                        "Shadow ${result.sourceShadowVersions} · Insert ${result.insertedModels} · " +
                        "Exact replay ${result.exactReplays} · Readback ${result.verifiedReadbacks}\n" +
                        "Feature set: ${result.featureSetSha256.take(20)}\n" +
                        "Runtime authority, cutover và production dispatch vẫn OFF."
                } else {
                    // On failure only the code appears, and the counts and feature-set hash are
                    // left out.
                    result.code
                }
            )
            .setPositiveButton("Đóng", null)
            .show()
        activity.refresh(false)
    }
}
