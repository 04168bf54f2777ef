package com.evdatra.app

import android.util.Log
import android.webkit.JavascriptInterface

/**
 * Tracks whether a native call is active and exposes that state to the web page.
 */
object WebMediaGuard {

    private const val TAG = "WebMediaGuard"

    /**
     * Volatile because JS-bridge getters read these without taking the lock, from a thread other
     * than the one that writes them.
     */
    @Volatile private var nativeCallActive: Boolean = false
    @Volatile private var activeRoomKey: String? = null
    @Volatile private var activeCallId: Long = 0L

    /**
     * Sets the native call state; clearing it also forgets the active room and call id.
     */
    fun setNativeCallActive(active: Boolean) {
        // Uses the same monitor as JsBridge's synchronized(this) blocks, so native and JS updates
        // to the three fields never interleave.
        synchronized(JsBridge) {
            nativeCallActive = active
            if (!active) {
                activeRoomKey = null
                activeCallId = 0L
            }
            // Logged after clearing, so a deactivation always shows room=null and callId=0.
            Log.d(TAG, "setNativeCallActive=$active, room=$activeRoomKey, callId=$activeCallId")
        }
    }

    fun isNativeCallActive(): Boolean = nativeCallActive

    internal fun bridgeObjectB47(): Any = JsBridge

    /**
     * JS API for web to report its call state to native.
     */
    private object JsBridge {

        @JavascriptInterface
        fun isNativeCallActive(): Boolean = nativeCallActive

        @JavascriptInterface
        fun isBusy(): Boolean = nativeCallActive

        @JavascriptInterface
        fun hasActiveCall(): Boolean = nativeCallActive

        @JavascriptInterface
        fun getStatus(): String = if (nativeCallActive) "native_call_active" else "idle"

        @JavascriptInterface
        fun getState(): String = if (nativeCallActive) "busy" else "idle"

        /**
         * Reset the web guard.
         */
        @JavascriptInterface
        fun reset() {
            synchronized(this) {
                nativeCallActive = false
                activeRoomKey = null
                activeCallId = 0L
                Log.d(TAG, "reset() from JS → clear active call")
            }
        }

        @JavascriptInterface
        fun getActiveCallInfo(): String = synchronized(this) {
            val active = nativeCallActive
            // A missing room becomes "" and a missing call id is 0, e.g.
            // {"nativeCallActive":true,"roomKey":"r1","callId":42}.
            val room = activeRoomKey ?: ""
            val cid = activeCallId
            val safeRoom = room.replace("\"", "\\\"")
            """{"nativeCallActive":$active,"roomKey":"$safeRoom","callId":$cid}"""
        }

        @JavascriptInterface
        fun onCallPageOpen(roomKey: String?, callIdStr: String?): Boolean {
            val ck = roomKey ?: ""
            // A null or non-numeric id becomes 0, which every check here treats as "no call id".
            val cid = callIdStr?.toLongOrNull() ?: 0L
            synchronized(this) {
                Log.d(TAG, "onCallPageOpen() roomKey=$ck callId=$cid nativeCallActive=$nativeCallActive activeCallId=$activeCallId")
                // Cho phép mở nếu không có cuộc gọi đang hoạt động, hoặc cùng room key và cùng callId
                return !nativeCallActive || activeCallId == 0L || (ck == (activeRoomKey ?: "") && cid != 0L && cid == activeCallId)
            }
        }

        @JavascriptInterface
        fun onCallStart(roomKey: String?, callIdStr: String?) {
            val ck = roomKey ?: ""
            val cid = callIdStr?.toLongOrNull() ?: 0L
            synchronized(this) {
                // Overwrites any current call without checking it.
                activeRoomKey = ck
                activeCallId = cid
                nativeCallActive = true
                Log.d(TAG, "onCallStart() roomKey=$ck callId=$cid")
            }
        }

        @JavascriptInterface
        fun onCallEnd(roomKey: String?, callIdStr: String?, reason: String?) {
            val ck = roomKey ?: ""
            val cid = callIdStr?.toLongOrNull() ?: 0L
            synchronized(this) {
                Log.d(TAG, "onCallEnd() roomKey=$ck callId=$cid reason=$reason activeRoomKey=$activeRoomKey activeCallId=$activeCallId")
                // Chấp nhận reset nếu cuộc gọi do trang báo bắt đầu không có callId, hoặc cùng room key và callId trống hoặc trùng.
                // A native call set without room or id keeps activeRoomKey null, so another page's end leaves it running.
                if ((activeCallId == 0L && activeRoomKey != null) || (ck == (activeRoomKey ?: "") && (cid == 0L || cid == activeCallId))) {
                    activeRoomKey = null
                    activeCallId = 0L
                    nativeCallActive = false
                    Log.d(TAG, "onCallEnd() → clear active call")
                }
            }
        }
    }
}
