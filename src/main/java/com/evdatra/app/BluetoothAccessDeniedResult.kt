/*
 * Reports failure to onResult with a fixed Vietnamese message saying Bluetooth access was denied.
 */
package com.evdatra.app

private fun bluetoothAccessDeniedResult(onResult: (Boolean, String?) -> Unit) {
    onResult(false, "Bị từ chối quyền truy cập Bluetooth")
}
