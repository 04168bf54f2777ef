/*
 * Checks how ReceiptFormatter turns receipt JSON into ESC/POS byte chunks: Vietnamese text under
 * two code pages, null fields and preformatted amounts, the cut at the end, empty input, and
 * bitmaps sent as raster bands. Most tests start from the shared text config and copy it to change
 * one setting, then search the bytes with a local indexOf.
 */
package com.evdatra.app

import android.graphics.Bitmap
import android.graphics.Color
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReceiptFormatterRulesTest {
    /**
     * Text rendering without a QR code, cutting with a 16 mm advance; each text receipt here fits
     * in one chunk, which single() asserts.
     */
    private val text = ReceiptFormatter.PrinterConfig(renderMode = "text", showQr = false, cutPaper = true, cutAdvanceMm = 16)

    /**
     * Gives the first offset where seq starts, or -1; when seq is longer than the array the range
     * is empty and the result is -1.
     */
    private fun ByteArray.indexOf(seq: ByteArray): Int =
        (0..size - seq.size).firstOrNull { i -> seq.indices.all { this[i + it] == seq[it] } } ?: -1

    @Test
    fun codePagesDecideHowVietnameseTextIsSent() = runBlocking {
        val cp1258 = ReceiptFormatter.buildEscPosChunks(sampleReceipt(), 32, text).single()
        val printed = escPosText(cp1258)
        assertTrue(printed, printed.contains("Cà phê sữa đá"))
        assertTrue(printed, printed.contains("TỔNG CỘNG"))
        assertTrue(printed, printed.contains("95.000đ"))
        // ESC t 30 selects the Vietnamese table before any text.
        assertTrue(cp1258.indexOf(byteArrayOf(0x1B, 0x74, 30)) in 0..32)

        // Under cp437 the diacritics are dropped, so Cà phê sữa đá prints as Ca phe sua da and đ
        // as d.
        val cp437 = ReceiptFormatter.buildEscPosChunks(sampleReceipt(), 32, text.copy(codepage = "cp437")).single()
        val plain = String(cp437, Charsets.ISO_8859_1)
        assertTrue(plain, plain.contains("Ca phe sua da"))
        assertTrue(plain, plain.contains("95.000d"))
        assertTrue(cp437.indexOf(byteArrayOf(0x1B, 0x74, 0)) >= 0)
    }

    @Test
    fun nullFieldsAndDottedAmountsFromThePagePrintAsMeant() = runBlocking {
        val receipt = sampleReceipt()
        // JSON nulls and a total already written as 95.000đ must still print as meant, the total
        // ending its line.
        receipt.getJSONObject("store").put("thermal_brand_name", JSONObject.NULL)
        receipt.getJSONObject("order").put("total", "95.000đ").put("payment_status", "pending").put("paid_at", JSONObject.NULL)
        val printed = escPosText(ReceiptFormatter.buildEscPosChunks(receipt, 32, text).single())
        assertTrue(printed, printed.contains("Quán Cà Phê Sương Mai"))
        assertTrue(printed, printed.lines().first { "TỔNG CỘNG" in it }.endsWith("95.000đ"))
        assertTrue(printed, printed.contains("CHƯA THANH TOÁN"))
    }

    @Test
    fun cutFeedAndResetCloseTheJobOnlyWhenCuttingIsOn() = runBlocking {
        val cut = ReceiptFormatter.buildEscPosChunks(sampleReceipt(), 32, text).single()
        // Two line feeds for 16 mm, the cut, then ESC @.
        assertTrue(cut.indexOf(byteArrayOf(0x0A, 0x0A, 0x1D, 0x56, 0x00, 0x1B, 0x40)) > 0)
        // With cutting off, no cut command appears anywhere.
        val noCut = ReceiptFormatter.buildEscPosChunks(sampleReceipt(), 32, text.copy(cutPaper = false)).single()
        assertEquals(-1, noCut.indexOf(byteArrayOf(0x1D, 0x56)))
    }

    @Test
    fun emptyReceiptGivesNothingToPrint() = runBlocking {
        // An order with no fields and no items gives no chunks in text or bitmap mode and no
        // preview bitmaps.
        val empty = JSONObject().put("order", JSONObject()).put("items", JSONArray())
        assertTrue(ReceiptFormatter.buildEscPosChunks(empty, 32, text).isEmpty())
        assertTrue(ReceiptFormatter.buildEscPosChunks(empty, 32, text.copy(renderMode = "bitmap")).isEmpty())
        assertTrue(ReceiptFormatter.buildPreviewBitmaps(empty, 32, text.copy(renderMode = "bitmap")).isEmpty())
    }

    @Test
    fun bitmapsPrintAsRasterBandsOfWholeBytes() {
        // 20 x 300: padded to 24 dots (3 bytes a row); bands of at most 120 rows.
        val bmp = Bitmap.createBitmap(20, 300, Bitmap.Config.ARGB_8888)
        // Only the first dot of each row is black, so each row's first byte is 0x80 and the next
        // is 0.
        val row = IntArray(20) { if (it == 0) Color.BLACK else Color.WHITE }
        for (y in 0 until 300) bmp.setPixels(row, 0, 20, 0, y, 20, 1)
        val cfg = ReceiptFormatter.PrinterConfig(bitmapMaxHeightDots = 120, tailFeedLines = 0)
        val chunks = ReceiptFormatter.buildEscPosChunksFromBitmaps(listOf(bmp), cfg)
        assertArrayEquals(byteArrayOf(0x1B, 0x40), chunks.first())
        val bands = chunks.drop(1).dropLast(1)
        // Band height is read low byte first from bytes 6 and 7: 300 rows in bands of at most 120
        // give 120, 120, 60.
        assertEquals(listOf(120, 120, 60), bands.map { (it[6].toInt() and 0xFF) or ((it[7].toInt() and 0xFF) shl 8) })
        bands.forEach { band ->
            assertArrayEquals(byteArrayOf(0x1D, 0x76, 0x30, 0, 3, 0), band.copyOfRange(0, 6))
            // Leftmost dot black, the rest white.
            assertEquals(0x80.toByte(), band[8])
            assertEquals(0.toByte(), band[9])
        }
        // With forceLegacyGraphics no band uses the raster header, and the first band holds the
        // other graphics command instead.
        val legacy = ReceiptFormatter.buildEscPosChunksFromBitmaps(listOf(bmp), cfg.copy(forceLegacyGraphics = true))
        assertFalse(legacy.drop(1).dropLast(1).any { it.indexOf(byteArrayOf(0x1D, 0x76, 0x30)) >= 0 })
        assertTrue(legacy[1].indexOf(byteArrayOf(0x1B, 0x2A, 33, 24, 0)) >= 0)
    }
}
