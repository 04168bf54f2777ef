/*
 * Shows a short toast with the server's rejection text err after a fixed prefix.
 */
package com.evdatra.app

import android.widget.Toast

private fun MainActivity.showZaloLoginRejected(err: String) {
    Toast.makeText(this, "Server Zalo native từ chối: $err", Toast.LENGTH_SHORT).show()
}
