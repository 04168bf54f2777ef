/*
 * Reports failure as an unknown error with e.message appended, which shows as "null" when absent.
 */
package com.evdatra.app

private fun unknownErrorResult(e: Exception, onResult: (Boolean, String?) -> Unit) {
    onResult(false, "Lỗi không xác định: ${e.message}")
}
