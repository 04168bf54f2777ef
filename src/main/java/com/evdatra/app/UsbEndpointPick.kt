/*
 * Pairs a USB interface with its required OUT endpoint, an optional IN endpoint and an integer
 * score defaulting to 0.
 */
package com.evdatra.app

import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface

data class UsbEndpointPick(
    val usbInterface: UsbInterface,
    val endpointOut: UsbEndpoint,
    val endpointIn: UsbEndpoint? = null,
    val score: Int = 0
)
