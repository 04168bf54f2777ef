/*
 * Names the shared preference file and the keys for a chosen Bluetooth, Wi‑Fi, USB or Sunmi
 * printer. It also gives helpers that clear the choice, record and read the last channel that
 * printed, and build a readable summary of the saved connection. Every helper uses the same
 * PREFS_NAME file. Writes go through apply(), so they are visible in memory at once and reach disk
 * later.
 */
package com.evdatra.app

import android.content.Context
import android.content.SharedPreferences

const val PREFS_NAME = "lk24h_prefs"

const val PREF_KEY_PRINTER_MAC = "printer_mac"

const val PREF_KEY_PRINTER_NAME = "printer_name"

const val PREF_KEY_WIFI_PRINTER_HOST = "wifi_printer_host"

const val PREF_KEY_WIFI_PRINTER_PORT = "wifi_printer_port"

const val PREF_KEY_USB_PRINTER_VID = "usb_printer_vid"

const val PREF_KEY_USB_PRINTER_PID = "usb_printer_pid"

const val PREF_KEY_USB_PRINTER_NAME = "usb_printer_name"

const val PREF_KEY_PRINTER_TYPE = "printer_type" // bluetooth | wifi | usb | sunmi

const val PREF_KEY_LAST_SUCCESSFUL_PRINTER_TYPE = "last_successful_printer_type"

/**
 * This port is used when a Wi‑Fi host is saved without a port.
 */
const val DEFAULT_WIFI_PRINTER_PORT = 9100

/** Xóa lựa chọn máy in + kênh gần nhất. */
fun clearSelectedPrinterConnection(prefs: SharedPreferences) {
    // One editor removes all nine keys, including the last successful type, in a single apply.
    prefs.edit()
        .remove(PREF_KEY_PRINTER_MAC)
        .remove(PREF_KEY_PRINTER_NAME)
        .remove(PREF_KEY_WIFI_PRINTER_HOST)
        .remove(PREF_KEY_WIFI_PRINTER_PORT)
        .remove(PREF_KEY_USB_PRINTER_VID)
        .remove(PREF_KEY_USB_PRINTER_PID)
        .remove(PREF_KEY_USB_PRINTER_NAME)
        .remove(PREF_KEY_PRINTER_TYPE)
        .remove(PREF_KEY_LAST_SUCCESSFUL_PRINTER_TYPE)
        .apply()
}

/** Chỉ lưu loại kênh đã từng in xong — không đổi máy đã chọn. */
fun rememberLastSuccessfulPrinterType(prefs: SharedPreferences, type: String?) {
    // Input is trimmed and lowercased, so " WiFi " is stored as "wifi". A null or blank input
    // removes the key instead of storing an empty value.
    val t = type?.trim()?.lowercase().orEmpty()
    if (t.isBlank()) {
        prefs.edit().remove(PREF_KEY_LAST_SUCCESSFUL_PRINTER_TYPE).apply()
        return
    }
    prefs.edit().putString(PREF_KEY_LAST_SUCCESSFUL_PRINTER_TYPE, t).apply()
}

/**
 * The write side accepts any text, but the read returns null unless the value is one of the four
 * known channels. For example, a stored "serial" reads back as null.
 */
fun getLastSuccessfulPrinterType(prefs: SharedPreferences): String? =
    prefs.getString(PREF_KEY_LAST_SUCCESSFUL_PRINTER_TYPE, null)
        ?.trim()
        ?.lowercase()
        ?.takeIf { it in setOf("bluetooth", "wifi", "usb", "sunmi") }

fun getSavedPrinterConnectionSummary(context: Context): String {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    // A missing type becomes an empty string and falls to the last branch. The value is lowercased
    // here but not trimmed, so " usb" also falls to the last branch.
    return when ((prefs.getString(PREF_KEY_PRINTER_TYPE, null) ?: "").lowercase()) {
        "usb" -> {
            val name = prefs.getString(PREF_KEY_USB_PRINTER_NAME, null)?.trim().orEmpty()
            val vid = prefs.getInt(PREF_KEY_USB_PRINTER_VID, -1)
            val pid = prefs.getInt(PREF_KEY_USB_PRINTER_PID, -1)
            when {
                name.isNotBlank() -> "USB • $name"
                // Both IDs must be positive. If either one is missing (-1) or is 0, the "not
                // chosen" text is shown.
                vid > 0 && pid > 0 -> "USB • VID=$vid PID=$pid"
                else -> "USB • chưa chọn máy"
            }
        }
        "wifi" -> {
            val host = prefs.getString(PREF_KEY_WIFI_PRINTER_HOST, null)?.trim().orEmpty()
            val port = prefs.getInt(PREF_KEY_WIFI_PRINTER_PORT, DEFAULT_WIFI_PRINTER_PORT)
            if (host.isNotBlank()) "Wi‑Fi • $host:$port" else "Wi‑Fi • chưa cấu hình IP"
        }
        "sunmi" -> "Sunmi tích hợp"
        "bluetooth" -> {
            // A name without a MAC falls to the "not chosen" text. A MAC alone is still shown.
            val name = prefs.getString(PREF_KEY_PRINTER_NAME, null)?.trim().orEmpty()
            val mac = prefs.getString(PREF_KEY_PRINTER_MAC, null)?.trim().orEmpty()
            when {
                name.isNotBlank() && mac.isNotBlank() -> "Bluetooth • $name ($mac)"
                mac.isNotBlank() -> "Bluetooth • $mac"
                else -> "Bluetooth • chưa chọn máy"
            }
        }
        else -> "Chưa chọn máy in"
    }
}

const val EXTRA_OPEN_PRINTER_CHOOSER = "extra_open_printer_chooser"
