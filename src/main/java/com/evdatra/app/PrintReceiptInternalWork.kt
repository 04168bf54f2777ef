/*
 * Formats and prints a JSON receipt: applies app printer settings, sizes lines by paper width,
 * tries the print routes, then toasts and returns the result.
 */
package com.evdatra.app

import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class PrintReceiptInternalWork(
    private val json: String,
    private val activity: MainActivity,
) {
    suspend fun run(): MainActivity.PrintAttemptResult {
        val payload = JSONObject(json)
        val patched = activity.applyAppPrinterSettings(payload)
        val paper = patched.optString("paper", "k58").lowercase(Locale.ROOT)
        // k80 gets 40 columns; any other paper value, including the k58 default when absent, gets
        // 32.
        val charsPerLine = if (paper == "k80") 40 else 32
        val appSettings = getPrinterSettings(activity)
        val appSettingsFormatter = appSettings.toFormatterConfig()
        val result = activity.attemptDirectPayloadPrintAcrossRoutes(patched, paper, charsPerLine, appSettingsFormatter)
        withContext(Dispatchers.Main) {
            PrintReceiptInternalToast(activity, result).show()
        }
        return result
    }

}
