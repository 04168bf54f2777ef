/*
 * Builds what a receipt print needs from the page's receipt JSON and keeps no state between calls.
 * mergeConfigWithSettings lays the page's settings over a PrinterConfig and clamps the numeric
 * ones. buildLines then turns store, order and items into tagged lines wrapped to the column
 * count. Those lines can be drawn by renderLinesToBitmap and split into raster bands by
 * buildEscPosChunksFromBitmaps. They can also be written as text with the ESC/POS helpers, where
 * shouldRenderTextLineAsBitmap decides, line by line, whether the code page can hold a line. For
 * the payment QR there is an explicit URL lookup, an EMV string builder and a local encoder.
 * toFormatterConfig maps saved settings onto the same config.
 */
package com.evdatra.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.Base64
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.Charset
import java.text.Normalizer
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns the page's receipt JSON (store, order, items, settings) into receipt lines, and those lines
 * into ESC/POS bytes, bitmaps and the HTML preview that the printer routes send.
 *
 * A line may carry a style tag written as "##tag##body" (header, title, center, left, right,
 * center_bold, bold, total, sum, italic, pill); the marker line "__QR_IMAGE__" stands for the
 * payment QR code.
 */
object ReceiptFormatter {

    /** Printer and layout settings of one print job. */
    data class PrinterConfig(
        val paper: String = "K58",
        val renderMode: String = "bitmap",
        val codepage: String = "cp1258",
        val currencySymbol: String? = null,
        val showQr: Boolean = true,
        val showPoweredBy: Boolean = false,
        val qrAlign: String = "center",
        val qrScale: Float = 0.58f,
        val qrProvider: String = "local_emv",
        val fontScale: Float = 1.0f,
        val escFont: String = "sans",
        val textStyle: String = "normal",
        val darknessLevel: Int = 3,
        val lineSpacing: String = "compact",
        val contentPadding: Float = 8.0f,
        val paymentPrintMode: String = "both",
        val paymentTextAlign: String = "left",
        val storeNameScale: Float = 1.3f,
        val hidePaymentStatusBlock: Boolean = false,
        val layoutProfile: String = "",
        val tailFeedLines: Int = 2,
        val cutPaper: Boolean = false,
        val cutAdvanceMm: Int = 0,
        val forceLegacyGraphics: Boolean = false,
        val bitmapMaxHeightDots: Int = 0,
        val chunkDelayMs: Long = 60L,
        val lumaThreshold: Int = 160,
        val maxQrDownloadRetries: Int = 1,
        val qrDownloadTimeoutMs: Int = 6000,
        val debug: Boolean = false,
    )

    /**
     * An HTML preview together with the paper size and render mode it was laid out for.
     */
    data class NativePreviewDocument(
        val html: String,
        val paper: String,
        val renderMode: String,
    )

    /**
     * Stands alone as its own line in buildLines' output and never carries a tag.
     * renderLinesToBitmap reserves space for the QR wherever it finds this line.
     */
    const val QR_MARKER = "__QR_IMAGE__"
    /**
     * Opens and closes a tag; stripPrefixes and reapplyPrefix both depend on this exact
     * two-character mark.
     */
    private const val TAG_MARK = "##"
    /**
     * The combining marks that cp1258Form moves off a letter and writes after its base. Any other
     * combining mark stays with the base.
     */
    private val TONE_MARKS = setOf('\u0300', '\u0301', '\u0303', '\u0309', '\u0323')

    // ---------------------------------------------------------------- settings

    fun mergeConfigWithSettings(config: PrinterConfig, settings: JSONObject?): PrinterConfig {
        // A missing settings object leaves the config exactly as given.
        if (settings == null) return config
        // Strings are trimmed. Absent, blank or whitespace-only values keep the default.
        fun str(key: String, def: String) = settings.optString(key, def).trim().ifBlank { def }
        // These read a key only when it is present, so an absent key keeps the config's current
        // value.
        fun bool(key: String, def: Boolean) = if (settings.has(key)) settings.optBoolean(key, def) else def
        fun float(key: String, def: Float) = if (settings.has(key)) settings.optDouble(key, def.toDouble()).toFloat() else def
        fun int(key: String, def: Int) = if (settings.has(key)) settings.optInt(key, def) else def
        // Several values are clamped: qrScale to 0.3..1.2, fontScale to 0.6..2, darkness to 1..5,
        // padding to 0..40, tail feed to 0..10 and cut advance to 0..100. storeNameScale is not
        // clamped here, but renderLinesToBitmap limits headers to 1..2. Some keys differ from the
        // saved settings' keys, for example force_legacy and receipt_layout_profile.
        // currency_symbol replaces the symbol whenever the key exists, even as an empty string.
        // paper and the bitmap fields never come from settings.
        return config.copy(
            renderMode = str("render_mode", config.renderMode),
            codepage = str("codepage", config.codepage),
            currencySymbol = if (settings.has("currency_symbol")) settings.optString("currency_symbol") else config.currencySymbol,
            showQr = bool("show_qr", config.showQr),
            showPoweredBy = bool("show_powered_by", config.showPoweredBy),
            qrAlign = str("qr_align", config.qrAlign),
            qrScale = float("qr_scale", config.qrScale).coerceIn(0.3f, 1.2f),
            qrProvider = str("qr_provider", config.qrProvider),
            fontScale = float("font_scale", config.fontScale).coerceIn(0.6f, 2.0f),
            escFont = str("esc_font", config.escFont),
            textStyle = str("text_style", config.textStyle),
            darknessLevel = int("darkness_level", config.darknessLevel).coerceIn(1, 5),
            lineSpacing = str("line_spacing", config.lineSpacing),
            contentPadding = float("content_padding", config.contentPadding).coerceIn(0f, 40f),
            paymentPrintMode = str("payment_print_mode", config.paymentPrintMode),
            paymentTextAlign = str("payment_text_align", config.paymentTextAlign),
            storeNameScale = float("store_name_scale", config.storeNameScale),
            hidePaymentStatusBlock = bool("hide_payment_status_block", config.hidePaymentStatusBlock),
            layoutProfile = str("receipt_layout_profile", config.layoutProfile),
            tailFeedLines = int("tail_feed_lines", config.tailFeedLines).coerceIn(0, 10),
            cutPaper = bool("cut_paper", config.cutPaper),
            cutAdvanceMm = int("cut_advance_mm", config.cutAdvanceMm).coerceIn(0, 100),
            forceLegacyGraphics = bool("force_legacy", config.forceLegacyGraphics),
        )
    }

    /**
     * A case-insensitive substring test, so any profile name that contains webmatch counts.
     */
    fun isWebMatchProfile(cfg: PrinterConfig): Boolean = cfg.layoutProfile.lowercase(Locale.ROOT).contains("webmatch")

    /**
     * NaN or infinite scales fall back to 1.0.
     */
    fun resolveReceiptFontScale(scale: Float): Float = if (scale.isFinite()) scale.coerceIn(0.6f, 2.0f) else 1.0f

    /** Darker settings raise the threshold, so more grey pixels print black. */
    fun effectiveLumaThreshold(cfg: PrinterConfig): Int =
        (cfg.lumaThreshold + (cfg.darknessLevel.coerceIn(1, 5) - 3) * 12).coerceIn(80, 230)

