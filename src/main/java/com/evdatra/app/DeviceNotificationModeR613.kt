/*
 * Notification delivery modes with wire strings. fromWire ignores case and surrounding whitespace
 * and falls back to ALERT.
 */
package com.evdatra.app

enum class DeviceNotificationModeR613(val wire: String) {
    OFF("off"), INBOX_ONLY("inbox_only"), SILENT("silent"), ALERT("alert");
    companion object {
        fun fromWire(raw: String?, security: Boolean = false): DeviceNotificationModeR613 {
            // For example, " Silent " parses to SILENT, while null or unknown text gives ALERT.
            val parsed = entries.firstOrNull { it.wire == raw?.trim()?.lowercase() } ?: ALERT
            // Security notifications may only be silent or alerting
            return if (security && parsed !in setOf(SILENT, ALERT)) ALERT else parsed
        }
    }
}
