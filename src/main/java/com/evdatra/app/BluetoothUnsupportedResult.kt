/*
 * Reports failure with a Vietnamese message saying the device does not support Bluetooth.
 */
package com.evdatra.app

private fun bluetoothUnsupportedResult(onResult: (Boolean, String?) -> Unit) {
    onResult(false, "Thiết bị không hỗ trợ Bluetooth")
}
