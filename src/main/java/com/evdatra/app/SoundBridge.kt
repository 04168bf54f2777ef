/*
 * Exposes ringtone controls to JavaScript in a WebView, and each call first checks that the
 * activity allows the SOUND_SETTINGS capability. When it is denied, the label query returns an
 * empty string and the actions return without doing anything. Allowed actions are handed to the
 * activity on the UI thread, because WebView calls JavaScript interface methods on a background
 * thread.
 */
package com.evdatra.app

import android.webkit.JavascriptInterface
import com.evdatra.app.YorenOnlineCapabilityPolicyR617Build32.Capability

class SoundBridge(
    private val activity: MainActivity
) {
    private fun allow(capability: Capability): Boolean = activity.build32CapabilityAllowed(capability)

    @JavascriptInterface
    fun getRingtoneLabel(kind: String?): String {
        if (!allow(Capability.SOUND_SETTINGS)) return ""
        // Unlike the actions below, the label is read on the calling background thread, not posted
        // to the UI thread.
        return activity.getRingtoneLabelNative(kind)
    }

    @JavascriptInterface
    fun setAppRingtone(kind: String?) {
        if (!allow(Capability.SOUND_SETTINGS)) return
        // Returns before the setting is applied, so JavaScript gets no result or error back.
        activity.runOnUiThread { activity.setRingtoneAppNative(kind) }
    }

    @JavascriptInterface
    fun setSystemRingtone(kind: String?) {
        if (!allow(Capability.SOUND_SETTINGS)) return
        activity.runOnUiThread { activity.setRingtoneSystemNative(kind) }
    }

    @JavascriptInterface
    fun setRingtoneSilent(kind: String?) {
        if (!allow(Capability.SOUND_SETTINGS)) return
        activity.runOnUiThread { activity.setRingtoneSilentNative(kind) }
    }

    @JavascriptInterface
    fun pickRingtone(kind: String?) {
        if (!allow(Capability.SOUND_SETTINGS)) return
        activity.runOnUiThread { activity.openRingtonePickerNative(kind) }
    }

    @JavascriptInterface
    fun testRingtone(kind: String?) {
        if (!allow(Capability.SOUND_SETTINGS)) return
        activity.runOnUiThread { activity.testRingtoneNative(kind) }
    }

    @JavascriptInterface
    fun resetAll() {
        if (!allow(Capability.SOUND_SETTINGS)) return
        activity.runOnUiThread { activity.resetAllRingtonesNative() }
    }
}
