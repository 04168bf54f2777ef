/*
 * Splits a rendered receipt's bitmaps into ESC/POS byte chunks for the given printer route.
 */
package com.evdatra.app

internal fun bitmapChunks(
    rendered: MainActivity.RenderedReceipt,
    routeConfig: ReceiptFormatter.PrinterConfig,
): List<ByteArray> = ReceiptFormatter.buildEscPosChunksFromBitmaps(rendered.bitmaps, routeConfig)
