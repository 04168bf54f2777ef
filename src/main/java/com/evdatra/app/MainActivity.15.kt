package com.evdatra.app

import android.graphics.Bitmap
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlin.coroutines.resume
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class MainActivity : ComponentActivity() {

    private fun tuneConfigForTransport(base: ReceiptFormatter.PrinterConfig, paper: String, printerType: String): ReceiptFormatter.PrinterConfig {
        // Matches "k80" in any case with surrounding spaces ignored; every other paper value gets
        // the narrower limits.
        val is80mm = paper.trim().equals("k80", true)
        val isTextMode = base.renderMode.lowercase() == "text"
        val driverProfile = getPrinterSettings(this@MainActivity).driverProfile
        // The paper is passed uppercased here, so the route check sees "K80" even when the saved
        // value is lowercase.
        val preferLegacyForRoute = shouldPreferLegacyGraphicsForRoute(base.copy(paperSize = paper.uppercase()), printerType, driverProfile)

        // Text mode always sets bitmapMaxHeightDots to 0. An unrecognised printerType returns base
        // unchanged, with no clamping.
        return when (printerType) {
            "bluetooth" -> base.copy(
                bitmapMaxHeightDots = if (isTextMode) 0 else if (preferLegacyForRoute) if (is80mm) 168 else 120 else if (is80mm) 112 else 96,
                chunkDelayMs = if (isTextMode) if (is80mm) base.chunkDelayMs.coerceIn(80L, 170L) else base.chunkDelayMs.coerceIn(65L, 150L) else if (preferLegacyForRoute) base.chunkDelayMs.coerceIn(70L, 150L) else base.chunkDelayMs.coerceIn(40L, 120L),
                lumaThreshold = if (preferLegacyForRoute) base.lumaThreshold.coerceIn(170, 190) else base.lumaThreshold,
                forceLegacyGraphics = preferLegacyForRoute || base.forceLegacyGraphics
            )
            "sunmi" -> base.copy(
                bitmapMaxHeightDots = if (isTextMode) 0 else if (is80mm) 192 else 156,
                chunkDelayMs = if (isTextMode) if (is80mm) base.chunkDelayMs.coerceIn(28L, 90L) else base.chunkDelayMs.coerceIn(24L, 80L) else base.chunkDelayMs.coerceIn(12L, 45L),
                forceLegacyGraphics = false
            )
            "usb" -> base.copy(
                bitmapMaxHeightDots = if (isTextMode) 0 else if (is80mm) 176 else 144,
                chunkDelayMs = if (isTextMode) if (is80mm) base.chunkDelayMs.coerceIn(35L, 110L) else base.chunkDelayMs.coerceIn(30L, 95L) else base.chunkDelayMs.coerceIn(15L, 70L),
                forceLegacyGraphics = base.forceLegacyGraphics
            )
            "wifi" -> base.copy(
                bitmapMaxHeightDots = if (isTextMode) 0 else if (is80mm) 176 else 144,
                chunkDelayMs = if (isTextMode) if (is80mm) base.chunkDelayMs.coerceIn(35L, 110L) else base.chunkDelayMs.coerceIn(30L, 95L) else base.chunkDelayMs.coerceIn(15L, 70L),
                forceLegacyGraphics = base.forceLegacyGraphics
            )
            else -> base
        }
    }

    private fun currentAvailablePrinterRoutes(): List<String> {
        val printerType = getPrinterType()
        val attempts = buildPrinterRouteAttempts(
            printerType = printerType,
            hasBluetoothMac = !getSavedPrinterMac().isNullOrBlank(),
            hasWifiEndpoint = getSavedWifiPrinterEndpoint() != null,
            hasUsbVidPid = getSavedUsbVidPid() != null,
            isSunmiDevice = getSunmiPrinterManager().isSupportedDevice()
        )
        val lastSuccessRoute = getLastSuccessfulRoute()
        // Because lastSuccessRoute must be in attempts to get past here, attempts is never empty
        // below and first() cannot throw.
        if (lastSuccessRoute.isNullOrBlank() || lastSuccessRoute !in attempts) return attempts
        // Keep the first route in place, then try the last successful one before the rest
        return mutableListOf<String>().apply {
            // With attempts [a, b, c] and last success c, the result is [a, c, b].
            add(attempts.first())
            if (lastSuccessRoute != attempts.first()) add(lastSuccessRoute)
            // Skips routes already added, so each route appears once.
            for (route in attempts) if (route !in this) add(route)
        }
    }


    private suspend fun printBluetoothAwait(chunks: List<ByteArray>, config: ReceiptFormatter.PrinterConfig): Pair<Boolean, String> {
        // The early failures resume synchronously without connecting. The isActive guard makes a
        // late or repeated callback after cancellation a no-op instead of a second resume.
        return suspendCancellableCoroutine { cont ->
            if (!getPrinterManager().isBluetoothEnabled()) {
                cont.resume(Pair(false, "Bluetooth chưa bật"))
                return@suspendCancellableCoroutine
            }
            val mac = resolvePrinterMac(autoSelectIfMissing = true)
            if (mac.isNullOrBlank()) {
                cont.resume(Pair(false, "Không tìm thấy máy in Bluetooth"))
                return@suspendCancellableCoroutine
            }
            // This launch is a separate job in lifecycleScope, so cancelling the awaiting caller
            // does not stop the connect.
            lifecycleScope.launch {
                getPrinterManager().connectAndPrint(mac, chunks, config, callback = { success: Boolean, message: String ->
                    if (cont.isActive) cont.resume(Pair(success, message))
                })
            }
        }
    }

    private suspend fun printWifiAwait(chunks: List<ByteArray>, config: ReceiptFormatter.PrinterConfig): Pair<Boolean, String> {
        return suspendCancellableCoroutine { cont ->
            val endpoint = getSavedWifiPrinterEndpoint()
            if (endpoint == null) {
                cont.resume(Pair(false, "Chưa cấu hình máy in WiFi"))
                return@suspendCancellableCoroutine
            }
            lifecycleScope.launch {
                getWifiPrinterManager().connectAndPrint(endpoint.host, endpoint.port, chunks, config, { success: Boolean, message: String ->
                    if (cont.isActive) cont.resume(Pair(success, message))
                })
            }
        }
    }

    private suspend fun printSunmiAwait(chunks: List<ByteArray>, config: ReceiptFormatter.PrinterConfig): Pair<Boolean, String> {
        // No precondition check here; the result comes only from the manager's callback.
        return suspendCancellableCoroutine { cont ->
            lifecycleScope.launch {
                getSunmiPrinterManager().connectAndPrint(chunks, config, { success: Boolean, message: String ->
                    if (cont.isActive) cont.resume(Pair(success, message))
                })
            }
        }
    }

    private suspend fun printSunmiBitmapsAwait(bitmaps: List<Bitmap>, config: ReceiptFormatter.PrinterConfig): Pair<Boolean, String> {
        return suspendCancellableCoroutine { cont ->
            lifecycleScope.launch {
                getSunmiPrinterManager().connectAndPrintBitmaps(bitmaps, config, { success: Boolean, message: String ->
                    if (cont.isActive) cont.resume(Pair(success, message))
                })
            }
        }
    }
}
