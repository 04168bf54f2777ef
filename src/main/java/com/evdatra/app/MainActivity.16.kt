package com.evdatra.app

import android.hardware.usb.UsbManager
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    private var pendingUsbPrint: Pair<List<ByteArray>, ReceiptFormatter.PrinterConfig>? = null
    /**
     * Every early exit resumes with a failure message instead of throwing, which lets the route
     * loop move on to the next printer.
     */
    private suspend fun printUsbAwait(chunks: List<ByteArray>, config: ReceiptFormatter.PrinterConfig): Pair<Boolean, String> =
        suspendCancellableCoroutine { cont ->
            val vidPid = getSavedUsbVidPid()
            if (vidPid == null) { cont.resume(false to "Chưa chọn máy in USB"); return@suspendCancellableCoroutine }
            val usbManager = getSystemService(USB_SERVICE) as? UsbManager
            if (usbManager == null) { cont.resume(false to "Thiết bị không hỗ trợ USB"); return@suspendCancellableCoroutine }
            val device = usbManager.deviceList.values.firstOrNull { it.vendorId == vidPid.first && it.productId == vidPid.second }
            if (device == null) { cont.resume(false to "Không tìm thấy máy in USB"); return@suspendCancellableCoroutine }
            if (!usbManager.hasPermission(device)) {
                // Permission is asked for asynchronously, so this call reports failure at once and
                // leaves the job in pendingUsbPrint rather than waiting for the user's answer.
                pendingUsbPrint = chunks to config
                UsbPrinterManager.requestPermissionIfNeeded(this, "com.evdatra.app.USB_PERMISSION", device)
                cont.resume(false to "Chưa có quyền USB")
                return@suspendCancellableCoroutine
            }
            // The continuation resumes only when connectAndPrint calls back, so the caller stays
            // suspended until that callback runs.
            lifecycleScope.launch {
                getUsbPrinterManager().connectAndPrint(device, chunks, config) { ok, msg ->
                    cont.resume(ok to msg)
                }
            }
        }

    private suspend fun attemptPrintViaRoute(
        route: String,
        chunks: List<ByteArray>,
        config: ReceiptFormatter.PrinterConfig
    ): PrintAttemptResult {
        // Matching is case-insensitive, and any unrecognised route is sent over Bluetooth.
        val (success, message) = when (route.lowercase()) {
            "wifi"      -> printWifiAwait(chunks, config)
            "usb"       -> printUsbAwait(chunks, config)
            "sunmi"     -> printSunmiAwait(chunks, config)
            else        -> printBluetoothAwait(chunks, config)
        }
        return PrintAttemptResult(success = success, message = message, transport = route)
    }

    private suspend fun attemptBitmapPrintAcrossRoutes(rendered: RenderedReceipt): PrintAttemptResult {
        val routes = currentAvailablePrinterRoutes()
        if (routes.isEmpty()) {
            return PrintAttemptResult(false, "Chưa có đường in nào sẵn sàng", getPrinterType())
        }

        // Try each available route in order until one prints successfully.
        var lastResult = PrintAttemptResult(false, "In thất bại trên mọi đường in", routes.first())
        for (route in routes) {
            val basePaper = rendered.paper.uppercase()
            val baseConfig = rendered.config.copy(paper = basePaper)
            // The config carries the uppercased paper, but tuning receives the paper exactly as
            // rendered.
            val config = tuneConfigForTransport(baseConfig, rendered.paper, route)
            // Sunmi with rendered bitmaps prints them directly; every other case converts the
            // bitmaps to byte chunks on the IO dispatcher.
            val result = if (route == "sunmi" && rendered.bitmaps.isNotEmpty()) {
                val (success, message) = printSunmiBitmapsAwait(rendered.bitmaps, config)
                PrintAttemptResult(success = success, message = message, transport = route)
            } else {
                val chunks = withContext(Dispatchers.IO) {
                    bitmapChunks(rendered, config)
                }
                attemptPrintViaRoute(route, chunks, config)
            }
            lastResult = result
            if (result.success) {
                rememberSuccessfulRoute(route)
                // The fallback note is added only when a later route succeeded after an earlier
                // one failed.
                val finalMessage = if (routes.size > 1 && route != routes.first()) {
                    val base = result.message?.takeIf { it.isNotBlank() } ?: "Đã in thành công"
                    "$base • App đã tự chuyển sang ${formatTransportLabel(route)}"
                } else {
                    result.message ?: "Đã in thành công qua ${formatTransportLabel(route)}"
                }
                return result.copy(message = finalMessage)
            }
        }
        // If every route fails, the last route's result is returned, not the generic message
        // above.
        return lastResult
    }

}
