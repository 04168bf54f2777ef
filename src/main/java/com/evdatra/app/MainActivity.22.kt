package com.evdatra.app

import android.app.AlertDialog
import android.graphics.Color
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {

    private var activePreviewDialog: AlertDialog? = null
    private var pendingRenderedPrint: RenderedReceipt? = null

    private fun showReceiptPreviewDialog(rendered: RenderedReceipt) {
        // Closing the previous dialog runs its dismiss listener, which recycles that receipt
        // unless it was handed to printing.
        activePreviewDialog?.dismiss()

        // A smallest width of at least 600dp counts as tablet. Padding is 18dp on tablets and 12dp
        // otherwise, so 12dp at density 2 gives 24px.
        val isTablet = resources.configuration.smallestScreenWidthDp >= 600
        val density = resources.displayMetrics.density
        val padPx = ((if (isTablet) 18 else 12) * density).toInt()

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padPx, padPx, padPx, padPx / 2)
        }
        val title = TextView(this).apply {
            // A cp437 codepage, after trimming and ignoring case, gets the "không dấu" label. Any
            // other codepage is labelled "có dấu".
            val nativeLabel = if (rendered.config.codepage.trim().lowercase(Locale.ROOT) == "cp437") "native không dấu" else "native có dấu"
            text = "Xem trước hóa đơn ${rendered.paper.uppercase(Locale.ROOT)} (" + when (rendered.source) {
                "native_preview_html" -> "$nativeLabel v30 html review"
                "native_preview_exact_bitmap" -> "$nativeLabel v30 exact review"
                "web_bitmap" -> "web bitmap đồng bộ hệ thống"
                else -> "bitmap"
            } + ")"
            setTextColor(Color.BLACK)
            textSize = if (isTablet) 18f else 16f
            setPadding(0, 0, 0, padPx / 2)
        }
        root.addView(title)
        val note = TextView(this).apply {
            val nativeNote = if (rendered.config.codepage.trim().lowercase(Locale.ROOT) == "cp437") {
                "Native không dấu đang dùng cp437; các dòng hybrid quan trọng cũng sẽ được chuẩn hóa không dấu để bill đồng nhất hơn trên máy in kén bảng mã."
            } else {
                "Native có dấu đang dùng cp1258; với nhóm K58 Bluetooth kén font, app sẽ tự tăng mức hybrid an toàn để giữ tiếng Việt và bố cục ổn định hơn."
            }
            text = when (rendered.source) {
                "native_preview_html" -> "Preview này đang hiển thị đúng tài liệu native text để bạn kiểm tra bố cục trước khi in. Khi bấm In ngay, app sẽ in bằng native text thật thay vì ép review thành bitmap. $nativeNote"
                "native_preview_exact_bitmap" -> "Preview này chính là raster/hybrid exact K58/K80 sẽ gửi xuống máy in khi bạn bấm In ngay. Bill v30 đã siết thêm combo/topping nhiều cấp, block con dài, ghi chú nhiều lớp và vị trí số tiền ở K58 để bill native bám web hơn. $nativeNote"
                "web_bitmap" -> "Preview này đang dùng đúng bitmap K58/K80 đã render từ thermal HTML của web, nên bố cục review và bản in sẽ khớp nhau."
                else -> "Preview đang dùng đúng bitmap theo cài đặt máy in. Review sao thì in đúng như vậy."
            }
            setTextColor(Color.parseColor("#555555"))
            textSize = if (isTablet) 14f else 13f
            setPadding(0, 0, 0, padPx / 2)
        }
        root.addView(note)

        val controls = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, 0, 0, (8 * density).toInt())
        }
        val btnMinus = android.widget.Button(this).apply { text = "-" }
        val zoomLabel = TextView(this).apply {
            text = "100%"
            textSize = if (isTablet) 14f else 13f
            setTextColor(Color.parseColor("#444444"))
            setPadding((10 * density).toInt(), (10 * density).toInt(), (10 * density).toInt(), 0)
        }
        val btnPlus = android.widget.Button(this).apply { text = "+" }
        val spacer = View(this).apply { layoutParams = LinearLayout.LayoutParams(0, 1, 1f) }
        val btnFit = android.widget.Button(this).apply { text = "Vừa màn" }
        controls.addView(btnMinus)
        controls.addView(zoomLabel)
        controls.addView(btnPlus)
        controls.addView(spacer)
        controls.addView(btnFit)
        root.addView(controls)

        // Set only when the receipt goes to printing or is deferred. The dismiss listener then
        // skips recycling, because the print job still needs the bitmaps.
        var handedOffToPrint = false
        val dialog = AlertDialog.Builder(this)
            .setView(root)
            .setNegativeButton("Đóng", null)
            .setPositiveButton("In ngay", null)
            .create()

        // HTML preview is used only when there are no bitmaps, the source is web_bitmap or
        // native_preview_html, and the HTML is not blank. Every other case shows the bitmaps.
        val previewHtml = rendered.previewHtml?.takeIf {
            rendered.bitmaps.isEmpty() && (rendered.source == "web_bitmap" || rendered.source == "native_preview_html") && it.isNotBlank()
        }
        if (previewHtml != null) {
            var zoomPct = 100
            val previewHost = FrameLayout(this).apply { setBackgroundColor(Color.WHITE) }
            val webView = WebView(this).apply {
                setBackgroundColor(Color.WHITE)
                isVerticalScrollBarEnabled = true
                isHorizontalScrollBarEnabled = true
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.loadsImagesAutomatically = true
                // The HTML is loaded as data, so file and content URLs are not needed.
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                settings.cacheMode = WebSettings.LOAD_NO_CACHE
                settings.useWideViewPort = true
                settings.loadWithOverviewMode = true
                settings.defaultTextEncodingName = "utf-8"
                settings.builtInZoomControls = true
                settings.displayZoomControls = false
                settings.setSupportZoom(true)
                settings.textZoom = 100
                webChromeClient = object : WebChromeClient() {
                    override fun onConsoleMessage(message: ConsoleMessage): Boolean {
                        Log.d("PreviewReceipt", "WEB ${message.messageLevel()} :: ${message.message()} @ ${message.sourceId()}:${message.lineNumber()}")
                        // Returning true consumes console messages after logging them under the
                        // PreviewReceipt tag.
                        return true
                    }
                }
            }
            previewHost.addView(webView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            // Zero height with weight 1 makes the preview fill whatever space is left below the
            // controls.
            root.addView(previewHost, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

            // These are pixel widths for the wrapped HTML: 552 for K80 native HTML, 576 for other
            // K80, and 384 for any other paper.
            val previewWidth = when {
                rendered.paper.equals("k80", ignoreCase = true) && rendered.source == "native_preview_html" -> 552
                rendered.paper.equals("k80", ignoreCase = true) -> 576
                else -> 384
            }
            val wrappedHtml = wrapHtmlForThermalRender(previewHtml, rendered.paper, previewWidth, 1f)

            fun reloadFitWidth() {
                zoomPct = 100
                zoomLabel.text = "Vừa màn"
                // A scale of 0 drops any manual zoom. With overview mode on, the page fits the
                // screen width again.
                webView.setInitialScale(0)
                // Relative URLs in the HTML resolve against this base. The fixed URL is used when
                // none is given.
                webView.loadDataWithBaseURL(rendered.previewBaseUrl ?: "https://receipt.example", wrappedHtml, "text/html", "UTF-8", null)
            }

            btnMinus.setOnClickListener {
                if (webView.zoomOut()) {
                    // The percentage only estimates the WebView zoom and drifts. For example, 100
                    // goes to 86 on minus, then to 98 on plus, not back to 100. It changes only
                    // when the WebView actually zoomed, and stays within 25–400.
                    zoomPct = (zoomPct / 1.15f).toInt().coerceAtLeast(25)
                    zoomLabel.text = "${zoomPct}%"
                }
            }
            btnPlus.setOnClickListener {
                if (webView.zoomIn()) {
                    zoomPct = (zoomPct * 1.15f).toInt().coerceAtMost(400)
                    zoomLabel.text = "${zoomPct}%"
                }
            }
            btnFit.setOnClickListener {
                reloadFitWidth()
            }
            reloadFitWidth()
        } else {
            val scroll = ScrollView(this).apply { isFillViewport = true }
            val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = (10 * density).toInt()
            }
            rendered.bitmaps.forEach { bmp ->
                val image = ImageView(this).apply {
                    setImageBitmap(bmp)
                    adjustViewBounds = true
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    setBackgroundColor(Color.WHITE)
                    layoutParams = params
                }
                content.addView(image)
            }
            scroll.addView(content, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            root.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            // Bitmaps scale to the dialog width, so manual zoom is disabled.
            btnMinus.isEnabled = false
            btnPlus.isEnabled = false
            btnFit.isEnabled = false
            zoomLabel.text = "Auto"
        }

        dialog.setOnShowListener {
            // The window size is applied after show so the dialog takes 96% of screen width and
            // 94% of screen height.
            dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.96f).toInt(), (resources.displayMetrics.heightPixels * 0.94f).toInt())
            // The click listener is attached after show, replacing the builder's null one.
            // Otherwise every tap on "In ngay" would close the dialog, even when the printer is
            // not configured and the toast must show over an open preview.
            dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
                // There are three outcomes. If the printer is ready, the dialog closes and the job
                // starts. If it is not ready but a pending print is stored, the dialog closes and
                // the receipt is kept. Otherwise the dialog stays open.
                val started = if (ensurePrinterReadyOrDefer(receipt = rendered)) {
                    handedOffToPrint = true
                    dialog.dismiss()
                    lifecycleScope.launch { startPrintJob(rendered) }
                    true
                } else if (pendingRenderedPrint != null) {
                    handedOffToPrint = true
                    dialog.dismiss()
                    true
                } else {
                    false
                }
                if (!started) {
                    Toast.makeText(this, "Hãy chọn cấu hình máy in trước khi in.", Toast.LENGTH_SHORT).show()
                }
            }
        }
        dialog.setOnDismissListener {
            activePreviewDialog = null
            if (!handedOffToPrint) {
                recycleRenderedReceipt(rendered)
            }
        }
        dialog.show()
        // This is assigned after show. The dismiss listener clears it back to null.
        activePreviewDialog = dialog
    }

    fun handlePreviewReceiptFromJs(json: String) {
        lifecycleScope.launch {
            try {
                val rendered = prepareRenderedReceiptFromJson(json, forPreview = true)
                // With no preview data, only a toast is shown and no dialog opens.
                if (rendered == null) {
                    Toast.makeText(this@MainActivity, "Không tạo được dữ liệu xem trước cho hóa đơn này.", Toast.LENGTH_LONG).show()
                    return@launch
                }
                withContext(Dispatchers.Main) {
                    showReceiptPreviewDialog(rendered)
                }
            } catch (e: Exception) {
                android.util.Log.e("PreviewReceipt", "Error", e)
                Toast.makeText(this@MainActivity, "Không xem trước được hóa đơn: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

}
