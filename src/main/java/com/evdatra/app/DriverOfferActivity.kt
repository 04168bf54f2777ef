/*
 * Shows an incoming job offer full screen and lets the driver accept, reject, call the customer,
 * open the route in Google Maps or dismiss it. onCreate and onNewIntent first claim the surface
 * through the incoming-event coordinator; applyIntent then reads the offer from intent extras
 * under several alternative keys, fills the Compose state holders, starts or recovers the ringtone
 * and starts the expiry countdown. Accept and reject pass through canStartAction and then call
 * DriverOfferActionClient in lifecycleScope. A successful action, a server-reported
 * unavailability, expiry or a terminal broadcast each stop the sound, cancel the notification and
 * record the outcome in the inbox. The acted flag and busy state are shared by all these paths to
 * keep a second action from starting.
 */
package com.evdatra.app

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.evdatra.app.ui.theme.EvdatraTheme
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Native driver job offer screen.
 */
class DriverOfferActivity : ComponentActivity() {

    /**
     * Extra keys that applyIntent reads as the first choice for each field. Each is paired there
     * with looser fallback keys, so a sender may use either form.
     */
    companion object {
        /**
         * Used when the intent carries no notification id, and always cancelled as well by
         * cancelNotification.
         */
        const val NOTIFICATION_ID = 4001
        /**
         * The only action the receiver from registerTerminalReceiver listens for, and that
         * receiver is registered as not exported.
         */
        const val ACTION_AUTHORITY_TERMINAL = "com.evdatra.app.ACTION_JOB_AUTHORITY_TERMINAL"

        const val EXTRA_ACTION = "action"
        const val EXTRA_ACTION_ENDPOINT = "extra_action_endpoint"
        const val EXTRA_JOB_ID = "extra_job_id"
        const val EXTRA_OFFER_ID = "extra_offer_id"
        const val EXTRA_CUSTOMER_ID = "extra_customer_id"
        const val EXTRA_PICKUP_ADDRESS = "extra_pickup_address"
        const val EXTRA_DROPOFF_ADDRESS = "extra_dropoff_address"
        const val EXTRA_PICKUP_LAT = "extra_pickup_lat"
        const val EXTRA_PICKUP_LNG = "extra_pickup_lng"
        const val EXTRA_DROPOFF_LAT = "extra_dropoff_lat"
        const val EXTRA_DROPOFF_LNG = "extra_dropoff_lng"
        const val EXTRA_WAYPOINTS_JSON = "extra_waypoints_json"
        const val EXTRA_DRIVER_LAT = "extra_driver_lat"
        const val EXTRA_DRIVER_LNG = "extra_driver_lng"
        const val EXTRA_DRIVER_DISTANCE_KM = "extra_driver_distance_km"
        const val EXTRA_PICKUP_ETA_MIN = "extra_pickup_eta_min"
        const val EXTRA_CUSTOMER_NAME = "extra_customer_name"
        const val EXTRA_CUSTOMER_PHONE = "extra_customer_phone"
        const val EXTRA_PRICE = "extra_price"
        const val EXTRA_DRIVER_EARNINGS = "extra_driver_earnings"
        const val EXTRA_PAYMENT_METHOD = "extra_payment_method"
        const val EXTRA_TRIP_KIND = "extra_trip_kind"
        const val EXTRA_SERVICE_TYPE = "extra_service_type"
        const val EXTRA_TRIP_NOTE = "extra_trip_note"
        const val EXTRA_DISTANCE_KM = "extra_distance_km"
        const val EXTRA_DURATION_MIN = "extra_duration_min"
        const val EXTRA_EXPIRES_AT = "extra_expires_at"
        const val EXTRA_URL = "extra_url"
        const val EXTRA_DASHBOARD_URL = "extra_dashboard_url"
        const val EXTRA_TITLE = "extra_title"
        const val EXTRA_BODY = "extra_body"
        const val EXTRA_NOTIFICATION_ID = "notification_id"
        const val EXTRA_ALLOW_SOUND = "allow_sound"
        const val EXTRA_SERVICE_MANAGES_SOUND = "service_manages_sound"
    }

    /**
     * Created in onCreate before any accept or reject can run.
     */
    private lateinit var actionClient: DriverOfferActionClient

    /**
     * Zero means the id is unknown. markInbox and the ring key fall back to other identifiers in
     * that case.
     */
    private var jobId: Long = 0L
    private var offerId: Long = 0L
    /**
     * Epoch milliseconds, already normalised. Zero or less means there is no deadline, and the
     * countdown then shows nothing.
     */
    private var expiresAtMs: Long = 0L
    /**
     * Handle to the countdown loop. It is cancelled on reset, in stopIncomingSignals and in
     * onDestroy.
     */
    private var expiryJob: Job? = null

    private var dashboardUrl: String = "/driver/dashboard.php"
    /**
     * When blank, markInbox marks by job entity instead, and the terminal receiver skips hash
     * matching.
     */
    private var inboxEventId: String = ""
    private var terminalReceiver: BroadcastReceiver? = null
    private var notificationId: Int = NOTIFICATION_ID
    /**
     * Derived in applyIntent from the job, offer or notification id. It identifies the ringtone
     * this screen may stop.
     */
    private var ringEventKey: String = ""
    /**
     * Set only when a claim is admitted. onDestroy releases it when the activity is finishing.
     */
    private var coordinatorEventKey: String = ""
    private var allowSound: Boolean = false
    private var serviceManagesSound: Boolean = false
    /**
     * Becomes true once an outcome is final. It ends the countdown loop, blocks canStartAction and
     * finishSafely, and suppresses the delayed ringtone recovery.
     */
    private var acted = false

