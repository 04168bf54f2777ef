/*
 * Shows a short fixed toast for a Zalo login reply without a JWT.
 */
package com.evdatra.app

import android.widget.Toast

private fun MainActivity.showZaloLoginNoJwt() {
    Toast.makeText(this, "Server không trả về JWT", Toast.LENGTH_SHORT).show()
}
