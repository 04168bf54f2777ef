/*
 * Drives a built-in receipt printer through a bound IWoyouService AIDL service, either by sending
 * raw byte chunks or by printing bitmaps scaled to the paper width. Both print paths first reject
 * empty input and devices whose build strings lack the marker. They then move to the IO
 * dispatcher, serialize under printMutex and call ensureService, which binds on the main thread
 * and waits on bindDeferred until the ServiceConnection completes it. Each job wraps its commands
 * in enterPrinterBuffer and exitPrinterBuffer with fixed delays, then reports through onResult on
 * the main thread. Any exception clears the cached service, so the next job binds again; release
 * unbinds and resets the shared binding state.
 */
package com.evdatra.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.os.Build
import android.os.IBinder
import android.util.Log
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import woyou.aidlservice.jiuiv5.ICallback
import woyou.aidlservice.jiuiv5.IWoyouService

/**
 * Sunmi printer adapter for built-in / smart terminal printers.
 * Uses Sunmi AIDL service: woyou.aidlservice.jiuiv5.IWoyouService
 */
class SunmiPrinterManager(private val context: Context) {

    companion object {
        private const val TAG = "SunmiPrinterManager"

        /**
         * Package and action together form the explicit intent that ensureService binds to; if
         * either does not match the installed service, bindService returns false and every print
         * reports not connected.
         */
        private const val SERVICE_PACKAGE = "woyou.aidlservice.jiuiv5"
        private const val SERVICE_ACTION = "woyou.aidlservice.jiuiv5.IWoyouService"

        // Sunmi printer native widths in pixels
        private const val SUNMI_WIDTH_K58 = 384   // 58mm
        /**
         * scaleBitmapForSunmi resizes every bitmap to one of these two widths, keeping its aspect
         * ratio.
         */
        private const val SUNMI_WIDTH_K80 = 576   // 80mm

        /**
         * Joins the five Build fields with spaces, with nulls as empty, and lowercases with
         * Locale.ROOT, so the check ignores case and the device locale; a MANUFACTURER of "SUNMI"
         * matches.
         */
        fun isLikelySunmiDevice(): Boolean {
            val marker = listOf(
                Build.BRAND,
                Build.MANUFACTURER,
                Build.MODEL,
                Build.DEVICE,
                Build.PRODUCT
            ).joinToString(" ") { it.orEmpty() }.lowercase(Locale.ROOT)
            return marker.contains("sunmi")
        }
    }

    /**
     * Volatile because conn writes these fields on the main thread while print jobs read them from
     * IO coroutines.
     */
    @Volatile private var service: IWoyouService? = null
    @Volatile private var bound = false
    /**
     * Stays true after any bind call, even a failed one, so the next ensureService unbinds first
     * and conn is never registered twice.
     */
    @Volatile private var bindRequested = false
    /**
     * One pending bind shared by all waiters; conn completes it with the binder or null and then
     * clears it.
     */
    @Volatile internal var bindDeferred: CompletableDeferred<IWoyouService?>? = null
    /**
     * Serializes whole print jobs so the buffered commands of two jobs never interleave on the
     * printer.
     */
    private val printMutex = Mutex()

    // Printer callbacks are not used; results are ignored
    private val callback = object : ICallback.Stub() {
        // The same no-op callback goes to every call, so a reported success only means the
        // commands were sent without an exception.
        override fun onRunResult(isSuccess: Boolean) {}
        override fun onReturnString(result: String?) {}
        override fun onRaiseException(code: Int, msg: String?) {}
        override fun onPrintResult(code: Int, msg: String?) {}
    }

