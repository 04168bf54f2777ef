package com.evdatra.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.math.max
import kotlin.math.min

class MainActivity : ComponentActivity() {

    // === BEGIN: Paper-aware printing helpers (K58 default; separate K80) ===
    private fun paperOptDouble(isK80: Boolean, s: JSONObject, base: String, def: Double): Double {
        val suffix = if (isK80) "k80" else "k58"
        val perPaperKey = "${base}_${suffix}"
        return when {
            s.has(perPaperKey) -> s.optDouble(perPaperKey, def) // override riêng theo khổ
            s.has(base) -> s.optDouble(base, def)               // cấu hình chung
            else -> def
        }
    }

    /**
     * Locale.US keeps the decimal point a dot, as CSS requires, whatever the device locale is.
     */
    private fun cssNum(v: Float): String = String.format(Locale.US, "%.2f", v)

    /**
     * Any value other than left or right, including an empty string, falls back to center.
     */
    private fun alignValue(v: String): String = when (v.lowercase()) {
        "left" -> "left"
        "right" -> "right"
        else -> "center"
    }

    internal fun wrapHtmlForThermalRender(
        rawHtml: String,
        paper: String,
        targetPrintWidthPx: Int,
        userScale: Float = 1.0f
    ): String {
        // The user scale is clamped to 0.60–1.60, so a bad font scale cannot shrink the page to
        // nothing or blow it far past the paper.
        val safeScale = userScale.coerceIn(0.60f, 1.60f)
        val viewport = "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\">"

        val css: String
        if (containsThermalReceiptMarkup(rawHtml)) {
            val isK80 = paper.equals("k80", ignoreCase = true)
            val paperClass = if (isK80) "receiptThermalK80" else "receiptThermalK58"

            css = """
            <style>
              html, body {
                margin:0 !important;
                padding:0 !important;
                background:#fff !important;
                overflow:hidden !important;
                -webkit-print-color-adjust: exact;
                print-color-adjust: exact;
              }
              body {
                display:block !important;
              }
              #$paperClass,
              .receipt,
              .receipt-k58,
              .receipt-k80 {
                margin:0 !important;
                box-shadow:none !important;
                transform-origin: top left !important;
              }
              img, svg, canvas { max-width:100% !important; height:auto !important; }
              * { box-sizing:border-box; }
            </style>
            """.trimIndent()
        } else {
            // The body is laid out wider by the inverse of the zoom, so after zoom it fills the
            // print width. For example, 384 / 1.2 gives 320px, and 384 / 1.6 gives 240px, which is
            // also the floor.
            val previewWidthPx = ((targetPrintWidthPx / safeScale).toInt()).coerceAtLeast(240)
            css = """
            <style>
              html, body { margin:0 !important; padding:0 !important; background:#fff !important; }
              body {
                width:${previewWidthPx}px !important;
                max-width:${previewWidthPx}px !important;
                overflow-x:hidden !important;
                -webkit-print-color-adjust: exact;
                print-color-adjust: exact;
                background:#fff !important;
                zoom:${String.format(Locale.US, "%.3f", safeScale)};
                transform-origin: top left;
              }
              img, svg, canvas { max-width:100% !important; height:auto !important; }
              * { box-sizing:border-box; }
            </style>
            """.trimIndent()
        }

        // The styles go in just before the first </head>, matched case-insensitively, so they load
        // after any head styles the page already has. A fragment with no head is wrapped in a full
        // document instead.
        return if (rawHtml.contains("</head>", ignoreCase = true)) {
            rawHtml.replaceFirst(Regex("(?i)</head>"), viewport + css + "</head>")
        } else {
            "<html><head>$viewport$css</head><body>$rawHtml</body></html>"
        }
    }

    /**
     * Pattern order sets priority: a direct QR image URL is preferred over the PHP endpoints. The
     * result is an empty string when the input is blank, nothing matches, or the regex throws.
     */
    private fun extractFirstReceiptQrUrlFromHtml(html: String): String {
        if (html.isBlank()) return ""
        return try {
            val patterns = listOf(
                Regex("https?://[^\"'\\s>]+(?:vietqr\\.io/image/|api\\.qrserver\\.com/v1/create-qr-code/)[^\"'\\s>]*", RegexOption.IGNORE_CASE),
                Regex("https?://[^\"'\\s>]+/api/(?:vietqr_img_embed|generate_vietqr)\\.php[^\"'\\s>]*", RegexOption.IGNORE_CASE)
            )
            patterns.asSequence()
                .mapNotNull { pattern -> pattern.find(html)?.value?.trim() }
                .firstOrNull()
                .orEmpty()
        } catch (_: Exception) {
            ""
        }
    }

