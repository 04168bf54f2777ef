/*
 * Holds printer and receipt layout settings as one immutable value, with a default for every
 * field, so a bare constructor call gives a complete configuration. As a data class it gets
 * equality, copy and componentN functions, so one setting is changed by copying with that field
 * replaced. The bitmap sizing, padding and spacing fields come in K58 and K80 pairs.
 */
package com.evdatra.app

/**
 * No field is checked here. Any string, level or scale is accepted, so allowed values and ranges
 * depend on the code that reads them. Choosing between a K58 and a K80 field also happens outside
 * this class.
 */
data class PrinterSettingsState(
    val paperSize: String = "K58",
    val renderMode: String = "bitmap",
    val cutEnabled: Boolean = false,
    val darknessLevel: Int = 3,
    val fontScale: Float = 1.0f,
    val lineSpacing: String = "compact",
    val feedBeforeCut: Int = 2,
    val cutAdvanceMm: Int = 0,
    val showQr: Boolean = true,
    val showPoweredBy: Boolean = false,
    val codepage: String = "cp1258",
    val forceLegacyGraphics: Boolean = false,
    val contentPadding: Float = 8.0f,
    val escFont: String = "sans",
    val textStyle: String = "normal",
    val qrProvider: String = "local_emv",
    val layoutSyncMode: String = "prefer_web",
    val driverProfile: String = "auto_escpos",
    val paymentPrintMode: String = "both",
    val paymentTextAlign: String = "left",
    val qrAlign: String = "center",
    val storeNameScale: Float = 1.3f,
    val bitmapScaleK58: Float = 100.0f,
    val bitmapScaleK80: Float = 100.0f,
    val bitmapBodyScaleK58: Float = 100.0f,
    val bitmapBodyScaleK80: Float = 100.0f,
    val bitmapQrScaleK58: Float = 35.0f,
    val bitmapQrScaleK80: Float = 35.0f,
    val bitmapStoreScaleK58: Float = 100.0f,
    val bitmapStoreScaleK80: Float = 100.0f,
    val bitmapTotalScaleK58: Float = 100.0f,
    val bitmapTotalScaleK80: Float = 100.0f,
    val bitmapDividerScaleK58: Float = 100.0f,
    val bitmapDividerScaleK80: Float = 100.0f,
    val bitmapPaddingK58: Float = 8.0f,
    val bitmapPaddingK80: Float = 10.0f,
    val bitmapMetaScaleK58: Float = 100.0f,
    val bitmapMetaScaleK80: Float = 100.0f,
    val bitmapCodeScaleK58: Float = 100.0f,
    val bitmapCodeScaleK80: Float = 100.0f,
    val bitmapBlockSpacingK58: Float = 100.0f,
    val bitmapBlockSpacingK80: Float = 100.0f
)
