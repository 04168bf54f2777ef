/*
 * Turns a receipt payload into printer byte chunks: it merges the payload's settings and paper
 * into the config, then hands off to the text or bitmap builder.
 */
package com.evdatra.app

import android.util.Log
import org.json.JSONObject

internal suspend fun ReceiptFormatter.buildEscPosChunks(
    payload: JSONObject,
    paperChars: Int,
    config: ReceiptFormatter.PrinterConfig
): List<ByteArray> {
    val settingsObj = payload.optJSONObject("settings")
    var cfg = mergeConfigWithSettings(config, settingsObj)

    // A non-blank payload paper overrides the configured one, uppercased; a blank one keeps the
    // config value.
    val payloadPaper = payload.optString("paper", "").trim()
    if (payloadPaper.isNotEmpty()) {
        cfg = cfg.copy(paper = payloadPaper.uppercase())
    }
    if (cfg.renderMode.lowercase() == "text" && cfg.codepage.lowercase() == "") {
        // This check only logs a warning in debug mode and never changes the chosen route.
        val hasVn = containsVietnameseDiacritics(payload.toString())
        if (hasVn && cfg.debug) {
            Log.w("ReceiptFormatter", "Text+cp437: payload có dấu, sẽ tự bỏ dấu để in (không fallback bitmap)")
        }
    }
    if (cfg.debug) Log.d("ReceiptFormatter", "buildEscPosChunks mode=${cfg.renderMode} paperChars=$paperChars cfg=$cfg")
    // Any render mode other than "text", in any letter case, goes to bitmap mode.
    return if (cfg.renderMode.lowercase() == "text") {
        buildTextModeChunks(payload, paperChars, cfg)
    } else {
        buildBitmapModeChunks(payload, paperChars, cfg)
    }
}
