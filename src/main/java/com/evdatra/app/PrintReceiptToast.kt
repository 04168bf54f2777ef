/*
 * Reports a print-data processing exception as a short toast with its message after a fixed
 * prefix.
 */
package com.evdatra.app

import android.widget.Toast

internal class PrintReceiptToast(
    private val mainActivity: MainActivity,
    private val error: Exception,
) {

    fun show() {
        Toast.makeText(mainActivity, "Lỗi xử lý dữ liệu in: ${error.message}", Toast.LENGTH_SHORT).show()
    }
}
