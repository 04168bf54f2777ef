/*
 * Runs one manual import for the given op through the supervisor, then reports the result in a
 * dialog: the replayed and pending counts on success, or the result code when it fails.
 */
package com.evdatra.app

import android.app.AlertDialog

internal suspend fun runSinglePosOfflineImport(bridge: UserTransactionsBridgeR617Fix22, op: String) {
    val activity = bridge.activity
    val r = UserPosFinalSyncSupervisorR617Fix53.runManualSingle(activity, op)
    // The AlertDialog must be built and shown on the main thread, and the suspending call may
    // resume elsewhere.
    activity.runOnUiThread {
        AlertDialog.Builder(activity).setTitle(if (r.ok) "FIX48 thành công" else "FIX48 không thực hiện")
            .setMessage(if (r.ok) "Đơn đã nhận ACK production · replay ${r.replayed} · còn chờ ${r.pending}." else "Không nhập đơn: ${r.code}")
            .setPositiveButton("Đóng", null).show()
    }
}
