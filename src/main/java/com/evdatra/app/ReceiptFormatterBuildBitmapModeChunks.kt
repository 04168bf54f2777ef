package com.evdatra.app

import android.graphics.Bitmap
import android.util.Log
import java.io.ByteArrayOutputStream
import org.json.JSONObject

internal suspend fun ReceiptFormatter.buildBitmapModeChunks(
    payload: JSONObject,
    paperChars: Int,
    cfg: ReceiptFormatter.PrinterConfig
): List<ByteArray> {
    // Wide (576 px) unless a paper is set and the line is narrower than 40 chars
    val wide = !(cfg.paper.uppercase() != "" && paperChars < 40)
    val bitmapWidth = if (wide) 576 else 384
    val qrBitmap: Bitmap? = loadQrBitmapIfNeeded(payload, cfg)
    val showQr = cfg.showQr

    val linesForBitmap = buildLines(payload, paperChars.coerceIn(20, 64), cfg.currencySymbol ?: "", cfg)
    // No lines means an empty receipt: no chunks, so the print route reports there is nothing to print.
    if (linesForBitmap.isEmpty()) return emptyList()
    val bmp = renderLinesToBitmap(linesForBitmap, bitmapWidth, wide, qrBitmap, showQr, cfg)
    val bmpPadded = padBitmapToByteWidth(bmp)

    val chunks = mutableListOf<ByteArray>()
    val init = ByteArrayOutputStream()
    init.write(byteArrayOf())
    init.write(byteArrayOf())
    init.write(byteArrayOf())
    init.write(byteArrayOf())
    init.write(byteArrayOf())
    chunks.add(init.toByteArray())

    val threshold = effectiveLumaThreshold(cfg)
    chunks += buildGraphicsChunksForBitmap(bmpPadded, cfg, threshold)

    val finalCmd = ByteArrayOutputStream()
    if (cfg.tailFeedLines > 0) {
        feedLines(finalCmd, cfg.tailFeedLines)
    }
    appendCutSequence(finalCmd, cfg)
    // ESC @ (initialize printer)
    finalCmd.write(byteArrayOf(0x1B, 0x40))
    chunks.add(finalCmd.toByteArray())

    if (cfg.debug) Log.d("ReceiptFormatter", "Bitmap mode produced ${chunks.size} chunks")
    return chunks
}
