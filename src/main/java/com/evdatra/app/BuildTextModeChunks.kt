/*
 * Turns a receipt JSON payload and printer settings into one ESC/POS byte stream for native text
 * printing. After the reset, it sets the print area, code page and base print mode, then
 * ReceiptFormatter lays the payload out as tagged lines. Each line goes out as a raster image when
 * ReceiptFormatter asks for one. Otherwise it goes out as text wrapped in alignment and style
 * commands that are undone after it, so every line starts from the base mode. The stream ends with
 * a feed, a cut and another reset.
 */
package com.evdatra.app

import android.graphics.Bitmap
import android.util.Log
import org.json.JSONObject
import java.io.ByteArrayOutputStream

/**
 * Returns a list holding one byte array with the whole job, or an empty list when the payload
 * yields no lines.
 */
internal suspend fun buildTextModeChunks(
    payload: JSONObject,
    paperChars: Int,
    cfg: ReceiptFormatter.PrinterConfig
): List<ByteArray> {
    val out = ByteArrayOutputStream()
    // ESC @: reset printer
    out.write(byteArrayOf(0x1B, 0x40))

    // K80 paper or 40 or more columns selects 576 dots, otherwise 384; for example, paperChars 32
    // on non-K80 paper gives 384.
    val paperWidth = if (cfg.paper.uppercase() == "K80" || paperChars >= 40) 576 else 384
    ReceiptFormatter.applyInitialPrinterArea(out, cfg, paperWidth)
    val codepage = cfg.codepage.trim().lowercase()
    val escposCodepageId = ReceiptFormatter.resolveEscPosCodepageId(codepage, cfg)
    // ESC t selects the code page; it is written after the reset because ESC @ returns the printer
    // to its defaults.
    out.write(byteArrayOf(0x1B, 0x74, escposCodepageId.toByte()))

    val baseFontBits = when (cfg.escFont.lowercase()) {
        "font_b" -> 0x01
        "font_c" -> 0x02
        else -> 0x00
    }
    // The two bit sets are OR-ed into one ESC ! byte, so font_b with bold gives 0x01 or 0x08 =
    // 0x09; tagged lines later restore exactly this pair.
    val baseStyleBits = when (cfg.textStyle.lowercase()) {
        "bold" -> 0x08
        "double_height" -> 0x10
        "double_width" -> 0x20
        "double_width_height" -> 0x30
        else -> 0x00
    }
    // ESC !: select print mode (font + style bits)
    out.write(byteArrayOf(0x1B, 0x21, (baseFontBits or baseStyleBits).toByte()))

    val isWide = cfg.paper.uppercase() == "K80" || paperChars >= 40
    // Columns are clamped to 20..64 before adjustment, so 70 becomes 64 and 10 becomes 20.
    val effectiveColumns = ReceiptFormatter.effectiveNativeColumns(paperChars.coerceIn(20, 64), cfg, isWide)
    // Without a configured symbol, code page id 0 gets the plain letter d and any other id gets đ.
    val symbol = cfg.currencySymbol ?: if (escposCodepageId == 0) "d" else "đ"
    val lines = ReceiptFormatter.buildLines(payload, effectiveColumns, symbol, cfg)
    // No lines means an empty receipt: no chunks, so the print route reports there is nothing to print.
    if (lines.isEmpty()) return emptyList()
    val qrBitmap = if (cfg.showQr) ReceiptFormatter.loadQrBitmapIfNeeded(payload, cfg) else null

    val threshold = ReceiptFormatter.effectiveLumaThreshold(cfg)

    lines.forEach { raw ->
        if (raw == "__QR_IMAGE__") {
            // With no bitmap or an empty image, the marker line prints nothing and is never sent
            // as text.
            if (cfg.showQr && qrBitmap != null) {
                val qrImage = ReceiptFormatter.buildEscPosImage(qrBitmap, paperWidth, threshold, cfg.qrScale)
                if (qrImage.isNotEmpty()) {
                    val align = when (cfg.qrAlign.lowercase()) {
                        "left", "center", "right" -> cfg.qrAlign.lowercase()
                        else -> "center"
                    }
                    ReceiptFormatter.applyAlignEsc(out, align)
                    out.write(qrImage)
                    ReceiptFormatter.applyAlignEsc(out, "left")
                }
            }
            return@forEach
        }

        // stripPrefixes splits the line into its text and tag; the tag picks the style branch
        // below and is put back on for the bitmap check and rendering.
        val prefixed = ReceiptFormatter.stripPrefixes(raw)
        val line = prefixed.first
        val tag = prefixed.second
        val nativeLine = ReceiptFormatter.applyNativeActualShift(line, cfg, isWide, tag)
        val renderLine = ReceiptFormatter.reapplyPrefix(tag, nativeLine)

        if (ReceiptFormatter.shouldRenderTextLineAsBitmap(renderLine, nativeLine, tag, codepage, cfg)) {
            val lineBitmapImage =
                ReceiptFormatter.buildEscPosTextLineImage(
                    renderLine,
                    paperWidth,
                    isWide,
                    threshold,
                    cfg,
                    codepage
                )
            // An empty image falls through to native text printing, so the line is still printed.
            if (lineBitmapImage.isNotEmpty()) {
                out.write(lineBitmapImage)
                return@forEach
            }
        }

        when (tag) {
            "center", "left", "right" -> {
                ReceiptFormatter.applyAlignEsc(out, tag)
                ReceiptFormatter.writeRawLineTo(out, nativeLine, codepage, cfg)
                ReceiptFormatter.applyAlignEsc(out, "left")
            }
            "header", "title" -> {
                ReceiptFormatter.applyAlignEsc(out, "center")
                ReceiptFormatter.applyTextStyleEsc(
                    out,
                    baseFontBits,
                    ReceiptFormatter.nativeStyleBitsForTag(tag, baseStyleBits, cfg, isWide)
                )
                // Emphasis is switched on only when darknessLevel is 4 or more, so level 3 prints
                // the larger size without emphasis; emphasis, style and alignment are then set
                // back to the base mode.
                ReceiptFormatter.applyEmphasisEsc(out, cfg.darknessLevel >= 4)
                ReceiptFormatter.writeRawLineTo(out, nativeLine, codepage, cfg)
                ReceiptFormatter.applyEmphasisEsc(out, false)
                ReceiptFormatter.applyTextStyleEsc(out, baseFontBits, baseStyleBits)
                ReceiptFormatter.applyAlignEsc(out, "left")
            }
            "center_bold" -> {
                ReceiptFormatter.applyAlignEsc(out, "center")
                ReceiptFormatter.applyTextStyleEsc(
                    out,
                    baseFontBits,
                    ReceiptFormatter.nativeStyleBitsForTag("bold", baseStyleBits, cfg, isWide)
                )
                ReceiptFormatter.applyEmphasisEsc(out, cfg.darknessLevel >= 4)
                ReceiptFormatter.writeRawLineTo(out, nativeLine, codepage, cfg)
                ReceiptFormatter.applyEmphasisEsc(out, false)
                ReceiptFormatter.applyTextStyleEsc(out, baseFontBits, baseStyleBits)
                ReceiptFormatter.applyAlignEsc(out, "left")
            }
            "total", "sum" -> {
                ReceiptFormatter.applyTextStyleEsc(
                    out,
                    baseFontBits,
                    ReceiptFormatter.nativeStyleBitsForTag(tag, baseStyleBits, cfg, isWide)
                )
                ReceiptFormatter.applyEmphasisEsc(out, cfg.darknessLevel >= 4)
                ReceiptFormatter.writeRawLineTo(out, nativeLine, codepage, cfg)
                ReceiptFormatter.applyEmphasisEsc(out, false)
                ReceiptFormatter.applyTextStyleEsc(out, baseFontBits, baseStyleBits)
            }
            "bold" -> {
                ReceiptFormatter.applyTextStyleEsc(
                    out,
                    baseFontBits,
                    ReceiptFormatter.nativeStyleBitsForTag("bold", baseStyleBits, cfg, isWide)
                )
                ReceiptFormatter.applyEmphasisEsc(out, cfg.darknessLevel >= 4)
                ReceiptFormatter.writeRawLineTo(out, nativeLine, codepage, cfg)
                ReceiptFormatter.applyEmphasisEsc(out, false)
                ReceiptFormatter.applyTextStyleEsc(out, baseFontBits, baseStyleBits)
            }
            "italic" -> {
                // Mode bytes for italic lines are sent before the text and the matching off bytes
                // after it.
                out.write(byteArrayOf(0x1B, 0x34))
                ReceiptFormatter.writeRawLineTo(out, nativeLine, codepage, cfg)
                out.write(byteArrayOf(0x1B, 0x35))
            }
            else -> ReceiptFormatter.writeRawLineTo(out, nativeLine, codepage, cfg)
        }
    }

    // Extra feed lines come before the cut, and the final ESC @ leaves the printer in its default
    // mode for the next job.
    if (cfg.tailFeedLines > 0) ReceiptFormatter.feedLines(out, cfg.tailFeedLines)
    ReceiptFormatter.appendCutSequence(out, cfg)
    out.write(byteArrayOf(0x1B, 0x40))
    if (cfg.debug) Log.d("ReceiptFormatter", "Text mode built bytes=${out.size()}")

    return listOf(out.toByteArray())
}
