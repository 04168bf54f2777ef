/*
 * Sends already-encoded print chunks to a USB device, trying a printer-class bulk transfer first
 * and a USB serial port second. connectAndPrint checks for data, a UsbManager and device
 * permission. It then runs both attempts on the IO dispatcher and reports a single outcome to
 * onResult on the main dispatcher. Each attempt opens and closes its own connection, so the serial
 * attempt starts on a released device. Packet sizes and pauses in both paths depend on the
 * config's render mode and paper. Callers run requestPermissionIfNeeded beforehand, since
 * connectAndPrint fails rather than asking for permission.
 */
package com.evdatra.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.util.Log
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Native USB printing:
 * 1) Bulk transfer as a USB printer-class device
 * 2) Writes through a USB serial driver (ESC/POS)
 */
class UsbPrinterManager(private val context: Context) {
  companion object {
    private const val TAG = "UsbPrinterManager"

    /**
     * Returns quietly when there is no UsbManager or permission is already held; otherwise the
     * answer arrives later as a broadcast carrying the given action.
     */
    fun requestPermissionIfNeeded(activity: Activity, action: String, device: UsbDevice) {
      val manager = activity.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return
      if (manager.hasPermission(device)) return
      // Joining id, vendor, product and name with colons gives one key per device, e.g. id 3,
      // vendor 1155, product 22336 and name N give "3:1155:22336:N".
      val deviceKey =
          listOf(
                  device.deviceId.toString(),
                  device.vendorId.toString(),
                  device.productId.toString(),
                  device.deviceName,
              )
              .joinToString(":")
      val pi =
          PendingIntentActionIntegrityB30.broadcast(
              activity, deviceKey, "usb_permission", Intent(action))
      // A failed request is only logged, and the caller gets no signal.
      try {
        manager.requestPermission(device, pi)
      } catch (e: Exception) {
        Log.w(TAG, "requestPermission failed: ${e.message}")
      }
    }
  }

  suspend fun connectAndPrint(
      device: UsbDevice,
      chunks: List<ByteArray>,
      cfg: ReceiptFormatter.PrinterConfig,
      onResult: (ok: Boolean, message: String) -> Unit,
  ) {
    // Early failures are delivered on the main dispatcher, like every other outcome.
    if (chunks.isEmpty()) {
      withContext(Dispatchers.Main) { onResult(false, "No print data.") }
      return
    }

    val manager = context.getSystemService(Context.USB_SERVICE) as? UsbManager
    if (manager == null) {
      withContext(Dispatchers.Main) { onResult(false, "UsbManager unavailable.") }
      return
    }
    if (!manager.hasPermission(device)) {
      withContext(Dispatchers.Main) { onResult(false, "Permission error.") }
      return
    }

    withContext(Dispatchers.IO) {
      // Keeps the message of the latest exception that escaped either attempt; when both return
      // false without throwing, the fixed fallback text is reported.
      var lastError: String? = null

      // --- Transport 1: USB Printer class ---
      val okNative =
          try {
            tryPrintAsUsbPrinterClass(manager, device, chunks, cfg)
          } catch (e: Exception) {
            lastError = "USB printer-class error: ${e.message}"
            false
          }
      if (okNative) {
        withContext(Dispatchers.Main) { onResult(true, "Sent to USB printer.") }
        return@withContext
      }

      // --- Transport 2: USB serial driver (ESC/POS) ---
      val okSerial =
          try {
            // Reached only after the printer-class path returned false or threw.
            tryPrintAsUsbSerial(manager, device, chunks, cfg)
          } catch (e: Exception) {
            lastError = "USB serial error: ${e.message ?: e::class.java.simpleName}"
            false
          }
      if (okSerial) {
        withContext(Dispatchers.Main) { onResult(true, "Sent to USB serial printer.") }
        return@withContext
      }

      val msg = lastError ?: "Failed to print via USB (no compatible mode found)."
      withContext(Dispatchers.Main) { onResult(false, msg) }
    }
  }

