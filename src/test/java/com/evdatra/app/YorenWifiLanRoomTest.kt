/*
 * Exercises the LAN sync transport under Robolectric in two tests. One opens a room, connects a
 * raw socket from loopback and checks that the transport drops it and refuses joins and syncs that
 * its pairing rules forbid. The other drives the shadow NSD manager's discovery and resolve
 * callbacks by hand and checks which rooms the transport lists. The transport is built lazily with
 * a retention user id already committed to shared preferences, and it is destroyed after each
 * test.
 */
package com.evdatra.app

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The LKWifiSync LAN room on this machine: the room listens, and its pairing rules hold for a
 * peer on 127.0.0.1 (not a LAN address, so it is never paired).
 */
@RunWith(RobolectricTestRunner::class)
class YorenWifiLanRoomTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val transport by lazy {
        // The preference is committed inside the lazy initialiser, so it is in place before the
        // transport and its snapshot adapter are constructed.
        app.getSharedPreferences("lk24h_prefs", Context.MODE_PRIVATE).edit().putLong("retention_user_id", 42L).commit()
        // As YorenWifiSyncBridge builds it.
        YorenWifiLanSyncTransportR617Build55(app, YorenWifiLocalSnapshotAdapterR617Build56(app))
    }

    @After
    fun close() = transport.destroy()

    @Test
    fun aRoomOpensWithAPairCodeAndRefusesALoopbackPeer() {
        val room = transport.createRoom()
        assertTrue(room.toString(), room.getBoolean("ok"))
        assertTrue(room.getString("room_code").matches(Regex("[0-9]{6}")))
        assertEquals("ROOM_OPEN", room.getString("state"))

        // A peer connecting from 127.0.0.1 is closed before any handshake.
        Socket().use { peer ->
            peer.connect(InetSocketAddress("127.0.0.1", room.getInt("service_port")), 5_000)
            peer.soTimeout = 5_000
            // A read of -1 means the room closed the connection without sending a byte; a silent
            // but open socket would instead throw after the 5 second timeout.
            assertEquals(-1, peer.getInputStream().read())
        }
        assertEquals(0, transport.status().getInt("peer_count"))

        // The room's own valid code is passed, so this refusal comes from the loopback address and
        // not from the code.
        assertEquals("NON_LAN_TARGET_BLOCKED", transport.joinRoomAtAddress(room.getString("room_code"), "127.0.0.1").getString("code"))
        // The code is four characters and contains letters, unlike the six-digit form the room
        // produced above.
        assertEquals("PAIR_CODE_INVALID", transport.joinRoom("12ab").getString("code"))
        // The loopback peer was never paired, so there is no peer to sync with.
        assertEquals("PEER_NOT_PAIRED", transport.startSync().getString("code"))

        val closed = transport.closeRoom()
        assertEquals("CLOSED", closed.getString("state"))
        assertFalse(closed.getBoolean("room_active"))
    }

    @Test
    fun aJoiningDeviceListsEveryRoomAdvertisedOnTheLan() {
        assertTrue(transport.discoverRooms().getBoolean("ok"))
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        // The call to single() fails unless discoverRooms registered exactly one discovery
        // listener for the service type.
        val discovery = nsd.getDiscoveryListeners(YorenWifiLanSyncTransportR617Build55.SERVICE_TYPE)!!.single()
        // Two rooms answer on the LAN, as NSD reports and resolves them.
        listOf("YOREN-0a1b2c3d-4e5" to "192.168.1.21", "YOREN-9f8e7d6c-5b4" to "192.168.1.22").forEach { (name, host) ->
            val found = NsdServiceInfo().apply { serviceName = name; serviceType = YorenWifiLanSyncTransportR617Build55.SERVICE_TYPE }
            discovery.onServiceFound(found)
            // The call to orEmpty() tolerates a found service that got no resolve request; each
            // resolution reports the host and port 39177.
            nsd.getResolveListeners(found).orEmpty().forEach { it.onServiceResolved(NsdServiceInfo().apply {
                serviceName = name; serviceType = found.serviceType; setHost(InetAddress.getByName(host)); port = 39177
            }) }
        }
        val rooms = transport.listRooms().getJSONArray("rooms")
        // The hosts are expected in the order the services were found.
        assertEquals(listOf("192.168.1.21", "192.168.1.22"), (0 until rooms.length()).map { rooms.getJSONObject(it).getString("host") })
    }
}
