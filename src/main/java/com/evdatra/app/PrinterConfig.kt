/*
 * Converts between the stored printer settings and the configuration used at print time. It shifts
 * darkness between the stored 1..5 scale and -3..3, and clamps each numeric field on both load and
 * save.
 */
package com.evdatra.app

import android.content.Context

data class PrinterConfig(
    val paper: String = "K58",
    val charsPerLine: Int = 32,
    val feedLinesAfter: Int = 3,
    val darkness: Int = 0,           // -3..3
    val autoCut: Boolean = true,
    val cutAdvanceMm: Int = 0,
) {
    companion object {
        @JvmStatic
        fun load(context: Context): PrinterConfig {
            val state = getPrinterSettings(context)
            val paper = state.paperSize.ifBlank { "K58" }.uppercase()
            return PrinterConfig(
                paper = paper,
                charsPerLine = if (paper == "K80") 42 else 32,
                feedLinesAfter = state.feedBeforeCut.coerceIn(0, 8),
                darkness = (state.darknessLevel - 3).coerceIn(-3, 3),
                autoCut = state.cutEnabled,
                cutAdvanceMm = state.cutAdvanceMm.coerceIn(0, 100),
            )
        }

        @JvmStatic
        fun save(context: Context, cfg: PrinterConfig) {
            // Fields of the stored settings not named in copy keep their previous values.
            updatePrinterSettings(context) {
                it.copy(
                    paperSize = cfg.paper.ifBlank { "K58" },
                    darknessLevel = (cfg.darkness + 3).coerceIn(1, 5),
                    feedBeforeCut = cfg.feedLinesAfter.coerceIn(0, 8),
                    cutEnabled = cfg.autoCut,
                    cutAdvanceMm = cfg.cutAdvanceMm.coerceIn(0, 100),
                )
            }
        }
    }
}
