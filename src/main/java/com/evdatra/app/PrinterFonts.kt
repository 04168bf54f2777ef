package com.evdatra.app

import android.content.Context
import android.graphics.Typeface
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * Quản lý font cho máy in nhiệt.
 *
 * Mục tiêu:
 *  - Ưu tiên các font đã đóng gói trong assets/fonts:
 *    BeVietnamPro / NotoSans / OCR-B.
 *  - Nếu key lạ => dùng BeVietnamPro (có dấu tiếng Việt).
 *  - Nếu thiếu file font => dùng typeface hệ thống tương ứng.
 *
 * Cách dùng:
 *  - Gọi PrinterFonts.init(context) trước khi lấy font.
 *  - Bitmap in tem Tem/PDF: PrinterFonts.typefaceForBitmap(key)/boldTypefaceForBitmap(key).
 *  - UI preview chữ: PrinterFonts.typefaceForTextPreview(key).
 */
object PrinterFonts {

    private const val TAG = "PrinterFonts"

    // Tên file .ttf trong assets/fonts

    // 2 font chính cho hóa đơn & tem.
    private const val FILE_RECEIPT_REGULAR = "BeVietnamPro-Regular.ttf"
    private const val FILE_RECEIPT_BOLD = "BeVietnamPro-Bold.ttf"

    // Cache Typeface để tránh load assets nhiều lần
    private val cache = ConcurrentHashMap<String, Typeface>()

    /**
     * Volatile so a context set by init() on one thread is seen by lookups on others.
     */
    @Volatile
    private var appContext: Context? = null

    /**
     * Phải gọi 1 lần
     * để PrinterFonts có được Context load assets/fonts/...
     */
    fun init(context: Context) {
        // Keeps the application context so this singleton never holds an Activity.
        appContext = context.applicationContext
    }

    /**
     * Dùng cho **bitmap** khi in hoá đơn/tem (font thường).
     * fontKey ví dụ: "sans", "serif", "tcvn3", "font_a", "font_b", "font_c",
     * "mono", "mono_bold", "ocrb", "vnhelvs"…
     */
    fun typefaceForBitmap(fontKey: String?): Typeface {
        // Null, blank or whitespace-only keys become "" and get the BeVietnamPro regular font.
        val key = fontKey?.trim()?.lowercase() ?: ""

        // Các key "như máy in"
        return when (key) {
            "sans", "font_a", "font_b", "font_c", "vnhelvs", "" -> {
                // Giao diện hiện đại
                getFromAssetsOrSystem(FILE_RECEIPT_REGULAR, "receipt_regular", Typeface.SANS_SERIF)
            }
            "mono" -> {
                getFromAssetsOrSystem("NotoSans-Regular.ttf", "noto_regular", Typeface.MONOSPACE)
            }
            "mono_bold" -> {
                getFromAssetsOrSystem("NotoSans-Bold.ttf", "noto_bold",
                    Typeface.create(Typeface.MONOSPACE, Typeface.BOLD))
            }
            "serif", "tcvn3" -> {
                // Same file as "mono" but its own cache key, because the fallback differs; a
                // shared key would return whichever fallback was stored first.
                getFromAssetsOrSystem("NotoSans-Regular.ttf", "noto_regular_serif_fallback", Typeface.SERIF)
            }
            "ocrb" -> {
                getFromAssetsOrSystem("OCRB.TTF", "ocrb", Typeface.MONOSPACE)
            }
            else -> {
                // Key lạ → dùng BeVietnamPro
                getFromAssetsOrSystem(FILE_RECEIPT_REGULAR, "receipt_regular", Typeface.SANS_SERIF)
            }
        }
    }

    /**
     * Dùng cho **bitmap** khi in hoá đơn/tem (font đậm).
     * Nếu thiếu file font đậm thì dùng typeface đậm của hệ thống.
     */
    fun boldTypefaceForBitmap(fontKey: String?): Typeface {
        val key = fontKey?.trim()?.lowercase() ?: ""

        return when (key) {
            "mono_bold","mono" -> {
                // mono, mono_bold, serif and tcvn3 share this entry with one fallback, so sharing
                // is consistent; "noto_bold" is a separate entry for the same file.
                getFromAssetsOrSystem("NotoSans-Bold.ttf", "noto_bold_receipt",
                    Typeface.create(Typeface.MONOSPACE, Typeface.BOLD))
            }
            "serif", "tcvn3"  -> {
                getFromAssetsOrSystem("NotoSans-Bold.ttf", "noto_bold_receipt",
                    Typeface.create(Typeface.MONOSPACE, Typeface.BOLD))
            }
            else -> {
                getFromAssetsOrSystem(FILE_RECEIPT_BOLD, "receipt_bold", Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD))
            }
        }
    }

    /**
     * Dùng cho **UI thuần** (preview chữ trong app), trả về cùng font như khi in bitmap.
     */
    fun typefaceForTextPreview(fontKey: String?): Typeface {
        // Delegates so the on-screen preview matches the printed bitmap.
        return typefaceForBitmap(fontKey)
    }

    private fun getFromAssetsOrSystem(
        fileName: String,
        cacheKey: String,
        fallback: Typeface
    ): Typeface {
        // Failures are cached too: once a key holds its fallback, a later init() or a restored
        // asset file is not retried for that key.
        cache[cacheKey]?.let { return it }

        val ctx = appContext
        if (ctx != null) {
            try {
                val assetPath = "fonts/$fileName"
                val tf = Typeface.createFromAsset(ctx.assets, assetPath)
                cache[cacheKey] = tf
                return tf
            } catch (e: Exception) {
                Log.w(TAG, "Không load được font $fileName từ assets, dùng fallback. Lỗi: ${e.message}")
            }
        } else {
            Log.w(TAG, "PrinterFonts chưa được init(context). Đang dùng fallback cho key=$cacheKey")
        }

        cache[cacheKey] = fallback
        return fallback
    }
}
