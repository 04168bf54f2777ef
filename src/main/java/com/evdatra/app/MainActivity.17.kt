package com.evdatra.app

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    private var pendingPrintJson: String? = null
    private val pendingPrintTimestamp = AtomicLong(0L)

    private var pendingRenderedPrint: RenderedReceipt? = null

    private suspend fun attemptDirectPayloadPrintAcrossRoutes(
        mergedPayload: JSONObject,
        paper: String,
        paperChars: Int,
        baseConfig: ReceiptFormatter.PrinterConfig
    ): PrintAttemptResult {
        val routes = currentAvailablePrinterRoutes()
        if (routes.isEmpty()) {
            return PrintAttemptResult(false, "Chưa có đường in nào sẵn sàng", getPrinterType())
        }

        var lastResult: PrintAttemptResult? = null
        var successfulRoute: String? = null
        for (route in routes) {
            // Config and chunks are rebuilt for each route because tuning depends on the
            // transport.
            val routeConfig = tuneConfigForTransport(baseConfig, paper, route)
            val chunks = ReceiptFormatter.buildEscPosChunks(mergedPayload, paperChars, routeConfig)
            val result = if (chunks.isEmpty()) {
                PrintAttemptResult(false, "Không có dữ liệu để in", route)
            } else {
                attemptPrintViaRoute(route, chunks, routeConfig)
            }
            lastResult = result
            if (result.success) {
                successfulRoute = route
                break
            }
        }

        val finalResult = lastResult ?: return PrintAttemptResult(false, "In thất bại trên mọi đường in", routes.first())
        // If no route succeeded, return the last route's result unchanged and remember no route.
        val winningRoute = successfulRoute ?: return finalResult

        rememberSuccessfulRoute(winningRoute)
        val successMessage = when {
            // Mention the automatic switch only when the route that worked is not the first one
            // tried. A blank message falls back to the default text.
            routes.size > 1 && winningRoute != routes.first() -> {
                val base = finalResult.message?.takeIf { it.isNotBlank() } ?: "Đã in thành công"
                "$base • App đã tự chuyển sang ${formatTransportLabel(winningRoute)}"
            }
            else -> finalResult.message ?: "Đã in thành công qua ${formatTransportLabel(winningRoute)}"
        }
        return finalResult.copy(message = successMessage)
    }

    private fun recycleBitmaps(bitmaps: List<Bitmap>) {
        bitmaps.forEach { bitmap ->
            try {
                // Already-recycled bitmaps are skipped, and a failure on one bitmap does not stop
                // the others.
                if (!bitmap.isRecycled) bitmap.recycle()
            } catch (_: Exception) {
            }
        }
    }

    private fun recycleRenderedReceipt(rendered: RenderedReceipt?) {
        if (rendered == null) return
        recycleBitmaps(rendered.bitmaps)
    }

    private fun ensurePrinterReadyOrDefer(json: String? = null, rendered: RenderedReceipt? = null): Boolean {
        val mac = getSavedPrinterMac()
        val hasBluetoothSaved = !mac.isNullOrBlank()
        val hasWifiSaved = getSavedWifiPrinterEndpoint() != null
        val hasUsbSaved = getSavedUsbVidPid() != null
        val hasSunmiSaved = getSunmiPrinterManager().isSupportedDevice()
        val route = resolvePrinterTransport(
            getPrinterType(),
            hasBluetoothSaved,
            hasWifiSaved,
            hasUsbSaved,
            hasSunmiSaved
        )
        // With no printer saved on any transport, open the chooser and skip printing.
        if (!hasBluetoothSaved && !hasWifiSaved && !hasUsbSaved && !hasSunmiSaved) {
            Toast.makeText(this, "Chưa cấu hình máy in. Hãy chọn máy in trong phần Tiện ích rồi bấm in lại.", Toast.LENGTH_LONG).show()
            showPrinterChooserDialog()
            return false
        }
        // The USB type was chosen without a fallback but no USB device is saved, so prompt instead
        // of printing.
        if (!route.usedFallback && route.effectiveType == "usb" && !hasUsbSaved) {
            Toast.makeText(this, "Chưa chọn máy in USB. Hãy chọn trong phần Tiện ích → Máy in USB.", Toast.LENGTH_LONG).show()
            showPrinterChooserDialog()
            return false
        }
        if (route.usedFallback) {
            route.reason?.let { Toast.makeText(this, it, Toast.LENGTH_SHORT).show() }
        }
        if (route.effectiveType == "bluetooth" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val missing = mutableListOf<String>()
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) missing.add(Manifest.permission.BLUETOOTH_CONNECT)
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) missing.add(Manifest.permission.BLUETOOTH_SCAN)
            if (missing.isNotEmpty()) {
                // Stash the print job and when it was deferred, so it can resume after the
                // permission request. Returning false tells the caller not to print now.
                pendingPrintJson     = json
                pendingRenderedPrint = rendered
                pendingPrintTimestamp.set(System.currentTimeMillis())
                lifecycleScope.launch { requestBluetoothPermissions(missing) }
                // Drop the deferred print job if it is still pending after two minutes.
                lifecycleScope.launch {
                    // This check runs two minutes after the deferral. The elapsed-time recheck
                    // means a newer deferral, which resets the timestamp, is not dropped by this
                    // older timer. A zero timestamp means nothing is pending.
                    delay(120_000L)
                    val ts = pendingPrintTimestamp.get()
                    if (ts > 0L && System.currentTimeMillis() - ts >= 120_000L) {
                        recycleRenderedReceipt(pendingRenderedPrint)
                        pendingRenderedPrint = null
                        pendingPrintJson = null
                        pendingPrintTimestamp.set(0L)
                    }
                }
                return false
            }
        }
        return true
    }

    private fun decodeJsString(raw: String?): String {
        if (raw == null || raw.isBlank()) return ""
        val trimmed = raw.trim()
        if (trimmed == "null" || trimmed == "undefined") return ""
        // Wrapping the value in brackets lets JSONArray decode a JS-encoded literal, so a quoted,
        // escaped string comes back unescaped. If parsing fails, only the surrounding quotes are
        // stripped.
        return try { JSONArray("[$trimmed]").optString(0, "") } catch (_: Exception) { trimmed.removePrefix("\"").removeSuffix("\"") }
    }

    private fun containsThermalReceiptMarkup(html: String): Boolean {
        if (html.isBlank()) return false
        // Case-insensitive; any single marker is enough.
        val lower = html.lowercase()
        return lower.contains("receiptthermalk58") ||
            lower.contains("receiptthermalk80") ||
            lower.contains("receipt-k58") ||
            lower.contains("receipt-k80") ||
            lower.contains("k58-brand") ||
            lower.contains("k80-brand") ||
            lower.contains("osuthermalqrwrapk58") ||
            lower.contains("osuthermalqrwrapk80")
    }

    private fun isOrderPaidForWebBill(order: JSONObject?): Boolean {
        if (order == null) return false
        // Paid is accepted as a boolean, as 1, as a non-blank paid_at, or as any listed
        // payment_status word.
        if (order.optBoolean("is_paid", false)) return true
        if (order.optInt("is_paid", 0) == 1) return true
        if (order.optString("paid_at", "").trim().isNotEmpty()) return true
        return when (order.optString("payment_status", "").trim().lowercase()) {
            "success", "completed", "done", "paid", "settled" -> true
            else -> false
        }
    }

}
