/*
 * Exposes local Wi-Fi room sync to WebView JavaScript, returning every result as a JSON string.
 * Every call first checks the LOCAL_WIFI_SYNC capability and otherwise answers with a fixed
 * refusal. LAN work goes to the transport, and a Wi-Fi Direct fallback runs beside it with its
 * result nested under "fallback". When the fallback needs permissions, the bridge records which
 * call to repeat and asks the activity for permissions. Later status polls replay that call. After
 * a LAN join that found a room, a 12-second main-thread timer falls back to Wi-Fi Direct if no
 * peer has appeared.
 */
package com.evdatra.app

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import kotlin.LazyThreadSafetyMode
import org.json.JSONObject

class YorenWifiSyncBridge(private val activity: MainActivity) {
    /**
     * Built on first use without locking, and the transport below wraps this same adapter
     * instance.
     */
    private val adapter by lazy(LazyThreadSafetyMode.NONE) {
        YorenWifiLocalSnapshotAdapterR617Build56(activity.applicationContext)
    }
    private val transport by lazy(LazyThreadSafetyMode.NONE) {
        YorenWifiLanSyncTransportR617Build55(activity.applicationContext, adapter)
    }
    /**
     * Trimmed code from the last joinRoom, cleared by closeRoom, and read by the fallback callback
     * and the "join" retry.
     */
    private var lastPairCode: String = ""
    /**
     * One of "join", "owner", "discover" or empty, naming the fallback call that is waiting for
     * permission.
     */
    private var pendingFallbackMode: String = ""
    private val fallbackHandler = Handler(Looper.getMainLooper())
    private var fallbackRunnable: Runnable? = null
    private val fallback by lazy(LazyThreadSafetyMode.NONE) {
        // Runs when the fallback verifies a host and switches the LAN join to that address on
        // DIRECT_PORT.
        YorenWifiFallbackR617Build57(activity.applicationContext) { verifiedHost ->
            val pair=lastPairCode
            // A code such as "123456" passes, while "12345" or an empty code leaves the callback
            // doing nothing.
            if(pair.matches(Regex("[0-9]{6}"))){
                pendingFallbackMode=""
                transport.joinRoomAtAddress(pair, verifiedHost, YorenWifiLanSyncTransportR617Build55.DIRECT_PORT)
            }
        }
    }

    private fun allowed(): Boolean = activity.build32CapabilityAllowed(
        YorenOnlineCapabilityPolicyR617Build32.Capability.LOCAL_WIFI_SYNC
    )


    /**
     * Drops any queued timer so a stale delayed join cannot fire after a new join, sync or close.
     */
    private fun cancelFallback(){
        fallbackRunnable?.let(fallbackHandler::removeCallbacks)
        fallbackRunnable=null
    }

    private fun scheduleDirectFallback(code:String){
        cancelFallback()
        val normalized=code.trim()
        // A malformed code schedules nothing, but any earlier timer has already been cancelled.
        if(!normalized.matches(Regex("[0-9]{6}"))) return
        val runnable=Runnable{
            // The reference is cleared first because the runnable has already left the queue.
            fallbackRunnable=null
            val status=transport.status()
            val lanState=status.optString("state")
            // Falls back only when no peer has appeared (a missing peer_count counts as 0) and the
            // room is neither closed nor paired.
            if(status.optInt("peer_count",0)==0 && lanState!="CLOSED" && lanState!="PAIRED"){
                val direct=fallback.join(normalized)
                if(direct.optString("code")=="WIFI_DIRECT_PERMISSION_REQUIRED"){
                    pendingFallbackMode="join"
                    activity.requestYorenWifiSyncPermissions()
                }
            }
        }
        fallbackRunnable=runnable
        fallbackHandler.postDelayed(runnable,12_000L)
    }

