/*
 * Sends already-prepared byte chunks to a Bluetooth printer over an RFCOMM socket and reports the
 * outcome through a callback run on the main dispatcher. The config overload turns paper and
 * render mode into packet size and pacing delays, then delegates to the parameterised overload.
 * That overload checks input, adapter, permission and radio state, then, under a mutex, opens a
 * socket by trying three creation strategies in turn through tryConnect. Bytes are written in
 * paced packets and followed by a tail delay, and the socket is closed on every exit from the
 * locked block.
 */
package com.evdatra.app

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.IOException
import java.lang.reflect.Method
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class BluetoothPrinterManager(private val context: Context) {

    companion object {
        private const val TAG = "BTPrinterManager"
        /**
         * Service UUID passed to the secure and insecure socket factories; the fallback path uses
         * a channel number instead.
         */
        private val PRINTER_UUID: UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }

    /**
     * Captured once at construction; null means the device has no Bluetooth adapter, which
     * isBluetoothAvailable reports and the print path rejects.
     */
    private val adapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    /**
     * Serializes print jobs on this instance, so a second call waits until the first job's socket
     * has been closed before it connects.
     */
    private val printMutex = Mutex()

    val isBluetoothAvailable: Boolean get() = adapter != null

    /**
     * Returns false when the connect permission is missing or reading the adapter state throws, so
     * callers get a plain boolean instead of an exception.
     */
    fun isBluetoothEnabled(): Boolean =
        try {
            if (!hasBtConnectPermission()) false else (adapter?.isEnabled == true)
        } catch (_: Exception) { false }

    /**
     * Before Android 12 (API 31) this permission is not requested at runtime, so the check passes
     * unconditionally there.
     */
    private fun hasBtConnectPermission(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        else true

    /**
     * Same version gate for the scan permission, which is used here only to cancel an ongoing
     * discovery.
     */
    private fun hasBtScanPermission(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
        else true

    // Config-based invocation: packet sizes/delays chosen per render mode and paper
    suspend fun connectAndPrint(
        macAddress: String,
        chunks: List<ByteArray>,
        config: ReceiptFormatter.PrinterConfig,
        connectTimeoutMs: Long = 10_000,
        callback: (success: Boolean, message: String) -> Unit
    ) {
        // A zero or negative chunk delay from the config becomes 80 ms, the default of the other
        // overload.
        val chunkDelayMs = if (config.chunkDelayMs > 0L) config.chunkDelayMs else 80L
        val mode = config.renderMode.lowercase()
        val is80mm = config.paper.equals("K80", ignoreCase = true)
        // Example: renderMode "TEXT" with paper "k80" gives 384-byte packets, 12 ms between
        // packets and a requested 420 ms tail. Any other mode gives 2048-byte packets with no
        // packet delay and no extra tail.
        val packetSizeBytes = if (mode == "text") 384 else 2048
        val packetDelayMs = if (mode == "text") {
            if (is80mm) 12L else 9L
        } else 0L
        val extraTailDelayMs = if (mode == "text") {
            if (is80mm) 420L else 260L // longer tail delay for 80mm text mode
        } else 0L
        connectAndPrint(macAddress, chunks, chunkDelayMs, connectTimeoutMs, packetSizeBytes, packetDelayMs, mode, extraTailDelayMs, callback)
    }

    // suspend: mở kết nối, gửi các chunk kế tiếp, đóng kết nối.
    suspend fun connectAndPrint(
        macAddress: String,
        chunks: List<ByteArray>,
        chunkDelayMs: Long = 80L,
        connectTimeoutMs: Long = 10_000,
    packetSizeBytes: Int = 2048,
    packetDelayMs: Long = 0L,
    modeLabel: String = "bitmap",
    extraTailDelayMs: Long = 0L,
        onResult: (success: Boolean, message: String) -> Unit
    ) {
        // Each precondition failure is reported on the main dispatcher and returns before the lock
        // is taken, so no socket is opened.
        if (chunks.isEmpty()) {
            withContext(Dispatchers.Main) {
                onResult(false, "Không có dữ liệu để in")
            }
            return
        }
        // The property is copied into a non-null local so later calls need no null checks; a
        // missing adapter ends the call here.
        val adapter = this@BluetoothPrinterManager.adapter ?: run {
            withContext(Dispatchers.Main) {
                onResult(false, "Thiết bị không hỗ trợ Bluetooth")
            }
            return
        }
        if (!hasBtConnectPermission()) {
            withContext(Dispatchers.Main) {
                onResult(false, "Thiếu quyền BLUETOOTH_CONNECT. Vào Cài đặt cho phép Thiết bị gần đây.")
            }
            return
        }
        if (!adapter.isEnabled) {
            withContext(Dispatchers.Main) {
                onResult(false, "Bluetooth đang tắt. Hãy bật Bluetooth.")
            }
            return
        }

        // The blocking connect and writes run on the IO dispatcher; holding printMutex around them
        // keeps two jobs from sharing the printer at once.
        withContext(Dispatchers.IO) {
            printMutex.withLock {
                var socket: BluetoothSocket? = null
                var device: BluetoothDevice? = null
                try {
                    // An invalid MAC string makes getRemoteDevice throw IllegalArgumentException;
                    // return@withLock leaves the locked block, and the outer finally finds no
                    // socket to close.
                    device = try {
                        adapter.getRemoteDevice(macAddress)
                    } catch (_: IllegalArgumentException) {
                        withContext(Dispatchers.Main) {
                            onResult(false, "Không tìm thấy thiết bị Bluetooth. Kiểm tra lại cài đặt máy in.")
                        }
                        return@withLock
                    }
                    // An active discovery is stopped before connecting because it competes with
                    // the connection. This needs scan permission, and any failure here is ignored
                    // so it cannot stop the print.
                    try { if (hasBtScanPermission() && adapter.isDiscovering) adapter.cancelDiscovery() } catch (_: SecurityException) { } catch (_: Exception) { }

                    // 2. Kết nối: thử Secure -> Insecure -> Fallback
                    socket = tryConnect(device, "secure", connectTimeoutMs)
                    // Each attempt runs only when the previous one returned null, and tryConnect
                    // closes its own failed socket, so at most one open socket reaches this point.
                    if (socket == null) socket = tryConnect(device, "insecure", connectTimeoutMs)
                    if (socket == null) socket = tryConnect(device, "fallback", connectTimeoutMs)

                    val connected = socket?.isConnected == true
                    if (!connected || socket == null) {
                        withContext(Dispatchers.Main) {
                            onResult(false, "Không kết nối được tới máy in. Mở Bluetooth, ghép đôi, bật máy in và thử lại.")
                        }
                        return@withLock
                    }

                    Log.d(TAG, "Đã kết nối tới ${device.name ?: device.address} ($macAddress)")
                    val outputStream = socket.outputStream

                    try {
                        // 3. Gửi từng chunk với pacing (chia nhỏ payload + delay giữa các phần)
                        for ((index, chunk) in chunks.withIndex()) {
                            // Paced raw write
                            var offset = 0
                            // Packets are sized per chunk. Example: a 12,000-byte chunk with
                            // 2048-byte packets goes out as 1024-byte packets with at least 6 ms
                            // between them, eleven full ones and one of 736 bytes. A 5,000-byte
                            // chunk goes out in 2048-byte packets, and for chunks up to 10,000
                            // bytes a packet size below 256 is raised to 256.
                            val maxPacket = if (chunk.size > 10_000) minOf(packetSizeBytes, 1024) else max(256, packetSizeBytes)
                            val pktDelay = if (chunk.size > 10_000) max(packetDelayMs, 6L) else packetDelayMs
                            while (offset < chunk.size) {
                                val end = min(offset + maxPacket, chunk.size)
                                outputStream.write(chunk, offset, end - offset)
                                outputStream.flush()
                                offset = end
                                // Thread.sleep blocks the IO thread between packets rather than
                                // suspending; an interrupt during the sleep is swallowed and
                                // writing continues.
                                if (pktDelay > 0) try { Thread.sleep(pktDelay) } catch (_: Exception) {}
                            }
                            // Pacing between chunks uses a suspending delay, unlike the blocking
                            // sleep between packets.
                            if (chunkDelayMs > 0) {
                                delay(chunkDelayMs)
                            }
                            if (modeLabel == "text") {
                                // Example: text mode with 384-byte packets waits another 8 ms
                                // after each chunk on top of chunkDelayMs; packets above 512 bytes
                                // give 4 ms.
                                val after = if (packetSizeBytes <= 512) 8L else 4L
                                delay(after)
                            }
                            Log.v(TAG, "Sent chunk ${index + 1}/${chunks.size} (${chunk.size} bytes)")
                        }
                        // Tail delay: longer in text mode, shorter otherwise
                        val tail = if (modeLabel == "text") max(300L, extraTailDelayMs) else 200L
                        // In text mode the tail wait is at least 300 ms, so the 260 ms given for
                        // non-K80 paper becomes 300 while K80's 420 stays; other modes wait 200
                        // ms. Success is reported after this wait, before the socket is closed.
                        delay(tail)
                        withContext(Dispatchers.Main) {
                            onResult(true, "Đã gửi lệnh in tới máy in")
                        }
                    } finally {
                        // A final flush is attempted whether or not writing failed; its errors are
                        // dropped so an earlier exception still reaches the catch blocks below.
                        try { outputStream.flush() } catch (_: Exception) { }
                    }
                } catch (e: SecurityException) {
                    // Each failure type gets one log entry and its own callback message; the IO
                    // message includes the exception text, or a placeholder when it has none.
                    Log.e(TAG, "Permission error", e)
                    withContext(Dispatchers.Main) {
                        onResult(false, "Thiếu quyền Bluetooth. Vào Cài đặt cho phép Thiết bị gần đây và thử lại.")
                    }
                } catch (e: IOException) {
                    Log.e(TAG, "IO error", e)
                    withContext(Dispatchers.Main) {
                        onResult(false, "Đã xảy ra lỗi khi kết nối/gửi dữ liệu tới máy in (${e.message ?: "không rõ"}). Kiểm tra đường truyền và giấy trong máy in.")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Unknown error", e)
                    withContext(Dispatchers.Main) {
                        onResult(false, "Đã xảy ra lỗi ngoài dự kiến (${e.javaClass.simpleName}). Hãy thử lại hoặc kết nối lại máy in.")
                    }
                } finally {
                    // Runs on every exit from the locked block, including the early returns, so a
                    // connected socket is not left open.
                    socket?.let {
                        try { it.close() } catch (e: Exception) { Log.w(TAG, "Lỗi khi đóng socket", e) }
                    }
                }
            }
        }
    }

    /**
     * Creates a socket for the given strategy and blocks in connect(). It returns the connected
     * socket, or null when creation fails, the mode is unknown or connect throws, closing any
     * half-made socket. Elapsed time beyond connectTimeoutMs only produces a warning log after
     * connect returns.
     */
    private fun tryConnect(device: BluetoothDevice, mode: String, connectTimeoutMs: Long): BluetoothSocket? {
        var socket: BluetoothSocket? = null
        try {
            // Tạo socket theo chế độ
            socket = when (mode) {
                "secure" -> try {
                    device.createRfcommSocketToServiceRecord(PRINTER_UUID)
                } catch (e: Exception) {
                    Log.w(TAG, "createRfcommSocketToServiceRecord failed: ${e.message}")
                    null
                }
                "insecure" -> createInsecureSocket(device)
                "fallback" -> createRfcommSocketFallback(device)
                else -> null
            }

            if (socket == null) {
                return null
            }

            // Thử kết nối đồng thời ghi log thời gian để debug
            val t0 = System.currentTimeMillis()
            socket.connect()
            val elapsed = System.currentTimeMillis() - t0
            if (elapsed > connectTimeoutMs) {
                Log.w(TAG, "Kết nối ($mode) mất $elapsed ms (> $connectTimeoutMs ms, có thể máy in chậm)")
            }

            return socket
        } catch (e: IOException) {
            Log.w(TAG, "connect($mode) failed: ${e.message}")
            try { socket?.close() } catch (_: Exception) {}
        } catch (e: Exception) {
            Log.w(TAG, "connect($mode) failed: ${e.message}")
            try { socket?.close() } catch (_: Exception) {}
        }
        return null
    }

    /**
     * Looks up the insecure factory by name at runtime and invokes it with PRINTER_UUID; any
     * reflection failure, or a result that is not a BluetoothSocket, yields null.
     */
    private fun createInsecureSocket(device: BluetoothDevice): BluetoothSocket? = try {
        val method: Method = device.javaClass.getMethod(
            "createInsecureRfcommSocketToServiceRecord", UUID::class.java
        )
        method.invoke(device, PRINTER_UUID) as? BluetoothSocket
    } catch (e: Exception) {
        Log.w(TAG, "createInsecureRfcommSocketToServiceRecord failed: ${e.message}")
        null
    }

    /**
     * Calls createRfcommSocket by reflection on channel 1, addressing a channel directly instead
     * of a UUID; any failure yields null.
     */
    private fun createRfcommSocketFallback(device: BluetoothDevice): BluetoothSocket? = try {
        val m = device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
        m.invoke(device, 1) as? BluetoothSocket
    } catch (e: Exception) {
        Log.w(TAG, "Reflection fallback failed: ${e.message}")
        null
    }


}
