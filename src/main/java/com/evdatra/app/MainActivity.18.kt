package com.evdatra.app

import android.graphics.BitmapFactory
import androidx.activity.ComponentActivity
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.text.Normalizer
import java.util.Locale
import org.json.JSONObject

class MainActivity : ComponentActivity() {

    private fun normalizedPaymentMethodForWebBill(order: JSONObject?): String {
        if (order == null) return ""
        // The first non-blank key in this order wins. If all are blank, the result is "".
        val raw = listOf(
            order.optString("payment_method", ""),
            order.optString("payment_method_name", ""),
            order.optString("payment_method_label", ""),
            order.optString("payment_method_text", "")
        ).firstOrNull { it.isNotBlank() }.orEmpty().trim().lowercase(Locale.ROOT)
        return when {
            // Cash is tested before transfer, so a label mentioning both maps to "cash".
            raw.contains("cash") || raw.contains("tiền mặt") || raw.contains("tien mat") -> "cash"
            raw.contains("bank") || raw.contains("transfer") || raw.contains("chuyển khoản") || raw.contains("chuyen khoan") || raw.contains("vietqr") || raw.contains("qr") -> "transfer"
            else -> raw
        }
    }

    private fun inferBitmapBillSettings(payload: JSONObject, settings: JSONObject): Triple<String, Boolean, Boolean> {
        val order = payload.optJSONObject("order")
        val method = normalizedPaymentMethodForWebBill(order)
        val isPaid = isOrderPaidForWebBill(order)

        val explicitMode = settings.optString("payment_print_mode", "").trim().lowercase(Locale.ROOT)
        val mode = when {
            // A paid order always prints no payment block and no QR, whatever the settings say.
            isPaid -> "none"
            explicitMode.isNotBlank() -> explicitMode
            method == "cash" -> "text_only"
            method == "transfer" -> "both"
            else -> "both"
        }

        val showQr = when {
            isPaid -> false
            // has() is checked first so an explicit false is honoured. Without the key, only cash
            // hides the QR.
            settings.has("show_qr") -> settings.optBoolean("show_qr", true)
            else -> method != "cash"
        }

        // The hide flag is honoured only for unpaid orders.
        val hideBlock = if (settings.has("hide_payment_status_block") && !isPaid) {
            settings.optBoolean("hide_payment_status_block", false)
        } else {
            false
        }

        return Triple(mode, showQr, hideBlock)
    }

    // Accepts amounts such as "1.234,5 đ" or "12,000 VND"; comma/dot roles are guessed from their counts.
    private fun parseLooseDoubleForLocal(raw: Any?): Double? {
        return when (raw) {
            null -> null
            is Number -> raw.toDouble()
            is String -> {
                // "đ" and "vnd" are removed case-insensitively. "₫" is removed as an exact match.
                val cleaned = raw.trim().replace("đ", "", true).replace("vnd", "", true).replace("₫", "").replace(" ", "")
                if (cleaned.isEmpty()) null else {
                    val filtered = cleaned.filter { it.isDigit() || it == '.' || it == ',' || it == '-' }
                    if (filtered.isEmpty()) null else {
                        val normalized = when {
                            // With both separators, dot is treated as thousands and comma as
                            // decimal: "1.234,5" becomes 1234.5.
                            filtered.contains('.') && filtered.contains(',') -> filtered.replace(".", "").replace(',', '.')
                            // A lone comma with no dot is read as a decimal point, so "12,5" gives
                            // 12.5.
                            filtered.count { it == ',' } == 1 && !filtered.contains('.') -> filtered.replace(',', '.')
                            // Several commas are read as thousands separators: "1,234,567" gives
                            // 1234567.
                            filtered.count { it == ',' } > 1 && !filtered.contains('.') -> filtered.replace(",", "")
                            else -> filtered.replace(",", "")
                        }
                        normalized.toDoubleOrNull()
                    }
                }
            }
            else -> null
        }
    }

    private fun firstDoubleForLocal(json: JSONObject?, vararg keys: String): Double? {
        if (json == null) return null
        for (key in keys) {
            // Null values are skipped, and a value that doesn't parse falls through to the next
            // key.
            if (!json.has(key) || json.isNull(key)) continue
            parseLooseDoubleForLocal(json.opt(key))?.let { return it }
        }
        return null
    }

    private fun urlEncodeForLocal(v: String): String = URLEncoder.encode(v, "UTF-8")

    private fun looksLikeVietQrUrlForLocal(url: String): Boolean {
        val u = url.trim().lowercase(Locale.ROOT)
        return u.contains("img.vietqr.io/image/") || u.contains("vietqr_img_embed") || u.contains("generate_vietqr")
    }

    private fun explicitQrUrlHasPayloadForLocal(url: String): Boolean {
        if (!looksLikeVietQrUrlForLocal(url)) return false
        // Any one of these three parameters is enough.
        return queryParamFromUrlForLocal(url, "amount").isNotBlank() || queryParamFromUrlForLocal(url, "addInfo").isNotBlank() || queryParamFromUrlForLocal(url, "accountName").isNotBlank()
    }