    /**
     * These holders are read inside setContent, so each write recomposes the screen.
     */
    private val dataState = mutableStateOf(DriverOfferViewData())
    private val remainState = mutableStateOf("")
    private val busyState = mutableStateOf(false)
    private val availableState = mutableStateOf(true)
    private val availabilityLabelState = mutableStateOf("MỚI")
    private val statusTitleState = mutableStateOf("")
    /**
     * Holds one of the tone names "info", "warning" or "danger", which are passed to the status
     * banner.
     */
    private val statusToneState = mutableStateOf("info")
    private val statusState = mutableStateOf("")

    /**
     * A blank key means no ringtone has been keyed yet. Failures in the ringtone manager are
     * swallowed.
     */
    private fun stopOwnedSound() {
        if (ringEventKey.isNotBlank()) {
            runCatching { com.evdatra.app.DriverOfferRingtoneManager.stop(applicationContext, ringEventKey) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The design-system window setup and the lock-screen flags are applied before any content
        // is set.
        Lk24hNativeDesignSystemB44.applyWindow(this)
        actionClient = DriverOfferActionClient(applicationContext)
        configureIncomingWindow()
        // The claim is made before applyIntent, so an offer refused here is never recorded
        // as OPENED or displayed.
        if (!claimIncomingSurface(intent)) {
            finish()
            return
        }
        // reset = true clears any status or ringtone left from a previous offer before the new one
        // is loaded.
        applyIntent(intent, reset = true)

        setContent {
            EvdatraTheme {
                Surface {
                    DriverOfferProfessionalScreen(
                        data = dataState.value,
                        remain = remainState.value,
                        busy = busyState.value,
                        available = availableState.value,
                        availabilityLabel = availabilityLabelState.value,
                        statusTitle = statusTitleState.value,
                        statusTone = statusToneState.value,
                        status = statusState.value,
                        onAccept = { acceptOffer() },
                        onReject = { rejectOffer() },
                        onCall = { callCustomer() },
                        onMap = { openLargeMap() },
                        onDismiss = { finishSafely() }
                    )
                }
            }
        }
        // Runs after applyIntent, so an accept or reject requested from a notification action
        // already has jobId, offerId and the deadline loaded.
        handleRequestedAction(intent)
        // Registered last; repeated calls return early once a receiver exists.
        registerTerminalReceiver()
    }

    /**
     * A refused claim leaves the current offer on screen unchanged and ignores the new intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (!claimIncomingSurface(intent)) return
        // setIntent is needed so that onResume re-claims with this intent rather than the previous
        // one.
        setIntent(intent)
        applyIntent(intent, reset = true)
        handleRequestedAction(intent)
    }

    override fun onResume() {
        super.onResume()
        // The claim is repeated on every resume. If the coordinator now refuses the current
        // intent's key, the screen closes.
        if (!isFinishing && !claimIncomingSurface(intent)) finish()
    }

    /**
     * Sound is stopped and the surface released only when the activity is finishing. A recreation,
     * for example after a configuration change, keeps both.
     */
    override fun onDestroy() {
        expiryJob?.cancel()
        // runCatching covers the case where registration failed and the receiver was never
        // attached.
        runCatching { terminalReceiver?.let { unregisterReceiver(it) } }
        terminalReceiver = null
        if (isFinishing) stopOwnedSound()
        if (isFinishing && coordinatorEventKey.isNotBlank()) {
            IncomingEventCoordinatorR677.releaseSurface(
                applicationContext,
                IncomingEventKindR677.DRIVER_OFFER,
                coordinatorEventKey,
                "driver_activity_finished"
            )
        }
        super.onDestroy()
    }

    /**
     * Returns whether the coordinator admits this intent. coordinatorEventKey changes only on
     * admission, so a refused intent never replaces the key already held.
     */
    private fun claimIncomingSurface(source: Intent): Boolean {
        val key = IncomingEventCoordinatorR677.keyFromIntent(
            IncomingEventKindR677.DRIVER_OFFER,
            source
        )
        // Only the main expiry key is read here, as a raw value. applyIntent also accepts fallback
        // keys and second-based values.
        val expires = source.getLongExtra(EXTRA_EXPIRES_AT, 0L)
        val admission = IncomingEventCoordinatorR677.claimSurface(
            applicationContext,
            IncomingEventKindR677.DRIVER_OFFER,
            key,
            expires
        )
        if (admission.allowed) coordinatorEventKey = key
        return admission.allowed
    }

    /**
     * Keeps the screen on and shows the offer over the lock screen. API 27 and later use the
     * activity methods, older versions the window flags. FLAG_DISMISS_KEYGUARD is cleared so the
     * keyguard itself stays in place.
     */
    private fun configureIncomingWindow() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        @Suppress("DEPRECATION")
        window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
    }

    private fun applyIntent(source: Intent, reset: Boolean) {
        val incomingServiceManagesSound = source.getBooleanExtra(EXTRA_SERVICE_MANAGES_SOUND, false)
        if (reset) {
            acted = false
            busyState.value = false
            availableState.value = true
            availabilityLabelState.value = "MỚI"
            statusTitleState.value = ""
            statusToneState.value = "info"
            statusState.value = ""
            expiryJob?.cancel()
            // When the service owns the sound, the ringtone keeps playing across a reset.
            if (!incomingServiceManagesSound) {
                stopOwnedSound()
            }
        }

        // getLongCompat yields 0 when no key holds a usable number.
        jobId = source.getLongCompat(EXTRA_JOB_ID, "job_id")
        offerId = source.getLongCompat(EXTRA_OFFER_ID, "offer_id")

        val customerId = source.getLongCompat(EXTRA_CUSTOMER_ID, "customer_user_id", "rider_user_id", "rider_id")

        val pickup = IncomingRoutePoint(
            seq = 1,
            address = source.getStringCompat(EXTRA_PICKUP_ADDRESS, "pickup_address") ?: "",
            lat = source.getDoubleCompat(EXTRA_PICKUP_LAT, "pickup_lat"),
            lng = source.getDoubleCompat(EXTRA_PICKUP_LNG, "pickup_lng")
        )
        val dropoff = IncomingRoutePoint(
            seq = 2,
            address = source.getStringCompat(EXTRA_DROPOFF_ADDRESS, "dropoff_address") ?: "",
            lat = source.getDoubleCompat(EXTRA_DROPOFF_LAT, "dropoff_lat"),
            lng = source.getDoubleCompat(EXTRA_DROPOFF_LNG, "dropoff_lng")
        )
        // Parsed waypoints win. When none parse, pickup and dropoff are used instead, and a point
        // with neither an address nor coordinates is dropped.
        val routePoints = IncomingDetailParser
            .routePoints(source.getStringCompat(EXTRA_WAYPOINTS_JSON, "waypoints_json"))
            .ifEmpty { listOf(pickup, dropoff).filter { it.address.isNotBlank() || it.geoOrNull() != null } }
        val driverLat = source.getDoubleCompat(EXTRA_DRIVER_LAT, "driver_lat")
        val driverLng = source.getDoubleCompat(EXTRA_DRIVER_LNG, "driver_lng")
        // getDoubleCompat returns 0.0 for missing keys, so a missing pair arrives as (0, 0). That
        // pair is rejected along with out-of-range values, leaving driverPoint null.
        val driverPoint = if (
            driverLat in -90.0..90.0 &&
            driverLng in -180.0..180.0 &&
            !(driverLat == 0.0 && driverLng == 0.0)
        ) IncomingGeoPoint(driverLat, driverLng) else null
        // Explicit pickup coordinates are preferred; otherwise the first route point's coordinates
        // are used.
        val pickupPoint = pickup.geoOrNull() ?: routePoints.firstOrNull()?.geoOrNull()

        val routeMetrics = NativeDriverOrderDetailCompletionB42.routeMetrics(
            payloadDistanceKm = source.getStringCompat(
                EXTRA_DRIVER_DISTANCE_KM,
                "driver_distance_km",
                "distance_to_pickup_km"
            ),
            payloadEtaMin = source.getStringCompat(
                EXTRA_PICKUP_ETA_MIN,
                "pickup_eta_min",
                "driver_eta_min",
                "eta_to_pickup_min"
            ),
            driverLat = driverPoint?.lat,
            driverLng = driverPoint?.lng,
            pickupLat = pickupPoint?.lat,
            pickupLng = pickupPoint?.lng
        )

        // customerName falls back to a default label when it is missing or blank. The addresses
        // fall back to the first and last route point when the explicit extras are blank.
        dataState.value = DriverOfferViewData(
            title = source.getStringCompat(EXTRA_TITLE, "title") ?: "Có cuốc xe mới",
            body = source.getStringCompat(EXTRA_BODY, "body", "message") ?: "",
            customerName = source.getStringCompat(EXTRA_CUSTOMER_NAME, "customer_name", "rider_name")?.ifBlank { "Khách hàng" } ?: "Khách hàng",
            customerId = customerId,
            customerPhone = source.getStringCompat(EXTRA_CUSTOMER_PHONE, "customer_phone", "contact_phone") ?: "",
            price = source.getLongCompat(EXTRA_PRICE, "price", "price_est"),
            driverEarnings = source.getLongCompat(EXTRA_DRIVER_EARNINGS, "driver_earnings", "driver_net_vnd"),
            paymentMethod = source.getStringCompat(EXTRA_PAYMENT_METHOD, "payment_method", "pay_method") ?: "",
            tripKind = source.getStringCompat(EXTRA_TRIP_KIND, "trip_kind", "kind") ?: "",
            serviceType = source.getStringCompat(EXTRA_SERVICE_TYPE, "service_type") ?: "",
            tripNote = source.getStringCompat(EXTRA_TRIP_NOTE, "trip_note", "notes") ?: "",
            distanceKm = source.getStringCompat(EXTRA_DISTANCE_KM, "distance_km") ?: "",
            durationMin = source.getStringCompat(EXTRA_DURATION_MIN, "duration_min") ?: "",
            driverDistanceKm = routeMetrics.distanceLabel(),
            pickupEtaMin = routeMetrics.etaLabel(),
            pickupAddress = pickup.address.ifBlank { routePoints.firstOrNull()?.address ?: "" },
            dropoffAddress = dropoff.address.ifBlank { routePoints.lastOrNull()?.address ?: "" },
            stops = routePoints,
            driverPoint = driverPoint
        )

        // A number stored under any of the four keys is tried first. A string under the plain keys
        // is only a second chance, and both are normalised to milliseconds.
        expiresAtMs = normalizeEpochMs(
            source.getLongCompat(EXTRA_EXPIRES_AT, "expires_at", "expiresAt", "expires"),
            source.getStringCompat("expires_at", "expiresAt", "expires")
        )
        // The first non-blank value among five keys is trimmed. A blank result falls back to the
        // default dashboard path.
        dashboardUrl = (source.getStringCompat(EXTRA_DASHBOARD_URL, EXTRA_URL, "dashboard_url", "url", "open_url") ?: "")
            .trim()
            .ifBlank { "/driver/dashboard.php" }
        notificationId = source.getIntExtra(EXTRA_NOTIFICATION_ID, NOTIFICATION_ID)
        inboxEventId = source.getStringExtra("lk24h_inbox_event_id").orEmpty()
        // An OPENED receipt is recorded on every applyIntent, including offers replaced through
        // onNewIntent.
        NotificationReceiptStoreB41.record(
            context = this, eventId = inboxEventId, state = "OPENED",
            routeType = "driver_offer", entityKey = "driver_offer|$jobId"
        )
        IncomingDiagnosticsStoreR678.recordSurfaceDisplayed(this, inboxEventId, "driver_offer")
        serviceManagesSound = incomingServiceManagesSound
        // Precedence is job, then offer, then notification. For example, jobId 0 with offerId 55
        // gives "offer:55".
        ringEventKey = when {
            jobId > 0L -> "job:$jobId"
            offerId > 0L -> "offer:$offerId"
            else -> "notification:$notificationId"
        }
        allowSound = source.getBooleanExtra(EXTRA_ALLOW_SOUND, false)
        // The activity starts the ringtone itself only when sound is allowed and the service is
        // not managing it.
        if (allowSound && !serviceManagesSound) {
            runCatching { com.evdatra.app.DriverOfferRingtoneManager.start(applicationContext, ringEventKey) }
        } else if (allowSound && serviceManagesSound) {
            // Recovery path. After 650 ms the ringtone is started again only if the offer is still
            // undecided, available, unexpired and not already playing under this key. ACCEPTED or
            // ALREADY_PLAYING is logged as PENDING and any other result as BLOCKED.
            lifecycleScope.launch {
                delay(650L)
                if (!acted && !isFinishing && availableState.value &&
                    (expiresAtMs <= 0L || System.currentTimeMillis() < expiresAtMs) &&
                    !com.evdatra.app.YorenSoundEngineR613A2.isPlaying(
                        com.evdatra.app.YorenSoundKindR613A2.JOB, ringEventKey
                    )
                ) {
                    val result = com.evdatra.app.DriverOfferRingtoneManager
                        .startWithResult(applicationContext, ringEventKey, inboxEventId)
                    val actualState = if (result == com.evdatra.app.YorenSoundEngineR613A2.Result.ACCEPTED ||
                        result == com.evdatra.app.YorenSoundEngineR613A2.Result.ALREADY_PLAYING) {
                        "PENDING"
                    } else "BLOCKED"
                    IncomingDiagnosticsStoreR678.recordSound(
                        applicationContext, inboxEventId, "driver_offer", actualState,
                        "activity_recovery_${result.name.lowercase()}"
                    )
                }
            }
        }
        // The countdown is restarted so it tracks the deadline just loaded.
        startExpiryCountdown()
    }

    private fun registerTerminalReceiver() {
        if (terminalReceiver != null) return
        terminalReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // The hash is lowercased and the state uppercased, so both comparisons ignore the
                // sender's casing.
                val eventHash = intent?.getStringExtra("terminal_event_hash")
                    .orEmpty().lowercase()
                val terminalState = intent?.getStringExtra("terminal_state")
                    .orEmpty().uppercase()
                if (eventHash.isBlank() || terminalState !in ImmediateTerminalSignalContractR615A3.STATES) return
                // A broadcast for a different entity hash is ignored. When no local hash is
                // available, the broadcast is applied without matching.
                val localHash = if (inboxEventId.isNotBlank()) OfflineActionQueueStore.coordinationEntityHash(applicationContext, inboxEventId).orEmpty() else ""
                if (localHash.isNotBlank() && localHash != eventHash) return
                acted = true
                busyState.value = false
                availableState.value = false
                // ACCEPTED shows the accepted label; every other state accepted by the contract
                // shows the rejected label.
                availabilityLabelState.value = if (terminalState == "ACCEPTED") "ĐÃ NHẬN" else "ĐÃ TỪ CHỐI"
                statusTitleState.value = "Đã xử lý trên thiết bị khác"
                statusToneState.value = "info"
                statusState.value = if (terminalState == "ACCEPTED") {
                    "Cuốc đã được nhận trên thiết bị khác."
                } else "Cuốc đã được từ chối trên thiết bị khác."
                stopIncomingSignals()
                cancelNotification()
                markInbox(terminalState)
                // The 180 ms pause leaves the status text visible before the screen closes.
                lifecycleScope.launch {
                    delay(180L)
                    if (!isFinishing) finish()
                }
            }
        }
        runCatching {
            ContextCompat.registerReceiver(
                this,
                terminalReceiver,
                IntentFilter(ACTION_AUTHORITY_TERMINAL),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }
    }

