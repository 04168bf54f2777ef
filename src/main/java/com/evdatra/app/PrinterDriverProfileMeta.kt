package com.evdatra.app

/**
 * Private to this file; equality compares all three fields.
 */
private data class PrinterDriverProfileMeta(
    val id: String,
    val label: String,
    val note: String,
)
