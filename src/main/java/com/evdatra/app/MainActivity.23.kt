package com.evdatra.app

import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    // ====================================================================
    // PRINT PIPELINE
    // ====================================================================

    /** Sends the rendered receipt to the printer and reports the result in a toast */
    private suspend fun doPrintPreparedReceipt(rendered: RenderedReceipt) {
        val attempt = attemptBitmapPrintAcrossRoutes(rendered)
        withContext(Dispatchers.Main) {
            Toast.makeText(
                this@MainActivity,
                attempt.message ?: if (attempt.success) "Đã in thành công" else "In thất bại",
                if (attempt.success) Toast.LENGTH_SHORT else Toast.LENGTH_LONG
            ).show()
        }
    }

    // Prints the rendered bitmaps when there is no direct-print payload; otherwise prints the JSON on the IO dispatcher.
    internal suspend fun doPrintReceiptInternal(json: String) {
        val rendered = prepareRenderedReceiptFromJson(json, forPreview = false)
        // A receipt that renders and has no direct-print payload prints as bitmaps. A failed
        // render or a present payload falls back to printing the raw JSON on the IO dispatcher.
        if (rendered != null && rendered.directPrintPayloadJson.isNullOrBlank()) {
            doPrintPreparedReceipt(rendered)
            return
        }
        withContext(Dispatchers.IO) {
            printJsonReceipt(json)
        }
    }

    internal suspend fun doPrintRenderedReceipt(rendered: RenderedReceipt) {
        try {
            val directPrintPayload = rendered.directPrintPayloadJson
            // Bitmaps win over a direct-print payload. With neither, the prepared path still runs
            // so the user gets a result toast.
            if (rendered.bitmaps.isNotEmpty()) {
                doPrintPreparedReceipt(rendered)
            } else if (!directPrintPayload.isNullOrBlank()) {
                doPrintReceiptInternal(directPrintPayload)
            } else {
                doPrintPreparedReceipt(rendered)
            }
        } catch (e: Exception) {
            Log.e("PrintReceipt", "Rendered print error", e)
            withContext(Dispatchers.Main) {
                Toast.makeText(this@MainActivity, "Lỗi in hóa đơn: ${e.message}", Toast.LENGTH_LONG).show()
            }
        } finally {
            // Runs on every path, including exceptions, so the caller must not touch the rendered
            // bitmaps afterwards.
            recycleRenderedReceipt(rendered)
        }
    }

    fun handlePrintReceiptFromJs(json: String) {
        if (!ensurePrinterReadyOrDefer(json)) return
        val fingerprint = buildPrintJobFingerprint(json)
        // Only a suppressed duplicate shows a toast; other rejections return silently before any
        // coroutine is launched.
        val acceptance = PrintJobCoordinator.previewDuplicateWindow(fingerprint)
        if (!acceptance.accepted) {
            if (acceptance.duplicateSuppressed) {
                Toast.makeText(this, "App đã bỏ qua lệnh in trùng quá gần nhau", Toast.LENGTH_SHORT).show()
            }
            return
        }
        lifecycleScope.launch {
            handlePrintReceiptJob(fingerprint, json)
        }
    }
}
