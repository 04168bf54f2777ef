/*
 * Exposes Live Studio actions to JavaScript in a WebView and forwards each call to MainActivity.
 * Every method first checks allowed(), which asks the activity whether the LIVE_STUDIO capability
 * is permitted. When it is not, actions return without effect, queries return false, and string
 * getters return an empty string or "{}". Most calls that touch the UI are posted with
 * runOnUiThread, because JavaScript interface methods are invoked off the main thread.
 */
package com.evdatra.app

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.webkit.JavascriptInterface

class LiveStudioBridge(private val activity: MainActivity) {
    /**
     * This is checked on every call rather than cached, so a change in the capability policy
     * applies to the next JavaScript call.
     */
    private fun allowed() = activity.build32CapabilityAllowed(YorenOnlineCapabilityPolicyR617Build32.Capability.LIVE_STUDIO)

    @JavascriptInterface fun requestLivePermissions() { if(!allowed()) return; activity.runOnUiThread { activity.requestLiveMediaPermissions(true) } }
    @JavascriptInterface fun hasCameraPermission(): Boolean = allowed() && activity.isCameraGranted()
    @JavascriptInterface fun hasMicPermission(): Boolean = allowed() && activity.isMicGranted()
    @JavascriptInterface fun isBrowserLiveSupported(): Boolean = allowed() && activity.browserLiveSupportedInWebView()
    @JavascriptInterface fun supportsNativePublisher(): Boolean = allowed()
    @JavascriptInterface fun getPreferredPublishMode(): String = if(allowed()) "native-rtmp" else ""
    /**
     * startNativePublisher, startSmartLive, startLive and openNativePublisher all pass the raw
     * JSON string, which may be null, to the same launchNativeLivePublisher call.
     */
    @JavascriptInterface fun startNativePublisher(configJson: String?) { if(!allowed()) return; activity.runOnUiThread { activity.launchNativeLivePublisher(configJson) } }
    @JavascriptInterface fun startSmartLive(configJson: String?) { if(!allowed()) return; activity.runOnUiThread { activity.launchNativeLivePublisher(configJson) } }
    @JavascriptInterface fun startLive(configJson: String?) { if(!allowed()) return; activity.runOnUiThread { activity.launchNativeLivePublisher(configJson) } }
    @JavascriptInterface fun openNativePublisher(configJson: String?) { if(!allowed()) return; activity.runOnUiThread { activity.launchNativeLivePublisher(configJson) } }
    @JavascriptInterface fun shareText(title: String?, text: String?, url: String?) { if(!allowed()) return; activity.runOnUiThread { activity.shareLiveText(title, text, url) } }
    @JavascriptInterface fun copyText(label: String?, value: String?) { if(!allowed()) return; activity.runOnUiThread { activity.copyLiveText(label, value) } }
    @JavascriptInterface fun setKeepScreenOn(enabled: Boolean) { if(!allowed()) return; activity.setLiveKeepScreenOn(enabled) }
    /**
     * Targets this app's own details page through a package: URI built from packageName, and adds
     * the NEW_TASK flag to the intent.
     */
    @JavascriptInterface fun openAppSettings() { if(!allowed()) return; activity.runOnUiThread { activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply { data = Uri.parse("package:${activity.packageName}"); addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }) } }
    /**
     * A blank version name from the activity is replaced by a fixed fallback string, so callers
     * get non-empty text whenever the capability is allowed.
     */
    @JavascriptInterface fun getAppVersionName(): String = if(allowed()) activity.getAppVersionName().ifBlank { "7.7" } else ""
    /**
     * Builds the JSON with string templates. The camera, mic and webrtc values are live checks,
     * while nativePublisher and preferredPublishMode are written as constants that match
     * supportsNativePublisher and getPreferredPublishMode.
     */
    @JavascriptInterface fun getDebugInfo(): String { if(!allowed()) return "{}"; return """{"camera":${activity.isCameraGranted()},"mic":${activity.isMicGranted()},"webrtc":${activity.browserLiveSupportedInWebView()},"nativePublisher":true,"preferredPublishMode":"native-rtmp","platform":"android-webview","appVersion":"${getAppVersionName()}"}""" }
    @JavascriptInterface fun supportsNativeShare(): Boolean = allowed()
    @JavascriptInterface fun supportsNativeCopy(): Boolean = allowed()
    @JavascriptInterface fun supportsOpenUrl(): Boolean = allowed()
    @JavascriptInterface fun supportsNativeToast(): Boolean = allowed()
    @JavascriptInterface fun supportsHaptics(): Boolean = allowed()
    /**
     * Trims the URL and ignores it if blank. A URL accepted by trustedHttps is reopened inside
     * MainActivity through an intent sealed with the live_studio_return tag. Otherwise, a URL
     * accepted by externalBrowserHttps goes to an ACTION_VIEW intent, and any other URL only
     * produces a toast. trustedHttps wins when both accept. If startActivity throws, the error is
     * caught and reported with a toast instead of crashing.
     */
    @JavascriptInterface fun openUrl(url: String?) { if(!allowed()) return; activity.runOnUiThread { val raw=url?.trim().orEmpty(); if(raw.isBlank()) return@runOnUiThread; val trusted=TransportSecurityPolicy.trustedHttps(raw); val external=TransportSecurityPolicy.externalBrowserHttps(raw); if(trusted!=null) runCatching{ val internal=Intent(activity,MainActivity::class.java).apply{ data=Uri.parse(trusted) }; activity.startActivity(InternalIntentIntegrityB29.seal(activity, internal, "live_studio_return")) }.onFailure{ activity.liveToast("Không mở được liên kết") } else if(external!=null) runCatching{ activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(external))) }.onFailure{ activity.liveToast("Không mở được liên kết") } else activity.liveToast("Liên kết HTTP không an toàn đã bị chặn") } }
    @JavascriptInterface fun showToast(message: String?) { if(!allowed()) return; activity.runOnUiThread { activity.liveToast(message) } }
    @JavascriptInterface fun vibrateShort() { if(!allowed()) return; activity.runOnUiThread { activity.vibrateShort() } }
}
