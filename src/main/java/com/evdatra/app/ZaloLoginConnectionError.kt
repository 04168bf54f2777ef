/*
 * Shows a short toast reporting a server connection error during Zalo login.
 */
package com.evdatra.app

import android.widget.Toast

private fun MainActivity.showZaloConnectionError() {
    Toast.makeText(this, "Lỗi kết nối server (Zalo)", Toast.LENGTH_SHORT).show()
}