    /**
     * Matching ignores case. "dismiss" is treated as a reject, not as finishSafely, and any other
     * value does nothing.
     */
    private fun handleRequestedAction(source: Intent) {
        when (source.getStringCompat(EXTRA_ACTION, "notification_action")?.lowercase(Locale.ROOT)) {
            "accept" -> acceptOffer()
            "reject", "dismiss" -> rejectOffer()
        }
    }

    /**
     * The loop ticks every 500 ms while a deadline exists and every second while there is none.
     * When acted becomes true or the activity is finishing, the loop exits and the code after it
     * closes the screen.
     */
    private fun startExpiryCountdown() {
        expiryJob?.cancel()
        expiryJob = lifecycleScope.launch {
            while (!acted && !isFinishing) {
                if (expiresAtMs <= 0L) {
                    remainState.value = ""
                    delay(1_000L)
                    continue
                }
                val millisLeft = expiresAtMs - System.currentTimeMillis()
                if (millisLeft <= 0L) {
                    remainState.value = "HẾT HẠN"
                    busyState.value = false
                    // presentUnavailable calls stopIncomingSignals, which cancels expiryJob.
                    // Clearing the field first keeps this coroutine from cancelling itself, so the
                    // 2-second pause and the finish still run.
                    val running = expiryJob
                    expiryJob = null
                    presentUnavailable("offer_expired", "Thời hạn nhận cuốc đã kết thúc.", recordReceipt = true)
                    expiryJob = running
                    delay(2_000L)
                    break
                }

                // Remaining seconds are rounded up. 1500 ms left gives (1500 + 999) / 1000 = 2,
                // and 1 ms left still shows 1.
                remainState.value = "Còn ${(millisLeft + 999L) / 1000L}s"
                delay(500L)
            }

            // Not reached if the job was cancelled, because the cancelled delay throws before this
            // point.
            if (!isFinishing) {
                finish()
            }
        }
    }

