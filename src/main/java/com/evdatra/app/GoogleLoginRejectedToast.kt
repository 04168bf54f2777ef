/*
 * Shows a short toast that appends the given err text to a fixed prefix.
 */
package com.evdatra.app

import android.widget.Toast

fun MainActivity.googleLoginRejectedToast(err: String) {
    Toast.makeText(this@googleLoginRejectedToast, "Server từ chối: $err", Toast.LENGTH_SHORT).show()
}
