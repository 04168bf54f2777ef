/*
 * Runs a local-network snapshot sync between devices. One device opens a room on a fixed TCP port
 * and advertises it by DNS-SD, and others find it or dial its address. Both sides run an ECDH
 * handshake bound to a six-digit pairing code to derive an AES-GCM key. Each paired socket gets a
 * PeerSession and a read loop that decrypts sequence-checked frames and dispatches control
 * messages or chunked snapshot transfers. The creator sends its snapshot, collects every peer's
 * snapshot, merges and applies them, then sends the result back as a FINAL phase that peers apply
 * and acknowledge.
 */
package com.evdatra.app

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.SystemClock
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * The adapter defaults to one built on the application context and supplies every snapshot
 * operation used here: status, export, validation, merge and apply.
 */
class YorenWifiLanSyncTransportR617Build55(
    private val context: Context,
    private val adapter: YorenWifiLocalSnapshotAdapterR617Build56 =
        YorenWifiLocalSnapshotAdapterR617Build56(context.applicationContext)
) {
    companion object {
        /**
         * Reported unchanged in every status JSON built by statusLocked.
         */
        const val RELEASE = "YOREN_R617_WIFI_LAN_SYNC_TRANSPORT_BUILD57"
        /**
         * A SYNC_REQUEST whose contract differs from this value is rejected with
         * SYNC_TRANSPORT_CONTRACT_INVALID, which also ends that peer's read loop.
         */
        const val CONTRACT = "yoren.device.wifi_lan_sync.transport.v1"
        /**
         * Only published as a DNS-SD attribute by registerService; nothing in this class reads it
         * back.
         */
        const val PROTOCOL = "yoren-wifi-sync-1"
        /**
         * 600,000 ms, or ten minutes, counted from createdAtElapsed. It also delays the cleanup of
         * finalizedSyncs and pendingFinalAcks in cleanupSync.
         */
        const val ROOM_TTL_MS = 10L * 60L * 1000L
        /**
         * Caps peers accepted by acceptLoop and addPeer, the candidate list in joinRoom and the
         * names listed in status; createRoom also uses 8 as the listen backlog.
         */
        const val MAX_PEERS = 8
        /**
         * Used for both registration and discovery; onServiceFound drops any found service whose
         * type is not exactly equal to it.
         */
        const val SERVICE_TYPE = "_yoren-sync._tcp."
        /**
         * First handshake field the server writes; a client that reads anything else stops with
         * PAIR_MAGIC_INVALID.
         */
        private const val MAGIC = "YOREN_WIFI_SYNC_V1"
        /**
         * Serves as both the connect timeout and the socket read timeout during the handshake;
         * both pairing paths reset soTimeout to 0 afterwards, so the read loop blocks until data
         * or close.
         */
        private const val HANDSHAKE_TIMEOUT_MS = 10_000
        /**
         * Largest frame payload accepted by sendFrame; snapshot chunks carry MAX_FRAME_BYTES - 5
         * data bytes so that the index plus data fit under it.
         */
        const val MAX_FRAME_BYTES = 1_048_576
        /**
         * Bounds both the declared chunk count of a snapshot and the per-session frame counters,
         * which reset at each BEGIN frame.
         */
        const val MAX_FRAME_COUNT = 10_000
        /**
         * 52,428,800 bytes; limits the declared snapshot size and the plaintext bytes counted per
         * session since the last BEGIN.
         */
        const val MAX_SESSION_BYTES = 50L * 1024L * 1024L
        /**
         * startSync refuses a new attempt once a sync has FAILED and syncAttempt has reached this
         * value, and status reports retry_available only while syncAttempt is below it.
         */
        const val MAX_RETRY_ATTEMPTS = 3
        /**
         * Both the wait for every peer's PEER snapshot and the wait for FINAL acks use this
         * 60-second window.
         */
        private const val SYNC_TIMEOUT_MS = 60_000L

        /**
         * The first plaintext byte of each frame holds one of these four kinds, and handleFrame
         * dispatches on it.
         */
        private const val KIND_CONTROL: Byte = 1
        private const val KIND_BEGIN: Byte = 2
        private const val KIND_CHUNK: Byte = 3
        private const val KIND_END: Byte = 4

        /**
         * createRoom always binds this port, and joinRoomAtAddress uses it by default, so a direct
         * join needs only the host.
         */
        const val DIRECT_PORT = 39177
    }

    private val app = context.applicationContext
    private val random = SecureRandom()
    private val nsd = app.getSystemService(Context.NSD_SERVICE) as NsdManager
    /**
     * Four threads run pairing attempts, snapshot export and finalize work, plus the delayed
     * timeout and cleanup tasks.
     */
    private val executor: ScheduledExecutorService = Executors.newScheduledThreadPool(4)
    /**
     * Unbounded pool for the long-lived blocking work: the accept loop, one handshake per accepted
     * socket and one read loop per peer.
     */
    private val loopExecutor = Executors.newCachedThreadPool()
    /**
     * Keyed by socket so a session can be found from the socket sets kept in pendingResponses,
     * pendingFinalAcks and pendingIncoming.
     */
    private val peers = ConcurrentHashMap<Socket, PeerSession>()
    /**
     * Keyed by DNS-SD service name; the resolver fills it, onServiceLost removes entries, and
     * discoverRooms and closeRoomLocked clear it.
     */
    private val discovered = ConcurrentHashMap<String, AdvertisedPeer>()
    /**
     * For each sync id, holds the sockets whose PEER snapshot has not arrived yet; when the set
     * empties, scheduleFinalize runs.
     */
    private val pendingResponses = ConcurrentHashMap<String, MutableSet<Socket>>()
    /**
     * Sockets that sent a verified FINAL ack for a sync id; because it is a set, each peer counts
     * once toward syncCompletedPeers.
     */
    private val pendingFinalAcks = ConcurrentHashMap<String, MutableSet<Socket>>()
    /**
     * For each sync id, maps a peer socket to the verified snapshot bytes it sent; finalizeSync
     * merges these values.
     */
    private val pendingIncoming = ConcurrentHashMap<String, ConcurrentHashMap<Socket, ByteArray>>()
    /**
     * Marks sync ids that have started finalizing so that scheduleFinalize runs finalizeSync only
     * once and a late syncTimeout does nothing.
     */
    private val finalizedSyncs = ConcurrentHashMap.newKeySet<String>()
    private var serverSocket: ServerSocket? = null
    private var serviceRegistration: NsdManager.RegistrationListener? = null
    private var serviceDiscovery: NsdManager.DiscoveryListener? = null
    /**
     * Both are empty while no room is open; roomCode always holds six digits when set.
     */
    private var roomId = ""
    private var roomCode = ""
    private var roomCreator = false
    /**
     * Zero means no room clock is running, and every expiry check then treats the room as not
     * expired.
     */
    private var createdAtElapsed = 0L
    /**
     * Takes the values CLOSED, ROOM_OPEN, DISCOVERING, PAIRING and PAIRED.
     */
    private var state = "CLOSED"
    /**
     * Takes the values IDLE, SYNCING, RECEIVING, RECEIVING_FINAL, FINALIZING, COMPLETE and FAILED;
     * several guards compare these exact strings.
     */
    private var syncState = "IDLE"
    private var syncId = ""
    private var syncExpectedPeers = 0
    private var syncCompletedPeers = 0
    private var businessDataWritten = false
    private var lastSyncResult = ""
    private var lastError = ""
    private var lastConflict = ""
    /**
     * Incremented by each accepted startSync and reset only by closeRoomLocked, so the retry limit
     * applies for the life of a room.
     */
    private var syncAttempt = 0
    private var retryAvailable = false
    /**
     * Set to wifi_direct only by joinRoomAtAddress; createRoom and joinRoom set it back to
     * wifi_lan.
     */
    private var lastTransportMode = "wifi_lan"

    internal data class AdvertisedPeer(
        val name: String,
        val host: InetAddress,
        val port: Int
    )


    /**
     * The session keeps using the buffered streams built during the handshake, so bytes already
     * buffered there are not lost when framing begins.
     */
    private data class HandshakeResult(
        val key: SecretKeySpec,
        val input: DataInputStream,
        val output: DataOutputStream,
        val remoteRoom: String,
        val remoteDeviceLabel: String
    )

    /**
     * Holds the state of one snapshot being received on a session, from its BEGIN frame to its END
     * frame.
     */
    private class IncomingTransfer(
        val syncId: String,
        val phase: String,
        val totalBytes: Long,
        val chunkCount: Int,
        val expectedSha256: String
    ) {
        /**
         * handleChunk requires each chunk index to equal this value, so chunks must arrive as 0,
         * 1, 2 and so on.
         */
        var nextChunk = 0
        var receivedBytes = 0L
        /**
         * handleBegin has already capped totalBytes at MAX_SESSION_BYTES, so toInt cannot
         * overflow; the buffer starts at the declared size, or at 32 bytes if that is larger.
         */
        val output = ByteArrayOutputStream(totalBytes.toInt().coerceAtLeast(32))
    }

    private class PeerSession(
        val socket: Socket,
        val key: SecretKeySpec,
        val serverSide: Boolean,
        val input: DataInputStream,
        val output: DataOutputStream,
        val remoteDeviceLabel: String
    ) {
        /**
         * Records the sync ids this session already answered, so a repeated SYNC_REQUEST does not
         * trigger a second PEER snapshot.
         */
        val respondedSyncIds = ConcurrentHashMap.newKeySet<String>()
        /**
         * sendFrame holds this lock so that frames written from different threads never interleave
         * and take sequence numbers in write order.
         */
        val writeLock = Any()
        /**
         * Each direction counts from 0 on its own; readFrame demands the exact next value, and the
         * number also feeds the nonce and the AAD.
         */
        var outboundSequence = 0L
        var inboundSequence = 0L
        /**
         * These counters reset at every BEGIN frame, so the frame and byte limits apply per
         * snapshot rather than per connection.
         */
        var outboundFrames = 0
        var inboundFrames = 0
        var outboundBytes = 0L
        var inboundBytes = 0L
        /**
         * Non-null only between BEGIN and END; a second BEGIN in that window fails with
         * SYNC_CONCURRENT_SNAPSHOT.
         */
        var incoming: IncomingTransfer? = null
    }

    /**
     * The getter builds a new listener object on every access, so each resolveService call gets
     * its own instance.
     */
    private val resolver: NsdManager.ResolveListener get() = object : NsdManager.ResolveListener {
        override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) = Unit
        override fun onServiceResolved(info: NsdServiceInfo) {
            // Drops results that have no host, that are outside the private LAN ranges or that
            // carry a port outside 1..65535.
            val host = info.host ?: return
            if (!isPrivateLanAddress(host) || info.port !in 1..65535) return
            // Keyed by service name, so resolving the same service again replaces its earlier
            // address and port.
            discovered[info.serviceName] = AdvertisedPeer(
                name = info.serviceName,
                host = host,
                port = info.port
            )
        }
    }

    /**
     * Any current room, peers and sync are torn down first, so a device hosts at most one room at
     * a time.
     */
    @Synchronized
    fun createRoom(): JSONObject {
        closeRoomLocked()
        roomId = UUID.randomUUID().toString()
        // The result ranges from 100000 to 999999, so it always has six digits and matches the
        // pattern that joinRoom checks.
        roomCode = (100000 + random.nextInt(900000)).toString()
        roomCreator = true
        // The ten-minute room TTL starts counting here.
        createdAtElapsed = SystemClock.elapsedRealtime()
        lastError = ""
        lastConflict = ""
        lastTransportMode = "wifi_lan"
        syncAttempt = 0
        retryAvailable = false
        return runCatching {
            val server = ServerSocket()
            // The socket is stored before bind, so the failure path's closeRoomLocked can close it
            // even when bind throws.
            serverSocket = server
            server.reuseAddress = true
            server.bind(InetSocketAddress(DIRECT_PORT), 8)
            state = "ROOM_OPEN"
            // The accept loop captures the room id and code as they stand now, so every client on
            // this server is checked against this room.
            loopExecutor.execute { acceptLoop(server, roomId, roomCode) }
            // Registration happens only after a successful bind, so the advertised port is one
            // that is already accepting connections.
            registerService(server.localPort, roomId)
            statusLocked().put("room_code", roomCode).put("service_port", server.localPort)
        }.getOrElse { error ->
            lastError = error.javaClass.simpleName
            // closeRoomLocked does not reset lastError, so the exception name set just above is
            // still present in the failure status.
            closeRoomLocked()
            statusLocked().put("ok", false).put("code", "ROOM_CREATE_FAILED")
        }
    }

    /**
     * Any earlier discovery is stopped and old results are cleared, so the room list reflects only
     * this discovery run.
     */
    @Synchronized
    fun discoverRooms(): JSONObject {
        stopDiscoveryLocked()
        discovered.clear()
        lastError = ""
        return runCatching {
            val listener = object : NsdManager.DiscoveryListener {
                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                    // NSD callbacks arrive on another thread, so they take the instance monitor
                    // before touching shared fields.
                    synchronized(this@YorenWifiLanSyncTransportR617Build55) {
                        lastError = "NSD_DISCOVERY_$errorCode"
                    }
                }
                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
                override fun onDiscoveryStarted(serviceType: String) {
                    synchronized(this@YorenWifiLanSyncTransportR617Build55) { state = "DISCOVERING" }
                }
                override fun onDiscoveryStopped(serviceType: String) = Unit
                override fun onServiceFound(info: NsdServiceInfo) {
                    // Skip foreign service types and this device's own room.
                    if (info.serviceType != SERVICE_TYPE ||
                        (roomId.isNotEmpty() && info.serviceName == "YOREN-${roomId.take(12)}")) return
                    // Resolution failures are ignored; successful results reach the discovered map
                    // through the resolver's onServiceResolved.
                    runCatching { nsd.resolveService(info, resolver) }
                }
                override fun onServiceLost(info: NsdServiceInfo) {
                    discovered.remove(info.serviceName)
                }
            }
            serviceDiscovery = listener
            // Returns as soon as discovery is requested; state becomes DISCOVERING only when
            // onDiscoveryStarted fires.
            nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
            statusLocked().put("ok", true).put("code", "DISCOVERY_STARTED")
        }.getOrElse { error ->
            lastError = error.javaClass.simpleName
            statusLocked().put("ok", false).put("code", "DISCOVERY_FAILED")
        }
    }

    @Synchronized
    fun listRooms(): JSONObject {
        val status = statusLocked()
        val rows = JSONArray()
        // Sorting by service name gives a stable order between calls even though the map itself is
        // unordered.
        discovered.values.sortedBy { it.name }.forEach { peer ->
            rows.put(JSONObject().put("name", peer.name)
                .put("host", peer.host.hostAddress ?: "").put("port", peer.port))
        }
        return status.put("rooms", rows)
    }

    @Synchronized
    fun joinRoom(code: String, serviceName: String = ""): JSONObject {
        // Only exactly six ASCII digits after trimming are accepted, so " 123456 " passes while
        // "12345" and "1234567" are rejected.
        val normalized = code.trim()
        if (!normalized.matches(Regex("[0-9]{6}"))) {
            return statusLocked().put("ok", false).put("code", "PAIR_CODE_INVALID")
        }
        // A device that has never opened or joined a room has createdAtElapsed at 0 and therefore
        // passes this check.
        if (isExpiredLocked()) {
            return statusLocked().put("ok", false).put("code", "ROOM_EXPIRED")
        }
        // A named service yields that single peer, or nothing if it was not discovered; without a
        // name, up to eight private-LAN peers are tried in name order.
        val targets = if (serviceName.isNotBlank()) {
            listOfNotNull(discovered[serviceName])
        } else {
            discovered.values.filter { isPrivateLanAddress(it.host) }.sortedBy { it.name }.take(MAX_PEERS)
        }
        if (targets.isEmpty()) return statusLocked().put("ok", false).put("code", "NO_ROOM_DISCOVERED")

        roomCreator = false
        lastTransportMode = "wifi_lan"
        state = "PAIRING"
        // Candidates are tried one after another in the background; the loop stops at the first
        // successful pairing, or once any peer exists or the room has expired.
        executor.execute {
            for (target in targets) {
                if (isExpired() || peers.isNotEmpty()) break
                if (connectAndPair(target, normalized)) break
            }
        }
        // The response only says pairing has started; the result shows up later through state,
        // peer_count and last_error in status.
        return statusLocked().put("ok", true).put("code", "PAIRING_STARTED")
            .put("candidate_count", targets.size)
    }

    /**
     * Skips discovery and dials one address directly, with the same code and expiry checks that
     * joinRoom applies.
     */
    @Synchronized
    fun joinRoomAtAddress(code: String, host: String, port: Int = DIRECT_PORT): JSONObject {
        val normalized = code.trim()
        if (!normalized.matches(Regex("[0-9]{6}"))) {
            return statusLocked().put("ok", false).put("code", "PAIR_CODE_INVALID")
        }
        if (isExpiredLocked()) {
            return statusLocked().put("ok", false).put("code", "ROOM_EXPIRED")
        }
        if (port !in 1..65535) {
            return statusLocked().put("ok", false).put("code", "DIRECT_PORT_INVALID")
        }
        // A hostname is resolved on the calling thread while the monitor is held; an unresolvable
        // host yields DIRECT_HOST_INVALID.
        val address = runCatching { InetAddress.getByName(host.trim()) }.getOrNull()
            ?: return statusLocked().put("ok", false).put("code", "DIRECT_HOST_INVALID")
        if (!isPrivateLanAddress(address)) {
            return statusLocked().put("ok", false).put("code", "NON_LAN_TARGET_BLOCKED")
        }
        roomCreator = false
        roomCode = normalized
        // Starts the room TTL clock on this device if no room clock is running yet.
        if (createdAtElapsed == 0L) createdAtElapsed = SystemClock.elapsedRealtime()
        lastTransportMode = "wifi_direct"
        state = "PAIRING"
        executor.execute {
            // Makes a single attempt and ignores the boolean result; on failure the reason ends up
            // in lastError.
            connectAndPair(AdvertisedPeer("wifi-direct", address, port), normalized)
        }
        return statusLocked().put("ok", true)
            .put("code", "WIFI_DIRECT_PAIRING_STARTED")
            .put("host", address.hostAddress ?: "")
            .put("service_port", port)
    }

    /**
     * Only the room creator starts a sync, and only with at least one paired peer, no sync running
     * and a local user present.
     */
    @Synchronized
    fun startSync(): JSONObject {
        if (isExpiredLocked()) return statusLocked().put("ok", false).put("code", "ROOM_EXPIRED")
        if (!roomCreator) return statusLocked().put("ok", false).put("code", "SYNC_CREATOR_REQUIRED")
        if (peers.isEmpty()) return statusLocked().put("ok", false).put("code", "PEER_NOT_PAIRED")
        if (syncState == "SYNCING" || syncState == "FINALIZING" || syncState == "RECEIVING") {
            return statusLocked().put("ok", false).put("code", "SYNC_ALREADY_RUNNING")
        }
        // For example, after three failed attempts in the same room, the fourth call stops here
        // with SYNC_RETRY_LIMIT.
        if (syncState == "FAILED" && syncAttempt >= MAX_RETRY_ATTEMPTS) {
            return statusLocked().put("ok", false).put("code", "SYNC_RETRY_LIMIT")
        }
        val localStatus = adapter.statusJson()
        if (!localStatus.optBoolean("local_user_id_present", false)) {
            return statusLocked().put("ok", false).put("code", "SYNC_LOCAL_USER_REQUIRED")
        }
        val id = UUID.randomUUID().toString()
        // Peers are captured at this moment; addPeer refuses new sockets while a sync runs, so the
        // set stays the same.
        val sessions = peers.values.toList()
        // Every captured peer starts as pending, so finalizing waits for one PEER snapshot from
        // each of them.
        pendingResponses[id] = ConcurrentHashMap.newKeySet<Socket>().apply { addAll(sessions.map { it.socket }) }
        pendingFinalAcks[id] = ConcurrentHashMap.newKeySet()
        pendingIncoming[id] = ConcurrentHashMap()
        finalizedSyncs.remove(id)
        syncId = id
        syncExpectedPeers = sessions.size
        syncCompletedPeers = 0
        businessDataWritten = false
        lastSyncResult = ""
        lastError = ""
        lastConflict = ""
        // Counts this attempt before any work runs, so a failure anywhere in the sync still uses
        // up one of the three attempts.
        syncAttempt += 1
        retryAvailable = false
        syncState = "SYNCING"
        // Export and sending run off the monitor; this call returns before any data has gone out.
        executor.execute { initiateSync(id, sessions) }
        return statusLocked().put("ok", true).put("code", "SYNC_STARTED")
            .put("sync_id", id).put("transport_ready", true)
            .put("payload_adapter_bound", true)
            .put("sync_attempt", syncAttempt)
            .put("resume_mode", "RESTART_VERIFIED_SESSION")
            .put("partial_commit", false)
            .put("business_data_written", false)
    }

    /**
     * Works only after a FAILED sync that set retryAvailable; startSync then re-checks everything,
     * including the attempt limit.
     */
    @Synchronized
    fun retrySync(): JSONObject {
        if (syncState != "FAILED" || !retryAvailable)
            return statusLocked().put("ok", false).put("code", "SYNC_RETRY_NOT_AVAILABLE")
        val started = startSync()
        // On success the code becomes SYNC_RETRY_STARTED; on failure startSync's own code is kept.
        return started.put(
            "code",
            if (started.optBoolean("ok", false)) "SYNC_RETRY_STARTED" else started.optString("code")
        )
    }

    @Synchronized fun status(): JSONObject = statusLocked()

    @Synchronized
    fun closeRoom(): JSONObject {
        closeRoomLocked()
        return statusLocked().put("ok", true).put("code", "ROOM_CLOSED")
    }

    /**
     * Closing the room first closes the sockets and server socket, so the blocked loops can exit
     * before both pools are shut down. Neither pool can be used again afterwards.
     */
    fun destroy() {
        synchronized(this) { closeRoomLocked() }
        executor.shutdownNow()
        loopExecutor.shutdownNow()
    }

    /**
     * The service name is YOREN- followed by the first 12 characters of the room id, the same form
     * onServiceFound uses to skip this device's own room.
     */
    private fun registerService(port: Int, id: String) {
        val info = NsdServiceInfo().apply {
            serviceName = "YOREN-${id.take(12)}"
            serviceType = SERVICE_TYPE
            this.port = port
            setAttribute("protocol", PROTOCOL)
            setAttribute("room", id.take(12))
        }
        val listener = object : NsdManager.RegistrationListener {
            override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                synchronized(this@YorenWifiLanSyncTransportR617Build55) { lastError = "NSD_REGISTER_$errorCode" }
            }
            override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) = Unit
            override fun onServiceRegistered(serviceInfo: NsdServiceInfo) = Unit
            override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) = Unit
        }
        // Kept so that closeRoomLocked can unregister the service with the same listener.
        serviceRegistration = listener
        nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener)
    }

    /**
     * Ends when accept throws, which happens once closeRoomLocked closes the server socket.
     */
    private fun acceptLoop(server: ServerSocket, expectedRoom: String, expectedCode: String) {
        while (!server.isClosed) {
            val socket = runCatching { server.accept() }.getOrNull() ?: break
            // A socket is refused before any handshake when it comes from outside the LAN, when
            // the room is full or when the room has expired.
            if (!isPrivateLanAddress(socket.inetAddress) || peers.size >= MAX_PEERS || isExpired()) {
                runCatching { socket.close() }
                continue
            }
            // Each handshake runs on its own thread, so one slow client cannot hold up the accept
            // loop.
            loopExecutor.execute { acceptAndPair(socket, expectedRoom, expectedCode) }
        }
    }

    private fun acceptAndPair(socket: Socket, expectedRoom: String, expectedCode: String) {
        runCatching {
            // A client that stalls for more than 10 seconds during the handshake causes a read
            // timeout, and the socket is then closed below.
            socket.soTimeout = HANDSHAKE_TIMEOUT_MS
            val handshake = serverHandshake(socket, expectedRoom, expectedCode)
            socket.soTimeout = 0
            // The true flag marks this as the server side, which selects the direction labels used
            // for the nonces.
            addPeer(PeerSession(socket, handshake.key, true, handshake.input, handshake.output, handshake.remoteDeviceLabel))
        }.onFailure { error ->
            synchronized(this) { lastError = "PAIR_FAILED_${error.javaClass.simpleName}" }
            runCatching { socket.close() }
        }
    }

    /**
     * Returns true only when the handshake succeeded; the peer may still be refused and closed
     * inside addPeer.
     */
    private fun connectAndPair(target: AdvertisedPeer, code: String): Boolean {
        val socket = Socket()
        return runCatching {
            socket.reuseAddress = true
            socket.connect(InetSocketAddress(target.host, target.port), HANDSHAKE_TIMEOUT_MS)
            socket.soTimeout = HANDSHAKE_TIMEOUT_MS
            val handshake = clientHandshake(socket, code)
            socket.soTimeout = 0
            synchronized(this) {
                // A joiner takes the creator's room id if it has none and starts its own TTL
                // clock, so its expiry roughly follows the room.
                if (createdAtElapsed == 0L) {
                    createdAtElapsed = SystemClock.elapsedRealtime()
                }
                if (roomId.isBlank()) {
                    roomId = handshake.remoteRoom
                }
            }
            addPeer(PeerSession(socket, handshake.key, false, handshake.input, handshake.output, handshake.remoteDeviceLabel))
            true
        }.getOrElse { error ->
            synchronized(this) {
                lastError = "PAIR_FAILED_${error.javaClass.simpleName}"
                // With no peers left, state falls back to DISCOVERING so that the next candidate
                // or another join can proceed.
                if (peers.isEmpty()) state = "DISCOVERING"
            }
            runCatching { socket.close() }
            false
        }
    }

    /**
     * A peer is refused when the room has expired, eight peers already exist or a sync is in
     * progress; the remote side then sees its socket close right after the handshake.
     */
    private fun addPeer(session: PeerSession) {
        if (isExpired() || peers.size >= MAX_PEERS || syncState in setOf("SYNCING", "FINALIZING", "RECEIVING", "RECEIVING_FINAL")) {
            runCatching { session.socket.close() }
            return
        }
        peers[session.socket] = session
        // Moves to PAIRED only from the room, pairing or discovery states, so other states are
        // left as they are.
        synchronized(this) { if (state == "ROOM_OPEN" || state == "PAIRING" || state == "DISCOVERING") state = "PAIRED" }
        loopExecutor.execute { peerReadLoop(session) }
    }

    /**
     * Any exception from reading or handling a frame, such as a bad size, a failed tag check or a
     * protocol error, ends this loop. The handlers report violations by throwing.
     */
    private fun peerReadLoop(session: PeerSession) {
        runCatching {
            while (!session.socket.isClosed && !isExpired()) {
                handleFrame(session, readFrame(session))
            }
        }.onFailure { error ->
            synchronized(this@YorenWifiLanSyncTransportR617Build55) {
                // After a close, the read errors caused by the socket shutdown are not recorded as
                // errors.
                if (state != "CLOSED") lastError = "SYNC_PEER_READ_${error.javaClass.simpleName}"
            }
        }
        // Runs on every exit path, whether the loop ends by exception, socket close or expiry.
        removePeer(session)
    }

    /**
     * Losing any peer during an active sync fails the whole sync and allows a retry.
     */
    private fun removePeer(session: PeerSession) {
        peers.remove(session.socket)
        runCatching { session.socket.close() }
        synchronized(this) {
            if (syncState == "SYNCING" || syncState == "FINALIZING" ||
                syncState == "RECEIVING" || syncState == "RECEIVING_FINAL") {
                syncState = "FAILED"
                lastError = "SYNC_PEER_DISCONNECTED"
                lastSyncResult = "SYNC_PEER_DISCONNECTED"
                retryAvailable = true
            }
            // A room goes back to ROOM_OPEN only when it is still open, has no peers and no sync
            // is in progress.
            if (state != "CLOSED" && peers.isEmpty() && syncState == "IDLE") state = "ROOM_OPEN"
        }
    }

    /**
     * The creator exports once and sends the same INITIAL snapshot to each peer in turn, preceded
     * by a SYNC_REQUEST that carries the account id.
     */
    private fun initiateSync(id: String, sessions: List<PeerSession>) {
        runCatching {
            val snapshot = adapter.exportSnapshot()
            val accountId = adapter.statusJson().optLong("local_user_id", 0L)
            // A missing or non-positive local user id aborts here, because peers reject requests
            // whose account id is not positive and equal to their own.
            if (accountId <= 0L)
                throw IllegalStateException("SYNC_LOCAL_USER_REQUIRED")
            sessions.forEach { session ->
                sendControl(
                    session,
                    JSONObject()
                        .put("type", "SYNC_REQUEST")
                        .put("sync_id", id)
                        .put("contract", CONTRACT)
                        .put("account_user_id", accountId)
                )
                sendSnapshot(session, id, "INITIAL", snapshot)
            }
            // The 60-second response window starts only after all INITIAL snapshots have been
            // sent.
            executor.schedule({ syncTimeout(id) }, SYNC_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        }.onFailure { error -> failSync(id, "SYNC_EXPORT_OR_SEND_${error.safeCode()}") }
    }

    /**
     * Does nothing if every peer responded or finalizing has begun; cleanupSync removes the
     * pending set, which also makes missing zero.
     */
    private fun syncTimeout(id: String) {
        synchronized(this) {
            val missing = pendingResponses[id]?.size ?: 0
            if (missing == 0 || finalizedSyncs.contains(id)) return
            // For example, with three peers of which two answered, this records
            // SYNC_PEER_TIMEOUT_1.
            lastError = "SYNC_PEER_TIMEOUT_$missing"
            syncState = "FAILED"
            lastSyncResult = "SYNC_PEER_TIMEOUT"
            retryAvailable = true
        }
        cleanupSync(id)
    }

    private fun syncFinalTimeout(id: String) {
        synchronized(this) {
            // Acts only if this sync is still the current one, is still FINALIZING and lacks acks;
            // for example 1 of 3 acked gives SYNC_FINAL_ACK_TIMEOUT_2.
            if (syncId != id || syncState != "FINALIZING" || syncCompletedPeers >= syncExpectedPeers) return
            val missing = (syncExpectedPeers - syncCompletedPeers).coerceAtLeast(0)
            lastError = "SYNC_FINAL_ACK_TIMEOUT_$missing"
            syncState = "FAILED"
            lastSyncResult = "SYNC_FINAL_ACK_TIMEOUT"
            retryAvailable = true
        }
    }

    /**
     * Byte 0 is the kind and the rest is UTF-8 JSON, except for chunks; malformed JSON throws and
     * ends the session.
     */
    private fun handleFrame(session: PeerSession, frame: ByteArray) {
        if (frame.isEmpty()) throw IllegalStateException("SYNC_FRAME_EMPTY")
        when (frame[0]) {
            KIND_CONTROL -> handleControl(session, JSONObject(String(frame, 1, frame.size - 1, Charsets.UTF_8)))
            KIND_BEGIN -> handleBegin(session, JSONObject(String(frame, 1, frame.size - 1, Charsets.UTF_8)))
            KIND_CHUNK -> handleChunk(session, frame)
            KIND_END -> handleEnd(session, JSONObject(String(frame, 1, frame.size - 1, Charsets.UTF_8)))
            else -> throw IllegalStateException("SYNC_FRAME_KIND_INVALID")
        }
    }

    private fun handleControl(session: PeerSession, message: JSONObject) {
        val type = message.optString("type")
        val id = message.optString("sync_id")
        // Every control type must carry an id of 8 to 80 letters, digits or hyphens; a random UUID
        // with 36 characters fits.
        if (!id.matches(Regex("[a-zA-Z0-9-]{8,80}"))) throw IllegalStateException("SYNC_ID_INVALID")
        when (type) {
            "SYNC_REQUEST" -> {
                // Runs on the receiving peer, which must share the contract and the same positive
                // account id as the creator.
                if (message.optString("contract") != CONTRACT) {
                    throw IllegalStateException("SYNC_TRANSPORT_CONTRACT_INVALID")
                }
                val remoteAccount = message.optLong("account_user_id", 0L)
                val localAccount = adapter.statusJson().optLong("local_user_id", 0L)
                if (remoteAccount <= 0L ||
                    localAccount <= 0L ||
                    remoteAccount != localAccount
                ) {
                    throw IllegalStateException("SYNC_ACCOUNT_MISMATCH")
                }
                // A repeated request for the same id is silently ignored.
                if (!session.respondedSyncIds.add(id)) return
                synchronized(this) {
                    // A peer leaves FAILED or COMPLETE unchanged but still adopts the new sync id.
                    if (syncState == "IDLE") syncState = "RECEIVING"
                    syncId = id
                }
                // The export runs on the executor so that the read loop keeps consuming frames; an
                // export failure sends a NACK and marks the local sync FAILED.
                executor.execute {
                    runCatching { sendSnapshot(session, id, "PEER", adapter.exportSnapshot()) }
                        .onFailure { error -> sendNack(session, id, "SYNC_PEER_EXPORT_${error.safeCode()}") }
                }
            }
            "SYNC_ACK" -> {
                // Runs on the creator. Acks for the INITIAL or PEER phase are ignored here, and
                // only verified FINAL acks reporting written data count.
                val phase = message.optString("phase")
                val verified = message.optBoolean("verified", false)
                // Acks for any sync other than the current one are dropped.
                if (id != syncId) return
                if (phase != "FINAL" || !verified ||
                    !message.optBoolean("business_data_written", false)) return
                // The ack set outlives cleanupSync for the room TTL, so acks that arrive after
                // finalizeSync has returned still count.
                val acks = pendingFinalAcks[id] ?: return
                if (!acks.add(session.socket)) return
                synchronized(this) {
                    // With two expected peers, the first ack gives 1 and keeps FINALIZING, and the
                    // second gives 2 and sets COMPLETE.
                    syncCompletedPeers = (syncCompletedPeers + 1).coerceAtMost(syncExpectedPeers)
                    businessDataWritten = syncCompletedPeers > 0
                    if (syncExpectedPeers <= 0 || syncCompletedPeers >= syncExpectedPeers) {
                        syncState = "COMPLETE"
                        lastSyncResult = "SYNC_COMPLETE"
                        retryAvailable = false
                    }
                }
            }
            "SYNC_NACK" -> {
                // The remote code is cut to 120 characters; an empty code becomes
                // SYNC_REMOTE_REJECTED.
                val code = message.optString("code").take(120).ifBlank { "SYNC_REMOTE_REJECTED" }
                if (id == syncId) {
                    synchronized(this) {
                        lastError = code
                        // A code containing CONFLICT in any letter case is also copied to
                        // conflict_detail.
                        if (code.contains("CONFLICT", true)) lastConflict = code
                        syncState = "FAILED"
                        lastSyncResult = code
                        retryAvailable = true
                    }
                }
            }
            else -> throw IllegalStateException("SYNC_CONTROL_TYPE_INVALID")
        }
    }

    private fun handleBegin(session: PeerSession, message: JSONObject) {
        // A session carries only one snapshot at a time; a second BEGIN before END is a protocol
        // error.
        if (session.incoming != null) throw IllegalStateException("SYNC_CONCURRENT_SNAPSHOT")
        val id = message.optString("sync_id")
        val phase = message.optString("phase")
        val totalBytes = message.optLong("total_bytes", -1L)
        val chunkCount = message.optInt("chunk_count", -1)
        val sha = message.optString("snapshot_sha256").lowercase()
        if (!id.matches(Regex("[a-zA-Z0-9-]{8,80}"))) throw IllegalStateException("SYNC_ID_INVALID")
        if (phase !in setOf("INITIAL", "PEER", "FINAL")) throw IllegalStateException("SYNC_PHASE_INVALID")
        // For example, a 3,000,000-byte snapshot declares total_bytes 3000000 and chunk_count 3;
        // zero, negative or oversized values are rejected.
        if (totalBytes !in 1..MAX_SESSION_BYTES) throw IllegalStateException("SYNC_SESSION_SIZE_INVALID")
        if (chunkCount !in 1..MAX_FRAME_COUNT) throw IllegalStateException("SYNC_CHUNK_COUNT_INVALID")
        // The hash is lowercased before the check, so upper- and lower-case hex are both accepted.
        if (!sha.matches(Regex("[0-9a-f]{64}"))) throw IllegalStateException("SYNC_SNAPSHOT_HASH_INVALID")
        session.incoming = IncomingTransfer(id, phase, totalBytes, chunkCount, sha)
        synchronized(this) {
            // A FINAL transfer always sets RECEIVING_FINAL. Other phases change state only from
            // IDLE, so the creator stays SYNCING while PEER snapshots arrive.
            if (phase == "FINAL") syncState = "RECEIVING_FINAL"
            else if (syncState == "IDLE") syncState = "RECEIVING"
            syncId = id
        }
    }

    /**
     * A chunk frame holds the kind byte, a 4-byte big-endian index and at least one data byte.
     */
    private fun handleChunk(session: PeerSession, frame: ByteArray) {
        val transfer = session.incoming ?: throw IllegalStateException("SYNC_CHUNK_WITHOUT_BEGIN")
        if (frame.size < 5) throw IllegalStateException("SYNC_CHUNK_INVALID")
        val index = ByteBuffer.wrap(frame, 1, 4).int
        if (index != transfer.nextChunk) throw IllegalStateException("SYNC_CHUNK_SEQUENCE_INVALID")
        val chunkBytes = frame.size - 5
        // The running total may never pass the declared size; with total 10 and chunks of 6 and 5
        // bytes, the second chunk is rejected.
        if (chunkBytes <= 0 || transfer.receivedBytes + chunkBytes > transfer.totalBytes) {
            throw IllegalStateException("SYNC_CHUNK_SIZE_INVALID")
        }
        transfer.output.write(frame, 5, chunkBytes)
        transfer.receivedBytes += chunkBytes
        transfer.nextChunk += 1
    }

    private fun handleEnd(session: PeerSession, message: JSONObject) {
        val transfer = session.incoming ?: throw IllegalStateException("SYNC_END_WITHOUT_BEGIN")
        val id = message.optString("sync_id")
        // END must name the same sync id and chunk count as its BEGIN, and all chunks and bytes
        // must have arrived.
        if (id != transfer.syncId) throw IllegalStateException("SYNC_END_ID_MISMATCH")
        if (message.optInt("chunk_count", -1) != transfer.chunkCount) {
            throw IllegalStateException("SYNC_END_COUNT_MISMATCH")
        }
        if (transfer.nextChunk != transfer.chunkCount || transfer.receivedBytes != transfer.totalBytes) {
            throw IllegalStateException("SYNC_SNAPSHOT_INCOMPLETE")
        }
        val bytes = transfer.output.toByteArray()
        // The reassembled bytes must hash to the SHA-256 declared in BEGIN; the comparison ignores
        // case.
        if (!sha256(bytes).toHex().equals(transfer.expectedSha256, true)) {
            throw IllegalStateException("SYNC_SNAPSHOT_READBACK_HASH_MISMATCH")
        }
        // The transfer is cleared before completion runs, so the next BEGIN on this session is
        // accepted even if completion fails.
        session.incoming = null
        completeSnapshot(session, transfer.syncId, transfer.phase, bytes)
    }

    /**
     * Every phase is validated first. FINAL is applied and acknowledged with its record count,
     * while INITIAL and PEER bytes are stored and acknowledged without writing data.
     */
    private fun completeSnapshot(session: PeerSession, id: String, phase: String, bytes: ByteArray) {
        runCatching {
            val validation = adapter.validateSnapshot(bytes)
            if (phase == "FINAL") {
                val result = adapter.applySnapshot(bytes)
                synchronized(this@YorenWifiLanSyncTransportR617Build55) {
                    businessDataWritten = true
                    syncState = "COMPLETE"
                    lastSyncResult = "SYNC_COMPLETE"
                    // On the receiving peer this counts its own completed FINAL apply.
                    syncCompletedPeers += 1
                    retryAvailable = false
                }
                sendControl(session, JSONObject().put("type", "SYNC_ACK").put("sync_id", id)
                    .put("phase", phase).put("verified", true)
                    .put("record_count", result.recordCount)
                    .put("business_data_written", true))
                pendingIncoming.remove(id)
            } else {
                // Each peer may contribute only one snapshot per sync id; a second one fails with
                // SYNC_DUPLICATE_SNAPSHOT.
                val peerSnapshots = pendingIncoming.getOrPut(id) { ConcurrentHashMap() }
                if (peerSnapshots.putIfAbsent(session.socket, bytes) != null) {
                    throw IllegalStateException("SYNC_DUPLICATE_SNAPSHOT")
                }
                sendControl(session, JSONObject().put("type", "SYNC_ACK").put("sync_id", id)
                    .put("phase", phase).put("verified", true)
                    .put("record_count", validation.optInt("record_count", 0))
                    .put("business_data_written", false))
                // A peer that receives an INITIAL snapshot has no pending set for the id and stops
                // here after acking; on the creator, the last missing socket triggers finalizing.
                val missing = pendingResponses[id] ?: return
                missing.remove(session.socket)
                if (missing.isEmpty()) scheduleFinalize(id)
            }
        }.onFailure { error -> sendNack(session, id, error.safeCode()) }
    }

    /**
     * Checking and adding under the monitor ensures that two read loops finishing together start
     * finalizeSync only once.
     */
    private fun scheduleFinalize(id: String) {
        synchronized(this) {
            if (finalizedSyncs.contains(id) || pendingResponses[id]?.isNotEmpty() == true) return
            finalizedSyncs.add(id)
            syncState = "FINALIZING"
            syncId = id
        }
        executor.execute { finalizeSync(id) }
    }

    /**
     * Merges the creator's fresh export with every stored peer payload, applies the merged bytes
     * locally and then sends them to the peers as FINAL.
     */
    private fun finalizeSync(id: String) {
        runCatching {
            val local = adapter.exportSnapshot()
            val remotePayloads = pendingIncoming[id]?.values?.toList().orEmpty()
            val merged = adapter.mergeSnapshots(local.bytes, remotePayloads)
            val result = adapter.applySnapshot(merged.bytes)
            synchronized(this@YorenWifiLanSyncTransportR617Build55) {
                businessDataWritten = true
                // The status shows FINALIZING with a committed result until the peers' acks
                // arrive; with no expected peers it shows COMPLETE at once.
                syncState = if (syncExpectedPeers > 0) "FINALIZING" else "COMPLETE"
                lastSyncResult =
                    if (syncExpectedPeers > 0) "SYNC_FINAL_COMMITTED_WAITING_ACK"
                    else "SYNC_COMPLETE"
                retryAvailable = false
            }
            // The adapter's read-back count must equal the applied record count, or the sync fails
            // with SYNC_FINAL_READBACK_MISMATCH.
            if (result.readbackCount != result.recordCount) {
                throw IllegalStateException("SYNC_FINAL_READBACK_MISMATCH")
            }
            // The FINAL snapshot goes to the peers present now; the first send failure stops the
            // loop and fails the sync.
            peers.values.toList().forEach { session ->
                runCatching { sendSnapshot(session, id, "FINAL", merged) }
                    .getOrElse { error ->
                        throw IllegalStateException("SYNC_FINAL_SEND_${error.safeCode()}")
                    }
            }
            if (syncExpectedPeers > 0) {
                // The ack wait starts after all FINAL snapshots are sent; handleControl can set
                // COMPLETE before this timer fires.
                executor.schedule({ syncFinalTimeout(id) }, SYNC_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            }
            if (syncExpectedPeers == 0) {
                synchronized(this@YorenWifiLanSyncTransportR617Build55) {
                    syncState = "COMPLETE"
                    lastSyncResult = "SYNC_COMPLETE"
                }
            }
        }.onFailure { error -> failSync(id, "SYNC_FINALIZE_${error.safeCode()}") }
        // Runs after success or failure alike, so the pending maps for this id are gone once
        // finalizeSync returns.
        cleanupSync(id)
    }

    private fun sendSnapshot(
        session: PeerSession,
        id: String,
        phase: String,
        snapshot: YorenWifiLocalSnapshotAdapterR617Build56.Snapshot
    ) {
        val bytes = snapshot.bytes
        // Checked before anything is sent, so an oversized snapshot never produces a BEGIN frame.
        if (bytes.size.toLong() > MAX_SESSION_BYTES) {
            throw IllegalStateException("SYNC_SESSION_SIZE_INVALID")
        }
        // Each chunk frame carries a kind byte and a 4-byte index before the data.
        val chunkSize = MAX_FRAME_BYTES - 5
        // With 1,048,571-byte chunks, 2,500,000 bytes need 3 chunks: 1,048,571, 1,048,571 and
        // 402,858. An empty snapshot gives 0 and is refused.
        val count = ((bytes.size + chunkSize - 1) / chunkSize)
        if (count !in 1..MAX_FRAME_COUNT) {
            throw IllegalStateException("SYNC_CHUNK_COUNT_INVALID")
        }
        // BEGIN declares the size, chunk count and hash that handleBegin and handleEnd check on
        // the other side.
        sendFrame(
            session,
            KIND_BEGIN,
            JSONObject()
                .put("sync_id", id)
                .put("phase", phase)
                .put("total_bytes", bytes.size)
                .put("chunk_count", count)
                .put("snapshot_sha256", snapshot.sha256)
                .toString()
                .toByteArray(Charsets.UTF_8)
        )
        var offset = 0
        var index = 0
        while (offset < bytes.size) {
            val length = minOf(chunkSize, bytes.size - offset)
            // Byte 0 is filled with the kind but then dropped by copyOfRange, because sendFrame
            // adds the kind itself; the payload sent is the index plus the data.
            val chunk = ByteArray(length + 5)
            chunk[0] = KIND_CHUNK
            ByteBuffer.wrap(chunk, 1, 4).putInt(index)
            System.arraycopy(bytes, offset, chunk, 5, length)
            sendFrame(session, KIND_CHUNK, chunk.copyOfRange(1, chunk.size))
            offset += length
            index += 1
        }
        // END repeats the chunk count so that the receiver can cross-check it against BEGIN.
        sendFrame(
            session,
            KIND_END,
            JSONObject()
                .put("sync_id", id)
                .put("phase", phase)
                .put("chunk_count", count)
                .toString()
                .toByteArray(Charsets.UTF_8)
        )
    }

    private fun sendControl(session: PeerSession, payload: JSONObject) {
        sendFrame(session, KIND_CONTROL, payload.toString().toByteArray(Charsets.UTF_8))
    }

    /**
     * A failure to send is swallowed, but the local sync is marked FAILED either way.
     */
    private fun sendNack(session: PeerSession, id: String, code: String) {
        runCatching {
            sendControl(session, JSONObject().put("type", "SYNC_NACK")
                .put("sync_id", id)
                .put("code", code.take(120)))
        }
        synchronized(this) {
            lastError = code.take(120)
            if (code.contains("CONFLICT", true)) lastConflict = code.take(120)
            syncState = "FAILED"
            lastSyncResult = code.take(120)
            retryAvailable = true
        }
    }

    /**
     * Records the failure locally, NACKs only the connected peers that already contributed a
     * snapshot to this sync, and then cleans up.
     */
    private fun failSync(id: String, code: String) {
        synchronized(this) {
            lastError = code.take(120)
            if (code.contains("CONFLICT", true)) lastConflict = code.take(120)
            syncState = "FAILED"
            lastSyncResult = code.take(120)
            retryAvailable = true
        }
        pendingIncoming[id]?.keys?.mapNotNull { peers[it] }?.forEach { sendNack(it, id, code) }
        cleanupSync(id)
    }

    /**
     * Response and payload maps go at once; the finalize marker and ack set stay for the room TTL
     * so that late acks and timeouts still find them.
     */
    private fun cleanupSync(id: String) {
        pendingResponses.remove(id)
        pendingIncoming.remove(id)
        executor.schedule({
            finalizedSyncs.remove(id)
            pendingFinalAcks.remove(id)
        }, ROOM_TTL_MS, TimeUnit.MILLISECONDS)
    }

    /**
     * Each frame goes out as a 4-byte ciphertext length, an 8-byte sequence and the ciphertext; a
     * 100-byte payload gives 101 plaintext bytes, 117 ciphertext bytes and 129 bytes in all.
     */
    private fun sendFrame(session: PeerSession, kind: Byte, payload: ByteArray) {
        require(payload.size <= MAX_FRAME_BYTES) { "FRAME_TOO_LARGE" }
        val plaintext = ByteArray(payload.size + 1)
        plaintext[0] = kind
        System.arraycopy(payload, 0, plaintext, 1, payload.size)
        synchronized(session.writeLock) {
            if (session.socket.isClosed) {
                throw IllegalStateException("SYNC_SOCKET_CLOSED")
            }
            // A BEGIN frame resets the counters before the limits are checked, so the frame and
            // byte limits count from the start of each snapshot.
            if (kind == KIND_BEGIN) {
                session.outboundFrames = 0
                session.outboundBytes = 0L
            }
            if (session.outboundFrames >= MAX_FRAME_COUNT) {
                throw IllegalStateException("SYNC_FRAME_COUNT_LIMIT")
            }
            val nextBytes = session.outboundBytes + plaintext.size
            if (nextBytes > MAX_SESSION_BYTES) {
                throw IllegalStateException("SYNC_SESSION_BYTES_LIMIT")
            }
            // The sequence taken here goes into the nonce, the AAD and the frame header; readFrame
            // on the other side requires the same running value.
            val sequence = session.outboundSequence++
            val encrypted = encryptFrame(session.key, outboundDirection(session), sequence, plaintext)
            session.output.writeInt(encrypted.size)
            session.output.writeLong(sequence)
            session.output.write(encrypted)
            session.output.flush()
            session.outboundFrames += 1
            session.outboundBytes = nextBytes
        }
    }

    private fun readFrame(session: PeerSession): ByteArray {
        val size = session.input.readInt()
        // 17 is one kind byte plus the 16-byte GCM tag; the upper bound covers a full payload, its
        // kind byte and the tag.
        if (size !in 17..(MAX_FRAME_BYTES + 32)) {
            throw IllegalStateException("SYNC_FRAME_SIZE_INVALID")
        }
        val sequence = session.input.readLong()
        // The sequence is checked before the body is read, so frames that are out of order,
        // repeated or skipped end the session.
        if (sequence != session.inboundSequence) {
            throw IllegalStateException("SYNC_FRAME_SEQUENCE_INVALID")
        }
        if (session.inboundFrames >= MAX_FRAME_COUNT) {
            throw IllegalStateException("SYNC_FRAME_COUNT_LIMIT")
        }
        val encrypted = ByteArray(size)
        session.input.readFully(encrypted)
        // A wrong key, direction or sequence makes the GCM tag check fail, and the exception ends
        // the read loop.
        val plaintext = decryptFrame(
            session.key,
            inboundDirection(session),
            sequence,
            encrypted
        )
        if (plaintext.isEmpty() || plaintext.size > MAX_FRAME_BYTES + 1) {
            throw IllegalStateException("SYNC_FRAME_PAYLOAD_INVALID")
        }
        if (plaintext[0] == KIND_BEGIN) {
            session.inboundFrames = 0
            session.inboundBytes = 0L
        }
        val nextBytes = session.inboundBytes + plaintext.size
        if (nextBytes > MAX_SESSION_BYTES) {
            throw IllegalStateException("SYNC_SESSION_BYTES_LIMIT")
        }
        // The counters advance only after every check has passed.
        session.inboundSequence++
        session.inboundFrames += 1
        session.inboundBytes = nextBytes
        return plaintext
    }

    private fun encryptFrame(
        key: SecretKeySpec,
        direction: String,
        sequence: Long,
        plaintext: ByteArray
    ): ByteArray {
        // Uses a 128-bit tag and puts the direction and sequence into the AAD as well.
        require(plaintext.size <= MAX_FRAME_BYTES + 1) { "FRAME_TOO_LARGE" }
        // Nonce is derived from direction and sequence so it never repeats per key.
        val nonce = hmac(key, "frame|$direction|$sequence".toByteArray(Charsets.UTF_8))
            .copyOf(12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            key,
            GCMParameterSpec(128, nonce)
        )
        cipher.updateAAD("yoren-frame-v1|$direction|$sequence".toByteArray(Charsets.UTF_8))
        return cipher.doFinal(plaintext)
    }

    /**
     * Mirrors encryptFrame exactly; the nonce and AAD are rebuilt from the same direction label
     * and sequence.
     */
    private fun decryptFrame(
        key: SecretKeySpec,
        direction: String,
        sequence: Long,
        encrypted: ByteArray
    ): ByteArray {
        val nonce = hmac(key, "frame|$direction|$sequence".toByteArray(Charsets.UTF_8))
            .copyOf(12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            key,
            GCMParameterSpec(128, nonce)
        )
        cipher.updateAAD("yoren-frame-v1|$direction|$sequence".toByteArray(Charsets.UTF_8))
        return cipher.doFinal(encrypted)
    }

    /**
     * The server's outbound label equals the client's inbound label, so both ends derive the same
     * nonce for each frame.
     */
    private fun outboundDirection(session: PeerSession): String =
        if (session.serverSide) "server-to-client" else "client-to-server"

    private fun inboundDirection(session: PeerSession): String =
        if (session.serverSide) "client-to-server" else "server-to-client"

    /**
     * The server sends its magic, room id, public key and 32-byte nonce, and then reads the
     * client's key, nonce, proof and label. It replies with its own label and proof only after the
     * client proof checks out.
     */
    private fun serverHandshake(socket: Socket, expectedRoom: String, expectedCode: String): HandshakeResult {
        val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
        val output = DataOutputStream(BufferedOutputStream(socket.getOutputStream()))
        val keyPair = ecKeyPair()
        val serverNonce = randomBytes(32)
        output.writeString(MAGIC); output.writeString(expectedRoom)
        output.writeBytes(keyPair.public.encoded); output.writeBytes(serverNonce); output.flush()
        val clientPublic = input.readBytes(4_096)
        val clientNonce = input.readBytes(64)
        val clientProof = input.readBytes(128)
        val clientDeviceLabel = input.readString().take(96)
        // A client that used a different pairing code derives a different key, so its proof fails
        // to match and pairing stops with PAIR_PROOF_INVALID.
        val key = deriveKey(keyPair, clientPublic, expectedCode, expectedRoom, serverNonce, clientNonce)
        val transcript = transcript(expectedRoom, keyPair.public.encoded, clientPublic, serverNonce, clientNonce)
        // MessageDigest.isEqual compares the whole arrays, and the client proof is bound to the
        // transcript by the client prefix.
        if (!MessageDigest.isEqual(clientProof, hmac(key, "client|".toByteArray(Charsets.UTF_8) + transcript))) {
            throw IllegalStateException("PAIR_PROOF_INVALID")
        }
        output.writeString(localDeviceLabel())
        output.writeBytes(hmac(key, "server|".toByteArray(Charsets.UTF_8) + transcript))
        output.flush()
        return HandshakeResult(
            key,
            input,
            output,
            expectedRoom,
            clientDeviceLabel.ifBlank { "Thiết bị khác" }
        )
    }

    /**
     * Mirrors the server order: it reads the magic, room, key and nonce, sends its key, nonce,
     * proof and label, and then reads the server's label and proof.
     */
    private fun clientHandshake(socket: Socket, code: String): HandshakeResult {
        val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
        val output = DataOutputStream(BufferedOutputStream(socket.getOutputStream()))
        if (input.readString() != MAGIC) throw IllegalStateException("PAIR_MAGIC_INVALID")
        val room = input.readString()
        val serverPublic = input.readBytes(4_096)
        val serverNonce = input.readBytes(64)
        val keyPair = ecKeyPair(); val clientNonce = randomBytes(32)
        val key = deriveKey(keyPair, serverPublic, code, room, serverNonce, clientNonce)
        // Both sides pass the server key before the client key, so they build the same transcript
        // bytes.
        val transcript = transcript(room, serverPublic, keyPair.public.encoded, serverNonce, clientNonce)
        output.writeBytes(keyPair.public.encoded); output.writeBytes(clientNonce)
        output.writeBytes(hmac(key, "client|".toByteArray(Charsets.UTF_8) + transcript))
        output.writeString(localDeviceLabel())
        output.flush()
        val remoteDeviceLabel = input.readString().take(96)
        val serverProof = input.readBytes(128)
        // A valid server proof shows that the server derived the same key, and so used the same
        // pairing code and room.
        if (!MessageDigest.isEqual(serverProof, hmac(key, "server|".toByteArray(Charsets.UTF_8) + transcript))) {
            throw IllegalStateException("PAIR_ACK_INVALID")
        }
        return HandshakeResult(
            key,
            input,
            output,
            room,
            remoteDeviceLabel.ifBlank { "Thiết bị tạo phòng" }
        )
    }

    /**
     * Besides building the status, this closes a room whose TTL has run out; for example, a room
     * created 590 seconds ago reports 10,000 ms remaining.
     */
    @Synchronized private fun statusLocked(): JSONObject {
        val remainingMs = if (createdAtElapsed == 0L) {
            0L
        } else {
            (ROOM_TTL_MS - (SystemClock.elapsedRealtime() - createdAtElapsed)).coerceAtLeast(0L)
        }
        if (createdAtElapsed > 0L && remainingMs == 0L && state != "CLOSED") {
            closeRoomLocked()
        }
        val localData = adapter.statusJson()
        val peerNames = JSONArray()
        // Lists up to eight distinct labels of the connected peers, using a fixed fallback when a
        // label is blank.
        peers.values
            .map { peer -> peer.remoteDeviceLabel.ifBlank { "Thiết bị khác" } }
            .distinct()
            .take(MAX_PEERS)
            .forEach { name -> peerNames.put(name) }
        return JSONObject()
            .put("ok", true)
            .put("release", RELEASE)
            .put("contract", CONTRACT)
            .put("state", state)
            .put("is_creator", roomCreator)
            .put("peer_count", peers.size)
            .put("peer_names", peerNames)
            .put("room_ttl_ms_remaining", remainingMs)
            .put("room_active", state != "CLOSED" && remainingMs > 0L)
            .put("service_port", serverSocket?.localPort ?: 0)
            .put("transport_mode", lastTransportMode)
            .put("server_persistence", false)
            .put("server_payload_upload", false)
            .put("payload_adapter_bound", true)
            .put(
                "local_user_id_present",
                localData.optBoolean("local_user_id_present", false)
            )
            .put(
                "local_data_ready",
                localData.optBoolean("ok", false)
            )
            .put("sync_state", syncState)
            .put("sync_id", syncId)
            .put("sync_expected_peers", syncExpectedPeers)
            .put("sync_completed_peers", syncCompletedPeers)
            .put("business_data_written", businessDataWritten)
            .put("last_sync_result", lastSyncResult)
            .put("last_error", lastError)
            .put("conflict_detail", lastConflict)
            .put("sync_attempt", syncAttempt)
            .put("retry_limit", MAX_RETRY_ATTEMPTS)
            .put(
                "retry_available",
                retryAvailable && syncAttempt < MAX_RETRY_ATTEMPTS
            )
            .put("resume_mode", "RESTART_VERIFIED_SESSION")
            .put("partial_commit", false)
    }

    private fun isExpired(): Boolean = synchronized(this) { isExpiredLocked() }
    /**
     * A room with no running clock never expires; otherwise it expires once ten minutes have
     * elapsed.
     */
    private fun isExpiredLocked(): Boolean = createdAtElapsed > 0L &&
        SystemClock.elapsedRealtime() - createdAtElapsed >= ROOM_TTL_MS

    private fun closeRoomLocked() {
        // Closing the sockets makes each read loop fail and call removePeer, which sees CLOSED and
        // leaves state alone.
        peers.values.toList().forEach { runCatching { it.socket.close() } }
        peers.clear()
        pendingResponses.clear()
        pendingFinalAcks.clear()
        pendingIncoming.clear()
        runCatching { serverSocket?.close() }
        serverSocket = null
        stopDiscoveryLocked()
        serviceRegistration?.let { runCatching { nsd.unregisterService(it) } }
        serviceRegistration = null
        discovered.clear()
        // lastError, lastTransportMode and finalizedSyncs are not reset here.
        roomId = ""; roomCode = ""; roomCreator = false; createdAtElapsed = 0L
        state = "CLOSED"; syncState = "IDLE"; syncId = ""
        syncExpectedPeers = 0; syncCompletedPeers = 0
        businessDataWritten = false; lastSyncResult = ""
        lastConflict = ""
        syncAttempt = 0
        retryAvailable = false
    }

    private fun stopDiscoveryLocked() {
        serviceDiscovery?.let { runCatching { nsd.stopServiceDiscovery(it) } }
        serviceDiscovery = null
    }

    /**
     * A fresh P-256 key pair is generated for every handshake.
     */
    private fun ecKeyPair(): KeyPair = KeyPairGenerator.getInstance("EC").apply {
        initialize(ECGenParameterSpec("secp256r1"))
    }.generateKeyPair()

    // Session key: SHA-256 over the ECDH secret, pairing code, room id and both nonces.
    private fun deriveKey(
        local: KeyPair,
        remoteBytes: ByteArray,
        code: String,
        room: String,
        serverNonce: ByteArray,
        clientNonce: ByteArray
    ): SecretKeySpec {
        // The remote key arrives in the X.509 encoding that PublicKey.encoded produces on the
        // other side.
        val remote = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(remoteBytes))
        val raw = KeyAgreement.getInstance("ECDH").run {
            init(local.private); doPhase(remote, true); generateSecret()
        }
        val material = sha256(raw + code.toByteArray(Charsets.UTF_8) + room.toByteArray(Charsets.UTF_8) +
            serverNonce + clientNonce)
        // SHA-256 yields 32 bytes, so the whole digest becomes an AES-256 key.
        return SecretKeySpec(material.copyOf(32), "AES")
    }

    /**
     * Plain concatenation in a fixed order: the room, the server key, the client key and then both
     * nonces.
     */
    private fun transcript(room: String, server: ByteArray, client: ByteArray, serverNonce: ByteArray, clientNonce: ByteArray): ByteArray =
        room.toByteArray(Charsets.UTF_8) + server + client + serverNonce + clientNonce
    /**
     * The session key's raw bytes also serve as the HMAC-SHA256 key for nonces and proofs.
     */
    private fun hmac(key: SecretKeySpec, value: ByteArray): ByteArray = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(key.encoded, "HmacSHA256")); doFinal(value)
    }
    private fun sha256(value: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(value)
    /**
     * Produces two lowercase hex digits per byte, matching the lowercased hash that handleBegin
     * stores.
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it.toInt() and 0xff) }
    private fun randomBytes(size: Int): ByteArray = ByteArray(size).also(random::nextBytes)
    /**
     * Turns an exception into a short code; the message "bad value!" becomes "bad_value_", and a
     * null message falls back to the class name.
     */
    private fun Throwable.safeCode(): String =
        (message ?: javaClass.simpleName)
            .replace(Regex("[^A-Za-z0-9_:-]"), "_")
            .take(100)
            .ifBlank { "SYNC_FAILED" }
    /**
     * Collapses runs of whitespace and caps the label at 96 characters, which is the same cap the
     * handshake applies to remote labels.
     */
    private fun localDeviceLabel(): String =
        (Build.MANUFACTURER + " " + Build.MODEL)
            .trim()
            .replace(Regex("\\s+"), " ")
            .take(96)
            .ifBlank { "Thiết bị YOREN" }
    /**
     * Strings travel as length-prefixed UTF-8; readString accepts at most 256 bytes.
     */
    private fun DataOutputStream.writeString(value: String) = writeBytes(value.toByteArray(Charsets.UTF_8))
    private fun DataInputStream.readString(): String = readBytes(256).toString(Charsets.UTF_8)
    /**
     * Every field is a 4-byte length followed by its bytes; the writer caps lengths at 65,536, and
     * the reader rejects lengths outside 0..max before allocating.
     */
    private fun DataOutputStream.writeBytes(value: ByteArray) { require(value.size <= 65_536); writeInt(value.size); write(value) }
    private fun DataInputStream.readBytes(max: Int): ByteArray = readInt().also { require(it in 0..max) { "HANDSHAKE_FIELD_TOO_LARGE" } }.let { ByteArray(it).also(this::readFully) }

    /**
     * Loopback is refused, link-local and site-local addresses pass, and the IPv4 ranges 10/8,
     * 172.16/12 and 192.168/16 are also checked directly. Other IPv6 addresses return false.
     */
    private fun isPrivateLanAddress(address: InetAddress): Boolean {
        if (address.isLoopbackAddress) return false
        if (address.isLinkLocalAddress || address.isSiteLocalAddress) return true
        if (address is Inet4Address) {
            val bytes = address.address.map { it.toInt() and 0xff }
            if (bytes.size != 4) return false
            return bytes[0] == 10 ||
                (bytes[0] == 172 && bytes[1] in 16..31) ||
                (bytes[0] == 192 && bytes[1] == 168)
        }
        return false
    }
}
