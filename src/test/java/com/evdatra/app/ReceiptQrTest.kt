/*
 * Checks that loadQrBitmap draws a scannable bank-transfer QR for an unpaid transfer order, and
 * draws none otherwise. Each test builds the receipt JSON with unpaidTransfer, changes one field
 * and renders it under cfg or a copy of it. decode then reads the bitmap back through ZXing, so
 * the EMV text can be matched field by field and its trailing checksum recomputed with crc.
 */
package com.evdatra.app

import android.graphics.Bitmap
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReceiptQrTest {
    private val cfg = ReceiptFormatter.PrinterConfig(qrProvider = "local_emv", layoutProfile = "native_text_plain")

    private fun unpaidTransfer(): JSONObject = JSONObject()
        .put("store", JSONObject().put("bank_bin", "970436").put("account_no", "0123456789").put("account_name", "Nguyễn Văn An"))
        .put("order", JSONObject().put("code", "DH-77").put("payment_method", "bank_transfer").put("total", "150000"))

    /**
     * Copies the ARGB pixels row by row into one array for ZXing; the reader throws if it finds no
     * QR, which fails the test.
     */
    private fun decode(bitmap: Bitmap): String {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    }

    /**
     * CRC-16 with polynomial 0x1021 and start value 0xFFFF, taking bits most significant first
     * with no final XOR, printed as four upper-case hex digits.
     */
    private fun crc(text: String): String {
        var crc = 0xFFFF
        for (b in text.toByteArray()) {
            crc = crc xor ((b.toInt() and 0xFF) shl 8)
            repeat(8) { crc = (if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1) and 0xFFFF }
        }
        return "%04X".format(crc)
    }

    @Test
    fun unpaidTransferGetsLocalVietQrWithBankAccountAmountAndNote() = runBlocking {
        val qr = loadQrBitmap(unpaidTransfer(), cfg)
        assertNotNull(qr)
        val emv = decode(qr!!)
        assertTrue(emv, emv.startsWith("000201010212"))
        assertTrue(emv, emv.contains("0010A000000727"))
        // Each field is a two-digit tag, a two-digit length, then the value: here tag 00, length
        // 06 and the store's bank_bin 970436. Likewise 5406150000 below is tag 54 carrying the
        // six-digit total 150000.
        assertTrue(emv, emv.contains("0006970436"))
        assertTrue(emv, emv.contains("01100123456789"))
        assertTrue(emv, emv.contains("5303704"))
        assertTrue(emv, emv.contains("5406150000"))
        assertTrue(emv, emv.contains("5802VN"))
        assertTrue(emv, emv.contains("Nguyen Van An"))
        assertTrue(emv, emv.contains("#DH-77"))
        // The checksum covers all the text before its own four digits.
        assertEquals(crc(emv.dropLast(4)), emv.takeLast(4))
    }

    @Test
    fun paidCashOrIncompleteBankDetailsGetNoQr() = runBlocking {
        val paid = unpaidTransfer().apply { getJSONObject("order").put("payment_status", "paid") }
        assertNull(loadQrBitmap(paid, cfg))
        val cash = unpaidTransfer().apply { getJSONObject("order").put("payment_method", "cash") }
        assertNull(loadQrBitmap(cash, cfg))
        val shortBin = unpaidTransfer().apply { getJSONObject("store").put("bank_bin", "9704") }
        assertNull(loadQrBitmap(shortBin, cfg))
        assertNull(loadQrBitmap(unpaidTransfer(), cfg.copy(qrProvider = "none")))
    }
}