    /**
     * busy disables both decision buttons until the server answers. When the failure is not
     * terminal, busy clears while acted and availability stay unchanged, so the driver can press
     * again.
     */
    private fun acceptOffer() {
        if (!canStartAction()) return

        busyState.value = true
        statusState.value = "Đang xác nhận nhận cuốc…"
        lifecycleScope.launch {
            val result = actionClient.accept(jobId, offerId, inboxEventId)
            busyState.value = false
            statusState.value = result.message

            if (result.ok) {
                acted = true
                availableState.value = false
                // Ids returned by the server replace the local ones only when positive. The trip
                // controller and the dashboard URL then use them.
                if (result.offerId > 0L) offerId = result.offerId
                if (result.jobId > 0L) jobId = result.jobId
                stopIncomingSignals()
                cancelNotification()
                markInbox("ACCEPTED")
                if (jobId > 0L) {
                    ActiveSessionForegroundControllerB43.beginTrip(
                        this@DriverOfferActivity, jobId, "Cuốc #$jobId đang hoạt động"
                    )
                }

                val target = buildDashboardUrl(jobId)
                // A failure to open the dashboard is swallowed and the activity still finishes.
                runCatching {
                    startActivity(NotificationOpenHelper.buildOpenIntent(this@DriverOfferActivity, target))
                }
                finish()
            } else if (setOf("invalid_offer", "offer_not_active", "offer_expired", "job_taken", "job_not_available", "offer_not_available", "already_taken", "assigned_to_other_driver").contains(result.code)) {
                presentUnavailable(result.code, result.message, recordReceipt = true)
            } else {
                statusTitleState.value = "Chưa thể nhận cuốc"
                statusToneState.value = "warning"
            }
        }
    }