    /** Font A prints 32 columns on 58 mm and 48 on 80 mm, font B 42 and 64; double width halves them. */
    fun effectiveNativeColumns(baseColumns: Int, cfg: PrinterConfig, isWide: Boolean): Int {
        val fontB = cfg.escFont.equals("font_b", ignoreCase = true)
        // Example: font A on 80 mm has 48 physical columns. Asking for 48 on 58 mm with font A is
        // cut to 32.
        val physical = if (isWide) (if (fontB) 64 else 48) else (if (fontB) 42 else 32)
        // Only a style containing double_width halves the count; for 48 columns on 80 mm that
        // halves both sides to 24. double_height leaves the column count alone.
        val doubleWidth = cfg.textStyle.lowercase(Locale.ROOT).contains("double_width")
        val columns = if (doubleWidth) baseColumns / 2 else baseColumns
        return columns.coerceAtMost(if (doubleWidth) physical / 2 else physical)
    }

    // ---------------------------------------------------------------- receipt lines

    fun stripPrefixes(line: String): Pair<String, String?> {
        // A line that does not start with ## is returned whole with a null tag.
        if (!line.startsWith(TAG_MARK)) return line to null
        val end = line.indexOf(TAG_MARK, TAG_MARK.length)
        // With no closing mark (index -1), or an empty tag as in ####body, the line is left whole,
        // so a tag is never empty. ##total##TỔNG splits into the body TỔNG and the tag total.
        if (end <= TAG_MARK.length) return line to null
        return line.substring(end + TAG_MARK.length) to line.substring(TAG_MARK.length, end)
    }

    /**
     * The inverse of stripPrefixes for non-blank tags. A null or blank tag returns the body
     * unchanged.
     */
    fun reapplyPrefix(prefix: String?, body: String): String =
        if (prefix.isNullOrBlank()) body else "$TAG_MARK$prefix$TAG_MARK$body"

    /**
     * The receipt as lines of at most [columns] characters. A payload with no items and no total
     * gives no lines: there is nothing to print.
     */
    fun buildLines(payload: JSONObject, columns: Int, currencySymbol: String, cfg: PrinterConfig): List<String> {
        // Widths below 16 are raised to 16, so wrapping and dividers never get a tiny or negative
        // width.
        val width = columns.coerceAtLeast(16)
        val store = payload.optJSONObject("store") ?: JSONObject()
        val order = payload.optJSONObject("order") ?: JSONObject()
        // Items at the top level win over items inside order.
        val items = payload.optJSONArray("items") ?: order.optJSONArray("items") ?: JSONArray()
        // Order keys are tried before payload keys, each list in its own order. A missing total
        // counts as 0.
        val total = firstDouble(order, "total_price", "total", "grand_total", "total_amount")
            ?: firstDouble(payload, "total_price", "total", "grand_total", "total_amount") ?: 0.0
        // Without items and without a positive total the receipt is empty. The result is then an
        // empty list, not a header-only receipt.
        if (items.length() == 0 && total <= 0.0) return emptyList()

        // The symbol is appended with no space: 150000 with đ gives 150.000đ.
        fun money(v: Double) = formatMoney(v) + currencySymbol
        val out = mutableListOf<String>()
        // Each wrapped piece gets the tag again, so a long store name becomes several header
        // lines.
        fun add(tag: String?, text: String) = wrap(text, width).forEach { out += reapplyPrefix(tag, it) }
        fun pair(tag: String?, left: String, right: String) = twoColumns(left, right, width).forEach { out += reapplyPrefix(tag, it) }
        // Dividers are untagged and exactly one line wide.
        val divider = "-".repeat(width)

        // The first value that is not blank and not null wins. With none, the header line is
        // skipped.
        val brand = firstNonBlank(store.optString("thermal_brand_name"), store.optString("name"), payload.optString("store_name"))
        if (brand.isNotBlank()) add("header", brand)
        firstNonBlank(store.optString("thermal_service_name")).takeIf { it.isNotBlank() }?.let { add("center", it) }
        firstNonBlank(store.optString("thermal_header_address"), store.optString("address")).takeIf { it.isNotBlank() }?.let { add("center", it) }
        firstNonBlank(store.optString("thermal_header_hotline"), store.optString("phone")).takeIf { it.isNotBlank() }?.let { add("center", "ĐT: $it") }
        out += divider
        // The title always prints, falling back to the fixed invoice heading.
        add("title", firstNonBlank(store.optString("original_invoice_title"), store.optString("invoice_title"), payload.optString("title"), "HÓA ĐƠN BÁN HÀNG"))
        val code = firstNonBlank(order.optString("code_display"), order.optString("code"), order.optString("order_code"), payload.optString("code"))
        if (code.isNotBlank()) add("center", "Mã đơn: $code")
        firstNonBlank(order.optString("thermal_table_label"), order.optString("table_name")).takeIf { it.isNotBlank() }?.let { add(null, "Bàn: $it") }
        firstNonBlank(order.optString("created_at_display"), order.optString("created_at")).takeIf { it.isNotBlank() }?.let { add(null, "Thời gian: $it") }
        firstNonBlank(order.optString("thermal_cashier_name"), order.optString("seller_display_name")).takeIf { it.isNotBlank() }?.let { add(null, "Thu ngân: $it") }
        firstNonBlank(order.optString("recipient_name"), order.optString("receiver_name")).takeIf { it.isNotBlank() }?.let { add(null, "Khách: $it") }
        out += divider

        // Entries that are not objects are skipped. Quantity defaults to 1 and unit price to 0.
        // Without a line total, the line total is qty times unit: 2 × 15000 prints 2 x 15.000 on
        // the left and 30.000 plus the symbol on the right.
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            val name = firstNonBlank(item.optString("name"), item.optString("product_name"), item.optString("title"), "Sản phẩm")
            val qty = firstDouble(item, "qty", "quantity") ?: 1.0
            val unit = firstDouble(item, "unit_price", "price") ?: 0.0
            val lineTotal = firstDouble(item, "line_total", "total") ?: (qty * unit)
            add(null, name)
            pair(null, "  ${formatMoney(qty)} x ${formatMoney(unit)}", money(lineTotal))
            firstNonBlank(item.optString("note"), item.optString("item_note")).takeIf { it.isNotBlank() }?.let { add(null, "  * $it") }
        }
        out += divider

        val subtotal = firstDouble(order, "subtotal") ?: 0.0
        val discount = firstDouble(order, "discount_total", "discount_amount") ?: 0.0
        val shipping = firstDouble(order, "shipping_fee") ?: 0.0
        // The subtotal prints only when it is positive and differs from the total, so a receipt
        // with no adjustments shows the amount once.
        if (subtotal > 0.0 && subtotal != total) pair(null, "Tạm tính", money(subtotal))
        // The discount prints as a negative amount, with the minus in front of the number.
        if (discount > 0.0) pair(null, "Giảm giá", "-" + money(discount))
        if (shipping > 0.0) pair(null, "Phí giao hàng", money(shipping))
        // The total line always prints, tagged total, even when it is 0.
        pair("total", "TỔNG CỘNG", money(total))

