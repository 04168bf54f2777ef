package com.evdatra.app

import androidx.activity.ComponentActivity
import java.util.Locale
import kotlin.text.Regex
import org.json.JSONObject

class MainActivity : ComponentActivity() {

    private fun injectThermalHtmlAppOverrides(html: String, payload: JSONObject, paper: String): String {
        // Blank input is returned unchanged, with no style injected.
        if (html.isBlank()) return html

        // A missing settings or order object becomes an empty one, so every lookup below falls
        // back to its default.
        val cfg = payload.optJSONObject("settings") ?: JSONObject()
        val order = payload.optJSONObject("order") ?: JSONObject()
        val isK80 = paper.equals("k80", ignoreCase = true)
        // Lower-casing with Locale.ROOT lets values like "Strict_Web" match without
        // locale-specific case rules. Any value other than strict_web behaves like prefer_web.
        val layoutSyncMode = cfg.optString("layout_sync_mode", "prefer_web").lowercase(Locale.ROOT)
        val strictWebLayout = layoutSyncMode == "strict_web"
        // The triple is destructured in this order: payment print mode, show-QR flag,
        // hide-paid-block flag.
        val (effectivePaymentPrintMode, effectiveShowQr, effectiveHidePaidBlock) = inferBitmapBillSettings(payload, cfg)

        // Percent settings are limited to the range 5 to 200 before dividing by 100.
        fun clampPct(value: Float): Float = value.coerceIn(5f, 200f)
        fun paperPct(base: String, fallback: Double): Float {
            return clampPct(paperOptDouble(isK80, cfg, base, fallback).toFloat()) / 100f
        }

        // paperPct already yields a value from 0.05 to 2.0. For example, 150 gives 1.5, 300 gives
        // 2.0, and 0 gives 0.05.
        val globalScale = paperPct("bitmap_scale_pct", 100.0).coerceIn(0.05f, 2.0f)
        // The width is 568px for K80 and 378px for K58, and it is never allowed below 220px.
        val receiptWidthPx = (if (isK80) 568f else 378f).coerceAtLeast(220f)
        val qrScaleFallback = if (isK80) 0.70f else 0.58f
        val qrScaleSetting = cfg.optDouble("qr_scale", qrScaleFallback.toDouble()).toFloat()
        val qrOptionPct = clampPct(paperOptDouble(isK80, cfg, "bitmap_qr_scale_pct", 35.0).toFloat()) / 100f
        // With default settings on K80 this is 0.70 × 0.35 = 0.245, and on K58 it is 0.58 × 0.35 =
        // 0.203.
        val effectiveQrScale = (qrScaleSetting * qrOptionPct).coerceIn(0.10f, 2.20f)
        // The ratio is taken against the paper's default qr_scale, so an unset qr_scale with the
        // option at 100 gives 1.0. With the default option of 35 the ratio is 0.35, which clamps
        // up to 0.55.
        val qrRatio = (effectiveQrScale / qrScaleFallback).coerceIn(0.55f, 1.90f)
        // Worked through with defaults and globalScale 1: K80 gives 132 × 0.55 = 72.6px and K58
        // gives 92 × 0.55 = 50.6px.
        val bitmapQrPx = (if (isK80) 132f else 92f) * qrRatio * globalScale
        val qrPx = bitmapQrPx.coerceIn(if (isK80) 20f else 16f, if (isK80) 340f else 240f)

        val storeScaleFallback = if (isK80) 1.46f else 1.28f
        val storeScaleSetting = cfg.optDouble("store_name_scale", storeScaleFallback.toDouble()).toFloat()
        val storeOptPct = clampPct(paperOptDouble(isK80, cfg, "bitmap_store_scale_pct", 100.0).toFloat()) / 100f
        val effectiveStoreScale = (storeScaleSetting * storeOptPct).coerceIn(0.30f, 2.60f)
        // With default settings the ratio is 1, so the brand size is 20px for K80 or 15px for K58,
        // times globalScale. The result is clamped to a range of 6–54px for K80 or 5–42px for K58.
        val brandPx = ((effectiveStoreScale / storeScaleFallback) * (if (isK80) 20f else 15f) * globalScale)
            .coerceIn(if (isK80) 6f else 5f, if (isK80) 54f else 42f)

        val fontScaleFallback = if (isK80) 1.04f else 0.98f
        val fontScaleSetting = cfg.optDouble("font_scale", fontScaleFallback.toDouble()).toFloat()
        val fontOptPct = clampPct(paperOptDouble(isK80, cfg, "bitmap_body_scale_pct", 100.0).toFloat()) / 100f
        val effectiveFontScale = (fontScaleSetting * fontOptPct).coerceIn(0.20f, 2.40f)
        // fontRatio is not clamped on its own. Its range comes from the clamp on
        // effectiveFontScale and from the clamp on bodyPx.
        val fontRatio = effectiveFontScale / fontScaleFallback
        // With default settings this gives 13px for K80 or 11.2px for K58, times globalScale.
        val bodyPx = (fontRatio * (if (isK80) 13f else 11.2f) * globalScale)
            .coerceIn(if (isK80) 4.5f else 4f, if (isK80) 28f else 24f)

        val totalScale = paperPct("bitmap_total_scale_pct", 100.0).coerceIn(0.05f, 2.0f)
        val dividerScale = paperPct("bitmap_divider_scale_pct", 100.0).coerceIn(0.05f, 2.0f)
        val metaScale = paperPct("bitmap_meta_scale_pct", 100.0).coerceIn(0.05f, 2.0f)
        val codeScale = paperPct("bitmap_code_scale_pct", 100.0).coerceIn(0.05f, 2.0f)
        val blockSpacing = paperPct("bitmap_block_spacing_pct", 100.0).coerceIn(0.05f, 2.0f)
        // Padding is limited to 0–30px and is forced to 0 in strict_web mode.
        val padding = paperOptDouble(isK80, cfg, "content_padding", if (isK80) 10.0 else 8.0).toFloat().coerceIn(0f, 30f)

        // Defaults to true when the key is absent, so the powered-by line stays visible unless it
        // is explicitly disabled.
        val showPoweredBy = if (cfg.has("show_powered_by")) cfg.optBoolean("show_powered_by", true) else true
        val showQr = effectiveShowQr
        val hidePaidBlock = effectiveHidePaidBlock
        val printMode = effectivePaymentPrintMode
        val qrAlign = cfg.optString("qr_align", "center").lowercase(Locale.ROOT)
        val paymentAlign = cfg.optString("payment_text_align", "center").lowercase(Locale.ROOT)

        val paymentAlignCss = alignValue(paymentAlign)
        val qrAlignCss = alignValue(qrAlign)
        // In strict_web mode the brand size is fixed at 20px for K80 or 15px for K58, and all
        // scale settings are ignored.
        val numericFontPx = if (strictWebLayout) {
            if (isK80) 20f else 15f
        } else {
            brandPx
        }

        val receiptWidth = cssNum(receiptWidthPx)
        val bodyFont = cssNum(bodyPx)
        val qrSize = cssNum(qrPx)
        val paddingPx = cssNum(if (strictWebLayout) 0f else padding)
        val totalFont = cssNum((if (isK80) 18f else 13.5f) * totalScale * globalScale)
        // The summary moves half as far as the total. For example, totalScale 2.0 gives a factor
        // of 1.5, so K80 gets 13 × 1.5 = 19.5px at globalScale 1.
        val summaryFont = cssNum((if (isK80) 13f else 10.9f) * ((totalScale + 1f) / 2f) * globalScale)
        // The floors of 0.15 and 0.40 keep the divider from shrinking with the smallest scales.
        // The smallest possible result is 1 × 0.15 × 0.40 = 0.06px.
        val dividerPx = cssNum(1.0f * dividerScale.coerceAtLeast(0.15f) * globalScale.coerceAtLeast(0.40f))

        val serviceFont = cssNum((if (isK80) 14f else 11.5f) * metaScale * globalScale)
        val metaSmallFont = cssNum((if (isK80) 12f else 10f) * metaScale * globalScale)
        val codeFont = cssNum((if (isK80) 15f else 12f) * codeScale * globalScale)
        val transferFont = cssNum((if (isK80) 12f else 10f) * metaScale * globalScale)
        val noteFont = cssNum((if (isK80) 11f else 9.6f) * metaScale * globalScale)
        val addonFont = cssNum((if (isK80) 11f else 9.5f) * metaScale * globalScale)
        val smallFont = cssNum((if (isK80) 11f else 9.4f) * metaScale * globalScale)

        // For "left" the left margin is 0 and the right margin is auto, and "right" works the
        // other way round. Any other value leaves both margins auto, which centres the QR.
        val qrCenterLeftMargin = if (qrAlign == "left") "0" else "auto"
        val qrCenterRightMargin = if (qrAlign == "right") "0" else "auto"
        // The local QR is built only under the same condition that leaves the QR wrapper visible
        // in both CSS paths. Otherwise the page's QR markup is not replaced.
        val localQrDataUri = if (
            showQr &&
                printMode != "text_only" &&
                printMode != "none"
        ) {
            // The size argument is 420 for K80 and 360 for K58.
            buildLocalReceiptQrDataUri(payload, if (isK80) 420 else 360)
        } else {
            ""
        }

        // A blank data URI means no QR was built, so the page's own QR markup is kept unchanged.
        val preparedHtml = if (localQrDataUri.isNotBlank()) {
            replaceReceiptQrWithLocal(html, localQrDataUri)
        } else {
            html
        }

        // HTML đã có markup hóa đơn nhiệt: chỉ chèn CSS tối thiểu (lề, hiển thị QR/khối) và giữ nguyên DOM.
        if (containsThermalReceiptMarkup(preparedHtml)) {
            // These selectors cover the id form and both class forms of the receipt root for the
            // chosen paper.
            val rootSelectors = if (isK80) {
                "#receiptThermalK80,.receipt.k80,.receipt-k80"
            } else {
                "#receiptThermalK58,.receipt.k58,.receipt-k58"
            }

            val minimalCss = buildString {
                append("<style data-lk24h-thermal-app-override>")
                // This path hides overflow on both axes, while the full stylesheet at the end
                // hides only horizontal overflow.
                append("html,body{margin:0!important;padding:0!important;background:#fff!important;overflow:hidden!important;-webkit-print-color-adjust:exact;print-color-adjust:exact;}")
                append("body{display:block!important;}")
                append("img,svg,canvas{max-width:100%!important;height:auto!important;}")
                append("*{box-sizing:border-box!important;}")
                append(rootSelectors)
                // With a top-left transform origin, any scale transform applied to the receipt
                // root keeps it anchored at the page's top-left corner.
                append("{margin:0!important;box-shadow:none!important;transform-origin:top left!important;background:#fff!important;}")

                // K80: dùng grid để các cột của bảng món thẳng hàng.
                if (isK80) {
                    append("#receiptThermalK80 .k80-topline,.receipt-k80 .k80-topline{display:flex!important;justify-content:space-between!important;align-items:center!important;gap:10px!important;}")
                    append("#receiptThermalK80 .k80-times,.receipt-k80 .k80-times{flex:1!important;text-align:right!important;font-size:11px!important;line-height:1.34!important;font-weight:600!important;min-width:0!important;}")
                    append("#receiptThermalK80 .k80-times>div,.receipt-k80 .k80-times>div{white-space:nowrap!important;display:block!important;}")
                    // The four columns are a flexible name column, two numeric columns of at least
                    // 68px, and a fixed 28px column. The minmax(0, …) on the first column lets
                    // long names wrap instead of widening the grid.
                    append("#receiptThermalK80 .k80-table-head,#receiptThermalK80 .k80-item,.receipt-k80 .k80-table-head,.receipt-k80 .k80-item{display:grid!important;grid-template-columns:minmax(0,2.05fr) minmax(68px,.9fr) 28px minmax(68px,1fr)!important;gap:6px!important;align-items:start!important;}")
                    // Columns 2 to 4 are right-aligned and never wrap, so numbers line up in both
                    // the header and the item rows.
                    append("#receiptThermalK80 .k80-table-head>:nth-child(2),#receiptThermalK80 .k80-table-head>:nth-child(3),#receiptThermalK80 .k80-table-head>:nth-child(4),#receiptThermalK80 .k80-item>:nth-child(2),#receiptThermalK80 .k80-item>:nth-child(3),#receiptThermalK80 .k80-item>:nth-child(4),.receipt-k80 .k80-table-head>:nth-child(2),.receipt-k80 .k80-table-head>:nth-child(3),.receipt-k80 .k80-table-head>:nth-child(4),.receipt-k80 .k80-item>:nth-child(2),.receipt-k80 .k80-item>:nth-child(3),.receipt-k80 .k80-item>:nth-child(4){text-align:right!important;white-space:nowrap!important;}")
                    append("#receiptThermalK80 .k80-item,.receipt-k80 .k80-item{font-size:12.2px!important;line-height:1.28!important;}")
                }

                if (!showPoweredBy) {
                    append(".k58-powered,.k80-powered,.powered{display:none!important;}")
                }

                val qrRoot =
                    "#osuThermalQRWrapK58 .qr-img,#osuThermalQRWrapK80 .qr-img,.qr-wrap .qr-img,.lk24h-local-qr," +
                        "#osuThermalQRWrapK58 img,#osuThermalQRWrapK80 img,.qr-wrap img," +
                        "#osuThermalQRWrapK58 canvas,#osuThermalQRWrapK80 canvas,.qr-wrap canvas," +
                        "#osuThermalQRWrapK58 svg,#osuThermalQRWrapK80 svg,.qr-wrap svg"
                // Nearest-neighbour rendering keeps the QR modules sharp-edged when the image is
                // resized. Browsers apply the last image-rendering value they support.
                append("$qrRoot{image-rendering:pixelated!important;image-rendering:crisp-edges!important;-ms-interpolation-mode:nearest-neighbor!important;shape-rendering:crispEdges!important;}")
                // Hidden when showQr is off, or when the print mode is text_only or none. This
                // matches the condition under which no local QR was built.
                if (!showQr || printMode == "text_only" || printMode == "none") {
                    append("#osuThermalQRWrapK58,#osuThermalQRWrapK80,.qr-wrap{display:none!important;}")
                }
                // The transfer text is hidden in the qr_only and none print modes, so those modes
                // print no payment text.
                if (printMode == "qr_only" || printMode == "none") {
                    append("#osuThermalTransferTextK58,#osuThermalTransferTextK80,.k58-transfer,.k80-transfer{display:none!important;}")
                }
                if (hidePaidBlock) {
                    append(".k58-paid,.k80-paid,.paid-stamp,.paid-stamp-thermal{display:none!important;}")
                }
                append("</style>")
            }

            return if (preparedHtml.contains("</head>", ignoreCase = true)) {
                Regex("(?i)</head>").replaceFirst(preparedHtml, "$minimalCss</head>")
            } else {
                minimalCss + preparedHtml
            }
        }

        // This path is used when the page has no thermal markup. The whole stylesheet is generated
        // from the paper settings, and only the chosen paper's rules are emitted.
        val diagnosticCss = buildString {
            // Ghi đè style web của hóa đơn theo cài đặt khổ giấy.
            append(".receipt,.receipt.k58,.receipt.k80,.receipt-k58,.receipt-k80{")
            append("font-family:\"LKReceipt\",\"Be Vietnam Pro\",\"Noto Sans\",Tahoma,\"Segoe UI\",Arial,\"DejaVu Sans\",sans-serif!important;")
            append("color:#000!important;margin:0 auto!important")
            append("}\n")
            if (isK80) {
                // Width, min-width and max-width are all the same value, which pins the receipt to
                // exactly 568px. The body font size is overridden only outside strict_web mode.
                append(".receipt.k80,.receipt-k80{width:${receiptWidth}px!important;max-width:${receiptWidth}px!important;min-width:${receiptWidth}px!important;${if (!strictWebLayout) "font-size:${bodyFont}px!important;" else ""}padding-left:${paddingPx}px!important;padding-right:${paddingPx}px!important;}\n")
                append("""
                    .receipt-k80 .k80-center{text-align:center!important}
                    .receipt-k80 .k80-divider{border-top:${dividerPx}px dashed #000!important;margin:${cssNum((if (isK80) 8f else 6f) * blockSpacing * globalScale)}px 0!important;height:0!important;opacity:.9!important}
                    .receipt-k80 .k80-brand{font-size:${cssNum(numericFontPx)}px!important;font-weight:700!important;line-height:1.22!important;margin-bottom:4px!important;word-break:break-word!important}
                    .receipt-k80 .k80-service{font-size:${serviceFont}px!important;font-weight:700!important;margin-bottom:${cssNum((if (isK80) 4f else 3f) * blockSpacing * globalScale)}px!important}
                    .receipt-k80 .k80-meta{font-size:${metaSmallFont}px!important;line-height:1.52!important;font-weight:400!important}
                    .receipt-k80 .k80-title{font-size:17px!important;font-weight:700!important;line-height:1.22!important}
                    .receipt-k80 .k80-code{font-size:${codeFont}px!important;font-weight:700!important;margin-top:${cssNum((if (isK80) 4f else 3f) * blockSpacing * globalScale)}px!important;line-height:1.24!important;word-break:break-word!important}
                    .receipt-k80 .k80-topline{display:flex!important;justify-content:space-between!important;align-items:center!important;gap:12px!important}
                    .receipt-k80 .k80-pill{min-width:96px!important;max-width:48%!important;border:1.4px solid #000!important;border-radius:11px!important;padding:10px 12px 11px!important;font-weight:800!important;text-align:center!important;line-height:1.18!important;font-size:15px!important;display:flex!important;align-items:center!important;justify-content:center!important;min-height:46px!important}
                    .receipt-k80 .k80-times{flex:1!important;font-size:12px!important;line-height:1.58!important;text-align:right!important;font-weight:600!important}
                    .receipt-k80 .k80-line{display:flex!important;justify-content:space-between!important;gap:10px!important;align-items:flex-start!important;font-size:13px!important;margin:${cssNum((if (isK80) 4f else 3f) * blockSpacing * globalScale)}px 0!important}
                    .receipt-k80 .k80-line .label{white-space:nowrap!important;font-weight:700!important}
                    .receipt-k80 .k80-line .value{flex:1!important;text-align:right!important;font-weight:700!important}
                    .receipt-k80 .k80-table-head,.receipt-k80 .k80-item{display:grid!important;grid-template-columns:minmax(0,1.95fr) minmax(0,.88fr) 34px minmax(0,1fr)!important;gap:8px!important;align-items:start!important;line-height:1.35!important}
                    .receipt-k80 .k80-table-head{padding-bottom:5px!important;border-bottom:1px solid #000!important;font-size:12px!important;font-weight:800!important}
                    .receipt-k80 .k80-table-head>:nth-child(2),.receipt-k80 .k80-table-head>:nth-child(3),.receipt-k80 .k80-table-head>:nth-child(4),.receipt-k80 .k80-item>:nth-child(2),.receipt-k80 .k80-item>:nth-child(3),.receipt-k80 .k80-item>:nth-child(4){text-align:right!important}
                    .receipt-k80 .k80-item{padding:${cssNum((if (isK80) 6f else 4f) * blockSpacing * globalScale)}px 0 ${cssNum((if (isK80) 5f else 4f) * blockSpacing * globalScale)}px!important;font-size:13px!important;border-bottom:1px dotted rgba(0,0,0,.22)!important}
                    .receipt-k80 .k80-item:last-child{border-bottom:0!important}
                    .receipt-k80 .k80-item-name{font-weight:800!important;line-height:1.32!important}
                    .receipt-k80 .k80-item-note{grid-column:1/-1!important;font-size:${noteFont}px!important;line-height:1.35!important;padding-top:1px!important}
                    .receipt-k80 .k80-addon{grid-column:1/-1!important;display:flex!important;justify-content:space-between!important;gap:8px!important;font-size:${addonFont}px!important;line-height:1.35!important;padding-left:10px!important}
                    .receipt-k80 .k80-summary{display:grid!important;grid-template-columns:1fr auto!important;gap:${cssNum((if (isK80) 5f else 4f) * blockSpacing * globalScale)}px ${cssNum((if (isK80) 10f else 6f) * blockSpacing * globalScale)}px!important;font-size:${summaryFont}px!important;align-items:center!important}
                    .receipt-k80 .k80-summary .v{text-align:right!important;font-weight:700!important;white-space:nowrap!important}
                    .receipt-k80 .k80-grand{display:flex!important;justify-content:space-between!important;gap:10px!important;align-items:baseline!important;font-size:${totalFont}px!important;font-weight:900!important;margin:${cssNum((if (isK80) 7f else 6f) * blockSpacing * globalScale)}px 0 ${cssNum((if (isK80) 5f else 4f) * blockSpacing * globalScale)}px!important}
                    .receipt-k80 .k80-grand .v{white-space:nowrap!important}
                    .receipt-k80 .k80-transfer{text-align:$paymentAlignCss!important;font-size:${transferFont}px!important;line-height:1.48!important}
                    .receipt-k80 #osuThermalQRWrapK80,.receipt-k80 .qr-wrap{text-align:$qrAlignCss!important}
                    .receipt-k80 #osuThermalQRWrapK80 .qr-img,.receipt-k80 .qr-img,.receipt-k80 .lk24h-local-qr,.receipt-k80 #osuThermalQRWrapK80 img,.receipt-k80 .qr-wrap img,.receipt-k80 #osuThermalQRWrapK80 canvas,.receipt-k80 .qr-wrap canvas,.receipt-k80 #osuThermalQRWrapK80 svg,.receipt-k80 .qr-wrap svg{width:${qrSize}px!important;max-width:${qrSize}px!important;height:auto!important;margin-left:$qrCenterLeftMargin!important;margin-right:$qrCenterRightMargin!important;display:inline-block!important;image-rendering:pixelated!important;image-rendering:crisp-edges!important;-ms-interpolation-mode:nearest-neighbor!important;shape-rendering:crispEdges!important}
                    .receipt-k80 .k80-footer-note,.receipt-k80 .k80-thanks{text-align:center!important;white-space:pre-wrap!important;word-break:break-word!important;line-height:1.42!important}
                    .receipt-k80 .k80-thanks{font-weight:800!important;margin-top:${cssNum(4f * blockSpacing * globalScale)}px!important}
                    .receipt-k80 .k80-powered{text-align:center!important;margin-top:${cssNum((if (isK80) 6f else 5f) * blockSpacing * globalScale)}px!important;font-size:${smallFont}px!important;line-height:1.3!important}
                    .receipt-k80 .k80-powered .url{font-weight:800!important;word-break:break-all!important}
                    """.trimIndent())
                append("\n")
            } else {
                // Width, min-width and max-width are all the same value, which pins the receipt to
                // exactly 378px. The body font size is overridden only outside strict_web mode.
                append(".receipt.k58,.receipt-k58{width:${receiptWidth}px!important;max-width:${receiptWidth}px!important;min-width:${receiptWidth}px!important;${if (!strictWebLayout) "font-size:${bodyFont}px!important;" else ""}padding-left:${paddingPx}px!important;padding-right:${paddingPx}px!important;}\n")
                append("""
                    .receipt-k58 .k58-center{text-align:center!important}
                    .receipt-k58 .k58-divider{border-top:${dividerPx}px dashed #000!important;margin:${cssNum((if (isK80) 8f else 6f) * blockSpacing * globalScale)}px 0!important;height:0!important;opacity:.9!important}
                    .receipt-k58 .k58-brand{font-size:${cssNum(numericFontPx)}px!important;font-weight:700!important;line-height:1.2!important;margin-bottom:3px!important;word-break:break-word!important}
                    .receipt-k58 .k58-service{font-size:${serviceFont}px!important;font-weight:700!important;margin-bottom:${cssNum((if (isK80) 4f else 3f) * blockSpacing * globalScale)}px!important}
                    .receipt-k58 .k58-meta{font-size:${metaSmallFont}px!important;line-height:1.42!important;font-weight:400!important}
                    .receipt-k58 .k58-title{font-size:14px!important;font-weight:700!important;line-height:1.2!important}
                    .receipt-k58 .k58-code{font-size:${codeFont}px!important;font-weight:700!important;margin-top:${cssNum((if (isK80) 4f else 3f) * blockSpacing * globalScale)}px!important;line-height:1.22!important;word-break:break-word!important}
                    .receipt-k58 .k58-topline{display:flex!important;justify-content:space-between!important;align-items:flex-start!important;gap:6px!important}
                    .receipt-k58 .k58-pill{min-width:52px!important;max-width:34%!important;border:1.1px solid #000!important;border-radius:8px!important;padding:5px 7px 6px!important;font-weight:700!important;text-align:center!important;line-height:1.12!important;font-size:11.2px!important;display:flex!important;align-items:center!important;justify-content:center!important;min-height:30px!important;word-break:break-word!important}
                    .receipt-k58 .k58-times{flex:1!important;font-size:9.5px!important;line-height:1.32!important;text-align:right!important;font-weight:600!important}
                    .receipt-k58 .k58-line{display:flex!important;justify-content:space-between!important;gap:8px!important;align-items:flex-start!important;font-size:11px!important;line-height:1.34!important;margin:${cssNum((if (isK80) 4f else 3f) * blockSpacing * globalScale)}px 0!important}
                    .receipt-k58 .k58-line .label{white-space:nowrap!important;font-weight:700!important}
                    .receipt-k58 .k58-line .value{flex:1!important;text-align:right!important;font-weight:700!important}
                    .receipt-k58 .k58-table-head,.receipt-k58 .k58-item{display:grid!important;grid-template-columns:minmax(0,1.55fr) minmax(52px,.82fr) 24px minmax(58px,.98fr)!important;gap:4px!important;align-items:start!important;line-height:1.3!important}
                    .receipt-k58 .k58-table-head{padding-bottom:4px!important;border-bottom:1px solid #000!important;font-size:10.2px!important;font-weight:800!important}
                    .receipt-k58 .k58-table-head>:nth-child(2),.receipt-k58 .k58-table-head>:nth-child(3),.receipt-k58 .k58-table-head>:nth-child(4),.receipt-k58 .k58-item>:nth-child(2),.receipt-k58 .k58-item>:nth-child(3),.receipt-k58 .k58-item>:nth-child(4){text-align:right!important;white-space:nowrap!important}
                    .receipt-k58 .k58-item{padding:${cssNum((if (isK80) 6f else 4f) * blockSpacing * globalScale)}px 0 ${cssNum((if (isK80) 5f else 4f) * blockSpacing * globalScale)}px!important;font-size:10.8px!important;border-bottom:1px dotted rgba(0,0,0,.22)!important}
                    .receipt-k58 .k58-item:last-child{border-bottom:0!important}
                    .receipt-k58 .k58-item-name{font-weight:800!important;line-height:1.26!important}
                    .receipt-k58 .k58-item-note{grid-column:1/-1!important;font-size:${noteFont}px!important;line-height:1.28!important;padding-top:1px!important}
                    .receipt-k58 .k58-addon{grid-column:1/-1!important;display:flex!important;justify-content:space-between!important;gap:6px!important;font-size:${addonFont}px!important;line-height:1.3!important;padding-left:8px!important}
                    .receipt-k58 .k58-summary{display:grid!important;grid-template-columns:minmax(0,1fr) auto!important;gap:${cssNum((if (isK80) 5f else 4f) * blockSpacing * globalScale)}px ${cssNum((if (isK80) 10f else 6f) * blockSpacing * globalScale)}px!important;font-size:${summaryFont}px!important;align-items:center!important}
                    .receipt-k58 .k58-summary .v{text-align:right!important;font-weight:700!important;white-space:nowrap!important}
                    .receipt-k58 .k58-grand{display:flex!important;justify-content:space-between!important;gap:6px!important;align-items:baseline!important;font-size:${totalFont}px!important;font-weight:800!important;margin:${cssNum((if (isK80) 7f else 6f) * blockSpacing * globalScale)}px 0 ${cssNum((if (isK80) 5f else 4f) * blockSpacing * globalScale)}px!important}
                    .receipt-k58 .k58-grand .v{white-space:nowrap!important}
                    .receipt-k58 .k58-transfer{text-align:$paymentAlignCss!important;font-size:${transferFont}px!important;line-height:1.38!important}
                    .receipt-k58 #osuThermalQRWrapK58,.receipt-k58 .qr-wrap{text-align:$qrAlignCss!important}
                    .receipt-k58 #osuThermalQRWrapK58 .qr-img,.receipt-k58 .qr-img,.receipt-k58 .lk24h-local-qr,.receipt-k58 #osuThermalQRWrapK58 img,.receipt-k58 .qr-wrap img,.receipt-k58 #osuThermalQRWrapK58 canvas,.receipt-k58 .qr-wrap canvas,.receipt-k58 #osuThermalQRWrapK58 svg,.receipt-k58 .qr-wrap svg{width:${qrSize}px!important;max-width:${qrSize}px!important;height:auto!important;margin-left:$qrCenterLeftMargin!important;margin-right:$qrCenterRightMargin!important;display:inline-block!important;image-rendering:pixelated!important;image-rendering:crisp-edges!important;-ms-interpolation-mode:nearest-neighbor!important;shape-rendering:crispEdges!important}
                    .receipt-k58 .k58-footer-note,.receipt-k58 .k58-thanks{text-align:center!important;white-space:pre-wrap!important;word-break:break-word!important;line-height:1.34!important}
                    .receipt-k58 .k58-thanks{font-weight:800!important;margin-top:${cssNum(4f * blockSpacing * globalScale)}px!important}
                    .receipt-k58 .k58-powered{text-align:center!important;margin-top:${cssNum((if (isK80) 6f else 5f) * blockSpacing * globalScale)}px!important;font-size:${smallFont}px!important;line-height:1.22!important}
                    .receipt-k58 .k58-powered .url{font-weight:800!important;word-break:break-all!important}
                    .receipt-k58 .k58-times>div,.receipt-k80 .k80-times>div{white-space:nowrap!important;display:block!important}
                    .receipt-k58 .k58-paid{text-align:center!important;font-weight:700!important;margin-top:5px!important}
                    .receipt-k80 .k80-paid{text-align:center!important;font-weight:700!important;margin-top:6px!important}
                    """.trimIndent())
                append("\n")
            }
        }

        // Each rule is added only when its setting requires it, so this may be empty.
        val visibilityCss = buildString {
            if (!showPoweredBy) {
                append(".k58-powered,.k80-powered,.powered{display:none!important;}")
                append("\n")
            }
            if (!showQr || printMode == "text_only" || printMode == "none") {
                append("#osuThermalQRWrapK58,#osuThermalQRWrapK80,.qr-wrap{display:none!important;}")
                append("\n")
            }
            if (printMode == "qr_only" || printMode == "none") {
                append("#osuThermalTransferTextK58,#osuThermalTransferTextK80,.k58-transfer,.k80-transfer{display:none!important;}")
                append("\n")
            }
            if (hidePaidBlock) {
                append(".k58-paid,.k80-paid,.paid-stamp,.paid-stamp-thermal{display:none!important;}")
                append("\n")
            } else if (isOrderPaidForWebBill(order)) {
                append(".k58-paid,.k80-paid,.paid-stamp,.paid-stamp-thermal{display:block!important;}")
                append("\n")
            }
        }

        // The visibility rules come after the paper rules. Where selectors have equal specificity
        // and both use !important, the later display rule wins.
        val css = "<style data-lk24h-thermal-app-override>" +
            "html,body{margin:0!important;padding:0!important;background:#fff!important;overflow-x:hidden!important;-webkit-print-color-adjust:exact;print-color-adjust:exact;}" +
            "img,svg,canvas{max-width:100%!important;height:auto!important}" +
            "*{box-sizing:border-box!important}" +
            diagnosticCss + visibilityCss +
            "</style>"

        // Injects the style before the first closing head tag, matched in any letter case. A
        // document with no head tag gets the style prepended instead.
        return if (preparedHtml.contains("</head>", ignoreCase = true)) {
            Regex("(?i)</head>").replaceFirst(preparedHtml, "$css</head>")
        } else {
            css + preparedHtml
        }
    }

}
