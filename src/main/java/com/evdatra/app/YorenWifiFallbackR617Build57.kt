/*
 * Runs a Wi-Fi Direct link between two devices for pairing. One side calls startOwner to create a
 * group, and the other calls join with a six-digit code, which starts peer discovery. Platform
 * broadcasts reach the receiver, which requests the peer list and the connection info. During a
 * join, the first peer found is connected to, and once a group forms with an owner address,
 * onDirectHost receives that host. All calls share the mutable state label, pendingCode and
 * directConnectStarted, and close resets them and unregisters the receiver.
 */
package com.evdatra.app

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build

import androidx.core.content.ContextCompat

import org.json.JSONArray
import org.json.JSONObject

class YorenWifiFallbackR617Build57(
    context: Context,
    private val onDirectHost: (String) -> Unit
) {
    private val app = context.applicationContext
    private val manager = app.getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager
    /**
     * If initialize fails or there is no manager, channel stays null, and every operation then
     * stops early with a channel code.
     */
    private val channel = runCatching { manager?.initialize(app, app.mainLooper, null) }.getOrNull()
    private val bluetooth = runCatching { BluetoothAdapter.getDefaultAdapter() }.getOrNull()
    /**
     * Holds the last status label, which public calls, broadcasts and async listeners all
     * overwrite, and which is reported as wifi_direct_state.
     */
    private var state = "IDLE"
    /**
     * Non-blank from join until a connection is handed out or close runs. Only whether it is set
     * matters, not its digits.
     */
    private var pendingCode = ""
    private var receiverRegistered = false
    /**
     * Limits each join to one connect attempt, even though the peer list can arrive many times.
     */
    private var directConnectStarted = false
    private var peers: List<WifiP2pDevice> = emptyList()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> {
                    // Any value other than enabled counts as disabled, including the -1 default
                    // for a missing extra.
                    val enabled = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1) == WifiP2pManager.WIFI_P2P_STATE_ENABLED
                    state = if (enabled) "READY" else "WIFI_DIRECT_DISABLED"
                }
                WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> requestPeerList()
                WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> requestConnectionInfo()
                WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION -> Unit
            }
        }
    }

    /**
     * Guarded by receiverRegistered. A failed registration leaves the flag false, so the next
     * public call tries again.
     */
    private fun registerReceiverIfNeeded() {
        if (receiverRegistered) return
        val filter = IntentFilter().apply {
            addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
        }
        runCatching {
            // From Android 13 the call needs an export flag. RECEIVER_NOT_EXPORTED still lets
            // system broadcasts through.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            else @Suppress("DEPRECATION") app.registerReceiver(receiver, filter)
            receiverRegistered = true
        }.onFailure { state = "WIFI_DIRECT_RECEIVER_FAILED" }
    }

    /**
     * Permission is checked before availability, so a device lacking both reports the permission
     * code. An ok of true only means the request was sent; the listener later sets
     * OWNER_GROUP_CREATED or OWNER_GROUP_FAILED with a reason.
     */
    fun startOwner(): JSONObject {
        registerReceiverIfNeeded()
        val permission = requiredWifiPermission()
        if (permission != null) { state = "WIFI_DIRECT_PERMISSION_REQUIRED"; return statusJson().put("ok", false).put("code", permission) }
        val wifiManager = manager ?: return statusJson().put("ok", false).put("code", "WIFI_DIRECT_UNAVAILABLE")
        val wifiChannel = channel ?: return statusJson().put("ok", false).put("code", "WIFI_DIRECT_CHANNEL_UNAVAILABLE")
        state = "OWNER_STARTING"
        directConnectStarted = false
        return try {
            wifiManager.createGroup(wifiChannel, action("OWNER_GROUP_CREATED", "OWNER_GROUP_FAILED"))
            statusJson().put("ok", true).put("code", "WIFI_DIRECT_OWNER_STARTING")
        } catch (e: SecurityException) {
            state = "WIFI_DIRECT_PERMISSION_REQUIRED"
            statusJson().put("ok", false).put("code", requiredWifiPermission() ?: "WIFI_DIRECT_PERMISSION_REQUIRED")
        }
    }

    /**
     * Called directly and by join. DISCOVERING is later replaced by the listener's started or
     * failed label.
     */
    fun discover(): JSONObject {
        registerReceiverIfNeeded()
        val permission = requiredWifiPermission()
        if (permission != null) { state = "WIFI_DIRECT_PERMISSION_REQUIRED"; return statusJson().put("ok", false).put("code", permission) }
        val wifiManager = manager ?: return statusJson().put("ok", false).put("code", "WIFI_DIRECT_UNAVAILABLE")
        val wifiChannel = channel ?: return statusJson().put("ok", false).put("code", "WIFI_DIRECT_CHANNEL_UNAVAILABLE")
        state = "DISCOVERING"
        return try {
            wifiManager.discoverPeers(wifiChannel, action("WIFI_DIRECT_DISCOVERY_STARTED", "WIFI_DIRECT_DISCOVERY_FAILED"))
            statusJson().put("ok", true).put("code", "WIFI_DIRECT_DISCOVERY_STARTED")
        } catch (e: SecurityException) {
            state = "WIFI_DIRECT_PERMISSION_REQUIRED"
            statusJson().put("ok", false).put("code", requiredWifiPermission() ?: "WIFI_DIRECT_PERMISSION_REQUIRED")
        }
    }

    /**
     * For example, " 123456 " trims to 123456 and passes, while "12345" or "12a456" returns
     * PAIR_CODE_INVALID without touching any state.
     */
    fun join(code: String): JSONObject {
        val normalized = code.trim()
        if (!normalized.matches(Regex("[0-9]{6}"))) return statusJson().put("ok", false).put("code", "PAIR_CODE_INVALID")
        // Stored before discovery starts, so peer broadcasts that arrive during discovery already
        // see a join waiting.
        pendingCode = normalized
        val discovered = discover()
        if (!discovered.optBoolean("ok")) return discovered
        directConnectStarted = false
        state = "DISCOVERING_FOR_JOIN"
        // Asks for peers that are already known, so a join can connect without waiting for a
        // PEERS_CHANGED broadcast.
        requestPeerList()
        return statusJson().put("ok", true).put("code", "WIFI_DIRECT_PAIRING_DISCOVERY")
    }

    /**
     * A snapshot of the current fields plus fixed transport flags, to which callers add ok and
     * code. A peer with a null deviceName is listed as an empty string.
     */
    fun statusJson(): JSONObject = JSONObject()
        .put("release", RELEASE)
        .put("wifi_direct_available", manager != null && channel != null)
        .put("wifi_direct_state", state)
        .put("permission_granted", requiredWifiPermission() == null)
        .put("wifi_direct_peer_count", peers.size)
        .put("wifi_direct_peer_names", JSONArray().apply { peers.forEach { put(it.deviceName.orEmpty()) } })
        .put("bluetooth_available", bluetooth != null)
        .put("bluetooth_pairing_only", true)
        .put("pairing_transport", PAIRING_TRANSPORT)
        .put("bulk_transport", BULK_TRANSPORT)
        .put("server_persistence", false)
        .put("server_payload_upload", false)

    /**
     * Local fields are reset first, so later callbacks cannot start a connect or hand out a host.
     * Platform teardown is skipped without permission. Both calls share one runCatching, so a
     * throw from cancelConnect skips removeGroup.
     */
    fun close(): JSONObject {
        pendingCode = ""
        directConnectStarted = false
        peers = emptyList()
        val wifiManager = manager
        val wifiChannel = channel
        if (wifiManager != null && wifiChannel != null && requiredWifiPermission() == null) {
            runCatching {
                wifiManager.cancelConnect(wifiChannel, null)
                wifiManager.removeGroup(wifiChannel, null)
            }
        }
        // Unregister failures are ignored and the flag is cleared anyway, so a later call
        // registers the receiver again.
        if (receiverRegistered) runCatching { app.unregisterReceiver(receiver) }
        receiverRegistered = false
        state = "CLOSED"
        return statusJson().put("ok", true).put("code", "WIFI_DIRECT_CLOSED")
    }

    fun permissionGranted(): Boolean = requiredWifiPermission() == null

    /**
     * Each delivered list replaces peers completely. A connect starts only while a join is
     * waiting, none has started yet and at least one peer is visible, and it always goes to the
     * first peer in the list.
     */
    @SuppressLint("MissingPermission")
    private fun requestPeerList() {
        val wifiManager = manager ?: return
        val wifiChannel = channel ?: return
        if (requiredWifiPermission() != null) return
        runCatching {
            wifiManager.requestPeers(wifiChannel) { list ->
                peers = list.deviceList.toList()
                if (pendingCode.isNotBlank() && !directConnectStarted && peers.isNotEmpty()) {
                    // Set before connecting, so a later peer list within the same join does not
                    // start another connect.
                    directConnectStarted = true
                    connectFirstPeer(peers.first())
                }
            }
        }.onFailure { state = "WIFI_DIRECT_PEER_LIST_FAILED" }
    }

    /**
     * Failures show up only in state: a thrown exception sets WIFI_DIRECT_CONNECT_FAILED, and an
     * async failure adds the numeric reason.
     */
    @SuppressLint("MissingPermission")
    private fun connectFirstPeer(peer: WifiP2pDevice) {
        val wifiManager = manager ?: return
        val wifiChannel = channel ?: return
        if (requiredWifiPermission() != null) return
        state = "CONNECTING"
        val config = WifiP2pConfig().apply {
            deviceAddress = peer.deviceAddress
            groupOwnerIntent = 0 // Lowest group-owner intent: prefer joining as client.
        }
        runCatching { wifiManager.connect(wifiChannel, config, action("WIFI_DIRECT_CONNECT_STARTED", "WIFI_DIRECT_CONNECT_FAILED")) }
            .onFailure { state = "WIFI_DIRECT_CONNECT_FAILED" }
    }

    /**
     * Gives the owner address to onDirectHost once per join. Clearing pendingCode stops repeated
     * CONNECTION_CHANGED broadcasts from firing it again, and an owner, which never sets a code,
     * never gets the callback.
     */
    @SuppressLint("MissingPermission")
    private fun requestConnectionInfo() {
        val wifiManager = manager ?: return
        val wifiChannel = channel ?: return
        if (requiredWifiPermission() != null) return
        runCatching {
            wifiManager.requestConnectionInfo(wifiChannel) { info ->
                val host = info.groupOwnerAddress?.hostAddress.orEmpty()
                if (info.groupFormed && host.isNotBlank() && pendingCode.isNotBlank()) {
                    state = "DIRECT_CONNECTED"
                    pendingCode = ""
                    onDirectHost(host)
                }
            }
        }.onFailure { state = "WIFI_DIRECT_CONNECTION_INFO_FAILED" }
    }

    /**
     * Turns async results into state. For example, discovery failing with reason 2 sets
     * WIFI_DIRECT_DISCOVERY_FAILED:2.
     */
    private fun action(success: String, failure: String): WifiP2pManager.ActionListener = object : WifiP2pManager.ActionListener {
        override fun onSuccess() { state = success }
        override fun onFailure(reason: Int) { state = "$failure:$reason" }
    }

    /**
     * Returns null when granted and one fixed code otherwise. NEARBY_WIFI_DEVICES applies from
     * Android 13, and ACCESS_FINE_LOCATION before that.
     */
    private fun requiredWifiPermission(): String? {
        val required = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.NEARBY_WIFI_DEVICES else Manifest.permission.ACCESS_FINE_LOCATION
        return if (ContextCompat.checkSelfPermission(app, required) == android.content.pm.PackageManager.PERMISSION_GRANTED) null else "WIFI_DIRECT_PERMISSION_REQUIRED"
    }

    /**
     * Reported in every statusJson. The Bluetooth adapter is only checked for presence in this
     * class.
     */
    companion object {
        const val RELEASE = "YOREN_R617_WIFI_DIRECT_BLUETOOTH_PAIRING_BUILD57"
        const val PAIRING_TRANSPORT = "bluetooth_ble_pairing_only"
        const val BULK_TRANSPORT = "wifi_lan_or_wifi_direct"
    }
}