    private fun waitForWebViewContentReady(
        webView: WebView,
        paper: String,
        attempt: Int = 0,
        maxAttempts: Int = 14,
        onReady: (cropLeftPx: Int, cropTopPx: Int, widthPx: Int, contentHeightPx: Int) -> Unit
    ) {
        val isK80 = paper.equals("k80", ignoreCase = true)
        val paperClass = if (isK80) "receiptThermalK80" else "receiptThermalK58"
        val scopeSelector = if (isK80) ".receipt-k80" else ".receipt-k58"
        // The receipt element is looked up from the most to the least specific selector, falling
        // back to body and then documentElement.
        val js = """
            (function() {
              var receipt = document.getElementById('$paperClass')
                || document.querySelector('#$paperClass')
                || document.querySelector('$scopeSelector')
                || document.querySelector('.receipt[data-paper="${paper.lowercase()}"]')
                || document.querySelector('.receipt');
              var target = receipt || document.body || document.documentElement;
              var d=document.documentElement,b=document.body;
              var rect = target && target.getBoundingClientRect ? target.getBoundingClientRect() : {left:0,top:0,width:0,height:0};
              var x=Math.max(0, Math.floor(rect.left || 0));
              var y=Math.max(0, Math.floor(rect.top || 0));
              var h=Math.max(
                Math.ceil(rect.height || 0),
                target ? target.scrollHeight : 0,
                target ? target.offsetHeight : 0,
                d ? d.scrollHeight : 0,
                d ? d.offsetHeight : 0,
                b ? b.scrollHeight : 0,
                b ? b.offsetHeight : 0
              );
              var w=Math.max(
                Math.ceil(rect.width || 0),
                target ? target.scrollWidth : 0,
                target ? target.offsetWidth : 0,
                d ? d.scrollWidth : 0,
                d ? d.offsetWidth : 0,
                b ? b.scrollWidth : 0,
                b ? b.offsetWidth : 0
              );
              var imgs=(document.images && document.images.length)
                ? Array.prototype.every.call(document.images, function(i){ return !!i.complete && (!i.decode || i.naturalWidth > 0); })
                : true;
              var fontsReady = true;
              try {
                if (document.fonts && document.fonts.status) {
                  fontsReady = document.fonts.status === "loaded";
                }
              } catch (e) {}
              return x + '|' + y + '|' + Math.ceil(w) + '|' + Math.ceil(h) + '|' + (imgs ? '1' : '0') + '|' + document.readyState + '|' + (fontsReady ? '1' : '0');
            })();
        """.trimIndent()

        webView.evaluateJavascript(js) { raw ->
            val decoded = decodeJsString(raw)
            // The fields arrive in this order, joined by '|': left, top, width, height,
            // imagesReady, readyState, fontsReady.
            val parts = decoded.split("|")
            val cropLeftPx = parts.getOrNull(0)?.trim()?.toIntOrNull() ?: 0
            val cropTopPx = parts.getOrNull(1)?.trim()?.toIntOrNull() ?: 0
            val widthPx = parts.getOrNull(2)?.trim()?.toIntOrNull() ?: 0
            // If the height field is missing or not a number, the WebView's own contentHeight is
            // used.
            val contentHeightPx = parts.getOrNull(3)?.trim()?.toIntOrNull() ?: webView.contentHeight
            val imagesReady = parts.getOrNull(4) == "1"
            val readyState = parts.getOrNull(5)?.trim()?.lowercase().orEmpty()
            val fontsReady = parts.getOrNull(6) == "1"

            // The page is polled until it reports a height, decoded images, loaded fonts and
            // readyState "complete". After maxAttempts (14 retries at 180ms, about 2.5s) it is
            // captured anyway, with a height of at least webView.contentHeight and never below 1.
            if (contentHeightPx <= 0 || !imagesReady || !fontsReady || readyState != "complete") {
                if (attempt >= maxAttempts) {
                    onReady(
                        cropLeftPx,
                        cropTopPx,
                        widthPx,
                        max(contentHeightPx, max(webView.contentHeight, 1))
                    )
                    return@evaluateJavascript
                }
                Handler(Looper.getMainLooper()).postDelayed({
                    waitForWebViewContentReady(webView, paper, attempt + 1, maxAttempts, onReady)
                }, 180)
                return@evaluateJavascript
            }

            onReady(cropLeftPx, cropTopPx, widthPx, contentHeightPx)
        }
    }

