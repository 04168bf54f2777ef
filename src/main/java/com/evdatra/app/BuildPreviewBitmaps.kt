/*
 * Builds the receipt preview as at most one bitmap. Payload "settings" are merged into the printer
 * config, and a non-blank payload "paper" overrides the paper. A pixel width of 576 or 384 is
 * chosen. Text lines are built and rendered together with the optional QR image. The result is an
 * empty list or a list holding one bitmap.
 */
package com.evdatra.app

import android.graphics.Bitmap
import org.json.JSONObject

/**
 * Tao danh sach bitmap preview.
 */
suspend fun ReceiptFormatter.buildPreviewBitmaps(
    payload: JSONObject,
    paperChars: Int,
    config: ReceiptFormatter.PrinterConfig,
): List<Bitmap> {
    val settings = payload.optJSONObject("settings")
    var cfg = ReceiptFormatter.mergeConfigWithSettings(config, settings)
    val payloadPaper = payload.optString("paper", "").trim()
    if (payloadPaper.isNotEmpty()) {
        // The payload paper overrides both the config and the merged settings, and it is stored
        // uppercased.
        cfg = cfg.copy(paper = payloadPaper.uppercase())
    }

    val isTextMode = cfg.renderMode.lowercase() == "text"
    val widthPx = when {
        // paperChars decides the width: 42 gives 576 and 32 gives 384.
        cfg.paper.uppercase() == "" || paperChars >= 40 -> 576
        else -> 384
    }
    // The wide layout flag comes from the chosen width, not from the paper name, so any request of
    // 40 or more characters renders as wide.
    val isK80 = widthPx == 576
    val qrBmp = ReceiptFormatter.loadQrBitmapIfNeeded(payload, cfg)

    val previewLines: List<String>
    if (isTextMode) {
        val cpName = cfg.codepage.trim().lowercase()
        val cpId = if (cpName == "") 0 else 30
        // The requested width is clamped to 20..64, so 80 becomes 64 and 10 becomes 20.
        val logicalWidth = paperChars.coerceIn(20, 64)
        val colWidth = ReceiptFormatter.effectiveNativeColumns(logicalWidth, cfg, isK80)
        val currencySymbol = cfg.currencySymbol
            ?: (if (cpId == 0) "" else "")
        val lines =
            ReceiptFormatter.buildLines(
                payload,
                colWidth,
                currencySymbol,
                cfg,
            )
        previewLines = lines.map { line ->
            if (line == "__QR_IMAGE__") return@map line
            // The prefix is split off before codepage normalization so it is not altered, then it
            // is put back in front of the normalized body.
            val (body, prefix) = ReceiptFormatter.stripPrefixes(line)
            val normalizedBody = ReceiptFormatter.normalizeForCodepage(body, cpName)
            ReceiptFormatter.reapplyPrefix(prefix, normalizedBody)
        }
    } else {
        // Bitmap mode lays lines out at the clamped logical width, with no native column
        // adjustment and no codepage normalization.
        val logicalWidth = paperChars.coerceIn(20, 64)
        val currencySymbol = cfg.currencySymbol ?: ""
        previewLines =
            ReceiptFormatter.buildLines(
                payload,
                logicalWidth,
                currencySymbol,
                cfg,
            )
    }

    // An empty receipt gives no bitmap, so the caller reports there is nothing to show or print.
    if (previewLines.isEmpty()) return emptyList()
    val bmp = ReceiptFormatter.renderLinesToBitmap(
        previewLines,
        paperWidthPx = widthPx,
        isK80 = isK80,
        qrBitmap = qrBmp,
        showQr = cfg.showQr,
        printerConfig = cfg,
        isNativeMode = isTextMode,
    )
    return listOf(bmp)
}
