/*
 * Reports failure with a Vietnamese message saying Bluetooth is not turned on.
 */
package com.evdatra.app

private fun bluetoothDisabledResult(onResult: (Boolean, String?) -> Unit) {
    onResult(false, "Bluetooth chưa bật")
}