    private fun retryPendingFallbackIfReady(){
        val mode=pendingFallbackMode
        // Nothing is pending, or permission is still missing, so the caller's next poll tries
        // again.
        if(mode.isBlank()||!fallback.permissionGranted()) return
        val result=when(mode){
            "join"->fallback.join(lastPairCode)
            "owner"->fallback.startOwner()
            "discover"->fallback.discover()
            else->JSONObject().put("ok",false).put("code","WIFI_DIRECT_UNAVAILABLE")
        }
        // The mode is kept only while permission is still required, and any other outcome ends the
        // retry.
        if(result.optString("code")!="WIFI_DIRECT_PERMISSION_REQUIRED"){
            pendingFallbackMode=""
        }
    }

    @JavascriptInterface fun createRoom(): String = if (allowed()) {
        cancelFallback(); val lan=transport.createRoom()
        // Owner mode starts only after the LAN room is created.
        if(lan.optBoolean("ok",false)){
            val direct=fallback.startOwner()
            if(direct.optString("code")=="WIFI_DIRECT_PERMISSION_REQUIRED"){
                pendingFallbackMode="owner"; activity.requestYorenWifiSyncPermissions()
            }
            lan.put("fallback",direct)
        }
        lan.toString()
    } else denied()

    @JavascriptInterface fun discoverRooms(): String = if (allowed()) {
        val lan=transport.discoverRooms(); val direct=fallback.discover()
        if(direct.optString("code")=="WIFI_DIRECT_PERMISSION_REQUIRED"){pendingFallbackMode="discover"; activity.requestYorenWifiSyncPermissions()}
        lan.put("fallback",direct).toString()
    } else denied()

    @JavascriptInterface fun listRooms(): String = if (allowed()) transport.listRooms().put("fallback", fallback.statusJson()).toString() else denied()

    @JavascriptInterface fun joinRoom(code: String?): String = if (allowed()) {
        // The code is stored before the join so the callback and retries use the trimmed value.
        val normalized=(code ?: "").trim(); cancelFallback(); lastPairCode=normalized
        val lan=transport.joinRoom(normalized)
        // The LAN join found no usable room, so Wi-Fi Direct is tried at once, and its outcome
        // replaces the top-level code.
        val noRoom=lan.optString("code")=="NO_ROOM_DISCOVERED" || lan.optString("code")=="ROOM_SELECTION_REQUIRED"
        if(noRoom){
            val direct=fallback.join(normalized)
            if(direct.optString("code")=="WIFI_DIRECT_PERMISSION_REQUIRED"){pendingFallbackMode="join"; activity.requestYorenWifiSyncPermissions()}
            lan.put("fallback",direct).put("code", if(direct.optBoolean("ok",false))"WIFI_DIRECT_PAIRING_DISCOVERY" else direct.optString("code"))
        } else { lan.put("fallback",fallback.statusJson()); scheduleDirectFallback(normalized) }
        lan.toString()
    } else denied()

    @JavascriptInterface fun startSync(): String = if (allowed()) { cancelFallback(); pendingFallbackMode=""; transport.startSync().toString() } else denied()
    @JavascriptInterface fun retrySync(): String = if (allowed()) transport.retrySync().toString() else denied()
    /**
     * Status polling is what drives retries of a pending fallback.
     */
    @JavascriptInterface fun status(): String = if (allowed()) { retryPendingFallbackIfReady(); transport.status().put("fallback", fallback.statusJson()).toString() } else denied()
    @JavascriptInterface fun fallbackStatus(): String = if (allowed()) { retryPendingFallbackIfReady(); fallback.statusJson().toString() } else denied()
    /**
     * All bridge state is reset before both channels close.
     */
    @JavascriptInterface fun closeRoom(): String = if (allowed()) { cancelFallback(); pendingFallbackMode=""; lastPairCode=""; fallback.close(); transport.closeRoom().toString() } else denied()

    private fun denied(): String = JSONObject()
        .put("ok", false)
        .put("code", "LOCAL_WIFI_SYNC_NOT_AUTHORIZED")
        .put("server_persistence", false)
        .put("business_data_written", false)
        .toString()
}