  internal suspend fun tryPrintAsUsbPrinterClass(
      manager: UsbManager,
      device: UsbDevice,
      chunks: List<ByteArray>,
      cfg: ReceiptFormatter.PrinterConfig,
  ): Boolean {
    var connection: UsbDeviceConnection? = null
    try {
      // connection is assigned before any later early return, so the finally block closes it on
      // every exit.
      connection = manager.openDevice(device) ?: return false

      val found = findBestUsbPrinterEndpoint(device) ?: return false
      val iface = found.usbInterface
      val epOut = found.endpointOut

      // Passing true asks the system to detach a kernel driver from the interface if one holds it.
      val claimed = connection.claimInterface(iface, true)
      if (!claimed) return false

      // A zero or negative configured delay falls back to 80 ms between chunks.
      val chunkDelayMs = cfg.chunkDelayMs.takeIf { it > 0L } ?: 80L
      // Any render mode other than "text" (case-insensitive) uses larger packets and no per-packet
      // pause.
      val isText = cfg.renderMode.lowercase() == "text"
      val packetDelay =
          if (isText) {
            if (cfg.paper.equals("K80", true)) 9L else 6L
          } else {
            0L
          }

      // Packet size is a multiple of the endpoint's max packet size.
      val packetSize =
          run {
            val mps = epOut.maxPacketSize
            val base = if (mps > 0) mps else 64
            if (isText) {
              return@run if (cfg.paper.equals("K80", true)) {
                base * 6
              } else {
                base * 8
              }
            }
            base * 32
          }

      for (chunk in chunks) {
        var offset = 0
        while (offset < chunk.size) {
          val len = minOf(packetSize, chunk.size - offset)
          // Each transfer waits up to 3000 ms. A zero or negative count fails the whole print,
          // possibly after earlier chunks were already sent.
          val sent = connection.bulkTransfer(epOut, chunk, offset, len, 3000)
          if (sent <= 0) {
            Log.w(TAG, "bulkTransfer failed (sent=$sent)")
            return false
          }
          // Advancing by the sent count rather than len means a short transfer is followed by the
          // rest of the slice.
          offset += sent
          if (packetDelay > 0) delay(packetDelay)
        }
        if (chunkDelayMs > 0) delay(chunkDelayMs)
      }
      // Pause before closing the connection.
      delay(if (isText) 360L else 200L)
      return true
    } catch (e: Exception) {
      Log.w(TAG, "tryPrintAsUsbPrinterClass error: ${e.message}")
      // Returning false instead of rethrowing lets connectAndPrint fall through to the serial
      // attempt.
      return false
    } finally {
      try {
        connection?.close()
      } catch (_: Exception) {}
    }
  }

  internal suspend fun tryPrintAsUsbSerial(
      manager: UsbManager,
      device: UsbDevice,
      chunks: List<ByteArray>,
      cfg: ReceiptFormatter.PrinterConfig,
  ): Boolean {
    var port: UsbSerialPort? = null
    var openedConn: UsbDeviceConnection? = null
    try {
      val prober: UsbSerialProber = UsbSerialProber.getDefaultProber()
      // Only the first port of the probed driver is used; a device that no driver matches ends the
      // attempt before anything is opened.
      val driver = prober.probeDevice(device) ?: return false
      port = driver.ports.firstOrNull() ?: return false

      openedConn = manager.openDevice(device) ?: return false
      // The port is opened on a separate connection, so the port and the connection are tracked
      // and closed separately in finally.
      port.open(openedConn)

      // 115200 baud, 8 data bits, 1 stop bit, no parity.
      port.setParameters(115200, 8, 1, UsbSerialPort.PARITY_NONE)

      val chunkDelayMs = cfg.chunkDelayMs.takeIf { it > 0L } ?: 80L
      val isText = cfg.renderMode.lowercase() == "text"
      // Smaller writes in text mode.
      val serialPacket =
          if (isText) {
            // Writes have fixed sizes, e.g. a 1000-byte text chunk on K80 goes out as 384, 384 and
            // 232 bytes.
            if (cfg.paper.equals("K80", true)) 384 else 320
          } else {
            2048
          }

      for (chunk in chunks) {
        var offset = 0
        while (offset < chunk.size) {
          val len = minOf(serialPacket, chunk.size - offset)
          val part = chunk.copyOfRange(offset, offset + len)
          port.write(part, 3000)
          // offset moves by the full slice length, because no partial count is read back from
          // write.
          offset += len
          if (isText) {
            // Give buffer time to feed to printer.
            val ms = if (cfg.paper.equals("K80", true)) 5L else 3L
            delay(ms)
          }
        }
        if (chunkDelayMs > 0) delay(chunkDelayMs)
      }
      // Matches the printer-class path: 360 ms in text mode and 200 ms otherwise, before the port
      // closes.
      delay(if (isText) 360L else 200L)
      return true
    } catch (e: Exception) {
      Log.w(TAG, "tryPrintAsUsbSerial error: ${e.message}")
      return false
    } finally {
      try {
        // The port closes before its connection, each in its own try, so one failure doesn't skip
        // the other.
        port?.close()
      } catch (_: Exception) {}
      try {
        openedConn?.close()
      } catch (_: Exception) {}
    }
  }
}
