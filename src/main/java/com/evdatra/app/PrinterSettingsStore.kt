/*
 * Stores PrinterSettingsState as a single JSON string in the PREFS_NAME preferences, and holds the
 * list of driver profiles that the settings screen offers. updatePrinterSettings and
 * autoApplyDetectedDriverProfileOnConnect both load the whole stored state, change it, and save it
 * back whole. A printer name maps to a driver profile by substring. A lock flag in the same
 * preferences stops a detected profile from replacing one the user picked.
 */
package com.evdatra.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

// The app's printer settings, kept as one JSON object in the shared preferences.
private const val PREF_KEY_PRINTER_SETTINGS = "printer_settings_state"
/**
 * When true, autoApplyDetectedDriverProfileOnConnect leaves the saved profile alone.
 */
private const val PREF_KEY_DRIVER_PROFILE_LOCKED = "printer_driver_profile_locked"

/**
 * The first entry doubles as the fallback label. These ids are what the settings screen offers and
 * what detectPrinterDriverProfileByName returns.
 */
internal val PRINTER_DRIVER_PROFILES = listOf(
    PrinterDriverProfileMeta("auto_escpos", "Tự động (ESC/POS chuẩn)", "Phù hợp đa số máy in nhiệt K58/K80"),
    PrinterDriverProfileMeta("xprinter_xp_t58h", "Xprinter XP-T58H", "K58 Bluetooth, in ảnh kiểu cũ"),
    PrinterDriverProfileMeta("xprinter_xp_58iil", "Xprinter XP-58IIL", "K58 Bluetooth, in ảnh kiểu cũ"),
    PrinterDriverProfileMeta("xprinter_xp_58iin", "Xprinter XP-58IIN", "K58 Bluetooth, in ảnh kiểu cũ"),
    PrinterDriverProfileMeta("hoin_h58", "HOIN H58", "K58 Bluetooth, in ảnh kiểu cũ"),
)

fun loadPrinterSettings(prefs: SharedPreferences): PrinterSettingsState {
    val d = PrinterSettingsState()
    // No stored value, or JSON that cannot be read, gives an empty object, so every field takes
    // its default.
    val j = runCatching { JSONObject(prefs.getString(PREF_KEY_PRINTER_SETTINGS, null) ?: "{}") }.getOrDefault(JSONObject())
    // Blank strings also fall back to the default. Numbers and booleans come back as stored, with
    // no range checks.
    fun s(key: String, def: String) = j.optString(key, def).ifBlank { def }
    // Floats are read as doubles, matching how savePrinterSettings writes them.
    fun f(key: String, def: Float) = j.optDouble(key, def.toDouble()).toFloat()
    return PrinterSettingsState(
        paperSize = s("paper_size", d.paperSize),
        renderMode = s("render_mode", d.renderMode),
        cutEnabled = j.optBoolean("cut_enabled", d.cutEnabled),
        darknessLevel = j.optInt("darkness_level", d.darknessLevel),
        fontScale = f("font_scale", d.fontScale),
        lineSpacing = s("line_spacing", d.lineSpacing),
        feedBeforeCut = j.optInt("feed_before_cut", d.feedBeforeCut),
        cutAdvanceMm = j.optInt("cut_advance_mm", d.cutAdvanceMm),
        showQr = j.optBoolean("show_qr", d.showQr),
        showPoweredBy = j.optBoolean("show_powered_by", d.showPoweredBy),
        codepage = s("codepage", d.codepage),
        forceLegacyGraphics = j.optBoolean("force_legacy_graphics", d.forceLegacyGraphics),
        contentPadding = f("content_padding", d.contentPadding),
        escFont = s("esc_font", d.escFont),
        textStyle = s("text_style", d.textStyle),
        qrProvider = s("qr_provider", d.qrProvider),
        layoutSyncMode = s("layout_sync_mode", d.layoutSyncMode),
        driverProfile = s("driver_profile", d.driverProfile),
        paymentPrintMode = s("payment_print_mode", d.paymentPrintMode),
        paymentTextAlign = s("payment_text_align", d.paymentTextAlign),
        qrAlign = s("qr_align", d.qrAlign),
        storeNameScale = f("store_name_scale", d.storeNameScale),
        bitmapScaleK58 = f("bitmap_scale_k58", d.bitmapScaleK58),
        bitmapScaleK80 = f("bitmap_scale_k80", d.bitmapScaleK80),
        bitmapBodyScaleK58 = f("bitmap_body_scale_k58", d.bitmapBodyScaleK58),
        bitmapBodyScaleK80 = f("bitmap_body_scale_k80", d.bitmapBodyScaleK80),
        bitmapQrScaleK58 = f("bitmap_qr_scale_k58", d.bitmapQrScaleK58),
        bitmapQrScaleK80 = f("bitmap_qr_scale_k80", d.bitmapQrScaleK80),
        bitmapStoreScaleK58 = f("bitmap_store_scale_k58", d.bitmapStoreScaleK58),
        bitmapStoreScaleK80 = f("bitmap_store_scale_k80", d.bitmapStoreScaleK80),
        bitmapTotalScaleK58 = f("bitmap_total_scale_k58", d.bitmapTotalScaleK58),
        bitmapTotalScaleK80 = f("bitmap_total_scale_k80", d.bitmapTotalScaleK80),
        bitmapDividerScaleK58 = f("bitmap_divider_scale_k58", d.bitmapDividerScaleK58),
        bitmapDividerScaleK80 = f("bitmap_divider_scale_k80", d.bitmapDividerScaleK80),
        bitmapPaddingK58 = f("bitmap_padding_k58", d.bitmapPaddingK58),
        bitmapPaddingK80 = f("bitmap_padding_k80", d.bitmapPaddingK80),
        bitmapMetaScaleK58 = f("bitmap_meta_scale_k58", d.bitmapMetaScaleK58),
        bitmapMetaScaleK80 = f("bitmap_meta_scale_k80", d.bitmapMetaScaleK80),
        bitmapCodeScaleK58 = f("bitmap_code_scale_k58", d.bitmapCodeScaleK58),
        bitmapCodeScaleK80 = f("bitmap_code_scale_k80", d.bitmapCodeScaleK80),
        bitmapBlockSpacingK58 = f("bitmap_block_spacing_k58", d.bitmapBlockSpacingK58),
        bitmapBlockSpacingK80 = f("bitmap_block_spacing_k80", d.bitmapBlockSpacingK80),
    )
}