    internal fun snapshotWebViewSlices(
        webView: WebView,
        cropLeftPx: Int,
        cropTopPx: Int,
        widthPx: Int,
        contentHeightPx: Int
    ): List<Bitmap> {
        // Each slice is capped at 1080px in height, or 1440px on screens whose smallest width is
        // 600dp or more, to keep each ARGB bitmap bounded.
        val snapshotHeightLimit = if (resources.configuration.smallestScreenWidthDp >= 600) 1440 else 1080
        val slices = mutableListOf<Bitmap>()
        var offset = 0
        while (offset < contentHeightPx) {
            val sliceHeight = min(snapshotHeightLimit, contentHeightPx - offset)
            val bitmap = Bitmap.createBitmap(widthPx, sliceHeight, Bitmap.Config.ARGB_8888)
            Canvas(bitmap).apply {
                drawColor(Color.WHITE)
                save()
                // The negative translate moves the crop origin plus the current slice offset to
                // (0,0), so consecutive slices cover consecutive bands of the receipt.
                translate(-cropLeftPx.toFloat(), -(cropTopPx + offset).toFloat())
                webView.draw(this)
                restore()
            }
            slices += bitmap
            offset += sliceHeight
        }
        return slices
    }

    /**
     * This returns the smallest box holding every pixel that is not near-white, with right and
     * bottom exclusive. It returns null for an empty or all-white bitmap.
     */
    private fun findBitmapContentBounds(bitmap: Bitmap, whiteThreshold: Int = 245): Rect? {
        if (bitmap.width <= 0 || bitmap.height <= 0) return null

        var left = bitmap.width
        var top = bitmap.height
        var right = -1
        var bottom = -1

        for (y in 0 until bitmap.height) {
            for (x in 0 until bitmap.width) {
                val pixel = bitmap.getPixel(x, y)
                val alpha = Color.alpha(pixel)
                // Pixels that are almost fully transparent are ignored, whatever their colour.
                if (alpha <= 12) continue
                val red = Color.red(pixel)
                val green = Color.green(pixel)
                val blue = Color.blue(pixel)
                val minChannel = minOf(red, green, blue)
                // A pixel counts as ink when even its lightest channel is at or below the
                // threshold, so light grey at 245 still counts but 246 and above do not.
                if (minChannel <= whiteThreshold) {
                    if (x < left) left = x
                    if (x > right) right = x
                    if (y < top) top = y
                    if (y > bottom) bottom = y
                }
            }
        }

        return if (right >= left && bottom >= top) {
            Rect(left, top, right + 1, bottom + 1)
        } else {
            null
        }
    }