        val method = normalizedPaymentMethodForPrint(order)
        val paid = isOrderPaidForPrint(order)
        firstNonBlank(order.optString("payment_label_for_bill"), order.optString("payment_label"), order.optString("payment_method_name"))
            .takeIf { it.isNotBlank() }?.let { pair(null, "Thanh toán", it) }
        val cashReceived = firstDouble(order, "cash_received_amount") ?: 0.0
        val change = firstDouble(order, "cash_change_amount") ?: 0.0
        // Cash received shows only for cash payments, while change shows for any method when it is
        // positive.
        if (method == "cash" && cashReceived > 0.0) pair(null, "Tiền khách đưa", money(cashReceived))
        if (change > 0.0) pair(null, "Tiền thừa", money(change))
        // The paid or unpaid pill is added unwrapped, as a single line.
        if (!cfg.hidePaymentStatusBlock) out += reapplyPrefix("pill", if (paid) "ĐÃ THANH TOÁN" else "CHƯA THANH TOÁN")

        val mode = cfg.paymentPrintMode.lowercase(Locale.ROOT)
        // Bank details and the QR appear only for an unpaid transfer with a print mode other than
        // none.
        if (method == "transfer" && !paid && mode != "none") {
            if (mode == "both" || mode == "text_only") {
                // Any alignment other than center or right prints left.
                val align = when (cfg.paymentTextAlign.lowercase(Locale.ROOT)) {
                    "center", "right" -> cfg.paymentTextAlign.lowercase(Locale.ROOT)
                    else -> "left"
                }
                val bank = firstNonBlank(store.optString("bank_name"), store.optString("bank_short_name"), normalizedStoreBankBin(store))
                if (bank.isNotBlank()) add(align, "Chuyển khoản: $bank")
                resolveStoreAccountNo(store).takeIf { it.isNotBlank() }?.let { add(align, "STK: $it") }
                resolveStoreAccountName(store).takeIf { it.isNotBlank() }?.let { add(align, "Chủ TK: $it") }
                // The transfer content falls back to # plus the order code when the order carries
                // none.
                firstNonBlank(order.optString("qr_addinfo"), order.optString("addInfo"), if (code.isNotBlank()) "#$code" else "")
                    .takeIf { it.isNotBlank() }?.let { add(align, "Nội dung: $it") }
            }
            // Only the marker is added here. renderLinesToBitmap draws the image only if it is
            // given a QR bitmap; otherwise the marker becomes a zero-height row.
            if ((mode == "both" || mode == "qr_only") && cfg.showQr) out += QR_MARKER
        }

