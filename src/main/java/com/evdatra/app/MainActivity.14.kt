package com.evdatra.app

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class MainActivity : ComponentActivity() {


    /**
     * Bluetooth printer chooser, listing bonded devices with their detected driver profile
     */
    private fun showBluetoothDeviceChooser() {
        val adapter = BluetoothAdapter.getDefaultAdapter()

        if (adapter == null) {
            Toast.makeText(this, "Thiết bị không hỗ trợ Bluetooth", Toast.LENGTH_SHORT).show()
            return
        }

        // From Android 12 (API 31), reading bonded devices and their names needs the runtime
        // BLUETOOTH_CONNECT permission. Older versions skip this block and rely on install-time
        // permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val needed = ArrayList<String>()

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                needed.add(Manifest.permission.BLUETOOTH_CONNECT)
            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                needed.add(Manifest.permission.BLUETOOTH_SCAN)
            }

            if (needed.isNotEmpty()) {
                // This is true after an earlier denial, so the explanation dialog comes first and
                // the system prompt opens only if the user taps the positive button.
                val showRationale = needed.any { ActivityCompat.shouldShowRequestPermissionRationale(this, it) }

                if (showRationale) {
                    AlertDialog.Builder(this)
                        .setTitle("Quyền Bluetooth cần thiết")
                        .setMessage("Ứng dụng cần quyền Bluetooth để kết nối máy in. Vui lòng cho phép để tiếp tục.")
                        .setPositiveButton("Cho phép") { _, _ ->
                            ActivityCompat.requestPermissions(this, needed.toTypedArray(), 101)
                        }
                        .setNegativeButton("Hủy", null)
                        .show()
                } else {
                    ActivityCompat.requestPermissions(this, needed.toTypedArray(), 101)
                }

                // The device list is not shown in this call while any permission is missing. After
                // granting, the user has to open the chooser again.
                return
            }
        }

        val paired = adapter.bondedDevices?.toList().orEmpty()

        if (paired.isEmpty()) {
            Toast.makeText(
                    this,
                    "Chưa ghép đôi máy in Bluetooth nào. Hãy ghép đôi trong Cài đặt rồi thử lại.",
                    Toast.LENGTH_LONG,
            )
                    .show()
            return
        }

        // Highest discovery score first, then by name. A null name sorts as empty, so it comes
        // first among devices with equal scores.
        val sorted =
                paired.sortedWith(
                        compareByDescending<BluetoothDevice> {
                            printerDiscoveryScore(it.name)
                        }
                                .thenBy { it.name.orEmpty() }
                )
        // The map is keyed by the BluetoothDevice object, whose equality compares the hardware
        // address. Two bonded entries therefore never share a profile slot.
        val profileByAddress =
                sorted.associateWith { device ->
                    detectPrinterDriverProfileByName(
                            printerType = "bluetooth",
                            printerName = device.name,
                            fallbackProfile = "auto_escpos",
                    )
                }
        val names =
                sorted.map { d ->
                    val name = d.name ?: "Không tên"
                    // Every device in sorted is a key, so this fallback only satisfies the
                    // nullable lookup.
                    val profile = profileByAddress[d] ?: "auto_escpos"
                    "$name (${d.address}) • ${formatDetectedProfileText(profile)}"
                }.toTypedArray()

        AlertDialog.Builder(this)
                .setTitle("Chọn máy in Bluetooth")
                .setItems(names) { _, which ->
                    val chosen = sorted[which]

                    savePrinterConfig(chosen)
                    setPrinterType("bluetooth")

                    val profile = profileByAddress[chosen] ?: "auto_escpos"
                    Toast.makeText(
                            this,
                            "Đã chọn: ${chosen.name ?: chosen.address} • ${formatDetectedProfileText(profile)}",
                            Toast.LENGTH_SHORT,
                    )
                            .show()
                }
                .setNegativeButton("Hủy", null)
                .show()
    }

    /**
     * WiFi printer config dialog
     */
    private fun showWifiPrinterConfigDialog() {
        val hostInput =
                EditText(this).apply {
                    hint = "Địa chỉ IP hoặc hostname (ví dụ: 192.168.1.50)"
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
                    // If nothing is saved, the field starts empty.
                    setText(getSavedWifiPrinterEndpoint()?.host.orEmpty())
                }
        val portInput =
                EditText(this).apply {
                    hint = "Cổng (mặc định 9100)"
                    inputType = InputType.TYPE_CLASS_NUMBER
                    setText(getSavedWifiPrinterPort().toString())
                }

        val container =
                LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(50, 20, 50, 0)
                    addView(hostInput)
                    addView(portInput)
                }

        AlertDialog.Builder(this)
                .setTitle("Cấu hình máy in WiFi")
                .setView(container)
                .setPositiveButton("Lưu") { _, _ ->
                    val host = hostInput.text?.toString()?.trim().orEmpty()
                    // An empty or non-numeric port becomes null and then 9100. For example, "abc"
                    // becomes 9100. Range checks are left to parseWifiPrinterEndpoint.
                    val port = portInput.text?.toString()?.trim()?.toIntOrNull()
                    val endpoint = parseWifiPrinterEndpoint(host, port ?: 9100, fallbackPort = 9100)

                    if (endpoint == null) {
                        Toast.makeText(this, "Địa chỉ máy in WiFi không hợp lệ", Toast.LENGTH_LONG)
                                .show()
                        return@setPositiveButton
                    }

                    // Host, port and printer type are written in one edit, so they are committed
                    // together. apply() writes to disk asynchronously.
                    getPrefs()
                            .edit()
                            .putString("wifi_printer_host", endpoint.host)
                            .putInt("wifi_printer_port", endpoint.port)
                            .putString("printer_type", "wifi")
                            .apply()

                    Toast.makeText(
                                    this,
                                    "Đã lưu máy in WiFi: ${endpoint.host}:${endpoint.port}",
                                    Toast.LENGTH_SHORT,
                            )
                            .show()
                }
                .setNegativeButton("Hủy", null)
                .show()
    }

    /**
     * USB printer chooser
     */
    private fun showUsbPrinterChooser() {
        val usbManager = getSystemService(Context.USB_SERVICE) as? UsbManager

        if (usbManager == null) {
            Toast.makeText(this, "Thiết bị không hỗ trợ USB", Toast.LENGTH_SHORT).show()
            return
        }

        val devices = usbManager.deviceList.values.toList()

        if (devices.isEmpty()) {
            Toast.makeText(
                            this,
                            "Chưa phát hiện máy in USB. Hãy cắm máy in qua OTG rồi thử lại.",
                            Toast.LENGTH_LONG,
                    )
                    .show()

            return
        }

        // Devices exposing the USB printer class get a bonus on top of the name score
        val sorted =
                devices.sortedWith(
                        compareByDescending<UsbDevice> { d ->
                                    val name = d.productName ?: d.deviceName
                                    val score = printerDiscoveryScore(name)
                                    // Only the first interface is inspected. A composite device
                                    // whose printer interface is not at index 0 gets no class
                                    // bonus.
                                    val ifaceCls =
                                            if (d.interfaceCount > 0) {
                                                d.getInterface(0).interfaceClass
                                            } else {
                                                -1
                                            }
                                    // A printer-class device gets a bonus of 6. With a name score
                                    // of 0 it still ranks as 6, ahead of any device whose name
                                    // score is below 6.
                                    score +
                                            (if (ifaceCls ==
                                                            UsbConstants.USB_CLASS_PRINTER
                                            ) {
                                                6
                                            } else {
                                                0
                                            })
                                }
                                .thenBy { d ->
                                    d.productName ?: d.deviceName
                                }
                )
        val profileByDevice =
                sorted.associateWith { device ->
                    detectPrinterDriverProfileByName(
                            "usb",
                            device.productName ?: device.deviceName,
                            device.vendorId,
                            device.productId,
                            "auto_escpos",
                    )
                }

        val labels =
                sorted.map { d ->
                    val name = d.productName ?: d.deviceName ?: "USB device"
                    val vid = d.vendorId
                    val pid = d.productId

                    val iface =
                            if (d.interfaceCount > 0) {
                                d.getInterface(0).interfaceClass
                            } else {
                                -1
                            }
                    val ifaceLabel =
                            when (iface) {
                                // These are the standard USB class codes: 7 is Printer and 2 is
                                // Communications (CDC).
                                7 -> "Printer"
                                2 -> "Serial/CDC"
                                else -> "Class:$iface"
                            }

                    val profile = profileByDevice[d] ?: "auto_escpos"

                    "$name  (VID:$vid PID:$pid • $ifaceLabel • ${formatDetectedProfileText(profile)})"
                }

        AlertDialog.Builder(this)
                .setTitle("Chọn máy in USB (OTG)")
                .setItems(labels.toTypedArray()) { _, which ->
                    val chosen = sorted[which]

                    // The choice is stored by VID/PID, so any later device with the same pair
                    // matches it. The name is kept only for display.
                    getPrefs()
                            .edit()
                            .putInt("usb_printer_vid", chosen.vendorId)
                            .putInt("usb_printer_pid", chosen.productId)
                            .putString(
                                    "usb_printer_name",
                                    chosen.productName ?: chosen.deviceName,
                            )
                            .putString("printer_type", "usb")
                            .apply()

                    // Prefs are already saved above, so a failure here only changes the profile
                    // shown in the toast to auto_escpos.
                    val profile =
                            try {
                                autoApplyDetectedDriverProfileOnConnect(
                                        context = this,
                                        printerType = "usb",
                                        printerName = chosen.productName ?: chosen.deviceName,
                                        vendorId = chosen.vendorId,
                                        productId = chosen.productId,
                                )
                            } catch (e: Exception) {
                                "auto_escpos"
                            }

                    // The selection is persisted before permission is asked, so it stays saved
                    // even if the user denies access.
                    UsbPrinterManager.requestPermissionIfNeeded(this, "com.evdatra.app.USB_PERMISSION", chosen)

                    Toast.makeText(
                                    this,
                                    "Đã chọn máy in USB: ${chosen.productName ?: chosen.deviceName} • ${
                            formatDetectedProfileText(
                                profile
                            )
                        }",
                                    Toast.LENGTH_SHORT,
                            )
                            .show()
                }
                .setNegativeButton("Hủy", null)
                .show()
    }

    /**
     * Trimmed and case-insensitive: " K80 " gives 40 characters. Every other value, including K58
     * and unknown strings, gives 32.
     */
    private fun paperCharsFor(paper: String): Int {
        return when (paper.trim().lowercase()) {
            "k80" -> 40
            else -> 32
        }
    }

    /**
     * The default argument reads the printer settings on every call that omits it.
     */
    private fun shouldPreferLegacyGraphicsForRoute(
        config: ReceiptFormatter.PrinterConfig,
        printerType: String,
        printerDriverProfile: String = getPrinterSettings(this).driverProfile,
    ): Boolean {
        // A forced legacy flag wins even over text render mode.
        if (config.forceLegacyGraphics) return true

        val mode = config.renderMode.lowercase()
        // Text mode never uses legacy graphics unless the flag above is set.
        if (mode == "text") return false

        val profile = printerDriverProfile.trim().lowercase()

        // paper and printerType are compared without trimming, while the profile is trimmed. A
        // padded " K58" therefore does not match here, although paperCharsFor accepts it.
        return config.paper.equals("K58", ignoreCase = true) &&
                printerType.lowercase() ==
                "bluetooth" &&
                profile in
                        setOf(
                                "xprinter_xp_t58h",
                                "xprinter_xp_58iil",
                                "xprinter_xp_58iin",
                                "hoin_h58",
                        )
    }

    private fun shouldUseSafeHybridNativeText(
        paper: String,
        printerType: String = getPrinterType(),
        printerDriverProfile: String = getPrinterSettings(this).driverProfile,
        fontCodepage: String = getPrinterSettings(this).codepage,
    ): Boolean {
        // All four conditions must hold: K58 paper, Bluetooth, codepage cp1258 or cp437, and one
        // of the same four profiles listed in shouldPreferLegacyGraphicsForRoute.
        return paper.equals("K58", ignoreCase = true) &&
                printerType.equals("bluetooth", ignoreCase = true) &&
                (
                        fontCodepage.equals("cp1258", ignoreCase = true) ||
                                fontCodepage.equals("cp437", ignoreCase = true)
                    ) &&
                printerDriverProfile.trim().lowercase() in
                    setOf(
                            "xprinter_xp_t58h",
                            "xprinter_xp_58iil",
                            "xprinter_xp_58iin",
                            "hoin_h58",
                    )
    }

}
