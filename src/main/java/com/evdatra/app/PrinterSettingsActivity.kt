/*
 * Shows the printer settings screen, seeded once from the shared preference file through
 * loadPrinterSettings. Saving writes the driver-lock flag and the new settings, then returns
 * RESULT_OK and finishes. Closing finishes without setting a result.
 */
package com.evdatra.app

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.evdatra.app.ui.theme.EvdatraTheme

class PrinterSettingsActivity : ComponentActivity() {

    /**
     * This is lazy because getSharedPreferences needs the Activity's base context, which is only
     * attached by the time onCreate runs.
     */
    private val prefs by lazy { getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Lk24hNativeDesignSystemB44.applyWindow(this)
        val initialState = loadPrinterSettings(prefs)
        setContent {
            EvdatraTheme {
                // The flag defaults to false when it was never saved.
                val driverProfileLocked = prefs.getBoolean("printer_driver_profile_locked", false)
                // On save, the lock flag is written before the settings, and the toast shows
                // before finish. setResult must come before finish so the caller sees RESULT_OK.
                // onClose leaves the default cancelled result.
                PrinterSettingsScreen(
                    initialState,
                    driverProfileLocked,
                    onSaveAndExit = { newState, manualDriverSelection ->
                        prefs.edit().putBoolean("printer_driver_profile_locked", manualDriverSelection).apply()
                        savePrinterSettings(prefs, newState)
                        Toast.makeText(this@PrinterSettingsActivity, "Đã lưu cài đặt máy in", Toast.LENGTH_SHORT).show()
                        setResult(RESULT_OK)
                        finish()
                    },
                    onClose = { finish() },
                )
            }
        }
    }
}
