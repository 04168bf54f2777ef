package com.evdatra.app

import androidx.activity.ComponentActivity
import java.util.Locale
import org.json.JSONObject

// Builds the rendered receipt from a JSON payload, choosing between web bitmaps, the formatter's
// bitmap preview and native text.
// Members used here but declared elsewhere in the class:
//   private fun paperCharsFor(paper: String): Int
//   private fun tuneConfigForTransport(config: ReceiptFormatter.PrinterConfig, paper: String, ...): ReceiptFormatter.PrinterConfig
//   private fun injectThermalHtmlAppOverrides(html: String, payload: JSONObject, paper: String): String
//   private suspend fun renderHtmlReceiptToBitmaps(html: String, baseUrl: String, paper: String, fontScale: Float): List<Bitmap>
//   fun applyAppPrinterSettings(payload: JSONObject): JSONObject
//   class RenderedReceipt
class MainActivity : ComponentActivity() {

    suspend fun prepareRenderedReceiptFromJson(json: String, forPreview: Boolean): RenderedReceipt? {
        val payloadJson = JSONObject(json)
        val mergedPayload = applyAppPrinterSettings(payloadJson)
        // Missing paper defaults to "k58", and case is folded before the paper width and transport
        // tuning use it.
        val paper = mergedPayload.optString("paper", "k58").lowercase(Locale.ROOT)
        val paperChars = paperCharsFor(paper)
        val mergedSettings = mergedPayload.optJSONObject("settings") ?: JSONObject()
        val baseConfig = tuneConfigForTransport(getPrinterSettings(this).toFormatterConfig(), paper)

        // Payload settings override the stored printer settings; blank strings fall back to them.
        val tunedConfig = baseConfig.copy(
            renderMode = mergedSettings.optString("render_mode", baseConfig.renderMode)
                .ifBlank { baseConfig.renderMode },
            codepage = mergedSettings.optString("codepage", baseConfig.codepage)
                .ifBlank { baseConfig.codepage },
            showQr = mergedSettings.optBoolean("show_qr", baseConfig.showQr),
            showPoweredBy = mergedSettings.optBoolean("show_powered_by", baseConfig.showPoweredBy),
            contentPadding = mergedSettings.optDouble("content_padding", baseConfig.contentPadding.toDouble())
                .toFloat().coerceIn(0.0f, 40.0f),
            escFont = mergedSettings.optString("esc_font", baseConfig.escFont)
                .ifBlank { baseConfig.escFont },
            textStyle = mergedSettings.optString("text_style", baseConfig.textStyle)
                .ifBlank { baseConfig.textStyle },
            darknessLevel = mergedSettings.optInt("darkness_level", baseConfig.darknessLevel).coerceIn(1, 5),
            fontScale = mergedSettings.optDouble("font_scale", baseConfig.fontScale.toDouble())
                .toFloat().coerceIn(0.6f, 2.0f),
            lineSpacing = mergedSettings.optString("line_spacing", baseConfig.lineSpacing)
                .ifBlank { baseConfig.lineSpacing },
            paymentPrintMode = mergedSettings.optString("payment_print_mode", baseConfig.paymentPrintMode)
                .ifBlank { baseConfig.paymentPrintMode },
            paymentTextAlign = mergedSettings.optString("payment_text_align", baseConfig.paymentTextAlign)
                .ifBlank { baseConfig.paymentTextAlign },
            qrAlign = mergedSettings.optString("qr_align", baseConfig.qrAlign)
                .ifBlank { baseConfig.qrAlign },
            qrScale = mergedSettings.optDouble("qr_scale", baseConfig.qrScale.toDouble())
                .toFloat().coerceIn(0.3f, 1.2f),
            storeNameScale = mergedSettings.optDouble("store_name_scale", baseConfig.storeNameScale.toDouble())
                .toFloat().coerceIn(1.1f, 1.8f),
            hidePaymentStatusBlock = mergedSettings.optBoolean(
                "hide_payment_status_block",
                baseConfig.hidePaymentStatusBlock
            ),
            layoutProfile = mergedSettings.optString("receipt_layout_profile", baseConfig.layoutProfile)
                .ifBlank { baseConfig.layoutProfile }
        )

        // Compared case-insensitively, so "Text" also selects native text.
        val isTextMode = tunedConfig.renderMode.lowercase(Locale.ROOT) == "text"
        val invoiceMode = mergedPayload.optString("invoice_render_mode", "").lowercase(Locale.ROOT)
        val invoiceHtml = mergedPayload.optString("invoice_html", "")
        val invoiceBaseUrl = mergedPayload.optString("invoice_base_url", "https://receipts.example")
        val layoutSyncMode = mergedSettings.optString("layout_sync_mode", "prefer_web").lowercase(Locale.ROOT)
        // Read raw, with no fallback to the stored layout profile, so only a payload value can
        // enable webmatch.
        val payloadLayoutProfile = mergedSettings.optString("receipt_layout_profile", "").lowercase(Locale.ROOT)
        val isWebMatch = payloadLayoutProfile.contains("webmatch") || invoiceMode.contains("webmatch")
        // Blank HTML disables web rendering in every sync mode. Otherwise strict_web always uses
        // it, prefer_web needs a non-text mode, and any other mode also needs invoice_render_mode
        // "web_bitmap" or a "webmatch" profile or mode.
        val useWebBitmap = invoiceHtml.isNotBlank() && when (layoutSyncMode) {
            "strict_web" -> true
            "prefer_web" -> !isTextMode
            else -> !isTextMode && (invoiceMode == "web_bitmap" || isWebMatch)
        }

        // Any non-text render mode with HTML takes this path, whatever layout_sync_mode says, so
        // the only extra case useWebBitmap adds is strict_web in text mode.
        if (useWebBitmap || (!isTextMode && invoiceHtml.isNotBlank())) {
            // The HTML path always rasterises, so its config records bitmap even when the stored
            // mode differs.
            val htmlConfig = tunedConfig.copy(renderMode = "bitmap")
            val adaptedHtml = injectThermalHtmlAppOverrides(invoiceHtml, mergedPayload, paper)
            val bitmaps = renderHtmlReceiptToBitmaps(adaptedHtml, invoiceBaseUrl, paper, htmlConfig.fontScale)
            // An empty bitmap list is not returned: in bitmap mode it falls through to the
            // formatter preview, and in text mode to native text.
            if (bitmaps.isNotEmpty()) {
                return RenderedReceipt(
                    bitmaps,
                    htmlConfig,
                    paper,
                    "web_bitmap",
                    html = adaptedHtml,
                    baseUrl = invoiceBaseUrl
                )
            }
        }

        if (!isTextMode) {
            val previewBitmaps = ReceiptFormatter.buildPreviewBitmaps(mergedPayload, paperChars, tunedConfig)
            // A null result means bitmap mode produced nothing; native text is never tried as a
            // fallback here.
            return if (previewBitmaps.isNotEmpty()) {
                RenderedReceipt(previewBitmaps, tunedConfig, paper, "formatter_bitmap", printMode = "bitmap")
            } else {
                null
            }
        }

        val nativePreview = ReceiptFormatter.buildNativeTextPreviewDocument(mergedPayload, paperChars, tunedConfig)
        // Both branches return the same document and differ only in the source label, so callers
        // can tell preview from direct printing.
        if (forPreview) {
            return RenderedReceipt(
                emptyList(), tunedConfig, paper, "native_preview_html",
                mergedPayload.toString(), nativePreview.html, "https://receipts.example", "native_text"
            )
        }
        return RenderedReceipt(
            emptyList(), tunedConfig, paper, "native_text_direct",
            mergedPayload.toString(), nativePreview.html, "https://receipts.example", "native_text"
        )
    }
}