    /**
     * Android delivers these callbacks on the main thread, the same thread ensureService uses to
     * create bindDeferred.
     */
    private val conn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            service = IWoyouService.Stub.asInterface(binder)
            bound = true
            bindDeferred?.complete(service)
            bindDeferred = null
            Log.d(TAG, "Sunmi service connected")
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
            bound = false
            // Completing with null wakes any waiting job at once instead of leaving it to run into
            // the timeout.
            bindDeferred?.complete(null)
            bindDeferred = null
            Log.w(TAG, "Sunmi service disconnected")
        }
    }

    fun isSupportedDevice(): Boolean = isLikelySunmiDevice()

    private suspend fun ensureService(timeoutMs: Long = 3500): IWoyouService? {
        // Fast path off the main thread when a binder is already cached.
        service?.let { return it }
        // Checking and replacing bindDeferred on the main thread keeps it in step with conn, which
        // also runs there.
        return withContext(Dispatchers.Main) {
            service?.let { return@withContext it }
            // A new bind starts only when none is pending; a concurrent caller reuses the existing
            // deferred and awaits the same result.
            if (bindDeferred == null || bindDeferred!!.isCompleted) {
                bindDeferred = CompletableDeferred()
                try {
                    if (bindRequested) {
                        try { context.unbindService(conn) } catch (_: Exception) {}
                        bound = false
                    }
                    val intent = Intent().apply {
                        setPackage(SERVICE_PACKAGE)
                        action = SERVICE_ACTION
                    }
                    val ok = context.bindService(intent, conn, Context.BIND_AUTO_CREATE)
                    bindRequested = true
                    // bindService returning false means no connection callback will come, so
                    // waiters are released with null right away.
                    if (!ok) bindDeferred?.complete(null)
                } catch (e: Exception) {
                    Log.e(TAG, "bindService error", e)
                    bindDeferred?.complete(null)
                }
            }
            // Waits up to timeoutMs, 3500 ms by default; on timeout this returns null but leaves
            // bindDeferred pending, so a later call waits on the same bind.
            withTimeoutOrNull(timeoutMs) { bindDeferred!!.await() }
        }
    }

    // ── RAW byte path ─────────
    suspend fun connectAndPrint(
        chunks: List<ByteArray>,
        config: ReceiptFormatter.PrinterConfig,
        onResult: (Boolean, String) -> Unit
    ) {
        // Input and device checks run before the mutex, so a rejected job never waits behind
        // another.
        if (chunks.isEmpty()) {
            withContext(Dispatchers.Main) {
                onResult(false, "Không có dữ liệu để in")
            }
            return
        }
        if (!isSupportedDevice()) {
            withContext(Dispatchers.Main) {
                onResult(false, "Chỉ hỗ trợ máy in Sunmi khi dùng adapter trực tiếp")
            }
            return
        }
        withContext(Dispatchers.IO) {
            printMutex.withLock {
                try {
                    val svc = ensureService()
                    if (svc == null) {
                        withContext(Dispatchers.Main) {
                            onResult(false, "Printer not connected")
                        }
                        return@withLock
                    }

                    // Initialize buffer mode
                    try { svc.printerInit(callback) } catch (_: Exception) {}
                    delay(50)
                    try { svc.enterPrinterBuffer(true) } catch (_: Exception) {}
                    delay(15)

                    // Send each chunk, pausing between chunks
                    for (chunk in chunks) {
                        // Unlike the init and buffer calls, a failed send is not caught here, so
                        // it aborts the remaining chunks and reaches the outer catch.
                        svc.sendRAWData(chunk, callback)
                        // Uses chunkDelayMs when positive, otherwise 45 ms for "text" render mode
                        // in any case, else 20 ms; with chunkDelayMs 0 and renderMode "TEXT", each
                        // chunk, the last included, is followed by 45 ms.
                        val pause = config.chunkDelayMs.takeIf { it > 0 }
                            ?: if (config.renderMode.lowercase(Locale.ROOT) == "text") 45L else 20L
                        if (pause > 0) delay(pause)
                    }

                    // Commit buffer, then wait for the printer
                    try { svc.exitPrinterBuffer(true) } catch (_: Exception) {}
                    // Gives the printer time to process the committed buffer before success is
                    // reported: 240 ms in text mode, 140 ms otherwise.
                    delay(if (config.renderMode.lowercase(Locale.ROOT) == "text") 240L else 140L)

                    // Used only in the success message; a failing call falls back to Build.MODEL,
                    // or "Sunmi" if that is null.
                    val modalName = try {
                        svc.printerModal
                    } catch (_: Exception) { Build.MODEL ?: "Sunmi" }

                    withContext(Dispatchers.Main) {
                        onResult(true, "Đã gửi lệnh in tới $modalName")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "connectAndPrint error", e)
                    // Dropping the binder makes the next job go through ensureService and bind
                    // again.
                    service = null
                    withContext(Dispatchers.Main) {
                        onResult(false, "Lỗi in Sunmi: ${e.message}")
                    }
                }
            }
        }
    }

    /**
     * Any paper value other than K80, ignoring case, maps to the 58 mm width, empty values
     * included.
     */
    private fun targetWidthFor(config: ReceiptFormatter.PrinterConfig): Int =
        if (config.paper.equals("K80", ignoreCase = true)) SUNMI_WIDTH_K80 else SUNMI_WIDTH_K58

    /**
     * Resolve Sunmi native printable width in pixels.
     * Priority: config.paper (K58/K80) -> service.printerModal hint.
     */
    private fun resolveSunmiPaperWidth(
        service: IWoyouService?,
        config: ReceiptFormatter.PrinterConfig
    ): Int {
        val fromConfig = targetWidthFor(config)
        // A null service or a throwing call yields an empty hint, which matches neither "58" nor
        // "80".
        val modalHint = try {
            service?.printerModal?.lowercase(Locale.ROOT).orEmpty()
        } catch (_: Exception) { "" }

        // config takes priority over heuristic
        return when {
            fromConfig == SUNMI_WIDTH_K58 -> SUNMI_WIDTH_K58
            fromConfig == SUNMI_WIDTH_K80 -> SUNMI_WIDTH_K80
            modalHint.contains("58") -> SUNMI_WIDTH_K58
            modalHint.contains("80") -> SUNMI_WIDTH_K80
            else -> fromConfig
        }
    }

    private fun scaleBitmapForSunmi(src: Bitmap, targetWidth: Int): Bitmap {
        // Zero-sized bitmaps are passed through unchanged, which also avoids dividing by a zero
        // width.
        if (src.width <= 0 || src.height <= 0) return src
        if (src.width == targetWidth) return src
        // Height keeps the aspect ratio with truncation: 576x1000 scaled to 384 gives 666; 1000x1
        // gives 0.384, raised to 1 row.
        val targetHeight = (src.height.toFloat() * targetWidth / src.width).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(src, targetWidth, targetHeight, true)
    }

    /**
     * Print prepared bitmaps directly via Sunmi AIDL.
     */
    suspend fun connectAndPrintBitmaps(
        bitmaps: List<Bitmap>,
        config: ReceiptFormatter.PrinterConfig,
        onResult: (Boolean, String) -> Unit
    ) {
        if (bitmaps.isEmpty()) {
            withContext(Dispatchers.Main) { onResult(false, "Không có bitmap để in") }
            return
        }
        if (!isSupportedDevice()) {
            withContext(Dispatchers.Main) {
                onResult(false, "Chỉ hỗ trợ máy in Sunmi khi dùng adapter trực tiếp")
            }
            return
        }
        withContext(Dispatchers.IO) {
            printMutex.withLock {
                try {
                    val svc = ensureService()
                    if (svc == null) {
                        withContext(Dispatchers.Main) {
                            onResult(false, "Printer not connected")
                        }
                        return@withLock
                    }

                    // Resolved once per job, so every bitmap in the job gets the same width.
                    val targetWidth = resolveSunmiPaperWidth(svc, config)

                    // Holds only copies made by scaling; the caller's bitmaps are never recycled
                    // here.
                    val recycleQueue = mutableListOf<Bitmap>()
                    try {
                        // Initialize buffer mode
                        try { svc.printerInit(callback) } catch (_: Exception) {}
                        delay(50)
                        try { svc.enterPrinterBuffer(true) } catch (_: Exception) {}
                        delay(20)

                        // Print each prepared bitmap
                        bitmaps.forEachIndexed { idx, bmpRaw ->
                            val bmp = scaleBitmapForSunmi(bmpRaw, targetWidth)
                            // Identity comparison: scaleBitmapForSunmi returns the source itself
                            // when no scaling was needed.
                            if (bmp !== bmpRaw) recycleQueue += bmp

                            // Center the bitmap (1 = center)
                            try {
                                svc.setAlignment(1, callback)
                            } catch (_: Exception) {
                                // ignore
                            }

                            // If the fallback printBitmapCustom also throws, the exception is not
                            // caught here and ends the whole job in the outer catch.
                            try {
                                // printBitmap(Bitmap, ICallback) - preferred
                                svc.printBitmap(bmp, callback)
                            } catch (_: Exception) {
                                // Fallback when printBitmap fails
                                svc.printBitmapCustom(bmp, 0, callback)
                            }

                            // Small gap between labels
                            if (idx < bitmaps.lastIndex) {
                                // One blank line goes between bitmaps but none after the last,
                                // where tail feed and cut take over.
                                try { svc.lineWrap(1, callback) } catch (_: Exception) {}
                            }

                            // Pause between labels
                            delay(if (config.paper.equals("K80", true)) 80L else 60L)
                        }

                        // Feed before cut
                        if (config.tailFeedLines > 0) {
                            // Clamped to at most 10 lines, however large tailFeedLines is.
                            try { svc.lineWrap(config.tailFeedLines.coerceIn(0, 10), callback) } catch (_: Exception) {}
                        }

                        if (config.cutPaper) {
                            try {
                                // Integer division: cutAdvanceMm 30 gives 3 newline bytes,
                                // anything under 8 gives none, and values over 100 are clamped to
                                // 100, giving 12.
                                val cutFeedLines = (config.cutAdvanceMm.coerceIn(0, 100) / 8)
                                val feedCmd = ByteArrayOutputStream()
                                repeat(cutFeedLines) { feedCmd.write(0x0A) }
                                // The cut bytes follow the feed newlines in one raw send inside
                                // the buffer, so they commit together with the labels.
                                val cutPayload = byteArrayOf(0x1D, 0x56, 0x00)
                                feedCmd.write(cutPayload)
                                svc.sendRAWData(feedCmd.toByteArray(), callback)
                            } catch (_: Exception) {
                                // ignore cut error
                            }
                        }

                        // Commit buffer, then wait for the printer
                        try { svc.exitPrinterBuffer(true) } catch (_: Exception) {}
                        // Waits for the committed job before reporting: 280 ms for K80, 220 ms
                        // otherwise.
                        delay(if (config.paper.equals("K80", true)) 280L else 220L)

                        val modalName = try {
                            svc.printerModal
                        } catch (_: Exception) { Build.MODEL ?: "Sunmi" }

                        withContext(Dispatchers.Main) {
                            onResult(true, "Đã gửi lệnh in tới $modalName")
                        }
                    } finally {
                        // Recycle scaled copies
                        recycleQueue.forEach {
                            // Runs on success and on failure alike, after the commit delay, so
                            // scaled copies are freed only once the service has been handed the
                            // job.
                            try { if (!it.isRecycled) it.recycle() } catch (_: Exception) {}
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "connectAndPrintBitmaps error", e)
                    // As in the raw path, clearing the binder forces a fresh bind on the next job.
                    service = null
                    withContext(Dispatchers.Main) {
                        onResult(false, "Lỗi in Sunmi: ${e.message}")
                    }
                }
            }
        }
    }

    fun release() {
        // It only unbinds after a bind has been requested. bindDeferred is cleared here without
        // being completed.
        if (!bound && !bindRequested) return
        // Unbind errors are swallowed so the fields below are reset in any case.
        try { context.unbindService(conn) } catch (_: Exception) {}
        service = null
        bound = false
        bindRequested = false
        bindDeferred = null
    }
}
