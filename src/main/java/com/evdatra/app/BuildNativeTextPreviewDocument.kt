/*
 * Builds an HTML preview of how a receipt would look when printed natively. It merges the printer
 * config with the payload's settings, renders the receipt into text lines with
 * ReceiptFormatter.buildLines and normalizes each line for the configured codepage. It then emits
 * a scoped stylesheet followed by one div per line. The line prefix removed by stripPrefixes picks
 * the alignment and style classes, and a QR marker line becomes an inline image when a bitmap is
 * available. The paper width, either 58mm or 80mm, and the web-match profile set the font, spacing
 * and width values.
 */
package com.evdatra.app

import org.json.JSONObject

internal suspend fun ReceiptFormatter.buildNativeTextPreviewDocument(
    payload: JSONObject,
    paperChars: Int,
    config: ReceiptFormatter.PrinterConfig
): ReceiptFormatter.NativePreviewDocument {
    val settings = payload.optJSONObject("settings")
    // A non-blank "paper" value in the payload overrides the merged config and is uppercased.
    var cfg = ReceiptFormatter.mergeConfigWithSettings(config, settings)
    val payloadPaper = payload.optString("paper", "").trim()
    if (payloadPaper.isNotEmpty()) {
        cfg = cfg.copy(paper = payloadPaper.uppercase())
    }

    val is80 = cfg.paper.uppercase() == "K80"
    // K80 forces the 80mm layout. Otherwise, fewer than 40 characters means 58mm: 32 characters
    // gives 58mm, and 42 gives 80mm even when paper is K58.
    val is58 = if (is80) false else paperChars < 40
    val is80Resolved = if (is58) false else true

    val cpName = cfg.codepage.trim().lowercase()
    // Only "cp437" maps to id 0 and every other name maps to 30. Here the id only picks the
    // default currency symbol.
    val cpId = if (cpName == "cp437") 0 else 30

    // Clamps the width to the range 20 to 64, so 70 becomes 64 and 10 becomes 20.
    val baseColumns = paperChars.coerceIn(20, 64)
    val printedColumns = ReceiptFormatter.effectiveNativeColumns(baseColumns, cfg, is80Resolved)
    val cs = cfg.currencySymbol ?: if (cpId == 0) "d" else "đ"

    val textLines = ReceiptFormatter.buildLines(payload, printedColumns, cs, cfg)
    val previewLines = textLines.map { line ->
        if (line == "__QR_IMAGE__") return@map line
        val (body, prefix) = ReceiptFormatter.stripPrefixes(line)
        val usePreviewVisual = ReceiptFormatter.shouldRenderTextLineAsBitmap(
            line = line,
            body = body,
            prefix = prefix,
            cpName = cpName,
            cfg = cfg
        )
        // The prefix is reattached after normalization so that the HTML loop can strip it again to
        // choose classes.
        val normalized = if (usePreviewVisual) {
            ReceiptFormatter.normalizeVisualLineForCodepage(body, cpName)
        } else {
            ReceiptFormatter.normalizeForCodepage(body, cpName)
        }
        ReceiptFormatter.reapplyPrefix(prefix, normalized)
    }

    // This is empty when QR is off or no bitmap loads, and in that case the HTML loop drops marker
    // lines.
    val qrDataUri = if (cfg.showQr) {
        val qrBmp = ReceiptFormatter.loadQrBitmapIfNeeded(payload, cfg)
        qrBmp?.let { ReceiptFormatter.bitmapToDataUri(it) } ?: ""
    } else ""

    val webMatchProfile = ReceiptFormatter.isWebMatchProfile(cfg)
    val baseFontPx = when {
        is80Resolved -> 11.3f
        webMatchProfile -> 13.8f
        else -> 10.5f
    }
    // Since is58 and is80Resolved are always opposite, this condition holds in every case and
    // cfg.fontScale is passed.
    val fontScale = ReceiptFormatter.resolveReceiptFontScale(
        if ((webMatchProfile && is58) || (webMatchProfile && is80Resolved) || !webMatchProfile) cfg.fontScale else 1.0f
    )
    // The size is truncated to whole pixels with a minimum of 10. For example, 11.3 × 1.2 = 13.56
    // gives 13px.
    val fontPx = (baseFontPx * fontScale).toInt().coerceAtLeast(10)
    val lineHeightFactor = when (cfg.lineSpacing.lowercase()) {
        "compact" -> if (is80Resolved) "1.08" else "1.10"
        "wide" -> "1.24"
        else -> if (is80Resolved) "1.12" else "1.14"
    }
    // Web-match uses 0 to 2px on 80mm and 0 on 58mm. Other profiles clamp contentPadding to 4 to
    // 24px.
    val paddingPx = if (webMatchProfile) {
        if (is80Resolved) cfg.contentPadding.toInt().coerceIn(0, 2) else 0
    } else {
        cfg.contentPadding.toInt().coerceIn(4, 24)
    }
    // Both bounds are equal in each branch, so rootCh is always 40 on 80mm and 32 on 58mm,
    // whatever printedColumns is.
    val rootCh = if (webMatchProfile) {
        printedColumns.coerceIn(if (is80Resolved) 40 else 32, if (is80Resolved) 40 else 32)
    } else {
        printedColumns.coerceIn(if (is80Resolved) 40 else 32, if (is80Resolved) 40 else 32)
    }
    val shiftLeft = ReceiptFormatter.nativePreviewShiftCss(cfg, is80Resolved)

    val html = buildString {
        append("<style>")
        append(".lk-native-preview{")
        append("background:#fff;color:#111;font-family:monospace;")
        append("line-height:").append(lineHeightFactor).append(";")
        append("font-size:").append(fontPx).append("px;")
        append("padding:").append(paddingPx).append("px;")
        // In a monospace font, ch units make the box as wide as the column count, capped at the
        // container width.
        append("width:min(100%,").append(rootCh).append("ch);max-width:100%;margin:0 auto;")
        append("position:relative;left:").append(shiftLeft).append(";")
        append("}")
        // white-space:pre keeps runs of spaces in each line instead of collapsing them.
        append(".lk-native-preview .np-line{white-space:pre;word-break:normal;overflow:visible;margin:0 0 0px 0;font-variant-numeric:tabular-nums;}")
        append(".lk-native-preview .np-center{text-align:center;}")
        append(".lk-native-preview .np-right{text-align:right;}")
        append(".lk-native-preview .np-left{text-align:left;}")
        append(".lk-native-preview .np-header{font-weight:800;font-size:")
        // The header is 1.50em in every case except 58mm without web-match, where it is 1.36em.
        append(
            if (!is58) {
                "1.50em"
            } else if (webMatchProfile) {
                "1.50em"
            } else {
                "1.36em"
            }
        )
        append(";}")
        append(".lk-native-preview .np-title{font-weight:800;font-size:")
        append(
            if (!is58) {
                "1.28em"
            } else if (webMatchProfile) {
                "1.28em"
            } else {
                "1.16em"
            }
        )
        append(";}")
        append(".lk-native-preview .np-bold,.lk-native-preview .np-sum{font-weight:800;font-variant-numeric:tabular-nums;}")
        append(".lk-native-preview .np-italic{font-style:italic;}")
        // The total is 1.00em only for 58mm with web-match, and 1.12em otherwise.
        append(".lk-native-preview .np-total{font-weight:800;font-size:")
        append(
            if (!is58) {
                "1.12em"
            } else if (webMatchProfile) {
                "1.00em"
            } else {
                "1.12em"
            }
        )
        append(";}")
        append(".lk-native-preview .np-pill-wrap{text-align:left;margin:4px 0 6px 0;}")
        append(".lk-native-preview .np-pill{display:inline-block;border:1px solid #111;border-radius:").append(if (is80Resolved) "10px" else "8px").append(";padding:").append(if (is80Resolved) "8px 20px" else "5px 12px").append(";font-weight:700;min-width:").append(if (is80Resolved) "72px" else "42px").append(";text-align:center;}")
        append(".lk-native-preview .np-qr{margin:").append(if (is80Resolved) "12px 0" else "10px 0").append(";}")
        append(".lk-native-preview .np-qr img{display:block;max-width:").append("240px").append(";width:").append(if (is80Resolved) "52%" else "72%").append(";height:auto;}")
        append(".lk-native-preview .np-qr.np-center img{margin:0 auto;}")
        append(".lk-native-preview .np-qr.np-right img{margin-left:auto;}")
        append("</style>")
        append("<div class='lk-native-preview'>")
        for (line in previewLines) {
            when {
                line == "__QR_IMAGE__" -> {
                    if (cfg.showQr && qrDataUri.isNotBlank()) {
                        // Any unrecognized qrAlign value falls back to center, matching the
                        // np-center and np-right image rules.
                        val qrAlign = when (cfg.qrAlign.lowercase()) {
                            "left" -> "left"
                            "center" -> "center"
                            "right" -> "right"
                            else -> "center"
                        }
                        append("<div class='np-qr np-").append(qrAlign).append("'><img src='").append(qrDataUri).append("' alt='QR'/></div>")
                    }
                }
                else -> {
                    val (body, prefix) = ReceiptFormatter.stripPrefixes(line)
                    val htmlBody = ReceiptFormatter.escapeHtml(body)
                    when (prefix) {
                        "pill" -> {
                            append("<div class='np-pill-wrap'><span class='np-pill'>").append(htmlBody).append("</span></div>")
                        }
                        else -> {
                            // header and title lines are centered, as are the plain alignment
                            // prefixes and center_bold.
                            val alignClass = when (prefix) {
                                "center", "left", "right" -> " np-$prefix"
                                "header", "title" -> " np-center"
                                "center_bold" -> " np-center"
                                else -> ""
                            }
                            // Any other non-null prefix becomes an np-<prefix> style class. For
                            // example, "header" gives "np-line np-center np-header" and "total"
                            // gives "np-line np-total". center_bold maps to np-bold, and a prefix
                            // with no matching CSS rule gets no styling.
                            val styleClass = when {
                                prefix != null && prefix !in setOf("center", "right", "left", "center_bold") -> " np-$prefix"
                                prefix == "center_bold" -> " np-bold"
                                else -> ""
                            }
                            append("<div class='np-line").append(alignClass).append(styleClass).append("'>").append(htmlBody).append("</div>")
                        }
                    }
                }
            }
        }
        append("</div>")
    }

    // The paper name is uppercased here because the merged config may hold it in any case.
    return ReceiptFormatter.NativePreviewDocument(
        html = html,
        paper = cfg.paper.uppercase(),
        renderMode = cfg.renderMode
    )
}
