package com.evdatra.app

import android.content.Context
import android.graphics.Bitmap
import android.hardware.usb.UsbManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private fun doPrintBluetooth(
        chunks: List<ByteArray>,
        config: ReceiptFormatter.PrinterConfig
    ) {
        // Checked before resolving the MAC, so no printer is picked while Bluetooth is off.
        if (!printerManager.isBluetoothEnabled()) {
            lifecycleScope.launch(Dispatchers.Main) {
                Toast.makeText(this@MainActivity, "Vui lòng bật Bluetooth trước khi in", Toast.LENGTH_SHORT).show()
            }
            return
        }

        val mac = resolvePrinterMac(autoSelectIfMissing = true)
        // A blank MAC counts as missing, just like null.
        if (mac.isNullOrBlank()) {
            Toast.makeText(this, "Không tìm thấy máy in Bluetooth", Toast.LENGTH_LONG).show()
            return
        }
        val printerName = getPrefs().getString("printer_name", "Máy in")

        // The job runs in lifecycleScope, so it is cancelled if the activity is destroyed
        // mid-print.
        lifecycleScope.launch {
            printerManager.connectAndPrint(mac, chunks, config) { ok, msg ->
                val text = msg ?: if (ok) "Đã gửi lệnh in đến ${printerName}" else "In thất bại"
                Toast.makeText(this@MainActivity, text, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun doPrintWifi(chunks: List<ByteArray>, config: ReceiptFormatter.PrinterConfig) {
        val endpoint = getSavedWifiPrinterEndpoint()

        // No endpoint means nothing is sent and no connection is tried.
        if (endpoint == null) {
            Toast.makeText(this, "Chưa cấu hình máy in WiFi", Toast.LENGTH_LONG).show()
            return
        }

        lifecycleScope.launch {
            wifiPrinterManager.connectAndPrint(endpoint.host, endpoint.port, chunks, config) { ok, msg ->
                Toast.makeText(this@MainActivity, msg ?: if (ok) "Đã gửi lệnh in qua WiFi" else "Lỗi in WiFi", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun doPrintSunmi(chunks: List<ByteArray>, config: ReceiptFormatter.PrinterConfig) {
        lifecycleScope.launch {
            sunmiPrinterManager.connectAndPrint(chunks, config) { ok, msg ->
                Toast.makeText(this@MainActivity, msg ?: if (ok) "Đã gửi lệnh in đến Sunmi" else "Lỗi in Sunmi", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun doPrintSunmiBitmaps(bitmaps: List<Bitmap>, config: ReceiptFormatter.PrinterConfig) {
        lifecycleScope.launch {
            sunmiPrinterManager.connectAndPrintBitmaps(bitmaps, config) { ok, msg ->
                Toast.makeText(this@MainActivity, msg ?: if (ok) "Đã in bitmap exact trên Sunmi" else "Lỗi in bitmap Sunmi", Toast.LENGTH_LONG).show()
            }
        }
    }

    // Lưu lại dữ liệu in khi cần xin quyền USB, sau khi được cấp quyền sẽ in lại
    private var pendingUsbPrint: Pair<List<ByteArray>, ReceiptFormatter.PrinterConfig>? = null

    private fun doPrintUsb(chunks: List<ByteArray>, config: ReceiptFormatter.PrinterConfig) {
        val vidPid = getSavedUsbVidPid()

        if (vidPid == null) {
            Toast.makeText(
                this,
                "Chưa chọn máy in USB. Hãy chọn trong phần Tiện ích → Máy in USB.",
                Toast.LENGTH_LONG
            ).show()
            // The chooser opens right after the toast so the user can pick a printer without
            // leaving the screen.
            showPrinterChooserDialog()
            return
        }

        val (vid, pid) = vidPid

        val usbManager = getSystemService(Context.USB_SERVICE) as? UsbManager
        if (usbManager == null) {
            Toast.makeText(this, "Thiết bị không hỗ trợ USB", Toast.LENGTH_SHORT).show()
            return
        }

        // Matches on both vendor and product id; with two identical printers attached, whichever
        // deviceList yields first is used.
        val device = usbManager.deviceList.values.firstOrNull { d ->
            d.vendorId == vid && d.productId == pid
        }

        if (device == null) {
            Toast.makeText(
                this,
                "Không tìm thấy máy in USB. Hãy cắm máy in qua OTG rồi thử lại.",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        // Only one pending job is kept, so a second print made before the user answers replaces
        // the earlier chunks and config.
        if (!usbManager.hasPermission(device)) {
            // Lưu lại dữ liệu in để in lại sau khi người dùng cho phép quyền USB
            pendingUsbPrint = chunks to config

            UsbPrinterManager.requestPermissionIfNeeded(
                this,
                "com.evdatra.app.USB_PERMISSION",
                device
            )

            Toast.makeText(
                this,
                "Hãy cho phép quyền USB để in, app sẽ tự in lại.",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        // Name falls back from the saved name to the product name, then to the device name.
        val printerName = getSavedUsbPrinterName() ?: device.productName ?: device.deviceName

        lifecycleScope.launch {
            usbPrinterManager.connectAndPrint(device, chunks, config) { ok, msg ->
                Toast.makeText(
                    this@MainActivity,
                    msg ?: if (ok) "Đã gửi lệnh in USB tới $printerName" else "In USB thất bại",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

}
