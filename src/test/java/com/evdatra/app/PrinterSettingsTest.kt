/*
 * Drives the printer settings flow under Robolectric. The settings screen is built either from the
 * intent MainActivity starts or directly, its Compose elements are found through the semantics
 * tree and clicked by their exact visible label, and the results are read back from the
 * preferences file named by PREFS_NAME, from toasts and, for the test print, from the bytes a
 * local TCP listener received. Each test gets a new listener in setUp and closes it in tearDown,
 * so a saved Wi‑Fi port points at a socket that lives only for that test.
 */
package com.evdatra.app

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.Intent
import android.widget.EditText
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PrinterSettingsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val prefs get() = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Assigned in setUp, so it is never read before a test has opened its own listener.
     */
    private lateinit var listener: TcpPrinterListener

    @Before
    fun setUp() {
        // The listener binds port 0, so each test gets a free port and saves that number as the
        // printer port.
        listener = TcpPrinterListener()
        requestDroppedComposeFrame()
    }

    @After
    fun tearDown() = listener.close()

    /**
     * Flattens the tree depth first: the node itself, then each child's whole subtree in order.
     */
    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { nodes(it) }

    /** Clicks the Compose element whose text is [label], as a tap would. */
    private fun Activity.tap(label: String) {
        // Idles first so pending recomposition has settled and the semantics tree shows the latest
        // state.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // single() throws when the window has no Compose root or more than one.
        val owner = allViews(window.decorView).filterIsInstance<ViewRootForTest>().single().semanticsOwner
        // Requiring an OnClick action picks the clickable element, not a plain label showing the
        // same words, and first() throws when no such element exists.
        val node = nodes(owner.rootSemanticsNode).first { n ->
            n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true && n.config.getOrNull(SemanticsActions.OnClick) != null
        }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        // Idles again so work the click posted to Main, such as saving, navigation or a toast, has
        // run before the test asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun Activity.texts(): List<String> {
        // Reads the unmerged tree, so each text comes from its own node, and nodes without text
        // add nothing to the list.
        val owner = allViews(window.decorView).filterIsInstance<ViewRootForTest>().single().semanticsOwner
        return nodes(owner.unmergedRootSemanticsNode).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
    }

    /**
     * apply() updates the in-memory preferences at once, so a screen built on the next line
     * already sees a Wi‑Fi printer at this test's listener.
     */
    private fun saveWifiPrinter() =
        prefs.edit().putString("printer_type", "wifi").putString("wifi_printer_host", "127.0.0.1").putInt("wifi_printer_port", listener.port).apply()

    @Test
    fun choosePrinterOpensTheSettingsScreenAndItSavesTheChoices() {
        val main = startMainActivity()
        main.openPrinterSettingsScreen()
        val started = shadowOf(main).nextStartedActivity
        assertEquals(PrinterSettingsActivity::class.java.name, started.component?.className)

        // The screen is built from the intent MainActivity started, so it receives whatever extras
        // that intent carried.
        val screen = Robolectric.buildActivity(PrinterSettingsActivity::class.java, started).setup().get()
        screen.tap("80 mm")
        screen.tap("Chữ (ESC/POS)")
        screen.tap("Xprinter XP-58IIN")
        screen.tap("Lưu và thoát")
        val saved = loadPrinterSettings(prefs)
        assertEquals("K80", saved.paperSize)
        assertEquals("text", saved.renderMode)
        assertEquals("xprinter_xp_58iin", saved.driverProfile)
        // Choosing a driver profile on the screen is expected to set the lock flag, not only the
        // profile value.
        assertTrue(prefs.getBoolean("printer_driver_profile_locked", false))
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertTrue(screen.isFinishing)
        assertEquals("Đã lưu cài đặt máy in", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun testPrintSendsTheTestPageToTheSavedPrinter() {
        saveWifiPrinter()
        savePrinterSettings(prefs, PrinterSettingsState(renderMode = "text"))
        val screen = Robolectric.buildActivity(PrinterSettingsActivity::class.java).setup().get()
        // The failure message lists every text on screen, so a changed label shows up in the
        // report.
        assertTrue(screen.texts().toString(), "Wi‑Fi • 127.0.0.1:${listener.port}" in screen.texts())
        screen.tap("In thử")
        // Printing finishes off the main thread. Waiting for one closed connection means the
        // listener has read the socket to its end, so the bytes checked below are complete.
        idleUntil { listener.closedJobs == 1 && ShadowToast.getTextOfLatestToast() != null }
        // escPosText decodes the bytes with code page 1258 and recomposes tone marks before the
        // search.
        assertTrue(escPosText(listener.bytes()).contains("ACME PRINTER TEST"))
        assertEquals("In thử: Đã gửi lệnh in qua WiFi", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun forgetResetAndDefaultsClearWhatWasSaved() {
        saveWifiPrinter()
        // Non-default paper, render mode and QR values, so a reset has visible changes to undo.
        savePrinterSettings(prefs, PrinterSettingsState(paperSize = "K80", renderMode = "text", showQr = false))
        val screen = Robolectric.buildActivity(PrinterSettingsActivity::class.java).setup().get()
        screen.tap("Quên máy in")
        assertNull(prefs.getString("printer_type", null))
        assertNull(prefs.getString("wifi_printer_host", null))
        // The screen opened again shows no printer (read from what was saved, not from the last frame).
        val reopened = Robolectric.buildActivity(PrinterSettingsActivity::class.java).setup().get()
        assertTrue(reopened.texts().toString(), "Chưa chọn máy in" in reopened.texts())
        // Defaults restored on the screen reach the preferences only after the save below.
        screen.tap("Khôi phục mặc định")
        screen.tap("Lưu và thoát")
        // Every field has to match a freshly constructed state.
        assertEquals(PrinterSettingsState(), loadPrinterSettings(prefs))
        // The default given to getBoolean is true, so this passes only if the lock flag was
        // written as false, not merely removed.
        assertFalse(prefs.getBoolean("printer_driver_profile_locked", true))

        // The page's resetPrinterConfig / forgetPrinter end in clearPrinterConfig.
        saveWifiPrinter()
        val main = startMainActivity()
        main.clearPrinterConfig()
        assertNull(prefs.getString("printer_type", null))
        assertNull(prefs.getString("wifi_printer_host", null))
        assertEquals("Đã xóa cấu hình máy in", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun printerChooserFromTheSettingsScreenSavesAWifiPrinterTypedByTheUser() {
        val screen = Robolectric.buildActivity(PrinterSettingsActivity::class.java).setup().get()
        screen.tap("Chọn máy in")
        val back = shadowOf(screen).nextStartedActivity
        assertEquals(MainActivity::class.java.name, back.component?.className)
        assertTrue(back.getBooleanExtra(EXTRA_OPEN_PRINTER_CHOOSER, false))
        // Sealed, so MainActivity's entry policy keeps the extra that opens the chooser.
        assertTrue(InternalIntentIntegrityB29.consumeVerified(app, Intent(back)))
        startMainActivity(back).showPrinterChooserDialog()
        // Clicks the second entry in the chooser list. The test then expects a dialog with two
        // text fields, host first and port second.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Destructuring takes the first two EditText views in view-tree order and throws if there
        // are fewer than two.
        val (host, port) = allViews(dialog.window!!.decorView).filterIsInstance<EditText>()
        host.setText("127.0.0.1")
        port.setText(listener.port.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("wifi", prefs.getString("printer_type", null))
        assertEquals("127.0.0.1", prefs.getString("wifi_printer_host", null))
        assertEquals(listener.port, prefs.getInt("wifi_printer_port", 0))
        assertEquals("Đã lưu máy in WiFi: 127.0.0.1:${listener.port}", ShadowToast.getTextOfLatestToast())
    }
}
