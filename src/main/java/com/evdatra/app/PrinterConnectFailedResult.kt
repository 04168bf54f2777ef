/*
 * Reports failure with a Vietnamese message saying the printer could not be connected.
 */
package com.evdatra.app

private fun printerConnectFailedResult(onResult: (Boolean, String?) -> Unit) {
    onResult(false, "Không thể kết nối đến máy in")
}
