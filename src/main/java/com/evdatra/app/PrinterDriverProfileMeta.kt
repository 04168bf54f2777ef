package com.evdatra.app

/**
 * One printer driver profile of the settings screen; equality compares all three fields.
 */
internal data class PrinterDriverProfileMeta(
    val id: String,
    val label: String,
    val note: String,
)
