/*
 * Reports missing USB permission as failure, calling the callback without switching dispatcher.
 */
package com.evdatra.app

internal suspend fun reportMissingUsbPermission(onResult: (Boolean, String?) -> Unit) {
    onResult(false, "Chưa có quyền USB")
}