    /**
     * Every slice is cropped to the same horizontal span, the union of content across all slices.
     * Only the first and last slices with content are trimmed vertically, so the slices in between
     * still join without gaps. Input bitmaps are recycled here, so the caller must not reuse them.
     */
    internal fun trimAndScaleReceiptBitmaps(bitmaps: List<Bitmap>, targetPrintWidthPx: Int): List<Bitmap> {
        if (bitmaps.isEmpty()) return bitmaps

        val bounds = bitmaps.map { bitmap -> findBitmapContentBounds(bitmap, whiteThreshold = 245) }
        val activeBounds = bounds.withIndex().mapNotNull { (index, rect) -> rect?.let { index to it } }
        // If every slice is blank, the input is returned untouched and nothing is recycled.
        if (activeBounds.isEmpty()) return bitmaps

        val globalLeft = activeBounds.minOf { (_, rect) -> rect.left }.coerceAtLeast(0)
        // The right edge is clamped to the first slice's width, which assumes all slices share
        // that width.
        val globalRight = activeBounds.maxOf { (_, rect) -> rect.right }.coerceAtMost(bitmaps.first().width)
        val safeRenderedWidth = (globalRight - globalLeft).coerceAtLeast(1)

        val firstContentIndex = activeBounds.first().first
        val lastContentIndex = activeBounds.last().first
        val contentOuterPaddingPx = 4

        return bitmaps.mapIndexed { index, bitmap ->
            val rect = bounds[index]
            val cropTop = if (index == firstContentIndex) rect?.top?.coerceAtLeast(0) ?: 0 else 0
            val cropBottom = if (index == lastContentIndex) rect?.bottom?.coerceAtMost(bitmap.height) ?: bitmap.height else bitmap.height

            // These clamps keep the source region inside the bitmap and at least 1px tall, even
            // when the bounds are null or degenerate.
            val safeTop = cropTop.coerceIn(0, bitmap.height - 1)
            val safeBottom = cropBottom.coerceIn(safeTop + 1, bitmap.height)
            val safeLeft = globalLeft.coerceAtMost(bitmap.width - 1)
            val safeWidth = safeRenderedWidth.coerceAtMost(bitmap.width - globalLeft)
            val safeHeight = (safeBottom - safeTop).coerceAtLeast(1)

            val normalized = Bitmap.createBitmap(bitmap, safeLeft, safeTop, safeWidth, safeHeight)

            // This reserves 4px on each side. For example, 384 gives 376, and 576 gives 568. The
            // width never drops below 16.
            val innerPrintableWidth = (targetPrintWidthPx - contentOuterPaddingPx * 2).coerceAtLeast(16)
            val scaled = if (normalized.width != innerPrintableWidth) {
                // The height is scaled by the same ratio to keep the aspect. For example, a
                // 300x500 crop scaled to 376 wide becomes 626 tall.
                val scaledHeight = ((normalized.height.toFloat() * innerPrintableWidth.toFloat()) / normalized.width.toFloat())
                    .toInt()
                    .coerceAtLeast(1)
                Bitmap.createScaledBitmap(normalized, innerPrintableWidth, scaledHeight, true)
            } else {
                normalized
            }

            val outerCanvas = Bitmap.createBitmap(targetPrintWidthPx, scaled.height, Bitmap.Config.ARGB_8888)
            Canvas(outerCanvas).apply {
                drawColor(Color.WHITE)
                drawBitmap(
                    scaled,
                    contentOuterPaddingPx.toFloat(),
                    0f,
                    Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
                )
            }

            // The intermediate crop is freed only when scaling produced a separate bitmap.
            if (scaled !== normalized) {
                try {
                    if (!normalized.isRecycled) normalized.recycle()
                } catch (_: Exception) {}
            }
            try {
                if (bitmap !== outerCanvas && !bitmap.isRecycled) {
                    bitmap.recycle()
                }
            } catch (_: Exception) {}

            outerCanvas
        }
    }

    private suspend fun renderHtmlReceiptToBitmaps(
        html: String,
        baseUrl: String,
        paper: String,
        fontScale: Float = 1.0f
    ): List<Bitmap> = withContext(Dispatchers.Main) {
        // Printable dot width of the thermal head for the chosen paper size
        val targetPrintWidthPx = if (paper.equals("k80", ignoreCase = true)) 576 else 384
        suspendCancellableCoroutine<List<Bitmap>> { continuation ->
            val webView = WebView(this@MainActivity)
            webView.settings.javaScriptEnabled = true
            webView.setBackgroundColor(Color.WHITE)
            // The WebView is never attached to a window, so it is measured and laid out by hand at
            // the print width to give the page a real viewport.
            webView.measure(
                View.MeasureSpec.makeMeasureSpec(targetPrintWidthPx, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )
            webView.layout(0, 0, targetPrintWidthPx, max(webView.measuredHeight, 1))
            // This flag ensures capture happens only once.
            var started = false
            webView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String?) {
                    // onPageFinished may fire more than once; capture only once
                    if (started) return
                    started = true
                    waitForWebViewContentReady(view, paper) { cropLeftPx, cropTopPx, widthPx, contentHeightPx ->
                        val sliceWidth = if (widthPx > 0) widthPx else targetPrintWidthPx
                        // The layout must reach cropLeft + sliceWidth, or the right side of the
                        // receipt would fall outside the drawn area.
                        val layoutWidth = max(targetPrintWidthPx, cropLeftPx + sliceWidth)
                        val layoutHeight = max(cropTopPx + contentHeightPx, 1)
                        view.measure(
                            View.MeasureSpec.makeMeasureSpec(layoutWidth, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(layoutHeight, View.MeasureSpec.EXACTLY)
                        )
                        view.layout(0, 0, layoutWidth, layoutHeight)
                        val slices = snapshotWebViewSlices(view, cropLeftPx, cropTopPx, sliceWidth, contentHeightPx)
                        val result = trimAndScaleReceiptBitmaps(slices, targetPrintWidthPx)
                        // The WebView is destroyed only after all slices have been drawn from it.
                        view.destroy()
                        // A continuation that has already been cancelled is not resumed.
                        if (continuation.isActive) continuation.resume(result)
                    }
                }
            }
            webView.loadDataWithBaseURL(
                baseUrl,
                wrapHtmlForThermalRender(html, paper, targetPrintWidthPx, fontScale),
                "text/html",
                "UTF-8",
                null
            )
        }
    }
    // === END: Paper-aware printing helpers ===
}
