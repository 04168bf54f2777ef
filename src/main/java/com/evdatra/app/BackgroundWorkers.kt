/*
 * Builds a TaskScope from private shared preferences and reads an input stream into a UTF-8
 * string, stopping at a clamped byte cap.
 */
package com.evdatra.app

import android.content.Context

import java.io.ByteArrayOutputStream
import java.io.InputStream

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlin.text.Charsets

internal fun taskScope(context: Context): TaskScope {
    val prefs = context.getSharedPreferences("lk24h_prefs", Context.MODE_PRIVATE)
    // A negative stored user id becomes 0, and a missing device id becomes an empty string.
    return TaskScope(
        prefs.getLong("retention_user_id", 0L).coerceAtLeast(0L),
        prefs.getString("device_id", "") ?: ""
    )
}

internal fun readBoundedUtf8(stream: InputStream, maxBytes: Int): String {
    // The cap is clamped to 1 KiB through 1 MiB, so maxBytes 0 still reads up to 1024 bytes.
    val limit = maxBytes.coerceIn(1024, 1024 * 1024)
    val out = ByteArrayOutputStream(minOf(limit, 16 * 1024))
    val buffer = ByteArray(4096)
    var total = 0
    while (total < limit) {
        // Each read asks only for the bytes left under the limit, so the buffer never grows past
        // it.
        val count = stream.read(buffer, 0, minOf(buffer.size, limit - total))
        if (count <= 0) break
        out.write(buffer, 0, count)
        total += count
    }
    return out.toString(Charsets.UTF_8.name())
}
