/*
 * Shows a short fixed-text toast on the activity when the login request throws.
 */
package com.evdatra.app

import android.widget.Toast

class ShowGoogleLoginConnectionError(
    private val activity: MainActivity,
) {
    suspend operator fun invoke() {
        Toast.makeText(activity, "Lỗi kết nối server", Toast.LENGTH_SHORT).show()
    }
}
