/*
 * Shows a short toast of fixed text followed by the server's error string.
 */
package com.evdatra.app

import android.widget.Toast

class ShowGoogleLoginError(
    private val activity: MainActivity,
    private val err: String,
) {
    suspend operator fun invoke() {
        Toast.makeText(activity, "Server từ chối: $err", Toast.LENGTH_SHORT).show()
    }
}
