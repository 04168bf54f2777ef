/*
 * Shows a toast for a print attempt, preferring the result's own message over a default success or
 * failure text; failures stay longer.
 */
package com.evdatra.app

import android.widget.Toast

internal class PrintReceiptInternalToast(
    private val mainActivity: MainActivity,
    private val result: MainActivity.PrintAttemptResult,
) {

    fun show() {
        Toast.makeText(
            mainActivity,
            result.message ?: if (result.success) "Đã in thành công" else "In thất bại",
            if (result.success) Toast.LENGTH_SHORT else Toast.LENGTH_LONG
        ).show()
    }
}
