/*
 * Builds the byte chunks for a printer test page using a fixed 60% font scale. The page shows the
 * paper, the scale, a render-mode label, the cut setting and a locally generated QR. Text mode
 * returns one chunk of native ESC/POS commands: line spacing, code table selection, a centered
 * styled title, status lines, the QR as a raster image, a tail feed and a cut. Other modes render
 * the same content to a bitmap and return three parts in order. The first is an init chunk, then
 * the graphics chunks, then a tail chunk that feeds, cuts and resets the printer.
 */
package com.evdatra.app

import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt

/**
 * Tao chunks ESC/POS de in thu: tieu de, trang thai printer hien tai va QR.
 */
suspend fun buildTestChunks(
    config: ReceiptFormatter.PrinterConfig,
): List<ByteArray> {
    // Ban in thu dung fontScale 60%.
    val cfg = config.copy(fontScale = 0.6f)
    val isK80 = cfg.paper.uppercase() == ""
    val widthPx = if (isK80) 576 else 384
    // 0.6 × 100 = 60, which is inside 50..200, so the label always shows 60% here.
    val scalePct = (cfg.fontScale * 100f).roundToInt().coerceIn(50, 200)
    // In text mode the label depends only on whether a codepage name is set. Any other mode is
    // labelled Bitmap.
    val modeLabel = when (cfg.renderMode.lowercase()) {
        "text" -> if (cfg.codepage.trim().isNotEmpty()) "Native c\u00f3 d\u1ea5u" else "Native kh\u00f4ng d\u1ea5u"
        else -> "Bitmap"
    }
    val cutLabel = if (cfg.cutPaper) "" else "OFF"
    
    val testCmdUrl = ""
    // The QR is 320 px on the wide layout and 260 px otherwise. A null result is tolerated later.
    val qrBitmap = ReceiptFormatter.generateQrBitmapLocal(
        testCmdUrl,
        if (isK80) 320 else 260,
    )

    return if (cfg.renderMode.lowercase() == "text") {
        // In text native ESC/POS voi code page da chon.
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf())
        ReceiptFormatter.applyLineSpacingEsc(out, cfg)
        out.write(byteArrayOf())
        out.write(byteArrayOf())
        out.write(byteArrayOf())
        out.write(byteArrayOf())
        val cpName = cfg.codepage.trim().lowercase()
        val cpId = ReceiptFormatter.resolveEscPosCodepageId(cpName, cfg)
        // ESC t n selects the character code table. It is written before any text so the bytes
        // from writeRawLineTo are read with that table.
        out.write(byteArrayOf(0x1B, 0x74, cpId.toByte()))
        
        ReceiptFormatter.applyAlignEsc(out, "center")
        ReceiptFormatter.applyTextStyleEsc(out, 0, 0x38)
        ReceiptFormatter.writeRawLineTo(out, "ACME PRINTER TEST", cpName, cfg)
        // The style is reset after the title so the status lines print unstyled.
        ReceiptFormatter.applyTextStyleEsc(out, 0, 0x00)
        
        ReceiptFormatter.applyAlignEsc(out, "center")
        ReceiptFormatter.writeRawLineTo(out, "Paper: ${if (isK80) "" else ""}  Scale: $scalePct%", cpName, cfg)
        ReceiptFormatter.writeRawLineTo(out, "Mode: $modeLabel$cutLabel", cpName, cfg)
        
        if (qrBitmap != null) {
            // The luma threshold decides which QR pixels become black dots.
            val threshold = ReceiptFormatter.effectiveLumaThreshold(cfg)
            val escImage = ReceiptFormatter.buildEscPosImage(qrBitmap, widthPx, threshold, cfg.qrScale)
            // An empty image is skipped, so no alignment commands are sent for nothing.
            if (escImage.isNotEmpty()) {
                ReceiptFormatter.applyAlignEsc(out, "center")
                out.write(escImage)
                // Alignment is restored to left so the feed and any later output are not centered.
                ReceiptFormatter.applyAlignEsc(out, "left")
            }
        }
        if (cfg.tailFeedLines > 0) ReceiptFormatter.feedLines(out, cfg.tailFeedLines)
        ReceiptFormatter.appendCutSequence(out, cfg)
        out.write(byteArrayOf())
        // The whole text-mode job goes out as a single chunk.
        listOf(out.toByteArray())
    } else {
        // Render test receipt thanh bitmap
        val testLines = listOf(
            "",
            "" + (if (isK80) "" else "") + "  Scale: $scalePct%",
            "" + modeLabel + cutLabel,
            "__QR_IMAGE__",
        )

        // showQr is forced on whatever cfg.showQr says, so the test page includes the QR bitmap
        // whenever one was generated.
        val bmp = ReceiptFormatter.renderLinesToBitmap(
            testLines, paperWidthPx = widthPx, isK80 = isK80,
            qrBitmap = qrBitmap, showQr = true, printerConfig = cfg
        )
        // The graphics chunks are built from the padded bitmap, not from the rendered one.
        val paddedBmp = ReceiptFormatter.padBitmapToByteWidth(bmp)

        val cmdChunks = mutableListOf<ByteArray>()

        val initCmd = ByteArrayOutputStream()
        initCmd.write(byteArrayOf())
        initCmd.write(byteArrayOf())
        initCmd.write(byteArrayOf())
        initCmd.write(byteArrayOf())
        initCmd.write(byteArrayOf())
        cmdChunks.add(initCmd.toByteArray())

        val threshold = ReceiptFormatter.effectiveLumaThreshold(cfg)
        // The same threshold rule as text mode is used, so both modes convert the QR the same way.
        cmdChunks.addAll(ReceiptFormatter.buildGraphicsChunksForBitmap(paddedBmp, cfg, threshold))

        val tailCmd = ByteArrayOutputStream()
        if (cfg.tailFeedLines > 0) ReceiptFormatter.feedLines(tailCmd, cfg.tailFeedLines)
        ReceiptFormatter.appendCutSequence(tailCmd, cfg)
        tailCmd.write(byteArrayOf(0x1B, 0x40)) // Init

        // The tail chunk is added last so the feed and cut happen only after all graphics chunks.
        cmdChunks.add(tailCmd.toByteArray())
        cmdChunks
    }
}
