/*
 * Shows a short fixed error toast on MainActivity after a failed Google login.
 */
package com.evdatra.app

import android.widget.Toast

fun MainActivity.googleLoginErrorToast() {
    Toast.makeText(this@googleLoginErrorToast, "Lỗi kết nối server", Toast.LENGTH_SHORT).show()
}