fun savePrinterSettings(prefs: SharedPreferences, state: PrinterSettingsState) {
    // Every key here must match the key in loadPrinterSettings. A key spelled differently on one
    // side makes that field revert to its default on the next load.
    val j = JSONObject()
        .put("paper_size", state.paperSize)
        .put("render_mode", state.renderMode)
        .put("cut_enabled", state.cutEnabled)
        .put("darkness_level", state.darknessLevel)
        .put("font_scale", state.fontScale.toDouble())
        .put("line_spacing", state.lineSpacing)
        .put("feed_before_cut", state.feedBeforeCut)
        .put("cut_advance_mm", state.cutAdvanceMm)
        .put("show_qr", state.showQr)
        .put("show_powered_by", state.showPoweredBy)
        .put("codepage", state.codepage)
        .put("force_legacy_graphics", state.forceLegacyGraphics)
        .put("content_padding", state.contentPadding.toDouble())
        .put("esc_font", state.escFont)
        .put("text_style", state.textStyle)
        .put("qr_provider", state.qrProvider)
        .put("layout_sync_mode", state.layoutSyncMode)
        .put("driver_profile", state.driverProfile)
        .put("payment_print_mode", state.paymentPrintMode)
        .put("payment_text_align", state.paymentTextAlign)
        .put("qr_align", state.qrAlign)
        .put("store_name_scale", state.storeNameScale.toDouble())
        .put("bitmap_scale_k58", state.bitmapScaleK58.toDouble())
        .put("bitmap_scale_k80", state.bitmapScaleK80.toDouble())
        .put("bitmap_body_scale_k58", state.bitmapBodyScaleK58.toDouble())
        .put("bitmap_body_scale_k80", state.bitmapBodyScaleK80.toDouble())
        .put("bitmap_qr_scale_k58", state.bitmapQrScaleK58.toDouble())
        .put("bitmap_qr_scale_k80", state.bitmapQrScaleK80.toDouble())
        .put("bitmap_store_scale_k58", state.bitmapStoreScaleK58.toDouble())
        .put("bitmap_store_scale_k80", state.bitmapStoreScaleK80.toDouble())
        .put("bitmap_total_scale_k58", state.bitmapTotalScaleK58.toDouble())
        .put("bitmap_total_scale_k80", state.bitmapTotalScaleK80.toDouble())
        .put("bitmap_divider_scale_k58", state.bitmapDividerScaleK58.toDouble())
        .put("bitmap_divider_scale_k80", state.bitmapDividerScaleK80.toDouble())
        .put("bitmap_padding_k58", state.bitmapPaddingK58.toDouble())
        .put("bitmap_padding_k80", state.bitmapPaddingK80.toDouble())
        .put("bitmap_meta_scale_k58", state.bitmapMetaScaleK58.toDouble())
        .put("bitmap_meta_scale_k80", state.bitmapMetaScaleK80.toDouble())
        .put("bitmap_code_scale_k58", state.bitmapCodeScaleK58.toDouble())
        .put("bitmap_code_scale_k80", state.bitmapCodeScaleK80.toDouble())
        .put("bitmap_block_spacing_k58", state.bitmapBlockSpacingK58.toDouble())
        .put("bitmap_block_spacing_k80", state.bitmapBlockSpacingK80.toDouble())
    // apply writes to disk asynchronously, but the in-memory preferences change at once, so a load
    // right after this sees the new value.
    prefs.edit().putString(PREF_KEY_PRINTER_SETTINGS, j.toString()).apply()
}

