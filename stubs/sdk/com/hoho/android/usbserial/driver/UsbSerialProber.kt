// Stand-in for usb-serial-for-android's prober (see UsbSerialPort.kt): it takes CDC-ACM devices
// and the common USB-serial bridge chips (FTDI, Prolific, QinHeng, Silicon Labs).
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice

class UsbSerialProber private constructor() {
    fun probeDevice(device: UsbDevice): UsbSerialDriver? {
        val cdc = (0 until device.interfaceCount).any { device.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_COMM }
        return if (cdc || device.vendorId in SERIAL_BRIDGE_VENDORS) UsbSerialDriver(device) else null
    }

    companion object {
        private val SERIAL_BRIDGE_VENDORS = setOf(0x0403, 0x067B, 0x1A86, 0x10C4)

        @JvmStatic
        fun getDefaultProber(): UsbSerialProber = UsbSerialProber()
    }
}
