/*
 * Reports failure with a Vietnamese message naming the missing BLUETOOTH_CONNECT permission.
 */
package com.evdatra.app

private fun bluetoothConnectPermissionMissingResult(onResult: (Boolean, String?) -> Unit) {
    onResult(false, "Thiếu quyền Bluetooth (BLUETOOTH_CONNECT)")
}
