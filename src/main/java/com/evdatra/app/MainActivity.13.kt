package com.evdatra.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat

class MainActivity : ComponentActivity() {

    companion object {
        private const val TAG = "MainActivity"

        private const val KEY_PRINTER_MAC = "printer_mac"
        private const val KEY_PRINTER_NAME = "printer_name"
        private const val KEY_WIFI_PRINTER_HOST = "wifi_printer_host"
        private const val KEY_WIFI_PRINTER_PORT = "wifi_printer_port"
        private const val KEY_USB_PRINTER_VENDOR_ID = "usb_printer_vid"
        private const val KEY_USB_PRINTER_PRODUCT_ID = "usb_printer_pid"
        private const val KEY_USB_PRINTER_NAME = "usb_printer_name"
        private const val KEY_PRINTER_TYPE = "printer_type"
    }

    fun openCallInIncomingActivity(roomKey: String?, callId: Long, callType: String, callUrl: String) {
        try {
            val intent = Intent(this, IncomingCallActivity::class.java).apply {
                // Reuses an existing IncomingCallActivity on top instead of stacking a new one.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("room_key", roomKey)
                putExtra("call_id", callId)
                putExtra("call_type", callType)
                putExtra("call_url", callUrl)
                putExtra("start_direct_in_webview", true)
            }
            startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Không mở được IncomingCallActivity", e)
            Toast.makeText(this, "Không mở được màn hình cuộc gọi", Toast.LENGTH_LONG).show()
        }
    }

    fun openCallFromJs(roomKey: String?, callId: String?, callType: String?) {
        val room = roomKey?.trim().orEmpty()
        if (room.isEmpty()) {
            Toast.makeText(this, "Thiếu thông tin cuộc gọi", Toast.LENGTH_SHORT).show()
            return
        }
        // A missing or non-numeric id becomes 0 rather than aborting the call.
        val idLong = callId?.toLongOrNull() ?: 0L
        // Anything other than "video", in any case, is treated as audio.
        val normalizedType = if ((callType ?: "audio").lowercase() == "video") "video" else "audio"
        val url = "https://portal.example/call.php?room=" + Uri.encode(room)
        openCallInIncomingActivity(room, idLong, normalizedType, url)
    }

