package com.evdatra.app

import android.webkit.JavascriptInterface
import android.widget.Toast
import org.json.JSONObject

class IncomingAndroidCallBridge(private val activity: IncomingCallActivity) {
    @JavascriptInterface fun hasMediaPermissions(): Boolean = activity.hasMediaPermissions()

    // Per-permission getters so JS can check camera/mic state separately.
    @JavascriptInterface fun isCameraGranted(): Boolean = activity.isCameraGranted()
    @JavascriptInterface fun isMicGranted(): Boolean = activity.isMicGranted()
    // Aggregate state string for simple JS branching.
    // Returns JSON: {"camera":bool,"mic":bool,"all":bool}
    @JavascriptInterface fun getMediaPermissionState(): String {
        val cam = activity.isCameraGranted()
        val mic = activity.isMicGranted()
        // Built by string interpolation. This is valid JSON because only booleans are inserted,
        // for example {"camera":true,"mic":false,"all":false}.
        return "{\"camera\":$cam,\"mic\":$mic,\"all\":${cam && mic}}"
    }
    // JS calls onMediaError(kind, errorName, errorMessage) when getUserMedia(...)
    // rejects. Native shows a Vietnamese toast that maps the error name to
    // actionable instructions.
    @JavascriptInterface fun onMediaError(kind: String?, name: String?, message: String?) {
        activity.runOnUiThread {
            // A null or blank kind becomes "media", which is the word shown in the toast text.
            val k = (kind?.takeUnless { it.isBlank() } ?: "media").lowercase()
            // Matching ignores case. A null or unknown name gets the generic message.
            val n = (name ?: "").lowercase()
            val baseMsg = when (n) {
                "notallowederror", "permissiondeniederror" ->
                    "Bạn đã từ chối quyền $k. Vui lòng cấp lại trong phần Cài đặt > Quyền ứng dụng rồi thử lại."
                "trackstarterror", "notreadableerror" ->
                    "Camera hoặc micro đang bận. Hãy đóng các ứng dụng gọi video/ghi âm khác rồi thử lại."
                "overconstrainederror", "constraintserror" ->
                    "Không khởi tạo được $k với cấu hình hiện tại. Vui lòng thử lại."
                "securityerror" ->
                    "WebView đang chặn quyền $k. Vui lòng kiểm tra lại quyền hệ thống."
                else -> "Không truy cập được $k. Vui lòng kiểm tra quyền và thử lại."
            }
            // The raw JS message is appended in parentheses only when it is non-blank.
            val detail = if (!message.isNullOrBlank()) "\n($message)" else ""
            Toast.makeText(activity, baseMsg + detail, Toast.LENGTH_LONG).show()
            // Log for crash forensics; not surfaced to user.
            android.util.Log.w("IncomingAndroidCall", "onMediaError kind=$kind name=$name msg=$message")
        }
    }
    @JavascriptInterface fun onCallFinished() {
        activity.runOnUiThread {
            android.util.Log.d("IncomingAndroidCall", "onCallFinished() from JS")
            activity.onCallFinishedFromJs()
        }
    }
    @JavascriptInterface fun onCallStart(roomKey: String?, callId: String?) {
        activity.runOnUiThread {
            // Only logs; no state changes on call start.
            android.util.Log.d("IncomingAndroidCall", "onCallStart room=$roomKey id=$callId")
        }
    }
    @JavascriptInterface fun onMicToggle(state: String?) {
        activity.runOnUiThread {
            // Only logs; the mic state is not acted on natively.
            android.util.Log.d("IncomingAndroidCall", "onMicToggle state=$state")
        }
    }
    // Audio routing request from JS, handled by the activity.
    @JavascriptInterface fun setAudioRoute(mode: String?) {
        activity.runOnUiThread {
            activity.setAudioRouteFromJs(mode)
        }
    }
    @JavascriptInterface fun startRingtone(type: String?) {
        activity.runOnUiThread {
            // The activity decides whether the WebView may ring. Otherwise the request is dropped,
            // not queued.
            if (activity.mayStartIncomingRingtoneFromWebView()) {
                CallRingtoneManager.start(activity, type)
            } else {
                android.util.Log.d("IncomingAndroidCall", "startRingtone ignored: native service owns sound or sound disabled")
            }
        }
    }
    @JavascriptInterface fun stopRingtone() {
        activity.runOnUiThread {
            // Stops unconditionally, even if the matching start was ignored.
            CallRingtoneManager.stop()
        }
    }

    // Called by JS when a <video> element gets stuck; logs a call-quality event.
    @JavascriptInterface fun onVideoStuck(side: String?, reason: String?, elapsedMs: String?) {
        activity.runOnUiThread {
            android.util.Log.w("IncomingAndroidCall",
                "onVideoStuck side=$side reason=$reason elapsedMs=$elapsedMs")
            // Null arguments become empty strings. elapsedMs is passed through as the string
            // received, not parsed.
            val meta = JSONObject()
                .put("side", side ?: "")
                .put("reason", reason ?: "")
                .put("elapsed_ms", elapsedMs ?: "")
                .toString()
            activity.logCallQualityFromJs("native_video_stuck", meta)
        }
    }

    // Called by JS when the call falls back to audio only; logs a call-quality event.
    @JavascriptInterface fun onAudioOnlyFallback(reason: String?, candidateType: String?) {
        activity.runOnUiThread {
            android.util.Log.w("IncomingAndroidCall",
                "onAudioOnlyFallback reason=$reason candidateType=$candidateType")
            val meta = JSONObject()
                .put("reason", reason ?: "")
                .put("candidate_type", candidateType ?: "")
                .put("source", "android_bridge")
                .toString()
            activity.logCallQualityFromJs("native_audio_only_fallback", meta)
        }
    }

    // Relays a call-quality event from JS; missing key or meta fall back to defaults.
    @JavascriptInterface fun logCallQuality(eventKey: String?, meta: String?) {
        activity.runOnUiThread {
            // A missing key becomes "native_js_event" and missing meta becomes an empty string.
            activity.logCallQualityFromJs(eventKey ?: "native_js_event", meta ?: "")
        }
    }

    // Relays a call lifecycle checkpoint from JS to the activity.
    @JavascriptInterface fun logLifecycle(state: String?, meta: String?) {
        activity.runOnUiThread {
            // A missing state becomes "native_js_lifecycle" and missing meta becomes an empty
            // string.
            activity.callLifecycleOnServer(state ?: "native_js_lifecycle", meta ?: "")
        }
    }
}
