/*
 * Feeds a sample receipt through MainActivity's print and preview entry points to each printer
 * type the preferences can select: WiFi, Bluetooth, USB and the terminal's printer service. It
 * checks the bytes each printer receives and the toast the app shows. The shadow and fake classes
 * stand in for hardware and only record: the USB shadow collects every bulk transfer into one
 * shared buffer, and the fake service keeps raw data and bitmaps. The printer choice is written to
 * shared preferences before the activity runs. Each test then waits with idleUntil for a toast or
 * for printer traffic.
 */
package com.evdatra.app

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast
import woyou.aidlservice.jiuiv5.ICallback
import woyou.aidlservice.jiuiv5.IWoyouService

/** A USB printer connection that records what is sent over its bulk endpoint. */
@Implements(UsbDeviceConnection::class)
class RecordingUsbConnection {
    /**
     * Lives on the companion, so it is shared by every connection and every test. setUp therefore
     * resets it, and all reads and writes lock on it because transfers can come from a printing
     * thread.
     */
    companion object {
        val sent = ByteArrayOutputStream()
    }

    @Implementation
    protected fun claimInterface(intf: UsbInterface, force: Boolean): Boolean = true

    @Implementation
    protected fun bulkTransfer(ep: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        synchronized(sent) { sent.write(buffer, offset, length) }
        return length
    }

    @Implementation
    protected fun close() {}
}

