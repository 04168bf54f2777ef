/*
 * Writes printer data as a list of byte chunks in order to one stream, with an optional pause
 * between chunks. It logs any failure and passes it on to the caller.
 */
package com.evdatra.app

import android.util.Log
import java.io.OutputStream
import kotlinx.coroutines.delay

/**
 * Gửi từng chunk byte, chờ chunkDelayMs giữa các chunk.
 */
internal suspend fun sendChunksWithDelay(
    chunks: List<ByteArray>,
    outStream: OutputStream,
    cfg: ReceiptFormatter.PrinterConfig
) {
    try {
        for ((i, chunk) in chunks.withIndex()) {
            outStream.write(chunk)
            // Flushing after each write pushes the chunk out before the pause starts.
            outStream.flush()
            if (cfg.debug) {
                Log.d("ReceiptFormatter", "Sent chunk ${i + 1}/${chunks.size}, bytes=${chunk.size}")
            }
            // No pause follows the last chunk: with 3 chunks, delay runs only after chunks 1 and
            // 2.
            if (i < chunks.size - 1 && cfg.chunkDelayMs > 0) {
                delay(cfg.chunkDelayMs)
            }
        }
    } catch (e: Exception) {
        Log.e("ReceiptFormatter", "sendChunksWithDelay error: ${e.message}", e)
        // Rethrowing after the log lets the caller see the failure.
        throw e
    }
}
