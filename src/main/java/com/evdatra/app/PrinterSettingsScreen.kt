/*
 * Lets the user edit a local copy of the printer settings and hands that copy back only through
 * onSaveAndExit; the screen never stores the settings itself. Every control replaces state with a
 * copy that holds the new value, and each stepper clamps every step to a fixed range. The test
 * print sends the unsaved copy to printPrinterSettingsTestPage. That function picks a transport
 * from the saved printer connection, builds formatter config and test chunks, and waits for the
 * printer manager's callback. Picking or forgetting a printer acts on the saved connection at
 * once, unlike every other control here.
 */
package com.evdatra.app

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The printer settings screen: the saved printer, paper and print mode, text and QR options,
 * driver profile; test print, forget the printer, back to defaults, save and exit.
 */
@Composable
fun PrinterSettingsScreen(
    initialState: PrinterSettingsState,
    driverProfileLocked: Boolean,
    onSaveAndExit: (PrinterSettingsState, Boolean) -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    // Tied to this composition. Leaving the screen cancels the wait for a test print result, but
    // the print itself was launched in a scope of its own and goes on.
    val scope = rememberCoroutineScope()
    // Local copy of the settings. Edits stay here until Save and exit hands the copy over.
    var state by remember { mutableStateOf(initialState) }
    // Starts from the stored lock and is passed to onSaveAndExit as its second argument.
    var manualDriver by remember { mutableStateOf(driverProfileLocked) }
    // Read on first composition and refreshed only by the forget button.
    var connection by remember { mutableStateOf(getSavedPrinterConnectionSummary(context)) }
    // True while a test print waits, which disables the test button.
    var testing by remember { mutableStateOf(false) }

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Cài đặt máy in", fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(connection, fontSize = 14.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = {
                    // Sealed, so MainActivity's entry policy keeps the chooser extra.
                    context.startActivity(
                        InternalIntentIntegrityB29.seal(
                            context,
                            Intent(context, MainActivity::class.java)
                                .putExtra(EXTRA_OPEN_PRINTER_CHOOSER, true)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
                            "printer_chooser",
                        )
                    )
                }) { Text("Chọn máy in") }
                // Clears the saved connection at once, not on save. It then re-reads the summary
                // so the connection line updates.
                OutlinedButton(onClick = {
                    clearSelectedPrinterConnection(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE))
                    connection = getSavedPrinterConnectionSummary(context)
                    Toast.makeText(context, "Đã quên máy in đã chọn", Toast.LENGTH_SHORT).show()
                }) { Text("Quên máy in") }
            }

            SectionTitle("Khổ giấy và chế độ in")
            // The stored value is compared uppercased, and Choice also ignores case, so k58 still
            // selects the 58 mm chip.
            Choice("Khổ giấy", listOf("K58" to "58 mm", "K80" to "80 mm"), state.paperSize.uppercase(Locale.ROOT)) { state = state.copy(paperSize = it) }
            Choice("Chế độ in", listOf("bitmap" to "Ảnh (bitmap)", "text" to "Chữ (ESC/POS)"), state.renderMode) { state = state.copy(renderMode = it) }
            Choice("Bảng mã", listOf("cp1258" to "CP1258 (có dấu)", "cp437" to "CP437 (không dấu)"), state.codepage) { state = state.copy(codepage = it) }
            Choice("Font máy in", listOf("sans" to "Mặc định", "font_b" to "Font B", "mono" to "Mono"), state.escFont) { state = state.copy(escFont = it) }
            Choice("Kiểu chữ", listOf("normal" to "Thường", "bold" to "Đậm", "double_height" to "Cao gấp đôi"), state.textStyle) { state = state.copy(textStyle = it) }
            Choice("Giãn dòng", listOf("compact" to "Gọn", "normal" to "Vừa", "wide" to "Rộng"), state.lineSpacing) { state = state.copy(lineSpacing = it) }
            // Each press clamps the value, so darkness stays within 1..5: pressing + at 5 leaves
            // it at 5.
            Stepper("Độ đậm", state.darknessLevel.toString(), { state = state.copy(darknessLevel = (state.darknessLevel - 1).coerceIn(1, 5)) }) {
                state = state.copy(darknessLevel = (state.darknessLevel + 1).coerceIn(1, 5))
            }
            // Font scale moves in 0.1 steps within 0.6..2.0, the same range
            // mergeConfigWithSettings and resolveReceiptFontScale apply. The label truncates the
            // percentage.
            Stepper("Cỡ chữ", "${(state.fontScale * 100).toInt()}%", { state = state.copy(fontScale = (state.fontScale - 0.1f).coerceIn(0.6f, 2.0f)) }) {
                state = state.copy(fontScale = (state.fontScale + 0.1f).coerceIn(0.6f, 2.0f))
            }
            // Padding moves by 2 px within 0..40, the range renderLinesToBitmap also clamps to.
            Stepper("Lề nội dung", "${state.contentPadding.toInt()} px", { state = state.copy(contentPadding = (state.contentPadding - 2f).coerceIn(0f, 40f)) }) {
                state = state.copy(contentPadding = (state.contentPadding + 2f).coerceIn(0f, 40f))
            }
            Toggle("In ảnh kiểu cũ (ESC *)", state.forceLegacyGraphics) { state = state.copy(forceLegacyGraphics = it) }

            SectionTitle("Cắt giấy")
            Toggle("Tự cắt giấy", state.cutEnabled) { state = state.copy(cutEnabled = it) }
            // Stored as feedBeforeCut, which toFormatterConfig passes on as tailFeedLines.
            Stepper("Đẩy giấy trước khi cắt", "${state.feedBeforeCut} dòng", { state = state.copy(feedBeforeCut = (state.feedBeforeCut - 1).coerceIn(0, 10)) }) {
                state = state.copy(feedBeforeCut = (state.feedBeforeCut + 1).coerceIn(0, 10))
            }
            // Moves by 4 mm within 0..100. appendCutSequence turns this into one line feed per
            // whole 8 mm, so 12 mm feeds once.
            Stepper("Khoảng đẩy khi cắt", "${state.cutAdvanceMm} mm", { state = state.copy(cutAdvanceMm = (state.cutAdvanceMm - 4).coerceIn(0, 100)) }) {
                state = state.copy(cutAdvanceMm = (state.cutAdvanceMm + 4).coerceIn(0, 100))
            }

            SectionTitle("Thanh toán và mã QR")
            // With this off, loadQrBitmapIfNeeded loads no image and buildLines adds no QR marker.
            Toggle("In mã QR chuyển khoản", state.showQr) { state = state.copy(showQr = it) }
            Choice("Nguồn mã QR", listOf("local_emv" to "Tạo trong app", "vietqr" to "VietQR", "napas" to "NAPAS", "none" to "Không in"), state.qrProvider) { state = state.copy(qrProvider = it) }
            // This block prints only for an unpaid transfer. both and text_only add the bank text
            // lines; both and qr_only add the QR.
            Choice("Khối thanh toán", listOf("both" to "Chữ + QR", "text_only" to "Chỉ chữ", "qr_only" to "Chỉ QR", "none" to "Ẩn"), state.paymentPrintMode) { state = state.copy(paymentPrintMode = it) }
            Choice("Căn chữ thanh toán", listOf("left" to "Trái", "center" to "Giữa", "right" to "Phải"), state.paymentTextAlign) { state = state.copy(paymentTextAlign = it) }
            Choice("Căn mã QR", listOf("left" to "Trái", "center" to "Giữa", "right" to "Phải"), state.qrAlign) { state = state.copy(qrAlign = it) }
            Toggle("In dòng Powered by", state.showPoweredBy) { state = state.copy(showPoweredBy = it) }

            SectionTitle("Bố cục và máy in")
            Choice("Đồng bộ bố cục web", listOf("prefer_web" to "Ưu tiên web", "strict_web" to "Theo web", "native" to "Theo app"), state.layoutSyncMode) { state = state.copy(layoutSyncMode = it) }
            // Picking any profile except auto_escpos marks the choice as manual; going back to
            // auto_escpos clears that flag.
            Choice("Driver máy in", PRINTER_DRIVER_PROFILES.map { it.id to it.label }, state.driverProfile) {
                state = state.copy(driverProfile = it)
                manualDriver = it != "auto_escpos"
            }
            // Shows the chosen profile's note. An id that is not in the list shows nothing.
            PRINTER_DRIVER_PROFILES.firstOrNull { it.id == state.driverProfile }?.let { Text(it.note, fontSize = 12.sp) }

            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Test prints use the unsaved state on screen.
                OutlinedButton(enabled = !testing, onClick = {
                    testing = true
                    scope.launch {
                        val (ok, message) = printPrinterSettingsTestPage(context, state)
                        // Reset before the toast, so the button is enabled again whatever the
                        // result.
                        testing = false
                        Toast.makeText(context, if (ok) "In thử: $message" else "In thử lỗi: $message", Toast.LENGTH_LONG).show()
                    }
                }) { Text(if (testing) "Đang in thử…" else "In thử") }
                // Resets to the PrinterSettingsState defaults and clears the manual flag. Nothing
                // is stored until Save and exit.
                OutlinedButton(onClick = {
                    state = PrinterSettingsState()
                    manualDriver = false
                }) { Text("Khôi phục mặc định") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { onSaveAndExit(state, manualDriver) }) { Text("Lưu và thoát") }
                // Closes without passing the edits on.
                TextButton(onClick = onClose) { Text("Đóng") }
            }
        }
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp))
}

