// Stand-in for usb-serial-for-android's port (a USB device driver that no registry serves): a
// serial adapter reached through its bulk OUT endpoint; CDC-ACM devices also get their line coding.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.io.IOException

/**
 * Claims the first interface that has a bulk OUT endpoint and writes through it only, with no read
 * endpoint set up, unlike the library's ports, which also read.
 */
class UsbSerialPort(val device: UsbDevice) {
    private var connection: UsbDeviceConnection? = null
    private var claimed: UsbInterface? = null
    private var outEndpoint: UsbEndpoint? = null

    fun open(connection: UsbDeviceConnection) {
        for (i in 0 until device.interfaceCount) {
            val intf = device.getInterface(i)
            for (e in 0 until intf.endpointCount) {
                val ep = intf.getEndpoint(e)
                if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.direction == UsbConstants.USB_DIR_OUT) {
                    if (!connection.claimInterface(intf, true)) throw IOException("Could not claim interface $i")
                    this.connection = connection
                    claimed = intf
                    outEndpoint = ep
                    return
                }
            }
        }
        throw IOException("No bulk OUT endpoint")
    }

    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
        val conn = connection ?: throw IOException("Port not open")
        val isCdc = (0 until device.interfaceCount).any { device.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_COMM }
        // Non-CDC adapters return here with no settings sent, unlike the library, whose FTDI,
        // Prolific, QinHeng and Silicon Labs drivers set baud rate and framing through vendor
        // requests.
        if (!isCdc) return
        val stop = when (stopBits) { STOPBITS_1_5 -> 1; STOPBITS_2 -> 2; else -> 0 }
        val coding = byteArrayOf(
            (baudRate and 0xff).toByte(), (baudRate shr 8 and 0xff).toByte(),
            (baudRate shr 16 and 0xff).toByte(), (baudRate shr 24 and 0xff).toByte(),
            stop.toByte(), parity.toByte(), dataBits.toByte()
        )
        // SET_LINE_CODING, class request to the interface.
        conn.controlTransfer(0x21, 0x20, 0, claimed?.id ?: 0, coding, coding.size, 1000)
    }

    fun write(src: ByteArray, timeoutMs: Int) {
        val conn = connection ?: throw IOException("Port not open")
        val ep = outEndpoint ?: throw IOException("Port not open")
        var offset = 0
        while (offset < src.size) {
            val len = minOf(ep.maxPacketSize.coerceAtLeast(64), src.size - offset)
            val n = conn.bulkTransfer(ep, src, offset, len, timeoutMs)
            if (n <= 0) throw IOException("Write failed after $offset of ${src.size} bytes")
            offset += n
        }
    }

    fun close() {
        val conn = connection ?: return
        claimed?.let { conn.releaseInterface(it) }
        connection = null
        claimed = null
        outEndpoint = null
    }

    companion object {
        const val PARITY_NONE = 0
        const val STOPBITS_1 = 1
        const val STOPBITS_1_5 = 3
        const val STOPBITS_2 = 2
    }
}