/** The Sunmi printer service on the device: records what it is asked to print. */
class FakeWoyouService : IWoyouService.Stub() {
    val raw = ByteArrayOutputStream()
    val bitmaps = mutableListOf<Bitmap>()
    override fun printerInit(callback: ICallback?) {}
    override fun enterPrinterBuffer(clean: Boolean) {}
    override fun exitPrinterBuffer(commit: Boolean) {}
    override fun sendRAWData(data: ByteArray, callback: ICallback?) = synchronized(raw) { raw.write(data) }
    override fun setAlignment(alignment: Int, callback: ICallback?) {}
    override fun printBitmap(bitmap: Bitmap, callback: ICallback?) { synchronized(bitmaps) { bitmaps += bitmap } }
    /**
     * Custom bitmap prints are recorded the same as plain ones.
     */
    override fun printBitmapCustom(bitmap: Bitmap, type: Int, callback: ICallback?) = printBitmap(bitmap, callback)
    override fun lineWrap(n: Int, callback: ICallback?) {}
    /**
     * The model name the sunmi test later expects inside the success toast.
     */
    override val printerModal: String get() = "T2mini"
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingUsbConnection::class])
class PrintReceiptTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so every use reads the current preferences instead of holding an instance.
     */
    private val prefs get() = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private lateinit var listener: TcpPrinterListener

    @Before
    fun setUp() {
        // A new local listener each test, closed in tearDown; its port is what useWifiPrinter
        // writes to preferences.
        listener = TcpPrinterListener()
        synchronized(RecordingUsbConnection.sent) { RecordingUsbConnection.sent.reset() }
    }

    @After
    fun tearDown() = listener.close()

    private fun activity(): MainActivity = startMainActivity()

    private fun useWifiPrinter(renderMode: String) {
        prefs.edit().putString("printer_type", "wifi").putString("wifi_printer_host", "127.0.0.1").putInt("wifi_printer_port", listener.port).apply()
        savePrinterSettings(prefs, PrinterSettingsState(renderMode = renderMode))
    }

    /**
     * Every fragment must appear in the printed text; the failure message shows the missing
     * fragment and the whole output.
     */
    private fun assertReceiptText(printed: String) =
        listOf("Quán Cà Phê Sương Mai", "Mã đơn: DH-1024", "Cà phê sữa đá", "Bánh mì trứng", "TỔNG CỘNG", "95.000đ", "ĐÃ THANH TOÁN")
            .forEach { assertTrue("$it in $printed", printed.contains(it)) }

    @Test
    fun receiptFromThePagePrintsOverWifiAsEscPosText() {
        useWifiPrinter("text")
        activity().handlePrintReceiptFromJs(sampleReceipt().toString())
        // Waits for both a finished job and a toast, since either can happen first.
        idleUntil { listener.closedJobs == 1 && ShadowToast.getTextOfLatestToast() != null }
        assertReceiptText(escPosText(listener.bytes()))
        assertEquals("Đã gửi lệnh in qua WiFi", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun emptyReceiptIsRefusedWithoutReachingThePrinter() {
        useWifiPrinter("bitmap")
        // An order with no items is refused before any socket is opened, so the listener never
        // sees a connection.
        activity().handlePrintReceiptFromJs(JSONObject().put("order", JSONObject()).put("items", JSONArray()).toString())
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Không có dữ liệu để in", ShadowToast.getTextOfLatestToast())
        assertEquals(0, listener.connections)
    }

    @Test
    fun aPayloadThatIsNotJsonIsReportedAndNothingIsPrinted() {
        useWifiPrinter("text")
        // The bridge is called the way the page would call it, after the shell has committed a
        // portal page.
        signedInCookie()
        val shell = startShell()
        shell.commit("$PORTAL/orders.php")
        shell.bridge<LoginBridge>("LKApp")!!.printReceipt("not json")
        // An earlier test's print may still toast; this job's own report is waited for.
        idleUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Lỗi xử lý dữ liệu in") == true }
        assertEquals(0, listener.connections)
    }

    @Test
    fun previewShowsTheNativeReceiptAndPrintsItOnRequest() {
        useWifiPrinter("text")
        activity().handlePreviewReceiptFromJs(sampleReceipt().toString())
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val root = dialog.window!!.decorView
        assertTrue(viewTexts(root).toString(), "Xem trước hóa đơn K58 (native có dấu v30 html review)" in viewTexts(root))
        // NFC normalisation makes composed and decomposed Vietnamese letters compare equal before
        // the text search.
        val html = java.text.Normalizer.normalize(shadowOf(allViews(root).filterIsInstance<WebView>().single()).lastLoadDataWithBaseURL.data, java.text.Normalizer.Form.NFC)
        assertTrue(html, html.contains("Cà phê sữa đá") && html.contains("TỔNG CỘNG"))
        // Showing the preview alone never connects to the printer.
        assertEquals(0, listener.connections)

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { listener.closedJobs == 1 }
        assertReceiptText(escPosText(listener.bytes()))
    }

    @Test
    fun pairedBluetoothPrinterGetsTheReceiptAsRasterImage() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val printer = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(printer).setName("XP-58IIN")
        shadowOf(adapter).setBondedDevices(setOf(printer))
        prefs.edit().putString("printer_type", "bluetooth").putString("printer_mac", printer.address).putString("printer_name", "XP-58IIN").apply()
        // The shadow socket's output sink is copied on a daemon thread, because copyTo blocks
        // until the stream ends; runCatching absorbs the error when it closes.
        val sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).outputStreamSink
        val received = ByteArrayOutputStream()
        thread(isDaemon = true) { runCatching { sink.copyTo(received) } }

        activity().handlePrintReceiptFromJs(sampleReceipt().toString())
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Đã gửi lệnh in tới máy in", ShadowToast.getTextOfLatestToast())
        idleUntil { synchronized(received) { received.size() > 0 } }
        val bytes = received.toByteArray()
        // ESC @, the ESC/POS initialise command, must be the first two bytes sent.
        assertEquals(0x1B.toByte(), bytes[0])
        assertEquals(0x40.toByte(), bytes[1])
        // GS v 0 raster, 48 bytes (384 dots) a row on K58.
        val raster = (0 until bytes.size - 5).first { bytes[it] == 0x1D.toByte() && bytes[it + 1] == 0x76.toByte() && bytes[it + 2] == 0x30.toByte() }
        // In GS v 0 m xL xH yL yH, the byte at + 4 is xL, the low byte of the row width in bytes.
        assertEquals(48, bytes[raster + 4].toInt())
    }

    @Test
    fun previewPrintedBeforeTheBluetoothGrantPrintsOnceItIsGranted() {
        // Notifications were allowed earlier, so the Bluetooth request is the only one open.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val printer = adapter.getRemoteDevice("00:11:22:33:44:66")
        shadowOf(adapter).setBondedDevices(setOf(printer))
        prefs.edit().putString("printer_type", "bluetooth").putString("printer_mac", printer.address).apply()
        val sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).outputStreamSink
        val received = ByteArrayOutputStream()
        thread(isDaemon = true) { runCatching { sink.copyTo(received) } }
        val activity = activity()

        activity.handlePreviewReceiptFromJs(sampleReceipt().toString())
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming the print makes the activity ask for Bluetooth permission. The test grants
        // exactly what was asked and reports it as granted, since IntArray zeros equal
        // PERMISSION_GRANTED, and the queued print then goes out.
        idleUntil { shadowOf(activity).lastRequestedPermission != null }
        val asked = shadowOf(activity).lastRequestedPermission
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Đã gửi lệnh in tới máy in", ShadowToast.getTextOfLatestToast())
        idleUntil { synchronized(received) { received.size() > 0 } }
    }

    private fun usbPrinter(): UsbDevice {
        // Endpoint address 0x01 has the direction bit clear, which makes it a bulk OUT endpoint,
        // the only endpoint on a printer-class interface.
        val out = UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
        val iface = UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2).apply { setEndpoints(arrayOf(out)) }
        val config = UsbConfiguration(1, "default", 0, 50).apply { setInterfaces(arrayOf(iface)) }
        // The vendor and product ids match the ones written to preferences below, which is how the
        // app finds this device.
        return UsbDevice.Builder("/dev/bus/usb/001/002", 0x0416, 0x5011, 0, 0, 0, "Winbond", "POS-80", "1.0", arrayOf(config), "SN1", false, false, false, false, false)
            .build(object : android.hardware.usb.IUsbSerialReader.Stub() { override fun getSerial(packageName: String?): String = "SN1" })
    }

    @Test
    fun usbPrinterPrintsOnceThePermissionIsGranted() {
        savePrinterSettings(prefs, PrinterSettingsState(renderMode = "text"))
        val device = usbPrinter()
        val usb = app.getSystemService(Context.USB_SERVICE) as UsbManager
        // Attached without permission first, so the print stops at the permission toast and
        // nothing reaches the connection.
        shadowOf(usb).addOrUpdateUsbDevice(device, false)
        prefs.edit().putString("printer_type", "usb").putInt("usb_printer_vid", 0x0416).putInt("usb_printer_pid", 0x5011).apply()
        val activity = activity()

        activity.handlePrintReceiptFromJs(sampleReceipt().toString())
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Chưa có quyền USB", ShadowToast.getTextOfLatestToast())
        assertEquals(0, RecordingUsbConnection.sent.size())

        shadowOf(usb).addOrUpdateUsbDevice(device, true)
        // The grant is reported through the app's permission action, with the package set so the
        // app's own receiver gets the broadcast.
        activity.sendBroadcast(Intent("com.evdatra.app.USB_PERMISSION").setPackage(app.packageName).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        idleUntil { ShadowToast.getTextOfLatestToast() == "Sent to USB printer." }
        assertReceiptText(escPosText(synchronized(RecordingUsbConnection.sent) { RecordingUsbConnection.sent.toByteArray() }))
    }

    @Test
    fun sunmiTerminalPrintsTheReceiptBitmapThroughItsPrinterService() {
        // Manufacturer and model make the device look like that terminal, and the bind intent is
        // routed to the fake service.
        ShadowBuild.setManufacturer("SUNMI")
        ShadowBuild.setModel("T2mini")
        val service = FakeWoyouService()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent().setPackage("woyou.aidlservice.jiuiv5").setAction("woyou.aidlservice.jiuiv5.IWoyouService"),
            ComponentName("woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.WoyouService"),
            service,
        )
        prefs.edit().putString("printer_type", "sunmi").apply()

        activity().handlePrintReceiptFromJs(sampleReceipt().toString())
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Đã gửi lệnh in tới T2mini", ShadowToast.getTextOfLatestToast())
        assertEquals(1, service.bitmaps.size)
        // Exactly one bitmap, 384 pixels wide, the same width the Bluetooth test sees as 48 bytes
        // a row.
        assertEquals(384, service.bitmaps.single().width)
    }
}
