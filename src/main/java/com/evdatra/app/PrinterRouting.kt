/*
 * Turns saved printer settings into a transport choice. Types are normalized to sunmi, usb, wifi
 * or bluetooth, and a Wi‑Fi host string is split into a host and a port. resolvePrinterTransport
 * and buildPrinterRouteAttempts share one priority order: sunmi, usb, wifi, bluetooth. The first
 * returns a single decision with a fallback reason, and the second returns an ordered list of
 * transports to try.
 */
package com.evdatra.app

private const val DEFAULT_ROUTING_WIFI_PORT = 9100

/**
 * Blank, null or unknown types become sunmi when it is supported, else bluetooth; "sunmi" on an
 * unsupported device also becomes bluetooth.
 */
fun normalizePrinterTransport(type: String?, sunmiSupported: Boolean = false): String {
    return when ((type ?: "").trim().lowercase()) {
        "sunmi" -> if (sunmiSupported) "sunmi" else "bluetooth"
        "usb" -> "usb"
        "wifi" -> "wifi"
        "bluetooth" -> "bluetooth"
        else -> if (sunmiSupported) "sunmi" else "bluetooth"
    }
}

/**
 * A null or out-of-range port gives defaultPort, which is itself returned unchecked; for example,
 * 0 or 70000 both give 9100.
 */
fun sanitizeWifiPrinterPort(port: Int?, defaultPort: Int = DEFAULT_ROUTING_WIFI_PORT): Int {
    val safePort = port ?: defaultPort
    return if (safePort in 1..65535) safePort else defaultPort
}

fun parseWifiPrinterEndpoint(
    hostInput: String?,
    savedPort: Int?,
    fallbackPort: Int = DEFAULT_ROUTING_WIFI_PORT
): PrinterEndpoint? {
    val raw = hostInput?.trim().orEmpty()
    if (raw.isBlank()) return null

    var host = raw
        .removePrefix("tcp://")
        .removePrefix("TCP://")
        .removePrefix("socket://")
        .removePrefix("SOCKET://")
        .trim()

    var port = sanitizeWifiPrinterPort(savedPort, fallbackPort)

    // In the bracketed IPv6 form, "[fe80::1]:9101" gives host fe80::1 and port 9101; without a
    // closing bracket the host stays as typed.
    if (host.startsWith("[")) {
        val closeIdx = host.indexOf(']')
        if (closeIdx > 0) {
            val suffix = host.substring(closeIdx + 1)
            if (suffix.startsWith(":")) {
                val parsedPort = suffix.removePrefix(":").trim().trimEnd('/').trim().toIntOrNull()
                if (parsedPort != null) {
                    // A port in the input overrides savedPort; if out of range it becomes
                    // fallbackPort, not savedPort.
                    port = sanitizeWifiPrinterPort(parsedPort, fallbackPort)
                }
            }
            host = host.substring(1, closeIdx).trim()
        }
    } else {
        val lastColon = host.lastIndexOf(':')
        if (lastColon > 0 && host.indexOf(':') == lastColon) {
            val maybePort = host.substring(lastColon + 1).trim().trimEnd('/').trim().toIntOrNull()
            if (maybePort != null) {
                port = sanitizeWifiPrinterPort(maybePort, fallbackPort)
                host = host.substring(0, lastColon).trim()
            }
        }
    }

    // Strips slashes left at either end, as in "printer.local/"; an input made only of a prefix or
    // slashes ends blank and gives null.
    host = host.trim().trim('/')
    if (host.isBlank()) return null

    return PrinterEndpoint(host = host, port = port)
}

fun resolvePrinterTransport(
    preferredType: String?,
    hasBluetooth: Boolean,
    hasWifi: Boolean,
    hasUsb: Boolean,
    hasSunmi: Boolean
): PrinterRouteDecision {
    val requested = normalizePrinterTransport(preferredType, hasSunmi)
    val available = linkedMapOf(
        "sunmi" to hasSunmi,
        "usb" to hasUsb,
        "wifi" to hasWifi,
        "bluetooth" to hasBluetooth
    )

    if (available[requested] == true) {
        return PrinterRouteDecision(
            requestedType = requested,
            effectiveType = requested,
            usedFallback = false
        )
    }

    // Takes the first available transport in map order; if none is available, the effective type
    // stays the requested one, with usedFallback false and no reason. For example, wifi requested
    // with only usb and bluetooth available gives usb.
    val fallback = available.keys.firstOrNull { available[it] == true } ?: requested
    val reason = when (requested) {
        "usb" -> "Máy in USB chưa sẵn sàng, app chuyển sang đường in khác đã lưu."
        "wifi" -> "Máy in Wi‑Fi chưa đủ cấu hình, app chuyển sang đường in khác đã lưu."
        "sunmi" -> "Máy in tích hợp chưa sẵn sàng, app chuyển sang đường in khác đã lưu."
        else -> "Máy in Bluetooth chưa sẵn sàng, app chuyển sang đường in khác đã lưu."
    }

    return PrinterRouteDecision(
        requestedType = requested,
        effectiveType = fallback,
        usedFallback = fallback != requested,
        reason = if (fallback != requested) reason else null
    )
}

fun buildPrinterRouteAttempts(
    printerType: String?,
    hasBluetoothMac: Boolean,
    hasWifiEndpoint: Boolean,
    hasUsbVidPid: Boolean,
    isSunmiDevice: Boolean
): List<String> {
    val requested = normalizePrinterTransport(printerType, isSunmiDevice)
    val available = linkedMapOf(
        "sunmi" to isSunmiDevice,
        "usb" to hasUsbVidPid,
        "wifi" to hasWifiEndpoint,
        "bluetooth" to hasBluetoothMac
    )
    // The set puts requested first and drops its later duplicate, then unavailable entries are
    // filtered out, so the list can be empty; "wifi" with usb, wifi and bluetooth available gives
    // wifi, usb, bluetooth.
    return linkedSetOf(
        requested,
        "sunmi",
        "usb",
        "wifi",
        "bluetooth"
    ).filter { available[it] == true }
}

/**
 * Any unrecognized type, including one with surrounding spaces, is labelled Bluetooth.
 */
fun formatTransportLabel(type: String): String {
    return when (type.lowercase()) {
        "usb" -> "USB"
        "wifi" -> "Wi‑Fi"
        "sunmi" -> "Sunmi tích hợp"
        else -> "Bluetooth"
    }
}
