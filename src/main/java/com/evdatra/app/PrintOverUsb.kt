/*
 * Sends pre-split print chunks over USB, trying the printer-class transfer first and the serial
 * transfer only if that returns false. The callback runs exactly once, on the main dispatcher,
 * with true and a null message, or with false.
 */
package com.evdatra.app

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun UsbPrinterManager.printOverUsb(
    device: UsbDevice,
    usbManager: UsbManager,
    chunks: List<ByteArray>,
    config: ReceiptFormatter.PrinterConfig,
    onResult: (Boolean, String?) -> Unit
) {
    // Used only for the log line; the failure message builds the name again.
    val stableName = buildStableUsbPrinterName(device)
    Log.d(
        "UsbPrinterManager",
        "USB print start -> $stableName (VID:${device.vendorId} PID:${device.productId})"
    )

    val printerClassOk = tryPrintAsUsbPrinterClass(usbManager, device, chunks, config)
    if (printerClassOk) {
        withContext(Dispatchers.Main) { onResult(true, null) }
        return
    }

    // Fall back to serial when the USB printer class path fails
    val serialOk = tryPrintAsUsbSerial(usbManager, device, chunks, config)
    if (serialOk) {
        withContext(Dispatchers.Main) { onResult(true, null) }
        return
    }

    // Reached only when both transfers returned false, so the message names the device.
    withContext(Dispatchers.Main) {
        onResult(false, "Không in được qua USB bulk/serial cho ${buildStableUsbPrinterName(device)}")
    }
}
