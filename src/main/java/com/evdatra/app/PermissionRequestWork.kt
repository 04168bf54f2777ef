/*
 * Requests the given permissions with request code 101, first showing an explanatory dialog on the
 * main thread when the platform says any of them warrants a rationale.
 */
package com.evdatra.app

import android.app.AlertDialog
import androidx.core.app.ActivityCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class PermissionRequestWork(
    private val needPerms: List<String>,
    private val activity: MainActivity,
) {
    suspend fun run() {
        // True when the platform reports that at least one permission should be explained before
        // asking.
        val rationale = needPerms.any { p ->
            ActivityCompat.shouldShowRequestPermissionRationale(activity, p)
        }
        if (rationale) {
            withContext(Dispatchers.Main) {
                AlertDialog.Builder(activity)
                    .setTitle("Quyền Bluetooth cần thiết")
                    .setMessage("Ứng dụng cần quyền Bluetooth để kết nối máy in. Vui lòng cho phép.")
                    .setPositiveButton("Cho phép") { _, _ ->
                        ActivityCompat.requestPermissions(activity, needPerms.toTypedArray(), 101)
                    }
                    .setNegativeButton("Hủy") { _, _ ->
                        activity.recycleRenderedReceipt(activity.pendingRenderedPrint)
                        // After recycling the bitmap, clearing the pending receipt, JSON and
                        // timestamp abandons the queued print when the user declines.
                        activity.pendingRenderedPrint = null
                        activity.pendingPrintJson = null
                        activity.pendingPrintTimestamp.set(0)
                    }
                    .show()
            }
        } else {
            // Without a rationale the system prompt is requested directly.
            ActivityCompat.requestPermissions(activity, needPerms.toTypedArray(), 101)
        }
    }

}
