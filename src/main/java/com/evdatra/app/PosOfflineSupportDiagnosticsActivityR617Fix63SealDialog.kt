/*
 * Adds a seal-result handler to the diagnostics activity: it hides the progress view, shows the
 * result in a dialog (code and first 20 hash characters on success), then calls refresh(false).
 */
package com.evdatra.app

import android.app.AlertDialog
import android.view.View

internal fun PosOfflineSupportDiagnosticsActivityR617Fix63.showSealResult(result:UserPosSupportDiagnosticsCenterR617Fix63.SealResult){
    progress.visibility=View.GONE
    AlertDialog.Builder(this)
        .setTitle(if(result.ok)"Đã tạo snapshot" else "")
        .setMessage(if(result.ok)"${result.code}\nSHA-256: ${result.snapshotSha256.take(20)}" else result.code)
        .setPositiveButton("", null).show(); refresh(false)
}
