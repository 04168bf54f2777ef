package com.evdatra.app

import android.widget.Toast

internal class PrintReceiptToast(
    private val mainActivity: MainActivity,
    private val e: Exception,
) {

    /**
     * A null exception message appears in the toast as the text null.
     */
    fun show() {
        Toast.makeText(mainActivity, "Lỗi xử lý dữ liệu in: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
