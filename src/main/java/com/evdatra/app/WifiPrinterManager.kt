/*
 * Sends prepared receipt byte chunks to a network printer over a raw TCP socket and reports the
 * outcome through a callback that always runs on the Main dispatcher. The host and port are first
 * normalised by parseWifiPrinterEndpoint. The configured port is tried first, then DEFAULT_PORT if
 * it differs. The first successful send ends the method; otherwise the last exception's message is
 * reported.
 */
package com.evdatra.app

import android.content.Context
import android.util.Log
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * In qua WiFi: gửi dữ liệu in qua TCP socket IP:port (mặc định 9100).
 * Nếu cổng đã cấu hình lỗi thì thử lại với cổng 9100.
 */
class WifiPrinterManager(private val context: Context) {

    companion object {
        private const val TAG = "WifiPrinterManager"
        /**
         * Passed to parseWifiPrinterEndpoint as its default, and used when parsing yields no
         * endpoint.
         */
        const val DEFAULT_PORT = 9100
    }

    /** Kết nối IP:port và gửi lệnh in */
    suspend fun connectAndPrint(
        host: String,
        port: Int = DEFAULT_PORT,
        chunks: List<ByteArray>,
        config: ReceiptFormatter.PrinterConfig,
        onResult: (success: Boolean, message: String) -> Unit
    ) {
        // Empty input fails before any parsing or network work.
        if (chunks.isEmpty()) {
            withContext(Dispatchers.Main) { onResult(false, "Dữ liệu in trống") }
            return
        }
        val endpoint = parseWifiPrinterEndpoint(host, port, DEFAULT_PORT)
        val cleanHost = endpoint?.host.orEmpty()
        // A null endpoint leaves cleanHost empty, so the check below rejects it.
        val cleanPort = endpoint?.port ?: DEFAULT_PORT
        if (cleanHost.isEmpty()) {
            withContext(Dispatchers.Main) { onResult(false, "Chưa cấu hình máy in WiFi") }
            return
        }
        withContext(Dispatchers.IO) {
            // For example, port 9101 gives [9101, 9100], while port 9100 gives just [9100].
            val candidatePorts = buildList {
                add(cleanPort)
                if (cleanPort != DEFAULT_PORT) add(DEFAULT_PORT)
            }.distinct()
            var lastError: Exception? = null
            candidatePorts.forEachIndexed { attemptIndex, candidatePort ->
                try {
                    Socket().use { socket ->
                        socket.tcpNoDelay = true
                        socket.keepAlive = true
                        // Raises the buffer to at least 32 KiB but never shrinks a larger default.
                        socket.sendBufferSize = maxOf(socket.sendBufferSize, 32 * 1024)
                        socket.soTimeout = 10_000
                        // The fallback attempt gets 7 s instead of 5 s to connect.
                        val connectTimeoutMs = when (attemptIndex) {
                            0 -> 5_000
                            else -> 7_000
                        }
                        socket.connect(InetSocketAddress(cleanHost, candidatePort), connectTimeoutMs)
                        val out = socket.getOutputStream()
                        ReceiptFormatter.sendChunksWithDelay(out, chunks, config)
                        // Errors here are swallowed so that fully written data is still reported
                        // as sent.
                        try {
                            socket.shutdownOutput()
                        } catch (_: Exception) {
                        }
                    }
                    withContext(Dispatchers.Main) {
                        val message = when (candidatePort) {
                            cleanPort -> "Đã gửi lệnh in qua WiFi"
                            else -> "Đã gửi lệnh in qua WiFi • app tự fallback sang cổng $candidatePort"
                        }
                        onResult(true, message)
                    }
                    // Non-local return from the inline forEachIndexed leaves the whole IO block,
                    // skipping the failure callback.
                    return@withContext
                } catch (e: Exception) {
                    lastError = e
                    Log.w(TAG, "connectAndPrint retry ${attemptIndex + 1}/${candidatePorts.size} failed on $cleanHost:$candidatePort", e)
                    // The 180 ms pause happens only when another port remains to try.
                    if (attemptIndex < candidatePorts.lastIndex) {
                        delay(180)
                    }
                }
            }
            withContext(Dispatchers.Main) {
                val msg = lastError?.message ?: "Không kết nối được"
                onResult(false, "Lỗi in WiFi: $msg")
            }
        }
    }
}
