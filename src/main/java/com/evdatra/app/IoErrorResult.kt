/*
 * Reports failure with a connection or send error that appends localizedMessage, falling back to
 * message; if both are null the text ends in "null".
 */
package com.evdatra.app

import java.io.IOException

private fun ioErrorResult(e: IOException, onResult: (Boolean, String?) -> Unit) {
    onResult(false, "Lỗi kết nối/gửi dữ liệu: ${e.localizedMessage ?: e.message}")
}
