/*
 * Reports empty print data as failure, calling the callback directly on the caller's thread.
 */
package com.evdatra.app

internal suspend fun reportEmptyData(onResult: (Boolean, String?) -> Unit) {
    onResult(false, "Dữ liệu in trống")
}