    fun openCallHistoryFromJs() {
        try {
            val url = "https://portal.example/calls.php"
            openUrlInMainWebView(url)
            Toast.makeText(this, "Đang mở lịch sử cuộc gọi", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.e(TAG, "Không mở được lịch sử cuộc gọi", e)
            Toast.makeText(this, "Không mở được lịch sử cuộc gọi", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Removing the type too lets getPrinterType fall back to its default.
     */
    fun clearPrinterConfig() {
        getPrefs().edit()
            .remove(KEY_PRINTER_MAC)
            .remove(KEY_PRINTER_NAME)
            .remove(KEY_WIFI_PRINTER_HOST)
            .remove(KEY_WIFI_PRINTER_PORT)
            .remove(KEY_USB_PRINTER_VENDOR_ID)
            .remove(KEY_USB_PRINTER_PRODUCT_ID)
            .remove(KEY_USB_PRINTER_NAME)
            .remove(KEY_PRINTER_TYPE)
            .apply()
        Toast.makeText(this, "Đã xóa cấu hình máy in", Toast.LENGTH_SHORT).show()
    }

    private fun getSavedUsbVidPid(): Pair<Int, Int>? {
        val vid = getPrefs().getInt(KEY_USB_PRINTER_VENDOR_ID, -1)
        val pid = getPrefs().getInt(KEY_USB_PRINTER_PRODUCT_ID, -1)
        // Both IDs must be positive. The -1 default or a stored zero counts as no USB printer.
        if (vid <= 0 || pid <= 0) {
            return null
        }
        return vid to pid
    }

    private fun getSavedUsbPrinterName(): String? {
        return getPrefs().getString(KEY_USB_PRINTER_NAME, null)?.takeIf { it.isNotBlank() }
    }

    private fun getSavedPrinterMac(): String? {
        return getPrefs().getString(KEY_PRINTER_MAC, null)?.takeIf { it.isNotBlank() }
    }

    /**
     * 9100 is both the stored-port default and the fallback passed to the parser.
     */
    private fun getSavedWifiPrinterEndpoint(): PrinterEndpoint? {
        return parseWifiPrinterEndpoint(
            getPrefs().getString(KEY_WIFI_PRINTER_HOST, null),
            getPrefs().getInt(KEY_WIFI_PRINTER_PORT, 9100),
            9100
        )
    }

    private fun getSavedWifiPrinterHost(): String? = getSavedWifiPrinterEndpoint()?.host

    private fun getSavedWifiPrinterPort(): Int = getSavedWifiPrinterEndpoint()?.port ?: 9100

    /**
     * Whitespace runs collapse to one space and only the first 4096 chars count, so jobs differing
     * only in spacing or past that cap share a fingerprint. Example: "  {\"a\":  1}\n" becomes
     * {"a": 1}, giving "8:" plus the hash in hex.
     */
    private fun buildPrintJobFingerprint(json: String): String {
        val normalized = json.trim().replace(Regex("\\s+"), " ")
        val compact = normalized.take(4096)
        // toUInt keeps a negative hashCode from printing with a minus sign.
        val checksum = compact.hashCode().toUInt().toString(16)
        return "${compact.length}:$checksum"
    }

    private fun rememberSuccessfulRoute(route: String?) {
        rememberLastSuccessfulPrinterType(getPrefs(), route)
    }

    private fun getLastSuccessfulRoute(): String? = getLastSuccessfulPrinterType(getPrefs())

    private fun getPrinterType(): String {
        val saved = getPrefs().getString(KEY_PRINTER_TYPE, null)
        return normalizePrinterTransport(saved, getSunmiPrinterManager().isSupportedDevice())
    }

    private fun setPrinterType(type: String) {
        getPrefs().edit().putString(KEY_PRINTER_TYPE, type).apply()
    }

    private fun resolveEffectivePrinterRoute(): PrinterRouteDecision {
        return resolvePrinterTransport(
            getPrinterType(),
            !getSavedPrinterMac().isNullOrBlank(),
            getSavedWifiPrinterEndpoint() != null,
            getSavedUsbVidPid() != null,
            getSunmiPrinterManager().isSupportedDevice(),
        )
    }

    private fun getPrinterConnectionSummary(): String {
        val decision = resolveEffectivePrinterRoute()
        val requested = formatTransportLabel(decision.requestedType)
        val effective = formatTransportLabel(decision.effectiveType)
        // Detail follows the effective route, not the requested one. Bluetooth falls back to the
        // MAC when the name is blank.
        val detail = when (decision.effectiveType) {
            "usb" -> getSavedUsbPrinterName()
            "wifi" -> getSavedWifiPrinterEndpoint()?.let { "${it.host}:${it.port}" }
            "sunmi" -> listOf(Build.MANUFACTURER, Build.MODEL)
                .joinToString(" ") { it.orEmpty() }
                .trim()
                .ifBlank { "Sunmi" }
            else -> getPrefs().getString(KEY_PRINTER_NAME, null)?.takeIf { it.isNotBlank() }
                ?: getSavedPrinterMac()
        }.orEmpty()
        return if (decision.usedFallback) {
            "Đã chọn: $requested • Tự chuyển sang: $effective" + if (detail.isNotBlank()) " • $detail" else ""
        } else {
            "Đang dùng: $effective" + if (detail.isNotBlank()) " • $detail" else ""
        }
    }

    /**
     * Example: "XP-58IIN Printer" scores 8 for "printer" plus 4 for "xp-", giving 12. A name with
     * "phone" loses 10.
     */
    private fun printerDiscoveryScore(name: String?): Int {
        val text = name?.trim()?.lowercase().orEmpty()
        if (text.isBlank()) return 0
        var score = 0
        if (listOf("printer", "xprinter", "zywell", "rongta", "sunmi", "imin", "gprinter", "gainscha", "hoin", "pos").any { text.contains(it) }) {
            score += 8
        }
        if (listOf("xp-", "zy-", "rp", "gp-", "58", "80", "q822", "n160", "q200", "t58", "58ii", "58iin").any { text.contains(it) }) {
            score += 4
        }
        if (text.contains("phone") || text.contains("laptop") || text.contains("headset") || text.contains("watch") || text.contains("speaker")) {
            score -= 10
        }
        return score
    }

    private fun formatDetectedProfileText(profileId: String?): String {
        return getPrinterDriverProfileLabel(profileId)
    }

    @SuppressLint("MissingPermission")
    private fun savePrinterConfig(device: BluetoothDevice) {
        if (android.os.Build.VERSION.SDK_INT >= 31 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        getPrefs().edit()
            .putString(KEY_PRINTER_MAC, device.address)
            .putString(KEY_PRINTER_NAME, device.name ?: "")
            .apply()
        // Driver profile detection errors are ignored so the saved MAC and name stay in place.
        try {
            autoApplyDetectedDriverProfileOnConnect(this, "bluetooth", device.name)
        } catch (_: Exception) {
        }
    }

    @SuppressLint("MissingPermission")
    private fun resolvePrinterMac(autoSelectIfMissing: Boolean = true): String? {
        val saved = getSavedPrinterMac()
        if (!saved.isNullOrBlank()) return saved
        if (!autoSelectIfMissing) return null

        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return saved
        if (android.os.Build.VERSION.SDK_INT >= 31 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return saved
        }

        // Reached only when nothing is saved, so each early return below gives null.
        val bonded = adapter.bondedDevices ?: return saved
        if (bonded.isEmpty()) return saved

        // Sorting by name makes the pick stable across calls. The first keyword match wins, else
        // the alphabetically first bonded device.
        val preferred = bonded
            .sortedBy { it.name ?: "" }
            .firstOrNull { d ->
                val n = (d.name ?: "").lowercase()
                n.contains("printer") || n.contains("pos") || n.contains("pt-") || n.contains("58") || n.contains("80") || n.contains("escpos")
            }
            ?: bonded.sortedBy { it.name ?: "" }.first()

        // Persists the auto-pick, so later calls return it through the saved MAC without scanning
        // again.
        savePrinterConfig(preferred)
        // Posted to the UI thread so the toast also shows when this runs off the main thread.
        runOnUiThread {
            Toast.makeText(
                this,
                "Đã chọn máy in: ${preferred.name ?: preferred.address}",
                Toast.LENGTH_SHORT
            ).show()
        }
        return preferred.address
    }

    fun showPrinterChooserDialog() {
        val options = mutableListOf(
            "Máy in Bluetooth (hóa đơn K58/K80)",
            "Máy in WiFi / mạng (nhập IP)",
            "Máy in USB (OTG - cắm cổng USB)"
        )
        if (getSunmiPrinterManager().isSupportedDevice()) {
            options += "Máy in tích hợp Sunmi"
        }
        options += "Mở cài đặt máy in (nâng cao trong app)"

        AlertDialog.Builder(this)
            .setTitle("Chọn loại máy in / cài đặt")
            .setItems(options.toTypedArray()) { _, which ->
                val hasSunmi = getSunmiPrinterManager().isSupportedDevice()
                // The indexes must match the list built above: 3 is Sunmi only when that option
                // was added, otherwise 3 (or 4 with Sunmi) falls to settings.
                when {
                    which == 0 -> showBluetoothDeviceChooser()
                    which == 1 -> showWifiPrinterConfigDialog()
                    which == 2 -> showUsbPrinterChooser()
                    hasSunmi && which == 3 -> selectSunmiBuiltInPrinter()
                    else -> openPrinterSettingsScreen()
                }
            }
            .setNegativeButton("Đóng", null)
            .show()
    }

    private fun selectSunmiBuiltInPrinter() {
        val detectedProfile = autoApplyDetectedDriverProfileOnConnect(
            this,
            "sunmi",
            listOf(Build.MANUFACTURER, Build.MODEL).joinToString(" ") { it.orEmpty() },
        )
        // Only the type changes. Saved Bluetooth, WiFi and USB settings stay for switching back.
        getPrefs().edit()
            .putString(KEY_PRINTER_TYPE, "sunmi")
            .apply()
        Toast.makeText(
            this,
            "Đã chọn máy in tích hợp Sunmi • ${formatDetectedProfileText(detectedProfile)}",
            Toast.LENGTH_SHORT
        ).show()
    }

    fun openPrinterSettingsScreen() {
        try {
            val intent = Intent(this, PrinterSettingsActivity::class.java)
            startActivity(intent)
        } catch (e: Exception) {
            Log.e("PrinterSettings", "Error opening PrinterSettingsActivity", e)
            Toast.makeText(this, "Không mở được màn hình cài đặt máy in.", Toast.LENGTH_SHORT).show()
        }
    }
}
