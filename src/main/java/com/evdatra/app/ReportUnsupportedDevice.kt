/*
 * Reports an unsupported USB device as failure, calling the callback on the caller's thread.
 */
package com.evdatra.app

internal suspend fun reportUnsupportedDevice(onResult: (Boolean, String?) -> Unit) {
    onResult(false, "Thiết bị không hỗ trợ USB")
}