@Composable
private fun Choice(label: String, options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    Column {
        Text(label, fontSize = 14.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Chips compare values ignoring case. A selected value that matches no option leaves
            // every chip unselected.
            options.forEach { (value, text) ->
                FilterChip(selected = selected.equals(value, ignoreCase = true), onClick = { onSelect(value) }, label = { Text(text) })
            }
        }
    }
}

@Composable
private fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, fontSize = 14.sp)
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

@Composable
private fun Stepper(label: String, value: String, onMinus: () -> Unit, onPlus: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, fontSize = 14.sp)
        // Only shows the value; clamping happens in the callers' onMinus and onPlus.
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onMinus) { Text("−") }
            Text(value, fontSize = 14.sp)
            TextButton(onClick = onPlus) { Text("+") }
        }
    }
}

/**
 * Prints the test page with the settings on screen (saved or not) over the saved printer's route.
 */
internal suspend fun printPrinterSettingsTestPage(context: Context, state: PrinterSettingsState): Pair<Boolean, String> {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val sunmi = SunmiPrinterManager(context)
    // A blank saved MAC counts as no Bluetooth printer.
    val mac = prefs.getString(PREF_KEY_PRINTER_MAC, null)?.takeIf { it.isNotBlank() }
    val endpoint = parseWifiPrinterEndpoint(prefs.getString(PREF_KEY_WIFI_PRINTER_HOST, null), prefs.getInt(PREF_KEY_WIFI_PRINTER_PORT, DEFAULT_WIFI_PRINTER_PORT))
    val vid = prefs.getInt(PREF_KEY_USB_PRINTER_VID, -1)
    val pid = prefs.getInt(PREF_KEY_USB_PRINTER_PID, -1)
    // The route is chosen from the saved type and which connections are configured. USB counts
    // only when both the vendor id and product id are positive.
    val route = resolvePrinterTransport(prefs.getString(PREF_KEY_PRINTER_TYPE, null), mac != null, endpoint != null, vid > 0 && pid > 0, sunmi.isSupportedDevice())
    // Built from the state passed in, so unsaved edits are what prints.
    val cfg = state.toFormatterConfig()
    val chunks = buildTestChunks(cfg)
    // Bridges the managers' callbacks to this suspend call. done resumes at most once, so a
    // callback after cancellation or after a first result does nothing.
    return suspendCancellableCoroutine { cont ->
        val done: (Boolean, String) -> Unit = { ok, msg -> if (cont.isActive) cont.resume(ok to msg) }
        // Printing runs on the main dispatcher in a scope of its own, not in the caller's scope.
        val scope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main)
        when (route.effectiveType) {
            "wifi" -> if (endpoint == null) done(false, "Chưa cấu hình máy in WiFi") else scope.launch {
                WifiPrinterManager(context).connectAndPrint(endpoint.host, endpoint.port, chunks, cfg, done)
            }
            "sunmi" -> scope.launch { try { sunmi.connectAndPrint(chunks, cfg, done) } finally { sunmi.release() } }
            "usb" -> {
                val manager = context.getSystemService(Context.USB_SERVICE) as? UsbManager
                // The first attached device with the saved vendor and product ids.
                val device = manager?.deviceList?.values?.firstOrNull { it.vendorId == vid && it.productId == pid }
                if (device == null) done(false, "Không tìm thấy máy in USB")
                else scope.launch { UsbPrinterManager(context).connectAndPrint(device, chunks, cfg, done) }
            }
            else -> if (mac == null) done(false, "Chưa chọn máy in Bluetooth") else scope.launch {
                // Every route other than wifi, sunmi and usb goes to Bluetooth.
                BluetoothPrinterManager(context).connectAndPrint(mac, chunks, cfg, callback = done)
            }
        }
    }
}