/**
 * Reads the stored settings from the PREFS_NAME file on each call.
 */
fun getPrinterSettings(context: Context): PrinterSettingsState =
    loadPrinterSettings(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE))

fun updatePrinterSettings(context: Context, transform: (PrinterSettingsState) -> PrinterSettingsState) {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    // transform receives the stored state, and any field it leaves alone is written back
    // unchanged.
    savePrinterSettings(prefs, transform(loadPrinterSettings(prefs)))
}

fun getPrinterDriverProfileLabel(profileId: String?): String {
    // Ids are trimmed and lowercased. A null or unknown id gets the first profile's label.
    val id = profileId?.trim()?.lowercase().orEmpty()
    return PRINTER_DRIVER_PROFILES.firstOrNull { it.id == id }?.label ?: PRINTER_DRIVER_PROFILES.first().label
}

/** The driver profile a printer's name points to, e.g. "XP-58IIN" gives xprinter_xp_58iin. */
fun detectPrinterDriverProfileByName(
    printerType: String,
    printerName: String?,
    vendorId: Int = -1,
    productId: Int = -1,
    fallbackProfile: String = "auto_escpos",
): String {
    // The name is lowercased, spaces are removed and underscores become dashes: Xprinter XP-T58H
    // becomes xprinterxp-t58h.
    val name = printerName.orEmpty().lowercase().replace(" ", "").replace("_", "-")
    // Checked in this order. HOIN H58 becomes hoinh58 and matches hoin. A null name, or one that
    // matches nothing, gives fallbackProfile.
    return when {
        name.contains("t58h") -> "xprinter_xp_t58h"
        name.contains("58iil") -> "xprinter_xp_58iil"
        name.contains("58iin") -> "xprinter_xp_58iin"
        name.contains("hoin") || name.contains("h58") -> "hoin_h58"
        else -> fallbackProfile
    }
}

/**
 * On connecting a printer, its detected profile becomes the saved driver profile unless the user
 * chose one by hand in the settings screen. Returns the profile detected.
 */
fun autoApplyDetectedDriverProfileOnConnect(
    context: Context,
    printerType: String,
    printerName: String?,
    vendorId: Int = -1,
    productId: Int = -1,
): String {
    // Detection falls back to auto_escpos.
    val detected = detectPrinterDriverProfileByName(printerType, printerName, vendorId, productId, "auto_escpos")
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    // When unlocked, the detected profile is written even if it is auto_escpos, replacing any
    // profile detected earlier.
    if (!prefs.getBoolean(PREF_KEY_DRIVER_PROFILE_LOCKED, false)) {
        savePrinterSettings(prefs, loadPrinterSettings(prefs).copy(driverProfile = detected))
    }
    // Returned even when the lock kept it from being saved.
    return detected
}
