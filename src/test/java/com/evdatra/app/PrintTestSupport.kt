package com.evdatra.app

import android.os.Looper
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds (printing works on IO threads and reports on Main). */
fun idleUntil(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** A raw TCP printer on 127.0.0.1: collects every byte of each connection. */
class TcpPrinterListener : AutoCloseable {
    private val server = ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = server.localPort
    private val received = ByteArrayOutputStream()
    @Volatile var connections = 0
    @Volatile var closedJobs = 0

    init {
        thread(isDaemon = true) {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                connections++
                socket.use { s -> s.getInputStream().copyTo(received) }
                closedJobs++
            }
        }
    }

    fun bytes(): ByteArray = synchronized(received) { received.toByteArray() }

    override fun close() = server.close()
}

/**
 * A paid cash receipt (so no payment QR is fetched) with two items; each one is a new print job
 * (its request id differs), so the duplicate-print window never swallows it.
 */
fun sampleReceipt(): JSONObject = JSONObject()
    .put("print_request_id", java.util.UUID.randomUUID().toString())
    .put("paper", "K58")
    .put("store", JSONObject().put("name", "Quán Cà Phê Sương Mai").put("address", "12 Lê Lợi").put("phone", "0901000111"))
    .put("order", JSONObject()
        .put("code", "DH-1024").put("payment_method", "cash").put("payment_label", "Tiền mặt").put("payment_status", "paid")
        .put("subtotal", "95000").put("total", "95000").put("cash_received_amount", "100000").put("cash_change_amount", "5000"))
    .put("items", JSONArray()
        .put(JSONObject().put("name", "Cà phê sữa đá").put("qty", 2).put("unit_price", "30000").put("line_total", "60000"))
        .put(JSONObject().put("name", "Bánh mì trứng").put("qty", 1).put("unit_price", "35000").put("line_total", "35000")))
    .put("settings", JSONObject().put("receipt_layout_profile", "native_text_plain"))

/** ESC/POS text bytes as text, tone marks composed back (code page 1258). */
fun escPosText(bytes: ByteArray): String =
    java.text.Normalizer.normalize(String(bytes, charset("windows-1258")), java.text.Normalizer.Form.NFC)
