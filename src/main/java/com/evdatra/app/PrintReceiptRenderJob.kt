/*
 * Prints a receipt from JSON, preferring the rendered form and falling back to the internal
 * formatter.
 */
package com.evdatra.app

import android.util.Log

suspend fun MainActivity.printReceiptRenderJob(json: String) {
    val rendered = try {
        prepareRenderedReceiptFromJson(json, false)
    } catch (e: Exception) {
        Log.w("PrintReceipt", "Bitmap render failed, fallback formatter", e)
        null
    }
    // A null result, whether returned or caused by an exception, routes the job to
    // doPrintReceiptInternal.
    if (rendered != null) {
        doPrintRenderedReceipt(rendered)
    } else {
        doPrintReceiptInternal(json)
    }
}