    /**
     * Mirrors acceptOffer. On success it waits 250 ms so the server message is seen, then closes.
     * A non-terminal failure shows the same warning title as a failed accept.
     */
    private fun rejectOffer() {
        if (!canStartAction()) return

        busyState.value = true
        statusState.value = "Đang từ chối cuốc…"
        lifecycleScope.launch {
            val result = actionClient.reject(jobId, offerId, inboxEventId)
            busyState.value = false
            statusState.value = result.message

            if (result.ok) {
                acted = true
                availableState.value = false
                stopIncomingSignals()
                cancelNotification()
                markInbox("REJECTED")
                delay(250L)
                finish()
            } else if (setOf("invalid_offer", "offer_not_active", "offer_expired", "job_taken", "job_not_available", "offer_not_available", "already_taken", "assigned_to_other_driver").contains(result.code)) {
                presentUnavailable(result.code, result.message, recordReceipt = true)
            } else {
                statusTitleState.value = "Chưa thể nhận cuốc"
                statusToneState.value = "warning"
            }
        }
    }

    /**
     * The code is mapped through offerAvailability. When the mapping still reports the offer as
     * available, only the texts change; otherwise the signals stop, the notification goes and a
     * non-blank receipt state is recorded.
     */
    private fun presentUnavailable(code: String, fallbackMessage: String, recordReceipt: Boolean) {
        val presentation = NativeDriverOrderDetailCompletionB42.offerAvailability(
            code,
            fallbackMessage
        )
        availableState.value = presentation.available
        availabilityLabelState.value = presentation.title.uppercase(Locale.ROOT)
        statusTitleState.value = presentation.title
        statusToneState.value = if (presentation.state == "TAKEN") "warning" else "danger"
        statusState.value = presentation.message
        if (!presentation.available) {
            stopIncomingSignals()
            cancelNotification()
            if (recordReceipt && presentation.receiptState.isNotBlank()) {
                markInbox(presentation.receiptState)
            }
        }
    }

