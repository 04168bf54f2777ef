package com.evdatra.app

/**
 * Chunks come only from the rendered bitmaps, using the route's printer config.
 */
internal fun buildAttemptBitmapChunks(
    rendered: MainActivity.RenderedReceipt,
    routeConfig: ReceiptFormatter.PrinterConfig,
): List<ByteArray> = ReceiptFormatter.buildEscPosChunksFromBitmaps(rendered.bitmaps, routeConfig)
