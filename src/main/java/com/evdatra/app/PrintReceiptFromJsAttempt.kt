/*
 * Prints a receipt from JSON, preferring a rendered bitmap and falling back to the text formatter
 * path when rendering yields nothing.
 */
package com.evdatra.app

import android.util.Log

private class PrintReceiptFromJsAttempt(
    private val activity: MainActivity,
    private val json: String,
) {
    suspend fun run(): MainActivity.PrintAttemptResult {
        val rendered = try {
            activity.prepareRenderedReceiptFromJson(json, false)
        } catch (e: Exception) {
            Log.w("PrintReceipt", "Bitmap render failed, fallback formatter", e)
            // Null, whether from this failure or from the renderer, selects the formatter path.
            null
        }
        return if (rendered != null) {
            activity.doPrintRenderedReceipt(rendered)
        } else {
            activity.doPrintReceiptInternal(json)
        }
    }

}