    /**
     * The deadline is checked at press time because the countdown only ticks every 500 ms. A press
     * inside that gap still counts as expired and is refused.
     */
    private fun canStartAction(): Boolean {
        if (acted || busyState.value || !availableState.value) return false
        if (expiresAtMs > 0L && expiresAtMs <= System.currentTimeMillis()) {
            remainState.value = "HẾT HẠN"
            presentUnavailable("offer_expired", "Thời hạn nhận cuốc đã kết thúc.", recordReceipt = true)
            return false
        }
        return true
    }

    /**
     * Keeps only digits and '+', so "+12 (34) 5-6" becomes "+123456". ACTION_DIAL opens the dialer
     * without placing the call, and a missing dialer shows a status message.
     */
    private fun callCustomer() {
        val phone = dataState.value.customerPhone.filter { it.isDigit() || it == '+' }
        if (phone.isBlank()) {
            statusState.value = "Cuốc này chưa có số điện thoại khách hàng."
            return
        }
        val result = runCatching {
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
        }
        if (result.isFailure) {
            statusState.value = "Không mở được ứng dụng gọi điện."
        }
    }

    /**
     * At least one stop is required. The last stop becomes the destination, using its coordinates
     * when valid and its address otherwise.
     */
    private fun openLargeMap() {
        val current = dataState.value
        val stops = current.stops
        val origin = stops.firstOrNull()
        val destination = stops.lastOrNull()
        if (origin == null || destination == null) {
            statusState.value = "Chưa có đủ dữ liệu tuyến đường."
            return
        }

        val destine = destination.geoOrNull()?.let { "${it.lat},${it.lng}" } ?: destination.address
        if (destine.isBlank()) {
            statusState.value = "Chưa có đủ dữ liệu tuyến đường."
            return
        }

        // Every stop except the last becomes a waypoint; routes with too many or
        // incomplete stops are refused rather than opened partially.
        val waypoints = stops.dropLast(1).map { point ->
            point.geoOrNull()?.let { "${it.lat},${it.lng}" } ?: point.address
        }
        // With stops A, B and C, the destination is C and the waypoints are "A|B". More than nine
        // waypoints are refused.
        if (waypoints.size > 9) {
            statusState.value = "Tuyến có quá nhiều điểm dừng cho một liên kết Google Maps. Hãy xem tuyến đầy đủ trong App."
            return
        }
        if (waypoints.any { it.isBlank() }) {
            statusState.value = "Thiếu địa chỉ một điểm dừng. Không mở tuyến thiếu điểm."
            return
        }

        val url = buildString {
            append("https://www.google.com/maps/dir/?api=1")
            append("&destination=").append(Uri.encode(destine))
            if (waypoints.isNotEmpty()) {
                append("&waypoints=").append(Uri.encode(waypoints.joinToString("|")))
            }
            append("&travelmode=driving&dir_action=navigate")
        }

        val result = runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
        if (result.isFailure) {
            statusState.value = "Không mở được bản đồ."
        }
    }

    /**
     * Tries the stored URL, then the default path, both through normalizeInApp, then builds the
     * URL from AppConfig.BASE_URL. job_id is appended only for a positive id when none is present:
     * "base?tab=a" with 42 becomes "base?tab=a&job_id=42".
     */
    private fun buildDashboardUrl(acceptedJobId: Long): String {
        val baseUrl = NotificationOpenHelper.normalizeInApp(dashboardUrl)
            ?: NotificationOpenHelper.normalizeInApp("/driver/dashboard.php")
            ?: "${AppConfig.BASE_URL.trimEnd('/')}/driver/dashboard.php"

        if (acceptedJobId <= 0L || baseUrl.contains("job_id=")) return baseUrl
        val separator = if (baseUrl.contains("?")) "&" else "?"
        return "$baseUrl${separator}job_id=$acceptedJobId"
    }

    /**
     * Marks by inbox event when its id is known, otherwise by the "job" entity with jobId as text.
     * In both cases a receipt is recorded under the same entity key.
     */
    private fun markInbox(state: String) {
        if (inboxEventId.isNotBlank()) {
            NotificationInboxStore.markEvent(this, inboxEventId, state)
        } else {
            NotificationInboxStore.markByEntity(this, "job", jobId.toString(), state)
        }
        NotificationReceiptStoreB41.record(
            context = this, eventId = inboxEventId, state = state,
            routeType = "driver_offer", entityKey = "driver_offer|$jobId"
        )
    }

    /**
     * The received id and the default id are both cancelled, so the offer is removed whichever id
     * it was posted under. Errors are swallowed.
     */
    private fun cancelNotification() {
        runCatching {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.cancel(notificationId)
            if (notificationId != NOTIFICATION_ID) {
                manager.cancel(NOTIFICATION_ID)
            }
        }
    }

    private fun stopIncomingSignals() {
        expiryJob?.cancel()
        stopOwnedSound()
    }

