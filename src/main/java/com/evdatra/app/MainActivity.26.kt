package com.evdatra.app

import android.graphics.Bitmap
import androidx.activity.ComponentActivity

class MainActivity : ComponentActivity() {

    /**
     * route is required even when the attempt fails; message may be null.
     */
    private data class PrintAttemptResult(
        val success: Boolean,
        val message: String? = null,
        val route: String,
    )

    /**
     * previewKind defaults to "bitmap"; the direct-print payload and preview fields default to
     * null.
     */
    private data class RenderedReceipt(
        val bitmaps: List<Bitmap>,
        val config: ReceiptFormatter.PrinterConfig,
        val paper: String,
        val source: String,
        val directPrintPayloadJson: String? = null,
        val previewHtml: String? = null,
        val previewBaseUrl: String? = null,
        val previewKind: String = "bitmap",
    )
}
