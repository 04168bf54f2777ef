/*
 * Decides whether a connected USB device looks like a printer, gives it a readable label and picks
 * the interface and endpoints to send print data on. isLikelyUsbPrinter accepts the standard
 * printer class on the device or any interface first, then falls back to the name, vendor and
 * interface-class heuristics of isLikelyUsbSerialPrinter. findBestUsbPrinterEndpoint scores every
 * interface that has a bulk OUT endpoint and returns the highest. The functions share no state, so
 * they can be called in any order.
 */
package com.evdatra.app

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint

/**
 * Trimmed manufacturer and product names are joined with one space and blank parts are dropped.
 * When both are blank or null, the label falls back to the decimal vendor and product IDs.
 */
fun buildStableUsbPrinterName(device: UsbDevice): String {
    val manufacturer = device.manufacturerName?.trim().orEmpty()
    val product = device.productName?.trim().orEmpty()
    val readable = listOf(manufacturer, product)
        .filter { it.isNotBlank() }
        .joinToString(separator = " ")
        .trim()
    if (readable.isNotBlank()) return readable
    return "USB Printer (VID:${device.vendorId} PID:${device.productId})"
}

fun isLikelyUsbSerialPrinter(device: UsbDevice): Boolean {
    val hints = listOf(device.manufacturerName, device.productName, device.deviceName)
        .joinToString(" ") { it.orEmpty() }
        .lowercase()

    // These are plain substring checks on the lowercased names, so a name that merely contains
    // "pos" or "esc" inside a longer word also matches.
    val printerHint =
        hints.contains("printer") ||
            hints.contains("pos") ||
            hints.contains("esc") ||
            hints.contains("receipt")
    if (printerHint) return true

    val knownSerialVendors = setOf(
        0x0403,
        0x067B,
        0x1A86,
        0x10C4,
        0x1D6B
    )
    // A vendor match alone returns true without looking at interfaces.
    if (device.vendorId in knownSerialVendors) return true

    // Serial-style printers expose CDC communication or data interfaces
    for (i in 0 until device.interfaceCount) {
        val usbInterface = device.getInterface(i)
        when (usbInterface.interfaceClass) {
            UsbConstants.USB_CLASS_COMM, UsbConstants.USB_CLASS_CDC_DATA -> return true
            else -> Unit
        }
    }
    return false
}

fun isLikelyUsbPrinter(device: UsbDevice): Boolean {
    if (device.deviceClass == UsbConstants.USB_CLASS_PRINTER) return true
    for (i in 0 until device.interfaceCount) {
        if (device.getInterface(i).interfaceClass == UsbConstants.USB_CLASS_PRINTER) return true
    }
    return isLikelyUsbSerialPrinter(device)
}

fun findBestUsbPrinterEndpoint(device: UsbDevice): UsbEndpointPick? {
    var best: UsbEndpointPick? = null
    for (interfaceIndex in 0 until device.interfaceCount) {
        val usbInterface = device.getInterface(interfaceIndex)
        var outEndpoint: UsbEndpoint? = null
        var inEndpoint: UsbEndpoint? = null
        // Each interface is scored from zero, and only bulk endpoints add points.
        var score = 0

        for (endpointIndex in 0 until usbInterface.endpointCount) {
            val endpoint = usbInterface.getEndpoint(endpointIndex)
            if (endpoint.type != UsbConstants.USB_ENDPOINT_XFER_BULK) continue
            when (endpoint.direction) {
                UsbConstants.USB_DIR_OUT -> {
                    // With several bulk OUT endpoints, the last one is kept, but each one still
                    // adds 30.
                    outEndpoint = endpoint
                    score += 30
                }

                UsbConstants.USB_DIR_IN -> {
                    inEndpoint = endpoint
                    score += 5
                }
            }
        }

        // A printer-class interface with a bulk OUT endpoint of packet size 512 and a bulk IN
        // endpoint scores 30+5+100+64=199. The same endpoints on a CDC data interface score 159.
        if (outEndpoint != null) {
            score += when (usbInterface.interfaceClass) {
                UsbConstants.USB_CLASS_PRINTER -> 100
                UsbConstants.USB_CLASS_COMM, UsbConstants.USB_CLASS_CDC_DATA -> 60
                else -> 20
            }
            if (outEndpoint.maxPacketSize > 0) {
                score += outEndpoint.maxPacketSize.coerceAtMost(64)
            }
            val candidate = UsbEndpointPick(usbInterface, outEndpoint, inEndpoint, score)
            // The strict comparison keeps the earlier interface on a tie.
            if (best == null || candidate.score > best.score) {
                best = candidate
            }
        }
    }
    // Returns null when no interface has a bulk OUT endpoint.
    return best
}