    /**
     * Ignored once acted or while busy. acted is set first, so the countdown loop and any later
     * button press stop.
     */
    private fun finishSafely() {
        if (acted || busyState.value) return
        acted = true
        stopIncomingSignals()
        cancelNotification()
        markInbox("DISMISSED")
        finish()
    }

    /**
     * Formats with Vietnamese grouping and appends "đ"; 25000 becomes "25.000đ".
     */
    private fun formatPrice(value: Long): String {
        return NumberFormat.getInstance(Locale("vi", "VN")).format(value) + "đ"
    }

    /**
     * Per key, the first non-blank String or CharSequence is returned, or any Number as text, zero
     * included. getStringExtra is then tried for the same key. Returns null when no key yields
     * text.
     */
    private fun Intent.getStringCompat(vararg keys: String): String? {
        for (key in keys) {
            val value = extras?.get(key)
            when (value) {
                is String -> if (value.isNotBlank()) return value
                is CharSequence -> if (value.toString().isNotBlank()) return value.toString()
                is Number -> return value.toString()
            }
            getStringExtra(key)?.takeIf { it.isNotBlank() }?.let { return it }
        }
        return null
    }

    /**
     * The first present key whose value converts wins, and Double and Float values are truncated.
     * Strings lose their commas, so "12,500" gives 12500 and "3.9" gives 3. An unconvertible value
     * moves on to the next key.
     */
    private fun Intent.getLongCompat(vararg keys: String): Long {
        for (key in keys) {
            if (extras?.containsKey(key) == true) {
                when (val value = extras?.get(key)) {
                    is Long -> return value
                    is Int -> return value.toLong()
                    is Double -> return value.toLong()
                    is Float -> return value.toLong()
                    is String -> value.replace(",", "").trim().toDoubleOrNull()?.let { return it.toLong() }
                }
            }
        }
        return 0L
    }

    /**
     * Same lookup as getLongCompat, but strings are not stripped of commas, so "1,5" does not
     * parse.
     */
    private fun Intent.getDoubleCompat(vararg keys: String): Double {
        for (key in keys) {
            if (extras?.containsKey(key) == true) {
                when (val value = extras?.get(key)) {
                    is Double -> return value
                    is Float -> return value.toDouble()
                    is Long -> return value.toDouble()
                    is Int -> return value.toDouble()
                    is String -> value.trim().toDoubleOrNull()?.let { return it }
                }
            }
        }
        return 0.0
    }

    /**
     * A value up to 9,999,999,999 is taken as seconds: 5,000,000,000 becomes 5,000,000,000,000 ms.
     * A larger value is taken as milliseconds. Zero, a negative number or unparseable text gives
     * 0, meaning no deadline.
     */
    private fun normalizeEpochMs(valueLong: Long, valueString: String?): Long {
        val raw = if (valueLong > 0L) valueLong else valueString?.trim()?.toLongOrNull() ?: 0L
        if (raw <= 0L) return 0L
        return if (raw <= 9_999_999_999L) raw * 1000L else raw
    }
}

/**
 * Holds no state of its own: everything it shows comes from the activity's state holders, and each
 * button calls back into the activity.
 */
