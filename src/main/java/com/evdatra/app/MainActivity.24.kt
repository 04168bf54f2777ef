package com.evdatra.app

import android.util.Log
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainActivity : ComponentActivity() {

    // Returns a copy of the print payload with the saved app printer settings merged into "settings".
    fun applyAppPrinterSettings(payload: JSONObject): JSONObject {
        // Round-tripping through a string builds a separate tree, so the puts below never change
        // the caller's payload.
        val merged = JSONObject(payload.toString())
        // A missing "settings" object is created and attached first, so every later put lands in
        // the returned copy.
        val settings = merged.optJSONObject("settings") ?: JSONObject().also { merged.put("settings", it) }
        val store = merged.optJSONObject("store") ?: JSONObject()
        val order = merged.optJSONObject("order") ?: JSONObject()

        val st = getPrinterSettings(this)

        settings.put("show_qr", st.showQr)
        settings.put("layout_sync_mode", st.layoutSyncMode)
        settings.put("cut_paper", st.cutEnabled)
        val appTailFeed = st.feedBeforeCut.coerceIn(0, 10)
        // The payload can only shorten the tail feed, never lengthen it. For example, app 6 and
        // payload 3 give 3, and app 4 and payload 9 give 4. A missing payload value falls back to
        // the app value.
        val payloadTailFeed = settings.optInt("tail_feed_lines", appTailFeed).coerceIn(0, 10)
        settings.put("tail_feed_lines", Math.min(appTailFeed, payloadTailFeed))
        settings.put("cut_advance_mm", st.cutAdvanceMm.coerceIn(0, 100))
        settings.put("show_powered_by", st.showPoweredBy)
        // The mode comes from the app setting, then the order's own mode, then "both". A blank
        // value at any step counts as unset.
        settings.put("payment_print_mode", st.paymentPrintMode.ifBlank { order.optString("payment_print_mode", "both").ifBlank { "both" } })
        settings.put("payment_text_align", st.paymentTextAlign.ifBlank { "left" })
        settings.put("qr_align", st.qrAlign.ifBlank { "center" })

        // The paper comes from the payload, else from the app setting. Any value other than K80
        // selects the K58 figures below.
        val paperForSettings = (merged.optString("paper", st.paperSize).ifBlank { st.paperSize }).uppercase(Locale.ROOT)
        val isK80Settings = paperForSettings.equals("K80", true)

        val storeScale = if (isK80Settings) st.bitmapStoreScaleK80 else st.bitmapStoreScaleK58
        val paddingValue = if (isK80Settings) st.bitmapPaddingK80 else st.bitmapPaddingK58
        settings.put("store_name_scale", st.storeNameScale)
        settings.put("content_padding", paddingValue)
        settings.put("bitmap_scale_pct_k58", st.bitmapScaleK58)
        settings.put("bitmap_scale_pct_k80", st.bitmapScaleK80)
        settings.put("bitmap_body_scale_pct_k58", st.bitmapBodyScaleK58)
        settings.put("bitmap_body_scale_pct_k80", st.bitmapBodyScaleK80)
        settings.put("bitmap_qr_scale_pct_k58", st.bitmapQrScaleK58)
        settings.put("bitmap_qr_scale_pct_k80", st.bitmapQrScaleK80)
        settings.put("bitmap_store_scale_pct_k58", st.bitmapStoreScaleK58)
        settings.put("bitmap_store_scale_pct_k80", st.bitmapStoreScaleK80)
        settings.put("bitmap_total_scale_pct_k58", st.bitmapTotalScaleK58)
        settings.put("bitmap_total_scale_pct_k80", st.bitmapTotalScaleK80)
        settings.put("bitmap_divider_scale_pct_k58", st.bitmapDividerScaleK58)
        settings.put("bitmap_divider_scale_pct_k80", st.bitmapDividerScaleK80)
        settings.put("bitmap_meta_scale_pct_k58", st.bitmapMetaScaleK58)
        settings.put("bitmap_meta_scale_pct_k80", st.bitmapMetaScaleK80)
        settings.put("bitmap_code_scale_pct_k58", st.bitmapCodeScaleK58)
        settings.put("bitmap_code_scale_pct_k80", st.bitmapCodeScaleK80)
        settings.put("bitmap_block_spacing_pct_k58", st.bitmapBlockSpacingK58)
        settings.put("bitmap_block_spacing_pct_k80", st.bitmapBlockSpacingK80)
        settings.put("content_padding_k58", st.bitmapPaddingK58)
        settings.put("content_padding_k80", st.bitmapPaddingK80)
        // These unsuffixed keys repeat the active paper's values, while the suffixed keys above
        // carry both sizes.
        settings.put("bitmap_store_scale_pct", storeScale)
        settings.put("bitmap_scale_pct", if (isK80Settings) st.bitmapScaleK80 else st.bitmapScaleK58)
        settings.put("bitmap_body_scale_pct", if (isK80Settings) st.bitmapBodyScaleK80 else st.bitmapBodyScaleK58)
        settings.put("bitmap_qr_scale_pct", if (isK80Settings) st.bitmapQrScaleK80 else st.bitmapQrScaleK58)
        settings.put("bitmap_total_scale_pct", if (isK80Settings) st.bitmapTotalScaleK80 else st.bitmapTotalScaleK58)
        settings.put("bitmap_divider_scale_pct", if (isK80Settings) st.bitmapDividerScaleK80 else st.bitmapDividerScaleK58)
        settings.put("bitmap_meta_scale_pct", if (isK80Settings) st.bitmapMetaScaleK80 else st.bitmapMetaScaleK58)
        settings.put("bitmap_code_scale_pct", if (isK80Settings) st.bitmapCodeScaleK80 else st.bitmapCodeScaleK58)
        settings.put("bitmap_block_spacing_pct", if (isK80Settings) st.bitmapBlockSpacingK80 else st.bitmapBlockSpacingK58)
        settings.put("codepage", st.codepage)

        val invoiceMode = merged.optString("invoice_render_mode", "").lowercase(Locale.ROOT)
        val invoiceHtml  = merged.optString("invoice_html", "")
        val payloadLayoutProfile = settings.optString("receipt_layout_profile", "").lowercase(Locale.ROOT)
        val payloadLooksLikeWebMatch = payloadLayoutProfile.contains("webmatch") || invoiceMode.contains("webmatch")

        // The app's render_mode and layout_sync_mode decide whether the web invoice layout is used.
        val preferredRenderMode = st.renderMode.lowercase(Locale.ROOT)
        val layoutSyncMode = st.layoutSyncMode.lowercase(Locale.ROOT)
        val explicitTextMode = preferredRenderMode == "text"
        val explicitBitmapMode = preferredRenderMode == "bitmap"
        // Branch order matters here. strict_web is checked before the app's text mode, and text
        // mode is checked before prefer_web and the payload's webmatch hint. Without invoice_html,
        // the web layout is never preferred.
        val shouldPreferWebLayout = invoiceHtml.isNotBlank() && when {
            layoutSyncMode == "strict_web" -> true
            explicitTextMode -> false
            explicitBitmapMode -> true
            layoutSyncMode == "prefer_web" -> true
            payloadLooksLikeWebMatch -> true
            else -> false
        }

        // Text mode is checked first, so it wins here even when strict_web set
        // shouldPreferWebLayout.
        if (explicitTextMode) {
            settings.put("render_mode", "text")
            merged.put("invoice_render_mode", "native_text_review")
        } else if (explicitBitmapMode || shouldPreferWebLayout) {
            settings.put("render_mode", "bitmap")
            merged.put("invoice_render_mode", "web_bitmap")
        } else {
            // In this branch the payload's invoice_render_mode is left as it was.
            settings.put("render_mode", st.renderMode)
        }
        val qrUrlOverride = extractFirstReceiptQrUrlFromHtml(invoiceHtml)
        settings.put("force_legacy", st.forceLegacyGraphics)
        val payloadQrProvider = settings.optString("qr_provider", st.qrProvider).ifBlank { st.qrProvider }
        val inferredQrProvider = when {
            // A QR URL with the vietqr.io image path sets the provider, whatever the payload or
            // app setting says.
            qrUrlOverride.contains("vietqr.io/image/", ignoreCase = true) -> "vietqr"
            else -> payloadQrProvider
        }
        settings.put("qr_provider", inferredQrProvider)
        if (qrUrlOverride.isNotBlank()) settings.put("qr_image_url_override", qrUrlOverride)
        settings.put("esc_font", st.escFont)
        settings.put("text_style", st.textStyle)
            settings.put("darkness_level", st.darknessLevel.coerceIn(1, 5))
        settings.put("font_scale", st.fontScale)
        settings.put("line_spacing", st.lineSpacing)
        // These defaults apply only when the payload has not already set the key.
        if (!settings.has("qr_scale")) settings.put("qr_scale", if (merged.optString("paper", "K58").equals("K80", true)) 0.70 else 0.58)
        if (!settings.has("bitmap_qr_scale_pct_k58")) settings.put("bitmap_qr_scale_pct_k58", 35.0)
        if (!settings.has("bitmap_qr_scale_pct_k80")) settings.put("bitmap_qr_scale_pct_k80", 35.0)
        if (!settings.has("bitmap_qr_scale_pct")) settings.put("bitmap_qr_scale_pct", 35.0)
        if (!settings.has("receipt_layout_profile")) {
            // A native_text invoice mode keeps its own name as the profile. Anything else gets the
            // fixed webmatch profile.
            settings.put("receipt_layout_profile", if (invoiceMode.startsWith("native_text")) invoiceMode else "lk24h_native_receipt_v5_webmatch_compact_qrfix")
        }

        // This reads back the values written above, so the render mode reflects the text/bitmap
        // decision.
        val renderModeNow = settings.optString("render_mode", st.renderMode).lowercase(Locale.ROOT)
        val codepageNow = settings.optString("codepage", st.codepage).ifBlank { st.codepage }
        val paperNow = merged.optString("paper", st.paperSize).ifBlank { st.paperSize }
        // Text mode on printers needing the safe-hybrid path gets that layout profile and compact spacing.
        if (renderModeNow == "text" && shouldUseSafeHybridNativeText(paperNow, getPrinterType(), st.driverProfile, codepageNow)) {
            val currentLayout = settings.optString(
                "receipt_layout_profile",
                invoiceMode.ifBlank { "lk24h_native_receipt_v5_webmatch_compact_qrfix" }
            )
            // The guard keeps the suffix from being appended again when a payload is processed
            // twice.
            if (!currentLayout.contains("safehybrid", ignoreCase = true)) {
                settings.put("receipt_layout_profile", "${currentLayout}_bt_k58_safehybrid")
            }
            // Only "normal" is tightened. Any other spacing the payload or app chose is kept.
            if (settings.optString("line_spacing", st.lineSpacing).ifBlank { st.lineSpacing }.equals("normal", ignoreCase = true)) {
                settings.put("line_spacing", "compact")
            }
        }

        val finalPaper = merged.optString("paper", "").uppercase(Locale.ROOT)
        // The paper is written back only when the payload had none. It uses the app paper size, or
        // K58 when that is also blank.
        if (finalPaper.isBlank()) merged.put("paper", st.paperSize.ifBlank { "K58" })

        return merged
    }

    private fun doPrintReceipt(json: String) {
        lifecycleScope.launch {
            try {
                doPrintReceiptInternal(json)
            } catch (e: Exception) {
                Log.e("PrintReceipt", "Error", e)
                // onPrintFailed is always called on the main dispatcher after the error is logged.
                withContext(Dispatchers.Main) {
                    onPrintFailed(e)
                }
            }
        }
    }

}
