// Stand-in for usb-serial-for-android's driver (see UsbSerialPort.kt): one port per device.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice

class UsbSerialDriver(val device: UsbDevice) {
    val ports: List<UsbSerialPort> = listOf(UsbSerialPort(device))
}