    private fun queryParamFromUrlForLocal(url: String, name: String): String {
        return runCatching {
            val query = url.substringAfter('?', "")
            // runCatching is inline, so these returns exit the whole function.
            if (query.isBlank()) return ""
            query.split("&").forEach { part ->
                val i = part.indexOf('=')
                val key = if (i >= 0) part.substring(0, i) else part
                // Key matching ignores case and uses the raw, undecoded key. The first match wins.
                if (key.equals(name, true)) {
                    val value = if (i >= 0) part.substring(i + 1) else ""
                    // A malformed %-escape throws here and ends up as "".
                    return URLDecoder.decode(value, "UTF-8")
                }
            }
            ""
        }.getOrDefault("")
    }

    private fun explicitQrUrlForLocal(payload: JSONObject): String {
        return runCatching {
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
                payload.optString("vietqr_url", "")
            ).firstOrNull { it.startsWith("http://") || it.startsWith("https://") }?.trim().orEmpty()
        }.getOrDefault("")
    }

    private fun downloadBitmapToDataUriForLocal(url: String): String {
        if (url.isBlank()) return ""
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 8000
                useCaches = true
                doInput = true
                instanceFollowRedirects = true
            }
            conn!!.connect()
            // An undecodable image body yields "" rather than throwing.
            val bmp = conn.inputStream.use { BitmapFactory.decodeStream(it) } ?: return ""
            return bitmapToDataUriForBitmap(bmp)
        } catch (_: Exception) {
            ""
        } finally {
            conn?.disconnect()
        }
    }

    private fun sanitizeQrTextForLocal(text: String?, max: Int = 90, stripAccents: Boolean = false): String {
        var out = (text ?: "").replace("\r", " ").replace("\n", " ").replace("\t", " ").trim()
            .replace(Regex("\\s+"), " ")
        if (stripAccents) {
            val normalized = try {
                Normalizer.normalize(out, Normalizer.Form.NFD)
            } catch (_: Exception) {
                out
            }
            // NFD doesn't split đ/Đ, so they are replaced separately. Truncation to max happens
            // after stripping.
            out = normalized.replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "").replace('đ', 'd').replace('Đ', 'D')
        }
        if (out.length > max) out = out.substring(0, max)
        return out
    }

    private fun firstNonBlankForLocal(vararg values: String?): String {
        for (v in values) {
            val clean = v?.trim().orEmpty()
            if (clean.isNotEmpty()) return clean
        }
        return ""
    }

    private fun normalizedStoreBankBinForLocal(store: JSONObject): String {
        val raw = firstNonBlankForLocal(
            store.optString("bank_bin", ""),
            store.optString("bank_code", ""),
            store.optString("bankBin", "")
        )
        // Needs at least six digits and keeps the first six. Fewer digits yield "".
        return raw.filter { it.isDigit() }.takeIf { it.length >= 6 }?.take(6).orEmpty()
    }

    private fun resolveStoreAccountNoForLocal(store: JSONObject): String {
        return firstNonBlankForLocal(
            store.optString("account_no", ""),
            store.optString("bank_account", ""),
            store.optString("accountNumber", "")
        )
    }

    private fun resolveStoreAccountNameForLocal(store: JSONObject): String {
        return firstNonBlankForLocal(
            store.optString("account_name", ""),
            store.optString("bank_account_name", ""),
            store.optString("accountName", "")
        )
    }

    private fun appendTlvFieldForLocal(out: StringBuilder, id: String, value: String) {
        // The length is the value's char count as two decimal digits, e.g. id "59" with "AN" gives
        // "5902AN".
        out.append(id).append(value.length.toString().padStart(2, '0')).append(value)
    }

    private fun appendNestedTlvForLocal(out: StringBuilder, id: String, block: StringBuilder) {
        val value = block.toString()
        out.append(id).append(value.length.toString().padStart(2, '0')).append(value)
    }

    // CRC-16/CCITT-FALSE (poly 0x1021, init 0xFFFF) as four upper-case hex digits.
    private fun crc16CcittFalseForLocal(text: String): String {
        // Each byte is masked with 0xFF so negative Kotlin bytes (UTF-8 continuation bytes) don't
        // sign-extend into the high bits. crc is kept to 16 bits after every shift.
        var crc = 0xFFFF
        text.toByteArray(Charsets.UTF_8).forEach { b ->
            crc = crc xor (((b.toInt() and 0xFF) shl 8))
            repeat(8) {
                crc = if ((crc and 0x8000) != 0) ((crc shl 1) xor 0x1021) else (crc shl 1)
                crc = crc and 0xFFFF
            }
        }
        // padStart keeps the result at four digits, e.g. 0xA3 becomes "00A3".
        return crc.toString(16).uppercase(Locale.ROOT).padStart(4, '0')
    }

}