@Composable
private fun DriverOfferProfessionalScreen(
    data: DriverOfferViewData,
    remain: String,
    busy: Boolean,
    available: Boolean,
    availabilityLabel: String,
    statusTitle: String,
    statusTone: String,
    status: String,
    onAccept: () -> Unit,
    onReject: () -> Unit,
    onCall: () -> Unit,
    onMap: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Back press dismisses the offer only while no request is in flight.
    val onUserDismiss = remember(busy, onDismiss) { { if (!busy) onDismiss() } }
    // Back press is routed to onUserDismiss, so it does nothing while a request is in flight.
    BackHandler(onBack = onUserDismiss)
    // The pill shows the countdown while the offer is available and counting. Otherwise it shows
    // the availability label, which starts as a non-blank default.
    IncomingProfessionalScaffold(
        subtitle = "Cuốc xe mới • quyết định nhanh",
        iconType = "offer",
        title = data.title,
        rightPill = when {
            available && remain.isNotBlank() -> remain
            availabilityLabel.isNotBlank() -> availabilityLabel
            available -> "MỚI"
            else -> "KHÔNG KHẢ DỤNG"
        },
    ) {
        // The customer ID is appended only when it is positive.
        val customerText = if (data.customerId > 0L) "${data.customerName} (ID ${data.customerId})" else data.customerName
        IncomingDetailRow("Khách hàng", customerText, strong = true)
        IncomingDetailRow("Điểm đón", data.pickupAddress, strong = true)
        IncomingDetailRow("Điểm đến", data.dropoffAddress, strong = true)
        // Driver earnings are preferred over the price, and only one of the two is shown. When no
        // facts are present, the banner falls back to a default prompt.
        val quickFacts = buildList {
            if (data.driverDistanceKm.isNotBlank()) add("Cách điểm đón ${data.driverDistanceKm}")
            if (data.pickupEtaMin.isNotBlank()) add("ETA ${data.pickupEtaMin}")
            when {
                data.driverEarnings > 0L -> add("Thu nhập ${formatMoneyUi(data.driverEarnings)}")
                data.price > 0L -> add("Cước ${formatMoneyUi(data.price)}")
            }
        }.joinToString(" • ")
        IncomingStatusBanner(
            title = when {
                available -> "Quyết định cuốc"
                availabilityLabel.isNotBlank() -> availabilityLabel
                else -> "Cuốc không khả dụng"
            },
            message = quickFacts.ifBlank { "Kiểm tra điểm đón, điểm đến và xác nhận trong thời gian còn lại." },
            tone = when { available -> "info"; else -> "warning" },
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // Both decision buttons require the offer to be available and not busy. While busy,
            // the accept button shows a spinner instead of its label.
            Button(onClick = onAccept, enabled = available && !busy, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF16803B)), modifier = Modifier.weight(1f)) {
                if (busy) CircularProgressIndicator(modifier = Modifier.height(18.dp), strokeWidth = 2.dp, color = Color.White) else Text("Nhận cuốc", fontWeight = FontWeight.Bold)
            }
            OutlinedButton(onClick = onReject, enabled = available && !busy, modifier = Modifier.weight(1f), colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFB91C1C))) {
                Text("Từ chối")
            }
        }
        Text(
            "Quyết định chỉ hoàn tất khi máy chủ xác nhận offer. Đồng hồ và trạng thái cuốc luôn ưu tiên authority từ server.",
            color = LkIncomingV2.muted,
            fontSize = 11.sp,
        )
        IncomingSectionTitle("Tuyến đường")
        MiniRoutePreview(driver = data.driverPoint, stops = data.stops)
        IncomingRouteStopSummary(data.stops)
        if (data.driverDistanceKm.isNotBlank()) {
            IncomingDetailRow("Cách điểm đón", data.driverDistanceKm, strong = true)
        }
        if (data.pickupEtaMin.isNotBlank()) {
            IncomingDetailRow("ETA tới điểm đón", data.pickupEtaMin, strong = true)
        }
        if (data.distanceKm.isNotBlank()) IncomingDetailRow("Quãng đường cuốc", "${data.distanceKm} km")
        if (data.durationMin.isNotBlank()) IncomingDetailRow("Thời gian cuốc", "${data.durationMin} phút")
        HorizontalDivider(color = Color(0xFFE5E7EB))
        IncomingSectionTitle("Chi tiết cuốc")
        val kindText = humanTripKind(data.tripKind, data.serviceType)
        IncomingDetailRow("Loại cuốc", kindText)
        if (data.price > 0L) IncomingDetailRow("Giá cước", formatMoneyUi(data.price), strong = true)
        if (data.driverEarnings > 0L) IncomingDetailRow("Thu nhập tài xế", formatMoneyUi(data.driverEarnings), strong = true)
        IncomingDetailRow("Thanh toán", humanPayment(data.paymentMethod))
        IncomingDetailRow("Số điện thoại", data.customerPhone)
        IncomingDetailRow("Ghi chú", data.tripNote)
        if (data.body.isNotBlank()) IncomingDetailRow("Thông tin", data.body)
        // The status banner appears only when there is a title or a message to show.
        if (statusTitle.isNotBlank() || status.isNotBlank()) {
            IncomingStatusBanner(statusTitle, status, statusTone)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
            // Calling needs a phone number and mapping needs at least two stops. Both are disabled
            // while a request runs.
            OutlinedButton(onClick = onCall, enabled = data.customerPhone.isNotBlank() && !busy, modifier = Modifier.weight(1f)) { Text("Gọi khách") }
            OutlinedButton(onClick = onMap, enabled = data.stops.size >= 2 && !busy, modifier = Modifier.weight(1f)) { Text("Mở bản đồ") }
        }
        // Disabled while busy. finishSafely also refuses while busy or after an action.
        OutlinedButton(onClick = onDismiss, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("Đóng") }
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            "Việc nhận cuốc chỉ hoàn tất sau khi máy chủ xác nhận. Sau đó ứng dụng sẽ mở bảng điều khiển tài xế.",
            color = LkIncomingV2.muted,
            fontSize = 11.sp,
        )
    }
}

/**
 * Uses the same Vietnamese grouping and "đ" suffix as formatPrice.
 */
private fun formatMoneyUi(value: Long): String {
    val fmt = NumberFormat.getInstance(Locale("vi", "VN"))
    return "${fmt.format(value)}đ"
}

/**
 * Known codes are matched ignoring case and surrounding spaces. Anything else, blank included, is
 * shown unchanged.
 */
private fun humanPayment(raw: String): String = when (raw.trim().lowercase()) {
    "online" -> "Thanh toán trực tuyến"
    "cod", "cash" -> "Tiền mặt"
    "transfer" -> "Chuyển khoản"
    else -> raw
}

/**
 * Known kind and service codes map to labels, and unknown values pass through unchanged. Blank
 * parts are skipped, so two blank inputs give an empty string.
 */
private fun humanTripKind(kind: String, serviceType: String): String {
    val parts = buildList {
        val k = when (kind.trim().uppercase()) {
            "RIDE" -> "Chở khách"
            "DELIVERY" -> "Giao hàng"
            else -> kind
        }
        if (k.isNotBlank()) add(k)
        val s = when (serviceType.trim().uppercase()) {
            "RENT_VEHICLE" -> "Thuê xe"
            "PEOPLE_AND_VEHICLE" -> "Người và xe"
            "PEOPLE" -> "Người"
            else -> serviceType
        }
        if (s.isNotBlank()) add(s)
    }
    return parts.joinToString(" • ")
}