        // Notes are trimmed, blank and literal null values are dropped, and identical notes print
        // only once.
        listOf(order.optString("customer_note"), order.optString("order_note"), payload.optString("invoice_footer_note"))
            .map { it.trim() }.filter { it.isNotBlank() && it != "null" }.distinct().forEach { add(null, "Ghi chú: $it") }
        out += divider
        add("center", firstNonBlank(store.optString("thermal_thank_you_text"), "Cảm ơn Quý Khách, Hẹn Gặp Lại !!!"))
        if (cfg.showPoweredBy) add("center", "Powered by Yoren")
        return out
    }

    private fun twoColumns(left: String, right: String, width: Int): List<String> {
        // The line fits when left, one space and right fit the width. For width 32, a 12-character
        // left and an 8-character right get 12 spaces between them.
        if (left.length + right.length + 1 <= width) return listOf(left + " ".repeat(width - left.length - right.length) + right)
        // Otherwise the left side wraps and the right side goes on a line of its own,
        // right-aligned. A right side wider than the width is not cut.
        return wrap(left, width) + right.padStart(width)
    }

    private fun wrap(text: String, width: Int): List<String> {
        val lines = mutableListOf<String>()
        var current = StringBuilder()
        // Words are split on runs of whitespace. A word longer than the width is cut into pieces
        // of that width, so a 20-character word at width 16 gives pieces of 16 and 4.
        for (word in text.trim().split(Regex("\\s+"))) {
            var w = word
            while (w.length > width) {
                // The line being built is flushed first, so the cut pieces never join earlier
                // words.
                if (current.isNotEmpty()) { lines += current.toString(); current = StringBuilder() }
                lines += w.substring(0, width)
                w = w.substring(width)
            }
            if (current.isEmpty()) current.append(w)
            else if (current.length + 1 + w.length <= width) current.append(' ').append(w)
            else { lines += current.toString(); current = StringBuilder(w) }
        }
        // Blank text still yields one empty line, so a tagged empty value keeps its line.
        if (current.isNotEmpty() || lines.isEmpty()) lines += current.toString()
        return lines
    }

    /** 150000 gives "150.000"; fractions keep up to two decimals after a comma. */
    private fun formatMoney(value: Double): String {
        val negative = value < 0
        // Rounds to cents first: 1234.5 gives 123450, a whole part of 1.234 and 50 cents, printed
        // as 1.234,5.
        val rounded = Math.round(kotlin.math.abs(value) * 100)
        // Groups thousands by reversing, cutting into threes and reversing back: 1234 becomes
        // 4321, then 432.1, then 1.234.
        val whole = (rounded / 100).toString().reversed().chunked(3).joinToString(".").reversed()
        val cents = (rounded % 100).toInt()
        // Cents lose trailing zeros but keep a leading one: 5 cents prints as ,05 and 50 cents as
        // ,5.
        val fraction = if (cents == 0) "" else "," + cents.toString().padStart(2, '0').trimEnd('0')
        return (if (negative) "-" else "") + whole + fraction
    }

    /**
     * Numbers pass through as doubles. Any type other than a number or a string gives null.
     */
    private fun parseLooseDouble(raw: Any?): Double? = when (raw) {
        null -> null
        is Number -> raw.toDouble()
        is String -> {
            // Removes đ, vnd (both case-insensitively), ₫ and spaces, then drops every character
            // except digits, dots, commas and minus.
            val cleaned = raw.trim().replace("đ", "", true).replace("vnd", "", true).replace("₫", "").replace(" ", "")
            val filtered = cleaned.filter { it.isDigit() || it == '.' || it == ',' || it == '-' }
            when {
                filtered.isEmpty() -> null
                // When both separators appear, dots group thousands and the comma is the decimal
                // mark: 1.234,5 gives 1234.5.
                filtered.contains('.') && filtered.contains(',') -> filtered.replace(".", "").replace(',', '.').toDoubleOrNull()
                // A single comma is a decimal comma: 12,5 gives 12.5. In the next case, dots count
                // as thousands separators only when there is more than one dot or a currency sign
                // in the raw text, so 150.000đ gives 150000. In the last case, commas are dropped,
                // so 1,234,567 gives 1234567.
                filtered.count { it == ',' } == 1 -> filtered.replace(',', '.').toDoubleOrNull()
                (filtered.count { it == '.' } > 1 || raw.contains("đ", true) || raw.contains("₫") || raw.contains("vnd", true)) &&
                    Regex("-?\\d{1,3}(\\.\\d{3})+").matches(filtered) -> filtered.replace(".", "").toDoubleOrNull()
                else -> filtered.replace(",", "").toDoubleOrNull()
            }
        }
        else -> null
    }

    private fun firstDouble(json: JSONObject?, vararg keys: String): Double? {
        if (json == null) return null
        for (key in keys) {
            // Keys are tried in order. A key that is absent, JSON null, or holds a value that does
            // not parse passes on to the next key.
            if (!json.has(key) || json.isNull(key)) continue
            parseLooseDouble(json.opt(key))?.let { return it }
        }
        return null
    }

    // ---------------------------------------------------------------- codepages

    fun containsVietnameseDiacritics(text: String): Boolean =
        text.any { it == 'đ' || it == 'Đ' } || stripAccents(text) != Normalizer.normalize(text, Normalizer.Form.NFC)

    /**
     * Decomposes the text, drops every combining mark and maps đ and Đ to d and D: Hóa đơn becomes
     * Hoa don.
     */
    private fun stripAccents(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFD)
            .replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
            .replace('đ', 'd').replace('Đ', 'D')

    /**
     * Blank maps to IBM437, like cp437. A name the platform does not know gives null instead of
     * throwing.
     */
    private fun charsetFor(cpName: String): Charset? = runCatching {
        when (cpName.trim().lowercase(Locale.ROOT)) {
            "cp437", "" -> Charset.forName("IBM437")
            "cp1258" -> Charset.forName("windows-1258")
            "cp1252" -> Charset.forName("windows-1252")
            else -> Charset.forName(cpName.trim())
        }
    }.getOrNull()

    /**
     * Windows-1258 form of a text: each letter keeps its base (with circumflex, breve or horn)
     * precomposed and carries its tone as a combining mark. Null when a character has no such form.
     */
    private fun cp1258Form(text: String): String? {
        // Null when windows-1258 is unavailable, which leads callers to treat the text as not
        // representable.
        val encoder = charsetFor("cp1258")?.newEncoder() ?: return null
        val out = StringBuilder()
        for (ch in Normalizer.normalize(text, Normalizer.Form.NFC)) {
            // Characters the code page holds precomposed are kept as they are.
            if (encoder.canEncode(ch)) { out.append(ch); continue }
            val parts = Normalizer.normalize(ch.toString(), Normalizer.Form.NFD)
            // Example: ế splits into e, a circumflex and an acute. The base recomposes to ê, which
            // the code page has, and the acute follows it as a combining mark.
            val base = Normalizer.normalize(parts.filter { it !in TONE_MARKS }, Normalizer.Form.NFC)
            val tones = parts.filter { it in TONE_MARKS }
            // A single character with no such form, such as a CJK ideograph, makes the whole
            // result null rather than partly converted.
            if (!encoder.canEncode(base + tones)) return null
            out.append(base).append(tones)
        }
        return out.toString()
    }

    /** Text as the printer's code page can hold it; cp437 drops the accents. */
    fun normalizeForCodepage(body: String, cpName: String): String {
        val cp = cpName.trim().lowercase(Locale.ROOT)
        return when {
            // cp437 and blank always lose their accents.
            cp == "cp437" || cp.isBlank() -> stripAccents(body)
            // cp1258 keeps accents when every character converts, and otherwise loses all of them.
            cp == "cp1258" -> cp1258Form(body) ?: stripAccents(body)
            else -> {
                val encoder = charsetFor(cp)?.newEncoder()
                val nfc = Normalizer.normalize(body, Normalizer.Form.NFC)
                // Other code pages keep the composed text only if the whole text encodes. An
                // unknown name strips the accents.
                if (encoder != null && encoder.canEncode(nfc)) nfc else stripAccents(body)
            }
        }
    }

    /** A line drawn as an image keeps every glyph. */
    fun normalizeVisualLineForCodepage(body: String, cpName: String): String =
        Normalizer.normalize(body, Normalizer.Form.NFC)

    /** Lines the code page cannot hold print as images; cp437 prints them without accents instead. */
    fun shouldRenderTextLineAsBitmap(line: String, body: String, prefix: String?, cpName: String, cfg: PrinterConfig): Boolean {
        // The QR marker and blank bodies never become text images.
        if (line == QR_MARKER || body.isBlank()) return false
        val cp = cpName.trim().lowercase(Locale.ROOT)
        // cp437 never falls back to images; normalizeForCodepage strips its accents instead.
        if (cp == "cp437" || cp.isBlank()) return false
        if (cp == "cp1258") return cp1258Form(body) == null
        // With an unknown code page, any line containing non-ASCII text goes to an image.
        val encoder = charsetFor(cp)?.newEncoder() ?: return body.any { it.code > 127 }
        return !encoder.canEncode(Normalizer.normalize(body, Normalizer.Form.NFC))
    }

    /**
     * cp437 and blank map to 0, cp1252 maps to 16, and every other name, cp1258 included, maps to
     * 30.
     */
    fun resolveEscPosCodepageId(cpName: String, cfg: PrinterConfig): Int = when (cpName.trim().lowercase(Locale.ROOT)) {
        "cp437", "" -> 0
        "cp1252" -> 16
        else -> 30
    }

    // ---------------------------------------------------------------- ESC/POS commands

    fun writeRawLineTo(out: ByteArrayOutputStream, line: String, cpName: String, cfg: PrinterConfig) {
        // Text is normalized for the code page before encoding, so cp437 lines arrive without
        // accents.
        val text = normalizeForCodepage(line, cpName)
        // Unknown code pages encode as US-ASCII, where the charset encoder turns unmappable
        // characters into '?'.
        val charset = charsetFor(cpName) ?: Charsets.US_ASCII
        out.write(text.toByteArray(charset))
        // Each line ends with LF, which prints the buffered line.
        out.write(0x0A)
    }

    fun applyAlignEsc(out: ByteArrayOutputStream, align: String) {
        // ESC a n: 1 centres, 2 right-aligns, and any other value left-aligns.
        val n = when (align.lowercase(Locale.ROOT)) { "center" -> 1; "right" -> 2; else -> 0 }
        out.write(byteArrayOf(0x1B, 0x61, n.toByte()))
    }

    fun applyTextStyleEsc(out: ByteArrayOutputStream, fontBits: Int, styleBits: Int) {
        // ESC ! n sets font and print mode from a single byte, so the font bits and style bits
        // must be combined here; a later call replaces both.
        out.write(byteArrayOf(0x1B, 0x21, (fontBits or styleBits).toByte()))
    }

    fun applyEmphasisEsc(out: ByteArrayOutputStream, on: Boolean) {
        // ESC E n turns emphasis on for 1 and off for 0.
        out.write(byteArrayOf(0x1B, 0x45, if (on) 1 else 0))
    }

    fun applyLineSpacingEsc(out: ByteArrayOutputStream, cfg: PrinterConfig) {
        // ESC 3 n sets line spacing to n dots, 24 for compact and 40 for wide. Any other setting
        // restores the default with ESC 2.
        when (cfg.lineSpacing.lowercase(Locale.ROOT)) {
            "compact" -> out.write(byteArrayOf(0x1B, 0x33, 24))
            "wide" -> out.write(byteArrayOf(0x1B, 0x33, 40))
            else -> out.write(byteArrayOf(0x1B, 0x32))
        }
    }

    /** Left margin 0, print area as wide as the paper, no extra character spacing. */
    fun applyInitialPrinterArea(out: ByteArrayOutputStream, cfg: PrinterConfig, paperWidth: Int) {
        // GS L 0 0 sets the left margin to zero.
        out.write(byteArrayOf(0x1D, 0x4C, 0, 0))
        // GS W takes the width as a low byte then a high byte: 576 dots gives 0x40, 0x02.
        out.write(byteArrayOf(0x1D, 0x57, (paperWidth and 0xFF).toByte(), ((paperWidth shr 8) and 0xFF).toByte()))
        // ESC SP 0 removes extra right-side character spacing.
        out.write(byteArrayOf(0x1B, 0x20, 0))
        applyLineSpacingEsc(out, cfg)
    }

    /**
     * ESC ! bits: 0x08 is emphasized, 0x10 double height, 0x20 double width. Headers add double
     * width only on wide paper, titles are double height on both papers, and totals are double
     * height only on wide paper.
     */
    fun nativeStyleBitsForTag(tag: String?, baseStyleBits: Int, cfg: PrinterConfig, isWide: Boolean): Int = when (tag) {
        "header" -> baseStyleBits or 0x08 or (if (isWide) 0x30 else 0x10)
        "title" -> baseStyleBits or 0x08 or 0x10
        "total" -> baseStyleBits or 0x08 or (if (isWide) 0x10 else 0)
        "sum", "bold" -> baseStyleBits or 0x08
        else -> baseStyleBits
    }

    /** Centred lines lose their padding, since the printer centres them; other lines lose trailing blanks. */
    fun applyNativeActualShift(line: String, cfg: PrinterConfig, isWide: Boolean, tag: String?): String = when (tag) {
        "center", "header", "title", "center_bold" -> line.trim()
        else -> line.trimEnd()
    }

    /**
     * Always 0px, whatever the config.
     */
    fun nativePreviewShiftCss(cfg: PrinterConfig, is80: Boolean): String = "0px"

    /** ESC d n feeds n lines. */
    fun feedLines(out: ByteArrayOutputStream, lines: Int) {
        // ESC d n takes one byte, so requests are clamped to 0..255.
        out.write(byteArrayOf(0x1B, 0x64, lines.coerceIn(0, 255).toByte()))
    }

    /** One line feed per full 8 mm of cut advance, then GS V 0 (full cut); nothing when cutting is off. */
    fun appendCutSequence(out: ByteArrayOutputStream, cfg: PrinterConfig) {
        if (!cfg.cutPaper) return
        // Counts whole 8 mm steps only: 20 mm gives 2 feeds, and anything under 8 mm gives none.
        repeat(cfg.cutAdvanceMm.coerceIn(0, 100) / 8) { out.write(0x0A) }
        out.write(byteArrayOf(0x1D, 0x56, 0x00))
    }

    /**
     * Passes through to the top-level sendChunksWithDelay, which takes the chunks before the
     * stream.
     */
    suspend fun sendChunksWithDelay(out: OutputStream, chunks: List<ByteArray>, config: PrinterConfig) =
        com.evdatra.app.sendChunksWithDelay(chunks, out, config)

    // ---------------------------------------------------------------- images

    fun padBitmapToByteWidth(bmp: Bitmap): Bitmap {
        // A bitmap that is already byte-aligned is returned as the same instance, not a copy.
        if (bmp.width % 8 == 0) return bmp
        // Rounds up to the next multiple of 8: 380 becomes 384, and the 4 new columns are white.
        val width = (bmp.width + 7) / 8 * 8
        val padded = Bitmap.createBitmap(width, bmp.height, Bitmap.Config.ARGB_8888)
        val row = IntArray(width)
        val src = IntArray(bmp.width)
        for (y in 0 until bmp.height) {
            row.fill(Color.WHITE)
            bmp.getPixels(src, 0, bmp.width, 0, y, bmp.width, 1)
            src.copyInto(row)
            padded.setPixels(row, 0, width, 0, y, width, 1)
        }
        return padded
    }

    private fun scaleNearest(src: Bitmap, width: Int, height: Int): Bitmap {
        // A bitmap that is already the requested size is returned as the same instance.
        if (src.width == width && src.height == height) return src
        val pixels = IntArray(src.width * src.height)
        src.getPixels(pixels, 0, src.width, 0, 0, src.width, src.height)
        val out = IntArray(width * height)
        for (y in 0 until height) {
            // Nearest neighbour, using Long arithmetic so index times size cannot overflow Int.
            // Halving 100 columns to 50 takes source column 2x for each x.
            val sy = (y.toLong() * src.height / height).toInt()
            for (x in 0 until width) out[y * width + x] = pixels[sy * src.width + (x.toLong() * src.width / width).toInt()]
        }
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { setPixels(out, 0, width, 0, 0, width, height) }
    }

    /** One bit per dot, rows of width/8 bytes; transparent counts as white. */
    private fun monoRows(bmp: Bitmap, top: Int, rows: Int, threshold: Int): ByteArray {
        // Needs a width that is a multiple of 8, as padBitmapToByteWidth provides. The leftmost
        // dot is the high bit of each byte.
        val bytesPerRow = bmp.width / 8
        val data = ByteArray(bytesPerRow * rows)
        val line = IntArray(bmp.width)
        for (y in 0 until rows) {
            bmp.getPixels(line, 0, bmp.width, 0, top + y, bmp.width, 1)
            for (x in 0 until bmp.width) {
                val c = line[x]
                // Weighted luma in 0..255. White is 255 and never prints; mid-grey at 128 prints,
                // being below the default threshold of 160.
                val luma = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000
                // Pixels with alpha under 128 stay white, whatever their colour.
                if (Color.alpha(c) >= 128 && luma < threshold) {
                    val i = y * bytesPerRow + x / 8
                    data[i] = (data[i].toInt() or (0x80 shr (x % 8))).toByte()
                }
            }
        }
        return data
    }

    /** GS v 0: a raster block of a byte-aligned bitmap. */
    private fun rasterCommand(bmp: Bitmap, top: Int, rows: Int, threshold: Int): ByteArray {
        val bytesPerRow = bmp.width / 8
        val out = ByteArrayOutputStream()
        // GS v 0 with m = 0, then bytes per row and row count, each low byte first. 384 dots wide
        // and 240 rows give 48, 0 and 240, 0.
        out.write(byteArrayOf(0x1D, 0x76, 0x30, 0, (bytesPerRow and 0xFF).toByte(), (bytesPerRow shr 8).toByte(), (rows and 0xFF).toByte(), (rows shr 8).toByte()))
        out.write(monoRows(bmp, top, rows, threshold))
        return out.toByteArray()
    }

    /** ESC * 33: 24-dot columns for printers that do not take GS v 0. */
    private fun legacyColumnsCommand(bmp: Bitmap, top: Int, rows: Int, threshold: Int): ByteArray {
        // Reuses the raster rows and regroups them into vertical columns of 24 dots, three bytes
        // per column, with the top dot in the high bit.
        val mono = monoRows(bmp, top, rows, threshold)
        val bytesPerRow = bmp.width / 8
        // Rows past the band read as white, so a last stripe shorter than 24 dots is padded.
        fun dot(x: Int, y: Int) = y < rows && (mono[y * bytesPerRow + x / 8].toInt() and (0x80 shr (x % 8))) != 0
        val out = ByteArrayOutputStream()
        // Line spacing is set to 24 dots, so each stripe's line feed advances exactly one stripe.
        out.write(byteArrayOf(0x1B, 0x33, 24))
        var stripe = 0
        while (stripe < rows) {
            // ESC * 33 nL nH gives the width in dots, not bytes.
            out.write(byteArrayOf(0x1B, 0x2A, 33, (bmp.width and 0xFF).toByte(), (bmp.width shr 8).toByte()))
            for (x in 0 until bmp.width) for (k in 0 until 3) {
                var b = 0
                for (bit in 0 until 8) if (dot(x, stripe + k * 8 + bit)) b = b or (0x80 shr bit)
                out.write(b)
            }
            out.write(0x0A)
            // 100 rows print as 5 stripes starting at 0, 24, 48, 72 and 96; the last has 4 real
            // rows.
            stripe += 24
        }
        // ESC 2 restores the default line spacing afterwards.
        out.write(byteArrayOf(0x1B, 0x32))
        return out.toByteArray()
    }

    /** The bitmap in bands of at most bitmapMaxHeightDots rows, one command per band. */
    fun buildGraphicsChunksForBitmap(bmp: Bitmap, cfg: PrinterConfig, threshold: Int): List<ByteArray> {
        val padded = padBitmapToByteWidth(bmp)
        // A bitmapMaxHeightDots of 0 or less means bands of 240 rows, so 500 rows go out as 240,
        // 240 and 20.
        val band = cfg.bitmapMaxHeightDots.takeIf { it > 0 } ?: 240
        val chunks = mutableListOf<ByteArray>()
        var top = 0
        while (top < padded.height) {
            val rows = minOf(band, padded.height - top)
            // Each band is a complete command, so every chunk can be sent separately.
            chunks += if (cfg.forceLegacyGraphics) legacyColumnsCommand(padded, top, rows, threshold) else rasterCommand(padded, top, rows, threshold)
            top += rows
        }
        return chunks
    }

    /** An image scaled to [scale] of the paper width (never wider than the paper) as one raster command. */
    fun buildEscPosImage(bitmap: Bitmap, paperWidth: Int, threshold: Int, scale: Float): ByteArray {
        if (bitmap.width <= 0 || bitmap.height <= 0) return ByteArray(0)
        // Scale is clamped to 0.05..1 and width to 8..paperWidth. Paper 384 at scale 0.58 gives
        // 223 dots, padded to 224 after scaling.
        val width = (paperWidth * scale.coerceIn(0.05f, 1f)).roundToInt().coerceIn(8, paperWidth)
        // Height keeps the aspect ratio and is at least one row.
        val height = (bitmap.height.toLong() * width / bitmap.width).toInt().coerceAtLeast(1)
        val padded = padBitmapToByteWidth(scaleNearest(bitmap, width, height))
        return rasterCommand(padded, 0, padded.height, threshold)
    }

    fun buildEscPosTextLineImage(line: String, paperWidth: Int, isWide: Boolean, threshold: Int, cfg: PrinterConfig, codepage: String): ByteArray {
        // Draws the single line in monospace at full paper width and prints it without further
        // scaling.
        val bmp = renderLinesToBitmap(listOf(line), paperWidth, isWide, null, false, cfg, isNativeMode = true)
        return buildEscPosImage(bmp, paperWidth, threshold, 1f)
    }

    /** Rendered bitmaps as printer chunks: reset, the bands of each bitmap, then feed, cut and reset. */
    fun buildEscPosChunksFromBitmaps(bitmaps: List<Bitmap>, cfg: PrinterConfig): List<ByteArray> {
        // No bitmaps means no chunks at all, not even the reset.
        if (bitmaps.isEmpty()) return emptyList()
        val threshold = effectiveLumaThreshold(cfg)
        // ESC @ resets the printer before the first band.
        val chunks = mutableListOf(byteArrayOf(0x1B, 0x40))
        bitmaps.forEach { chunks += buildGraphicsChunksForBitmap(it, cfg, threshold) }
        val tail = ByteArrayOutputStream()
        // The tail feed, the cut and a second ESC @ travel together as one final chunk.
        if (cfg.tailFeedLines > 0) feedLines(tail, cfg.tailFeedLines)
        appendCutSequence(tail, cfg)
        tail.write(byteArrayOf(0x1B, 0x40))
        chunks += tail.toByteArray()
        return chunks
    }

    /** Draws the receipt lines on a white bitmap as wide as the paper. */
    fun renderLinesToBitmap(
        lines: List<String>,
        paperWidthPx: Int,
        isK80: Boolean,
        qrBitmap: Bitmap?,
        showQr: Boolean,
        printerConfig: PrinterConfig,
        isNativeMode: Boolean = false,
    ): Bitmap {
        val cfg = printerConfig
        // Padding applies on both sides: 384 px paper with padding 8 leaves 368 px. The usable
        // width never drops below 32.
        val padding = cfg.contentPadding.coerceIn(0f, 40f)
        val usable = (paperWidthPx - 2 * padding).coerceAtLeast(32f)
        // Body text is 20 px on 58 mm and 24 px on 80 mm, times the font scale: 1.2 on 58 mm gives
        // 24 px.
        val body = (if (isK80) 24f else 20f) * resolveReceiptFontScale(cfg.fontScale)
        // Row height is text size times 1.15 for compact, 1.45 for wide, and 1.3 otherwise.
        val spacing = when (cfg.lineSpacing.lowercase(Locale.ROOT)) { "compact" -> 1.15f; "wide" -> 1.45f; else -> 1.3f }
        // Native mode always uses monospace; otherwise PrinterFonts picks the face from escFont.
        val regular = if (isNativeMode) Typeface.MONOSPACE else PrinterFonts.typefaceForBitmap(cfg.escFont)
        val bold = if (isNativeMode) Typeface.create(Typeface.MONOSPACE, Typeface.BOLD) else PrinterFonts.boldTypefaceForBitmap(cfg.escFont)

        class Row(val text: String, val tag: String?, val paint: Paint?, val height: Float)
        val rows = lines.map { line ->
            if (line == QR_MARKER) {
                // The QR side is paper width times qrScale, capped at the usable width; paper 384
                // at 0.58 gives 222.72. The row adds half a body line below the QR. Without a QR
                // the row has height 0.
                val qrSide = if (showQr && qrBitmap != null) (paperWidthPx * cfg.qrScale.coerceIn(0.3f, 1.2f)).coerceAtMost(usable) else 0f
                Row(line, null, null, if (qrSide > 0f) qrSide + body * 0.5f else 0f)
            } else {
                val (text, tag) = stripPrefixes(line)
                // Header size is the body size times storeNameScale clamped to 1..2.
                val size = when (tag) {
                    "header" -> body * cfg.storeNameScale.coerceIn(1.0f, 2.0f)
                    "title" -> body * 1.25f
                    "total" -> body * 1.1f
                    else -> body
                }
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.BLACK
                    textSize = size
                    // Emphasis tags, pill included, use the bold face.
                    typeface = if (tag in setOf("header", "title", "total", "sum", "bold", "center_bold", "pill")) bold else regular
                    textSkewX = if (tag == "italic") -0.2f else 0f
                }
                // A line wider than the paper is drawn smaller rather than cut off.
                val measured = paint.measureText(text)
                // Example: with 368 px usable, a line measuring 400 at size 20 is redrawn at size
                // 18.4.
                if (measured > usable && measured > 0f) paint.textSize = size * usable / measured
                // Pill rows get an extra 0.8 body heights for the frame.
                Row(text, tag, paint, paint.textSize * spacing + if (tag == "pill") body * 0.8f else 0f)
            }
        }
        // Height is the padding at top and bottom plus every row height, truncated and at least 1.
        val height = (padding * 2 + rows.sumOf { it.height.toDouble() }).toInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(paperWidthPx, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        var y = padding
        for (row in rows) {
            val paint = row.paint
            if (paint == null) {
                if (row.height > 0f && qrBitmap != null) {
                    // Recovers the QR side from the row height by removing the half-line gap added
                    // when the row was measured.
                    val side = row.height - body * 0.5f
                    val left = when (cfg.qrAlign.lowercase(Locale.ROOT)) {
                        "left" -> padding
                        "right" -> paperWidthPx - padding - side
                        else -> (paperWidthPx - side) / 2f
                    }
                    canvas.drawBitmap(qrBitmap, null, RectF(left, y, left + side, y + side), null)
                }
                y += row.height
                continue
            }
            val textWidth = paint.measureText(row.text)
            // Centred tags centre on the full paper width, ignoring padding, while right-aligned
            // text keeps the right padding.
            val x = when (row.tag) {
                "center", "header", "title", "center_bold", "pill" -> (paperWidthPx - textWidth) / 2f
                "right" -> paperWidthPx - padding - textWidth
                else -> padding
            }
            val baseline = y + paint.textSize
            if (row.tag == "pill") {
                val frame = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 2f; color = Color.BLACK }
                // The pill frame reaches 0.6 body heights beyond the text on each side.
                canvas.drawRoundRect(RectF(x - body * 0.6f, y + body * 0.1f, x + textWidth + body * 0.6f, baseline + body * 0.5f), 10f, 10f, frame)
            }
            canvas.drawText(row.text, x, baseline, paint)
            y += row.height
        }
        return bitmap
    }

    fun bitmapToDataUri(bitmap: Bitmap): String {
        val bytes = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes)
        // NO_WRAP keeps the Base64 on one line, so the data URI has no line breaks.
        return "data:image/png;base64," + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * & is replaced first, so the entities added afterwards are not escaped a second time.
     */
    fun escapeHtml(text: String): String = text
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;")

    // ---------------------------------------------------------------- payment QR

    /** Only when QR printing is on and the payment mode prints one. */
    suspend fun loadQrBitmapIfNeeded(payload: JSONObject, cfg: PrinterConfig): Bitmap? {
        if (!cfg.showQr) return null
        // text_only and none print no QR, so no image is loaded.
        if (cfg.paymentPrintMode.lowercase(Locale.ROOT) in setOf("none", "text_only")) return null
        return loadQrBitmap(payload, cfg)
    }

    fun generateQrBitmapLocal(content: String, size: Int): Bitmap? {
        // Blank content or a size that is not positive gives null. Encoder errors, such as content
        // that is too long, also give null.
        if (content.isBlank() || size <= 0) return null
        return runCatching {
            // Error correction level M, a one-module quiet zone and UTF-8 content.
            val hints = mapOf(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.MARGIN to 1,
                EncodeHintType.CHARACTER_SET to "UTF-8",
            )
            // The bitmap is exactly as large as the matrix the writer returns.
            val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
            val pixels = IntArray(matrix.width * matrix.height)
            for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
                pixels[y * matrix.width + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
            }
            Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888).apply {
                setPixels(pixels, 0, matrix.width, 0, 0, matrix.width, matrix.height)
            }
        }.getOrNull()
    }

    /**
     * The VietQR (NAPAS 247) EMV payload: merchant account 38 under the NAPAS id with the bank BIN
     * and account, VND, the amount when dynamic, VN, the account name, bill number and purpose, and
     * the CRC-16/CCITT-FALSE of everything before it.
     */
    fun generateNapasQrString(
        dynamic: Boolean,
        bankBin: String,
        accountNo: String,
        amount: String?,
        orderCode: String?,
        addInfo: String?,
        accountName: String?,
    ): String {
        // Without a bank BIN or an account number there is no payload, and the result is empty.
        if (bankBin.isBlank() || accountNo.isBlank()) return ""
        // Additional-data field 62 holds the bill number under 01 (up to 25 characters) and the
        // purpose under 08 (up to 60), with accents stripped. Blank subfields are dropped.
        val additional = listOfNotNull(
            orderCode?.let { Field("01", sanitizeQrText(it, 25, true)) },
            addInfo?.let { Field("08", sanitizeQrText(it, 60, true)) },
        ).filter { (it.value as String).isNotBlank() }
        // Field 01 is 12 for a dynamic QR and 11 for a static one. The amount keeps only its
        // digits, so 150.000 becomes 150000, and static codes leave it out.
        val fields = listOfNotNull(
            Field("00", "01"),
            Field("01", if (dynamic) "12" else "11"),
            Field("38", listOf(
                Field("00", "A000000727"),
                Field("01", listOf(Field("00", bankBin), Field("01", accountNo))),
                Field("02", "QRIBFTTA"),
            )),
            Field("53", "704"),
            amount?.filter { it.isDigit() }?.takeIf { it.isNotBlank() && dynamic }?.let { Field("54", it) },
            Field("58", "VN"),
            accountName?.let { sanitizeQrText(it, 25, true) }?.takeIf { it.isNotBlank() }?.let { Field("59", it) },
            additional.takeIf { it.isNotEmpty() }?.let { Field("62", it) },
        )
        // The CRC tag and its length 04 are appended before the checksum is computed, so the
        // checksum covers them too.
        val body = encodeTlv(fields) + "6304"
        return body + crc16CcittFalse(body)
    }

    private fun encodeTlv(fields: List<Field>): String = buildString {
        for (field in fields) {
            @Suppress("UNCHECKED_CAST")
            val value = when (val v = field.value) {
                is List<*> -> encodeTlv(v as List<Field>)
                else -> v?.toString().orEmpty()
            }
            // Each field is written as id, two-digit length, then value: 58 with VN gives 5802VN.
            // Nested lists are encoded first, and their whole text becomes the value.
            append(field.id).append(value.length.toString().padStart(2, '0')).append(value)
        }
    }

    /**
     * CRC-16/CCITT-FALSE over the UTF-8 bytes: start value 0xFFFF, polynomial 0x1021, high bit
     * first, no final XOR. 123456789 gives 29B1.
     */
    private fun crc16CcittFalse(text: String): String {
        var crc = 0xFFFF
        text.toByteArray(Charsets.UTF_8).forEach { b ->
            crc = crc xor ((b.toInt() and 0xFF) shl 8)
            repeat(8) { crc = (if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1) and 0xFFFF }
        }
        // Four uppercase hex digits, zero-padded.
        return crc.toString(16).uppercase(Locale.ROOT).padStart(4, '0')
    }

    fun isOrderPaidForPrint(order: JSONObject?): Boolean {
        if (order == null) return false
        // A boolean true, the string true, or the number or string 1 counts as paid.
        if (order.optBoolean("is_paid", false) || order.optInt("is_paid", 0) == 1) return true
        // A non-null, non-blank paid_at counts as paid, whatever the other fields say.
        if (!order.isNull("paid_at") && order.optString("paid_at", "").trim().isNotEmpty()) return true
        // Otherwise only these statuses, compared trimmed and lowercased, count as paid.
        return order.optString("payment_status", "").trim().lowercase(Locale.ROOT) in setOf("success", "completed", "done", "paid", "settled")
    }

    /** "cash" or "transfer" when the method names one of them, else the method as given. */
    fun normalizedPaymentMethodForPrint(order: JSONObject?): String {
        if (order == null) return ""
        // Uses the first of these keys that is present, non-null and non-blank, trimmed and
        // lowercased.
        val raw = listOf("payment_method", "payment_method_name", "payment_method_label", "payment_method_text")
            .filterNot { order.isNull(it) }.map { order.optString(it, "") }.firstOrNull { it.isNotBlank() }.orEmpty().trim().lowercase(Locale.ROOT)
        return when {
            // Cash is tested first, so a label that mentions both cash and transfer counts as
            // cash. Any text containing qr counts as transfer.
            raw.contains("cash") || raw.contains("tiền mặt") || raw.contains("tien mat") -> "cash"
            raw.contains("bank") || raw.contains("transfer") || raw.contains("chuyển khoản") || raw.contains("chuyen khoan") || raw.contains("vietqr") || raw.contains("qr") -> "transfer"
            else -> raw
        }
    }

    fun getExplicitQrImageUrl(payload: JSONObject): String = runCatching {
        val order = payload.optJSONObject("order")
        val store = payload.optJSONObject("store")
        val settings = payload.optJSONObject("settings")
        listOf(
            settings?.optString("qr_image_url_override", "") ?: "",
            payload.optString("qr_image_url_override", ""),
            order?.optString("qr_url", "") ?: "",
            order?.optString("qr_url_thermal", "") ?: "",
            store?.optString("qr_url", "") ?: "",
            store?.optString("qr_url_thermal", "") ?: "",
            settings?.optString("vietqr_url", "") ?: "",
            payload.optString("vietqr_url", ""),
        ).firstOrNull { it.startsWith("http://") || it.startsWith("https://") }?.trim().orEmpty()
    }.getOrDefault("")

    fun looksLikeVietQrUrl(url: String): Boolean {
        val u = url.trim().lowercase(Locale.ROOT)
        // Substring tests on the trimmed, lowercased URL.
        return u.contains("img.vietqr.io/image/") || u.contains("vietqr_img_embed") || u.contains("generate_vietqr")
    }

    fun explicitQrUrlHasPayload(url: String): Boolean {
        if (!looksLikeVietQrUrl(url)) return false
        // A VietQR URL counts as carrying a payload when amount, addInfo or accountName has a
        // non-blank value.
        return listOf("amount", "addInfo", "accountName").any { queryParamFromUrl(url, it).isNotBlank() }
    }

    fun queryParamFromUrl(url: String, name: String): String = runCatching {
        // Takes everything after the first ?; a URL without one gives an empty result.
        val query = url.substringAfter('?', "")
        if (query.isBlank()) return ""
        for (part in query.split("&")) {
            val i = part.indexOf('=')
            val key = if (i >= 0) part.substring(0, i) else part
            // Keys match case-insensitively and the first match wins. A key without = gives an
            // empty value, and a malformed escape gives an empty result through runCatching.
            if (key.equals(name, true)) return URLDecoder.decode(if (i >= 0) part.substring(i + 1) else "", "UTF-8")
        }
        ""
    }.getOrDefault("")

    /** The amount to pay: the QR amount, else the order total, looked up in order, payload, settings. */
    fun firstDoubleFromObjects(order: JSONObject?, payload: JSONObject?, settings: JSONObject?): Double? {
        val keys = arrayOf("qr_amount", "amount_due", "total_price", "total", "grand_total", "total_amount")
        // Each object is searched through every key before the next object is tried, so an order's
        // total wins over a payload's qr_amount.
        return firstDouble(order, *keys) ?: firstDouble(payload, *keys) ?: firstDouble(settings, *keys)
    }

    /**
     * Null, NaN and infinite values become 0.
     */
    fun orEmptyNumber(value: Double?): Double = value?.takeIf { it.isFinite() } ?: 0.0

    fun firstNonBlank(vararg values: String?): String {
        for (v in values) {
            val clean = v?.trim().orEmpty()
            // Values are trimmed. The literal text null, which org.json's optString returns for
            // JSON null, counts as missing.
            if (clean.isNotEmpty() && clean != "null") return clean
        }
        return ""
    }

    fun sanitizeQrText(text: String?, max: Int = 90, stripAccents: Boolean = false): String {
        // Carriage returns, line feeds and tabs become spaces, and runs of whitespace collapse to
        // one space before the length cut, so two newlines between A and B become a single space.
        var out = (text ?: "").replace("\r", " ").replace("\n", " ").replace("\t", " ").trim().replace(Regex("\\s+"), " ")
        if (stripAccents) out = stripAccents(out)
        // Cuts by character count, after any accent stripping.
        return if (out.length > max) out.substring(0, max) else out
    }

    /** Six digits of the bank BIN, or "" when the store has fewer. */
    fun normalizedStoreBankBin(store: JSONObject): String {
        val raw = firstNonBlank(store.optString("bank_bin", ""), store.optString("bank_code", ""), store.optString("bankBin", ""))
        // Only digits are kept and the first six are used: 12-3456-78 gives 123456, while 12345
        // gives an empty string.
        return raw.filter { it.isDigit() }.takeIf { it.length >= 6 }?.take(6).orEmpty()
    }

    /**
     * Returns the first non-blank value among the three key spellings.
     */
    fun resolveStoreAccountNo(store: JSONObject): String =
        firstNonBlank(store.optString("account_no", ""), store.optString("bank_account", ""), store.optString("accountNumber", ""))

    fun resolveStoreAccountName(store: JSONObject): String =
        firstNonBlank(store.optString("account_name", ""), store.optString("bank_account_name", ""), store.optString("accountName", ""))

    fun urlEncode(value: String): String = URLEncoder.encode(value, "UTF-8")
}

/** The saved printer settings as the formatter's config. */
fun PrinterSettingsState.toFormatterConfig(): ReceiptFormatter.PrinterConfig = ReceiptFormatter.PrinterConfig(
    paper = paperSize.ifBlank { "K58" }.uppercase(Locale.ROOT),
    renderMode = renderMode,
    codepage = codepage,
    showQr = showQr,
    showPoweredBy = showPoweredBy,
    qrAlign = qrAlign,
    qrProvider = qrProvider,
    fontScale = fontScale,
    escFont = escFont,
    textStyle = textStyle,
    darknessLevel = darknessLevel,
    lineSpacing = lineSpacing,
    contentPadding = contentPadding,
    paymentPrintMode = paymentPrintMode,
    paymentTextAlign = paymentTextAlign,
    storeNameScale = storeNameScale,
    tailFeedLines = feedBeforeCut,
    cutPaper = cutEnabled,
    cutAdvanceMm = cutAdvanceMm,
    forceLegacyGraphics = forceLegacyGraphics,
)
