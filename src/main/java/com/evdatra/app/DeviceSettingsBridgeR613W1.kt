/*
 * Exposes device-settings actions and a runtime snapshot to page JavaScript through a WebView
 * bridge. Each method checks the activity's DEVICE_SETTINGS capability. When the check fails,
 * getters return an empty string or "{}" and the open actions do nothing. When it passes, activity
 * launches are posted to the UI thread, because JavaScript interface calls arrive on a WebView
 * background thread.
 */
package com.evdatra.app

import android.content.Intent
import android.webkit.JavascriptInterface
import org.json.JSONObject

class DeviceSettingsBridgeR613W1(private val activity: MainActivity) {

    /**
     * The capability is rechecked on every bridge call rather than cached, so a policy change
     * applies from the next call.
     */
    private fun allowed(): Boolean =
        activity.build32CapabilityAllowed(YorenOnlineCapabilityPolicyR617Build32.Capability.DEVICE_SETTINGS)

    @JavascriptInterface
    fun getCurrentDeviceId(): String {
        if (!allowed()) return ""
        return CanonicalDeviceIdentity.getOrCreate(activity)
    }

    @JavascriptInterface
    fun openDeviceNotificationSettings() {
        if (!allowed()) return
        activity.runOnUiThread {
            activity.startActivity(Intent(activity, DeviceNotificationSettingsActivityR613::class.java))
        }
    }

    @JavascriptInterface
    fun openSoundSettings() {
        if (!allowed()) return
        activity.runOnUiThread {
            activity.startActivity(Intent(activity, YorenSoundSettingsActivityR613A2::class.java))
        }
    }

    @JavascriptInterface
    fun openAndroidNotificationSettings() {
        if (!allowed()) return
        activity.runOnUiThread {
            activity.openAppNotificationSettings()
        }
    }

    @JavascriptInterface
    fun getRuntimeSnapshot(): String {
        if (!allowed()) return "{}"
        val app = activity.applicationContext
        // The device id, profile snapshot and sound snapshot are combined into one JSON string
        // under a fixed release label.
        return JSONObject()
            .put("release", "YOREN_613_BOTTOM_NAV_DEVICE_CENTER_R613_W1")
            .put("device_id", CanonicalDeviceIdentity.getOrCreate(app))
            .put("profile", DeviceNotificationProfileStoreR613.snapshot(app))
            .put("sound", YorenSoundEngineR613A2.snapshot(app))
            .toString()
    }
}
