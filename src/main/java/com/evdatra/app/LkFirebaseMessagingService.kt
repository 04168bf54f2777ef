/*
 * Receives Firebase tokens and data messages and turns accepted events into inbox entries,
 * notifications, ringtones and foreground screens. onMessageReceived sends terminal call or job
 * signals straight to handleTerminalSignal. Every other message passes expiry, duplicate and
 * device-decision gates before the lazily built router calls one handler. Most handlers keep one
 * order: capture the event in the inbox, register it for recovery, build the screen's Intent, post
 * through baseBuilder, finishNotification and the shared presenter, start sound, then try to open
 * the screen. The SharedPreferences files lk24h_prefs and lk24h_call_sync hold the device switches
 * and call-end stamps the handlers read or write.
 */
package com.evdatra.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

private inline fun <T> T.suggest(block: (T) -> Unit): T {
    block(this)
    return this
}

/**
 * Receives the app's FCM data messages.
 *
 * Each message is parsed (FcmEventParserR680), wrapped in its reliability envelope
 * (NotificationEventEnvelopeB41), recorded as received, deduplicated (NotificationDeliveryGuard),
 * weighed against this device's notification profile (NotificationDecisionEngineR613) and then
 * routed by type (IncomingEventRouterR680) to one of the handle* methods below, which keep the
 * event in the notification inbox, post its notification, ring and open its screen.
 */
class LkFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Notification ids per surface. Calls and non-chat messages always post under their fixed id.
     * Orders, money, message_notify and smart routes hand theirs to
     * NotificationPayloadPolicy.stableNotificationId together with a payload value.
     */
    companion object {
        private const val TAG = "LkFcmService"
        /** IncomingCallActivity's INCOMING_CALL_NOTIFICATION_ID. */
        private const val CALL_NOTIFICATION_ID = 1001
        /** IncomingAlertActivity's default id. */
        private const val ALERT_NOTIFICATION_ID = 3001
        /** IncomingMessageActivity's fixed id. */
        private const val MESSAGE_NOTIFICATION_ID = 5001
        /** MoneyIncomingActivity's default id. */
        private const val MONEY_NOTIFICATION_ID = 5002
        private const val ORDER_NOTIFICATION_ID = 6001
        private const val MESS_NOTIFY_NOTIFICATION_ID = 3100
        private const val SYSTEM_NOTIFICATION_ID = 7001
        /**
         * Matched exactly and case-sensitively against the routed type in
         * handleIncomingSmartNotification. A match goes to presentStoreOrder instead of the
         * generic notification path.
         */
        private val NEW_ORDER_TYPES = setOf("store_order_new", "order_new", "new_order", "incoming_order")
    }

    /**
     * The route references are bound references to the handle* methods below (their results are
     * typed Any?, so each is handed on through a lambda).
     */
    private val router by lazy {
        // Built on first use, once the first non-terminal message has passed every gate. Each
        // route object keeps this service as its receiver. Store orders and the fallback both
        // reach handleIncomingSmartNotification, through two separate reference objects.
        val call = LkFirebaseMessagingServiceRouteIncomingCall(this)
        val callEnded = LkFirebaseMessagingServiceRouteIncomingCallEnded(this)
        val driverOffer = LkFirebaseMessagingServiceRouteIncomingDriverOffer(this)
        val mess = LkFirebaseMessagingServiceRouteIncomingMess(this)
        val messNotify = LkFirebaseMessagingServiceRouteIncomingMessNotify(this)
        val money = LkFirebaseMessagingServiceRouteIncomingMoney(this)
        val smart = LkFirebaseMessagingServiceRouteIncomingSmartNotification(this)
        val fallback = LkFirebaseMessagingServiceRouteIncomingSmartNotificationAlt(this)
        IncomingEventRouterR680(
            call = CallIncomingHandlerR680({ d, p -> call(d, p) }, { d -> callEnded(d) }),
            driver = DriverOfferHandlerR680 { d, m, p -> driverOffer(d, m, p) },
            order = StoreOrderHandlerR680 { t, d, m, p -> smart(t, d, m, p) },
            message = MessageHandlerR680({ d, m, p -> mess(d, m, p) }, { d, m, p -> messNotify(d, m, p) }),
            money = { d, m, p -> money(d, m, p) },
            fallback = { t, d, m, p -> fallback(t, d, m, p) },
        )
    }

    /**
     * Also created on first use. Every handler posts through this one presenter, passing the
     * notification id, the inbox event id, the route and a tag such as incoming_call|42.
     */
    private val presenter by lazy { NotificationPresenterR680(this) }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // The refreshed token goes to RegisterPushTokenTask together with the version name from
        // BuildConfig.
        RegisterPushTokenTask(token, applicationContext, BuildConfig.VERSION_NAME).run()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        val app = applicationContext
        // Runs before parsing, so the channels every handler posts to exist even for messages that
        // are later dropped.
        NotificationChannelsR13.ensureAll(app)
        val parsed = FcmEventParserR680.parse(remoteMessage)
        // A missing FCM message id becomes an empty string, and that is what the envelope and the
        // duplicate guard receive.
        val fcmMessageId = remoteMessage.messageId.orEmpty()
        // Checked before the envelope, expiry, duplicate and decision steps. A call or job end
        // signal is therefore never held back by them, and it is not recorded as received here.
        if (ImmediateTerminalSignalContractR615A3.isSignal(parsed.type, parsed.eventType, parsed.rawData)) {
            handleTerminalSignal(parsed.rawData)
            return
        }
        val envelope = NotificationEventEnvelopeB41.from(parsed.rawRouteType, parsed.rawData, fcmMessageId)
        // From here on, the canonical data rather than the raw payload feeds diagnostics, the
        // guard and the decision engine.
        val data = envelope.canonicalData(parsed.rawData)
        // The inbox stores this event under the same id, so every stage below correlates with it.
        val eventRef = NotificationInboxStore.diagnosticsEventId(app, envelope.sourceEventId, data)
        IncomingDiagnosticsStoreR678.recordFcmReceived(app, eventRef, envelope.routeType)
        IncomingDeliveryEvidenceR679.recordIngress(app, eventRef, envelope.routeType, envelope.sentAtMs, envelope.expiresAtMs)
        Log.d(TAG, "received type=${parsed.type} route=${envelope.routeType}")
        // An expired event only leaves an EXPIRED receipt; it is neither captured in the inbox nor
        // handed to a handler.
        if (envelope.isExpired()) {
            NotificationReceiptStoreB41.record(app, eventRef, "EXPIRED", envelope.routeType, entityKey = envelope.entityKey)
            return
        }
        // The guard runs after ingress is recorded, so a duplicate still shows in diagnostics and
        // delivery evidence before it is dropped.
        if (NotificationDeliveryGuard.shouldDrop(app, parsed.rawRouteType, eventRef, data, fcmMessageId)) return
        val decision = NotificationDecisionEngineR613.decide(app, parsed.rawRouteType, data)
        // OFF keeps nothing; INBOX_ONLY keeps the event in the inbox without any notification.
        // Terminal control messages (call end) always go on to their handler.
        if (!decision.allowInbox) return
        val decided = NotificationDecisionEngineR613.applyToPayload(data, decision)
        // This capture passes the raw route type and no notification id. The handlers, by
        // contrast, store the event under the id they post.
        if (!decision.allowNotification && decision.group != DeviceNotificationGroupR613.CONTROL) {
            NotificationInboxStore.capture(app, parsed.rawRouteType, decided, remoteMessage)
            return
        }
        // Preferences are loaded fresh for each message and handed to the chosen handler along
        // with the decided payload.
        router.dispatch(parsed, decided, remoteMessage, NotifyPrefsStore.load(app))
    }

    // region handlers (bound by the LkFirebaseMessagingServiceRoute* references)

    fun handleIncomingCall(data: Map<String, String>, prefs: NotifyPrefsStore.Snapshot) {
        // The call path captures the event and registers it both for recovery and as the active
        // call for terminal signals. It then posts an ongoing notification with reject and accept
        // actions, starts ringing, and finally tries to open IncomingCallActivity. effectivePrefs
        // is asked with callSpecific set, so the payload's call flags take part.
        val app = applicationContext
        val route = "incoming_call"
        val effective = effectivePrefs(prefs, route, data, callSpecific = true)
        val roomKey = first(data, "room_key", "room")
        // A missing or non-numeric call_id becomes 0. That switches the event key and the
        // presenter tag to the room key.
        val callId = first(data, "call_id").toLongOrNull() ?: 0L
        // call_type falls back to media and then to audio, and is lowercased, so VIDEO and video
        // both pick the video title.
        val callType = first(data, "call_type", "media").ifBlank { "audio" }.lowercase(Locale.ROOT)
        val expiresAt = first(data, "expires_at").toLongOrNull() ?: 0L
        val eventId = NotificationInboxStore.capture(app, route, data, remoteMessageFor(data), CALL_NOTIFICATION_ID)
        IncomingRecoveryStoreR679.register(app, eventId, route, CALL_NOTIFICATION_ID, expiresAt)
        // Registering under the call group lets handleTerminalSignal later match this entry and
        // cancel CALL_NOTIFICATION_ID when the call ends on another device.
        ImmediateTerminalSignalStoreR615A3.registerActive(app, "call", eventId, CALL_NOTIFICATION_ID, expiresAt)
        val caller = first(data, "peer_name", "caller_name", "store_name").ifBlank { "Yoren" }
        val intent = Intent(app, IncomingCallActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra(IncomingCallActivity.EXTRA_ROOM_KEY, roomKey)
            putExtra(IncomingCallActivity.EXTRA_CALL_ID, callId)
            putExtra(IncomingCallActivity.EXTRA_CALL_TYPE, callType)
            putExtra(IncomingCallActivity.EXTRA_CALL_URL, first(data, "call_url", "url"))
            putExtra(IncomingCallActivity.EXTRA_CALLER_NAME, first(data, "caller_name"))
            putExtra(IncomingCallActivity.EXTRA_PEER_NAME, first(data, "peer_name"))
            putExtra(IncomingCallActivity.EXTRA_STORE_NAME, first(data, "store_name"))
            putExtra(IncomingCallActivity.EXTRA_DIRECTION, first(data, "direction"))
            putExtra(IncomingCallActivity.EXTRA_DEVICE_ID, first(data, "device_id"))
            putExtra(IncomingCallActivity.EXTRA_ALLOW_SOUND, effective.sound)
            putExtra(IncomingCallActivity.EXTRA_ALLOW_VIBRATION, effective.vibration)
            putExtra(NotificationInboxContract.EXTRA_EVENT_ID, eventId)
        }
        // With call_id 42 the key is call:42; with no id and room r1 it is room:r1. Every
        // PendingIntent and the ringing service use this key.
        val eventKey = if (callId > 0L) "call:$callId" else "room:$roomKey"
        val builder = baseBuilder(app, NotificationChannelsR13.CHANNEL_CALL, if (callType == "video") "Cuộc gọi video đến" else "Cuộc gọi đến", caller)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setAutoCancel(false)
            .setContentIntent(PendingIntentActionIntegrityB30.activity(app, eventKey, "call_open", Intent(intent)))
            .addAction(0, "Từ chối", PendingIntentActionIntegrityB30.activity(app, eventKey, "call_reject", Intent(intent).putExtra("action", "reject")))
            .addAction(0, "Nghe máy", PendingIntentActionIntegrityB30.activity(app, eventKey, "call_accept", Intent(intent).putExtra("action", "accept")))
        // Passing the Intent makes the call eligible for a full-screen intent. Each PendingIntent
        // above wraps a copy made before the sound flag below is added.
        val notification = finishNotification(builder, app, NotificationChannelsR13.CHANNEL_CALL, route, eventId, intent, eventKey, effective.open)
        presenter.notify(CALL_NOTIFICATION_ID, notification, eventId, route, "incoming_call|${if (callId > 0L) callId else roomKey}")
        // The ringing service keeps the ringtone going after this callback returns; the call
        // screen then leaves the sound to it.
        val serviceRings = effective.sound && CallForegroundService.startRinging(app, notification, eventKey, eventId)
        // Only the Intent started directly through openSurface carries this flag; notification
        // taps use the earlier copies, which lack it.
        intent.putExtra(IncomingCallActivity.EXTRA_SERVICE_MANAGES_SOUND, serviceRings)
        openSurface(intent, IncomingEventKindR677.CALL, IncomingEventCoordinatorR677.keyFromIntent(IncomingEventKindR677.CALL, intent), expiresAt, effective.open)
    }

    fun handleIncomingCallEnded(data: Map<String, String>) {
        // The call-end path captures nothing in the inbox. It writes the end stamp, stops the
        // ringtone, removes the call notification, marks the inbox entry ENDED, and tells any open
        // call screen through a broadcast.
        val app = applicationContext
        val roomKey = first(data, "room_key", "room")
        val callId = first(data, "call_id")
        if (roomKey.isNotBlank()) {
            // IncomingCallActivity reads this stamp, so a screen launched late for this room
            // closes at once.
            app.getSharedPreferences("lk24h_call_sync", Context.MODE_PRIVATE).edit()
                .putLong("call_ended_room_$roomKey", System.currentTimeMillis()).apply()
        }
        CallForegroundService.stopRingtone(app)
        // Cancelling is wrapped in runCatching so that a failure here does not stop the inbox
        // update and broadcast that follow.
        runCatching { NotificationManagerCompat.from(app).cancel(CALL_NOTIFICATION_ID) }
        // The inbox entity is the call id unless that is blank or 0. For example, call_id 0 with
        // room r1 marks entity r1.
        NotificationInboxStore.markByEntity(app, "call", callId.takeIf { it.isNotBlank() && it != "0" } ?: roomKey, "ENDED")
        // setPackage keeps the broadcast inside this app.
        sendBroadcast(
            Intent(IncomingCallActivity.ACTION_CALL_ENDED)
                .setPackage(packageName)
                .putExtra(IncomingCallActivity.EXTRA_ROOM_KEY, roomKey)
        )
    }

    fun handleIncomingMess(data: Map<String, String>, remoteMessage: RemoteMessage, prefs: NotifyPrefsStore.Snapshot) {
        // Splits chat events by type while the chat surface is on. mess_ and chat_ types go to
        // IncomingMessActivity; everything else goes to IncomingMessageActivity with the message
        // ringtone.
        val app = applicationContext
        val type = first(data, "type", "event", "action").lowercase(Locale.ROOT)
        // The Mess chat surface can be switched off on this device (LKNotifyBridge
        // setMessIncomingCallEnabled); its messages then arrive as plain notifications.
        val messSurfaceEnabled = app.getSharedPreferences("lk24h_prefs", Context.MODE_PRIVATE)
            .getBoolean("app_mess_incoming_call_enabled", true)
        // The switch is read before effectivePrefs, so a disabled surface hands the whole payload
        // unchanged to handleIncomingMessNotify.
        if (!messSurfaceEnabled) {
            handleIncomingMessNotify(data, remoteMessage, prefs)
            return
        }
        val route = "incoming_message"
        // A blank type is classified under incoming_message instead.
        val effective = effectivePrefs(prefs, type.ifBlank { route }, data)
        // Matched after lowercasing, so MESS_NEW and chat_reply take this branch, while types such
        // as message_new do not.
        if (type.startsWith("mess_") || type.startsWith("chat_")) {
            val notificationId = IncomingMessActivity.NOTIFICATION_ID
            val eventId = NotificationInboxStore.capture(app, route, data, remoteMessage, notificationId)
            IncomingRecoveryStoreR679.register(app, eventId, route, notificationId, first(data, "expires_at").toLongOrNull() ?: 0L)
            val peer = first(data, "peer_name", "sender_name", "title").ifBlank { "Tin nhắn mới" }
            val preview = first(data, "preview", "body", "message")
            val intent = Intent(app, IncomingMessActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                putExtra(IncomingMessActivity.EXTRA_THREAD_ID, first(data, "thread_id"))
                putExtra(IncomingMessActivity.EXTRA_PEER_NAME, peer)
                putExtra(IncomingMessActivity.EXTRA_PEER_AVATAR, first(data, "peer_avatar"))
                putExtra(IncomingMessActivity.EXTRA_PREVIEW, preview)
                putExtra(IncomingMessActivity.EXTRA_URL_THREAD, first(data, "url_thread", "url"))
                putExtra(IncomingMessActivity.EXTRA_URL_LIST, first(data, "url_list"))
                // A missing or non-numeric batch_count shows as a single message.
                putExtra(IncomingMessActivity.EXTRA_BATCH_COUNT, first(data, "batch_count").toIntOrNull() ?: 1)
                putExtra(IncomingMessActivity.EXTRA_ALLOW_SOUND, effective.sound)
                putExtra(IncomingMessActivity.EXTRA_ALLOW_VIBRATION, effective.vibration)
                // No ringing service is started on this branch, so the chat screen is never told
                // that one manages sound.
                putExtra(IncomingMessActivity.EXTRA_SERVICE_MANAGES_SOUND, false)
                putExtra(NotificationInboxContract.EXTRA_EVENT_ID, eventId)
            }
            // Keys the PendingIntent and the presenter tag by thread, falling back to the inbox
            // event id when thread_id is missing.
            val eventKey = first(data, "thread_id").ifBlank { eventId }
            val builder = baseBuilder(app, NotificationChannelsR13.CHANNEL_INCOMING_MESSAGE, peer, preview)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentIntent(PendingIntentActionIntegrityB30.activity(app, eventKey, "mess_open", Intent(intent)))
            // No surface is passed, so chat notifications never get a full-screen intent or a
            // full-screen diagnostics record.
            presenter.notify(notificationId, finishNotification(builder, app, NotificationChannelsR13.CHANNEL_INCOMING_MESSAGE, route, eventId), eventId, route, "message|$eventKey")
            // The chat screen rings itself; without it the notification gets one chime.
            if (!openSurface(intent, IncomingEventKindR677.MESSAGE, IncomingEventCoordinatorR677.keyFromIntent(IncomingEventKindR677.MESSAGE, intent), 0L, effective.open) && effective.sound) {
                OneShotSoundPlayer.play(app, "chat")
            }
        } else {
            // Every non-chat message shares MESSAGE_NOTIFICATION_ID and registers for recovery
            // under it.
            val eventId = NotificationInboxStore.capture(app, route, data, remoteMessage, MESSAGE_NOTIFICATION_ID)
            IncomingRecoveryStoreR679.register(app, eventId, route, MESSAGE_NOTIFICATION_ID, first(data, "expires_at").toLongOrNull() ?: 0L)
            // Title and body fall back to the FCM notification block when the data payload lacks
            // them.
            val title = first(data, "title").ifBlank { remoteMessage.notification?.title.orEmpty() }
            val body = first(data, "body", "message").ifBlank { remoteMessage.notification?.body.orEmpty() }
            val intent = Intent(app, IncomingMessageActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                putExtra(IncomingMessageActivity.EXTRA_TITLE, title)
                putExtra(IncomingMessageActivity.EXTRA_BODY, body)
                putExtra(IncomingMessageActivity.EXTRA_URL, first(data, "url"))
                putExtra(IncomingMessageActivity.EXTRA_THREAD_ID, first(data, "thread_id"))
                putExtra(IncomingMessageActivity.EXTRA_SENDER_NAME, first(data, "sender_name", "peer_name"))
                putExtra(NotificationInboxContract.EXTRA_EVENT_ID, eventId)
            }
            val eventKey = first(data, "thread_id").ifBlank { eventId }
            val builder = baseBuilder(app, NotificationChannelsR13.CHANNEL_INCOMING_MESSAGE, title.ifBlank { "Tin nhắn mới" }, body)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentIntent(PendingIntentActionIntegrityB30.activity(app, eventKey, "message_open", Intent(intent)))
            presenter.notify(MESSAGE_NOTIFICATION_ID, finishNotification(builder, app, NotificationChannelsR13.CHANNEL_INCOMING_MESSAGE, route, eventId), eventId, route, "message|$eventKey")
            // This surface leaves the ringtone to the service and stops it when it closes.
            if (effective.sound) MessageRingtoneManager.start(app)
            openSurface(intent, IncomingEventKindR677.MESSAGE, IncomingEventCoordinatorR677.keyFromIntent(IncomingEventKindR677.MESSAGE, intent), 0L, effective.open)
        }
    }

    fun handleIncomingMessNotify(data: Map<String, String>, remoteMessage: RemoteMessage, prefs: NotifyPrefsStore.Snapshot) {
        // Posts a messaging-style notification with a single chime. No screen is opened, nothing
        // is registered for recovery, and no full-screen intent is added.
        val app = applicationContext
        val route = "message_notify"
        val effective = effectivePrefs(prefs, route, data)
        val threadId = first(data, "thread_id", "conversation_id")
        // Messages of one thread derive their id from the thread id, so a later message on the
        // same thread posts under the same id. Without a thread, the payload's notification_id is
        // used.
        val notificationId = NotificationPayloadPolicy.stableNotificationId(threadId.ifBlank { first(data, "notification_id") }, MESS_NOTIFY_NOTIFICATION_ID)
        val eventId = NotificationInboxStore.capture(app, route, data, remoteMessage, notificationId)
        // The sender falls back through the payload, then the FCM notification title, and finally
        // a fixed label.
        val sender = first(data, "sender_name", "peer_name", "title").ifBlank { remoteMessage.notification?.title.orEmpty() }.ifBlank { "Tin nhắn mới" }
        val body = first(data, "body", "preview", "message").ifBlank { remoteMessage.notification?.body.orEmpty() }
        // Without a URL, the thread page is built: thread a b gives /mess.php?t=a%20b, and no
        // thread gives /mess.php.
        val url = first(data, "url", "url_thread").ifBlank { "/mess.php" + if (threadId.isNotBlank()) "?t=${android.net.Uri.encode(threadId)}" else "" }
        val person = androidx.core.app.Person.Builder().setName(sender).build()
        // The MessagingStyle set below replaces the BigTextStyle that baseBuilder installed,
        // because a builder keeps only its last style.
        val builder = baseBuilder(app, NotificationChannelsR13.CHANNEL_MESSAGE, sender, body)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setStyle(NotificationCompat.MessagingStyle(person).addMessage(body, System.currentTimeMillis(), person))
            .setContentIntent(PendingIntentActionIntegrityB30.activity(app, eventId, "message_notify_open", NotificationOpenHelper.buildOpenIntent(app, url)))
        presenter.notify(notificationId, finishNotification(builder, app, NotificationChannelsR13.CHANNEL_MESSAGE, route, eventId), eventId, route, "message|$threadId")
        if (effective.sound) OneShotSoundPlayer.play(app, "chat")
    }

    fun handleIncomingDriverOffer(data: Map<String, String>, remoteMessage: RemoteMessage, prefs: NotifyPrefsStore.Snapshot) {
        // A driver offer is captured and registered both for recovery and as the active job for
        // terminal signals. It is then shown with reject and accept actions and a timeout, rung
        // through DriverOfferRingtoneManager, and finally its screen is tried.
        val app = applicationContext
        val route = "driver_offer"
        val effective = effectivePrefs(prefs, route, data)
        val notificationId = DriverOfferActivity.NOTIFICATION_ID
        val eventId = NotificationInboxStore.capture(app, route, data, remoteMessage, notificationId)
        val expiresAt = first(data, "expires_at").toLongOrNull() ?: 0L
        IncomingRecoveryStoreR679.register(app, eventId, route, notificationId, expiresAt)
        ImmediateTerminalSignalStoreR615A3.registerActive(app, "job", eventId, notificationId, expiresAt)
        val jobId = first(data, "job_id").toLongOrNull() ?: 0L
        val offerId = first(data, "offer_id").toLongOrNull() ?: 0L
        // The offer screen derives the same key, so either side can stop this ringtone.
        val ringKey = when {
            // job_id 77 gives job:77. With job_id missing and offer_id 5 the key is offer:5; with
            // neither, it is notification:<id>.
            jobId > 0L -> "job:$jobId"
            offerId > 0L -> "offer:$offerId"
            else -> "notification:$notificationId"
        }
        val title = first(data, "title").ifBlank { "Có cuốc xe mới" }
        // With no body or message, the pickup address is shown instead.
        val body = first(data, "body", "message").ifBlank { first(data, "pickup_address") }
        val intent = Intent(app, DriverOfferActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // The offer screen reads each field under its extra_* name or the payload's own name.
            data.forEach { (key, value) -> putExtra(key, value) }
            // These explicit extras are put after the payload copy, so they win over payload keys
            // of the same name.
            putExtra(DriverOfferActivity.EXTRA_EXPIRES_AT, expiresAt)
            putExtra(DriverOfferActivity.EXTRA_NOTIFICATION_ID, notificationId)
            putExtra(DriverOfferActivity.EXTRA_ALLOW_SOUND, effective.sound)
            putExtra(NotificationInboxContract.EXTRA_EVENT_ID, eventId)
        }
        val builder = baseBuilder(app, NotificationChannelsR13.CHANNEL_DRIVER, title, body)
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setContentIntent(PendingIntentActionIntegrityB30.activity(app, ringKey, "offer_open", Intent(intent)))
            .addAction(0, "Từ chối", PendingIntentActionIntegrityB30.activity(app, ringKey, "offer_reject", Intent(intent).putExtra(DriverOfferActivity.EXTRA_ACTION, "reject")))
            .addAction(0, "Nhận cuốc", PendingIntentActionIntegrityB30.activity(app, ringKey, "offer_accept", Intent(intent).putExtra(DriverOfferActivity.EXTRA_ACTION, "accept")))
        // expires_at is compared with System.currentTimeMillis in milliseconds. An expiry 30000 ms
        // ahead gives a 30 s timeout; an offer already past expiry gets 1000 ms.
        if (expiresAt > 0L) builder.setTimeoutAfter((expiresAt - System.currentTimeMillis()).coerceAtLeast(1_000L))
        // The presenter tag uses jobId, which is 0 when job_id is absent.
        presenter.notify(notificationId, finishNotification(builder, app, NotificationChannelsR13.CHANNEL_DRIVER, route, eventId, intent, ringKey, effective.open), eventId, route, "driver_offer|$jobId")
        val sound = if (effective.sound) DriverOfferRingtoneManager.startWithResult(app, ringKey, eventId) else null
        // The screen is told a service manages sound only for ACCEPTED or ALREADY_PLAYING, and
        // never when sound is off. As on the call path, notification taps use copies made before
        // this extra was added.
        intent.putExtra(
            DriverOfferActivity.EXTRA_SERVICE_MANAGES_SOUND,
            sound == YorenSoundEngineR613A2.Result.ACCEPTED || sound == YorenSoundEngineR613A2.Result.ALREADY_PLAYING
        )
        openSurface(intent, IncomingEventKindR677.DRIVER_OFFER, IncomingEventCoordinatorR677.keyFromIntent(IncomingEventKindR677.DRIVER_OFFER, intent), expiresAt, effective.open)
    }

    fun handleIncomingMoney(data: Map<String, String>, remoteMessage: RemoteMessage, prefs: NotifyPrefsStore.Snapshot) {
        // Money alerts are captured first and then gated by MoneyVoicePrefs. When enabled, they
        // post a notification, start the money ringtone, optionally queue a spoken amount, and
        // open the screen directly.
        val app = applicationContext
        val route = "money_incoming"
        val notificationId = NotificationPayloadPolicy.stableNotificationId(first(data, "notification_id"), MONEY_NOTIFICATION_ID)
        val eventId = NotificationInboxStore.capture(app, route, data, remoteMessage, notificationId)
        // Money alerts can be switched off on this device; the event stays in the inbox.
        if (!MoneyVoicePrefs.isReceiveEnabled(app, prefs.json)) return
        val effective = effectivePrefs(prefs, route, data)
        val title = first(data, "title").ifBlank { remoteMessage.notification?.title.orEmpty() }.ifBlank { "Nhận tiền" }
        val body = first(data, "body", "message").ifBlank { remoteMessage.notification?.body.orEmpty() }
        val url = first(data, "url", "open_url")
        val eventKey = first(data, "money_event_key", "payment_event_id", "tx_id", "ref").ifBlank { eventId }
        val intent = Intent(app, MoneyIncomingActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra(MoneyIncomingActivity.EXTRA_TITLE, title)
            putExtra(MoneyIncomingActivity.EXTRA_BODY, body)
            putExtra(MoneyIncomingActivity.EXTRA_URL, url)
            putExtra(MoneyIncomingActivity.EXTRA_EVENT_KEY, eventKey)
            putExtra(MoneyIncomingActivity.EXTRA_NOTIFICATION_ID, notificationId)
            putExtra(MoneyIncomingActivity.EXTRA_ALLOW_SOUND, effective.sound)
            putExtra(MoneyIncomingActivity.EXTRA_ALLOW_VIBRATION, effective.vibration)
            // Set to the same value that decides MoneyRingtoneManager.start below, so the screen
            // leaves sound to the ringtone manager whenever one was started.
            putExtra(MoneyIncomingActivity.EXTRA_SERVICE_MANAGES_SOUND, effective.sound)
            putExtra(NotificationInboxContract.EXTRA_EVENT_ID, eventId)
        }
        val builder = baseBuilder(app, NotificationChannelsR13.CHANNEL_MONEY, title, body)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setContentIntent(PendingIntentActionIntegrityB30.activity(app, eventKey, "money_open", Intent(intent).putExtra("action", "view")))
        presenter.notify(notificationId, finishNotification(builder, app, NotificationChannelsR13.CHANNEL_MONEY, route, eventId), eventId, route, "money|$eventKey")
        if (effective.sound) MoneyRingtoneManager.start(app)
        if (MoneyVoicePrefs.isReadEnabled(app, prefs.json)) {
            // Digits are kept and everything else is dropped, so 1.250.000 becomes 1250000. No
            // digits, or more digits than a Long holds, gives 0.
            val amount = first(data, "amount", "amount_vnd", "money").filter { it.isDigit() }.toLongOrNull() ?: 0L
            // The displayed order_code is used; when it is blank, findInText searches the body.
            val orderCode = YorenOrderCode.display(first(data, "order_code")).ifBlank { YorenOrderCode.findInText(body).orEmpty() }
            MoneySpeechQueue.enqueue(app, amount, orderCode)
        }
        // Unlike the other handlers, this start bypasses openSurface and the incoming coordinator,
        // and a failure is swallowed.
        if (effective.open) runCatching { startActivity(intent) }
    }

    /**
     * Store orders and every type no other handler claims. A new store order opens the order
     * screen; system alerts open the alert screen when the web has not switched them off; the rest
     * becomes a notification on its group's channel that opens the payload's URL.
     */
    fun handleIncomingSmartNotification(type: String, data: Map<String, String>, remoteMessage: RemoteMessage, prefs: NotifyPrefsStore.Snapshot) {
        val app = applicationContext
        val eventType = first(data, "event_type", "etype")
        // The group chosen here picks the channel and the sound passed to OneShotSoundPlayer.
        val group = NotifyPrefsStore.classify(type, eventType, data)
        // The route is type, else event_type, else unknown. It drives both the preferences and the
        // fallback title.
        val route = type.ifBlank { eventType }.ifBlank { "unknown" }
        val effective = effectivePrefs(prefs, route, data)
        val title = first(data, "title").ifBlank { remoteMessage.notification?.title.orEmpty() }.ifBlank { NotificationUxPolicyR612.publicTitle(route) }
        val body = first(data, "body", "message").ifBlank { remoteMessage.notification?.body.orEmpty() }
        val url = first(data, "url", "deep_link", "open_url")
        // Checked before any inbox capture, so presentStoreOrder captures the order itself under
        // an id derived from order_id.
        if (type in NEW_ORDER_TYPES) {
            presentStoreOrder(route, data, remoteMessage, effective, title, body)
            return
        }
        // Exact, case-sensitive matches. An alert gets the alert default id and the alarm
        // category, and the alert channel when no group channel applies.
        val alert = type in setOf("system_alert", "incoming_alert", "incoming_notification", "incoming_notice")
        // The first non-blank of notification_id, alert_id and order_id seeds the id.
        val notificationId = NotificationPayloadPolicy.stableNotificationId(
            first(data, "notification_id", "alert_id", "order_id"),
            if (alert) ALERT_NOTIFICATION_ID else SYSTEM_NOTIFICATION_ID
        )
        val eventId = NotificationInboxStore.capture(app, route, data, remoteMessage, notificationId)
        // Only the groups order, job, chat, money and call map to their own channels; any other
        // group falls to the alert or system channel.
        val channel = when (group) {
            "order" -> NotificationChannelsR13.CHANNEL_ORDER
            "job" -> NotificationChannelsR13.CHANNEL_DRIVER
            "chat" -> NotificationChannelsR13.CHANNEL_MESSAGE
            "money" -> NotificationChannelsR13.CHANNEL_MONEY
            "call" -> NotificationChannelsR13.CHANNEL_CALL
            else -> if (alert) NotificationChannelsR13.CHANNEL_ALERT else NotificationChannelsR13.CHANNEL_SYSTEM
        }
        val alertsEnabled = app.getSharedPreferences("lk24h_prefs", Context.MODE_PRIVATE).getBoolean("app_system_alert_enabled", true)
        val alertIntent = Intent(app, IncomingAlertActivity::class.java).apply {
            // Unlike the other surfaces, this Intent has no SINGLE_TOP flag.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra(IncomingAlertActivity.EXTRA_TITLE, title)
            putExtra(IncomingAlertActivity.EXTRA_BODY, body)
            putExtra(IncomingAlertActivity.EXTRA_URL, url)
            putExtra(IncomingAlertActivity.EXTRA_ALERT_ID, first(data, "alert_id"))
            putExtra(IncomingAlertActivity.EXTRA_NOTIFICATION_ID, notificationId)
            putExtra(IncomingAlertActivity.EXTRA_ALLOW_SOUND, effective.sound)
            putExtra(IncomingAlertActivity.EXTRA_ALLOW_VIBRATION, effective.vibration)
            putExtra(IncomingAlertActivity.EXTRA_SERVICE_MANAGES_SOUND, false)
            putExtra(NotificationInboxContract.EXTRA_EVENT_ID, eventId)
        }
        // Alert types open the alert screen from the notification only while alerts are enabled.
        // Otherwise the payload URL opens through NotificationOpenHelper.
        val open = if (alert && alertsEnabled) Intent(alertIntent) else NotificationOpenHelper.buildOpenIntent(app, url)
        val builder = baseBuilder(app, channel, title, body)
            .setCategory(if (alert) NotificationCompat.CATEGORY_ALARM else NotificationCompat.CATEGORY_EVENT)
            .setContentIntent(PendingIntentActionIntegrityB30.activity(app, eventId, "smart_open", open))
        presenter.notify(notificationId, finishNotification(builder, app, channel, route, eventId), eventId, route, "$group|$notificationId")
        // A successful start returns before the sound below. When alerts are off, opening is not
        // allowed, the type is not an alert, or the start fails, the group's one-shot sound plays
        // instead.
        if (alert && alertsEnabled && effective.open) {
            // The alert screen rings itself (AlertRingtoneManager).
            if (runCatching { startActivity(alertIntent) }.isSuccess) return
        }
        if (effective.sound) OneShotSoundPlayer.play(app, group)
    }

    // endregion

    private fun presentStoreOrder(
        route: String,
        data: Map<String, String>,
        remoteMessage: RemoteMessage,
        effective: NotificationPayloadPolicy.EffectivePrefs,
        title: String,
        body: String,
    ) {
        val app = applicationContext
        val orderId = first(data, "order_id")
        val notificationId = NotificationPayloadPolicy.stableNotificationId(orderId, ORDER_NOTIFICATION_ID)
        val eventId = NotificationInboxStore.capture(app, route, data, remoteMessage, notificationId)
        val expiresAt = first(data, "expires_at").toLongOrNull() ?: 0L
        // Orders register for recovery but, unlike calls and offers, are not registered as an
        // active terminal-signal entry.
        IncomingRecoveryStoreR679.register(app, eventId, route, notificationId, expiresAt)
        // order_id 123 gives order:123; a missing id falls back to order:<eventId>.
        val ringKey = "order:${orderId.ifBlank { eventId }}"
        val intent = Intent(app, IncomingOrderActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // The payload is copied first, so the explicit extras below overwrite any same-named
            // keys.
            data.forEach { (key, value) -> putExtra(key, value) }
            putExtra(IncomingOrderActivity.EXTRA_NOTIFICATION_ID, notificationId)
            putExtra(IncomingOrderActivity.EXTRA_ALLOW_SOUND, effective.sound)
            putExtra(NotificationInboxContract.EXTRA_EVENT_ID, eventId)
        }
        val builder = baseBuilder(app, NotificationChannelsR13.CHANNEL_ORDER, title, body)
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setContentIntent(PendingIntentActionIntegrityB30.activity(app, ringKey, "order_open", Intent(intent)))
        // Passing the Intent lets finishNotification add a full-screen intent. A blank order_id
        // leaves the tag as order|.
        presenter.notify(notificationId, finishNotification(builder, app, NotificationChannelsR13.CHANNEL_ORDER, route, eventId, intent, ringKey, effective.open), eventId, route, "order|$orderId")
        // The same sound handshake as the driver offer: the screen is told a service rings only on
        // ACCEPTED or ALREADY_PLAYING.
        val sound = if (effective.sound) OrderRingtoneManager.startWithResult(app, ringKey, eventId) else null
        intent.putExtra(
            IncomingOrderActivity.EXTRA_SERVICE_MANAGES_SOUND,
            sound == YorenSoundEngineR613A2.Result.ACCEPTED || sound == YorenSoundEngineR613A2.Result.ALREADY_PLAYING
        )
        openSurface(intent, IncomingEventKindR677.STORE_ORDER, IncomingEventCoordinatorR677.keyFromIntent(IncomingEventKindR677.STORE_ORDER, intent), expiresAt, effective.open)
    }

    /**
     * A call or job ended elsewhere (accepted or rejected on another device): the matching
     * notification goes, the inbox takes the server's state, the open screen is told, and the
     * server gets an acknowledgement.
     */
    private fun handleTerminalSignal(data: Map<String, String>) {
        val app = applicationContext
        // Start time for the elapsed milliseconds sent with the acknowledgement.
        val startedAt = System.currentTimeMillis()
        // Values are read under the contract keys first, then under plain keys, and then
        // normalized. Group and hash are lowercased and state is uppercased, so CALL and accepted
        // become call and ACCEPTED.
        val group = first(data, ImmediateTerminalSignalContractR615A3.EXTRA_EVENT_GROUP, "event_group").lowercase(Locale.ROOT)
        val state = first(data, ImmediateTerminalSignalContractR615A3.EXTRA_TERMINAL_STATE, "state").uppercase(Locale.ROOT)
        val eventHash = first(data, ImmediateTerminalSignalContractR615A3.EXTRA_EVENT_HASH, "event_hash").lowercase(Locale.ROOT)
        val receiptId = first(data, ImmediateTerminalSignalContractR615A3.EXTRA_RECEIPT_ID, "receipt_id")
        // A group or state outside the contract sets ends here, with nothing cancelled, recorded
        // or acknowledged.
        if (group !in ImmediateTerminalSignalContractR615A3.GROUPS || state !in ImmediateTerminalSignalContractR615A3.STATES) return
        // consume matches the hash against the entries that handleIncomingCall and
        // handleIncomingDriverOffer registered.
        val active = ImmediateTerminalSignalStoreR615A3.consume(app, group, eventHash)
        if (active.matched && active.notificationId > 0) {
            runCatching { NotificationManagerCompat.from(app).cancel(active.notificationId) }
            // Any group other than call stops the driver offer ringtone.
            if (group == "call") CallForegroundService.stopRingtone(app) else DriverOfferRingtoneManager.stop(app)
        }
        // The number returned by applyAuthorityStates, or 0 if it throws, feeds both the record
        // and the acknowledgement.
        val applied = runCatching {
            NotificationInboxStore.get(app).applyAuthorityStates(
                JSONArray().put(JSONObject().put("event_hash", eventHash).put("event_group", group).put("state", state))
            )
        }.getOrDefault(0)
        // Open call or offer screens learn of the end through this broadcast, which is sent
        // whether or not a matching entry was found.
        sendBroadcast(
            Intent(if (group == "call") ImmediateTerminalSignalContractR615A3.ACTION_CALL_TERMINAL else ImmediateTerminalSignalContractR615A3.ACTION_JOB_TERMINAL)
                .setPackage(packageName)
                .putExtra(ImmediateTerminalSignalContractR615A3.EXTRA_EVENT_GROUP, group)
                .putExtra(ImmediateTerminalSignalContractR615A3.EXTRA_TERMINAL_STATE, state)
                .putExtra(ImmediateTerminalSignalContractR615A3.EXTRA_EVENT_HASH, eventHash)
                .putExtra(ImmediateTerminalSignalContractR615A3.EXTRA_RECEIPT_ID, receiptId)
        )
        ImmediateTerminalSignalStoreR615A3.recordSignal(app, group, state, eventHash, receiptId, active.matched, applied)
        // The acknowledgement carries whether an entry matched, how many inbox states applied,
        // whether a notification was cancelled, and the elapsed time.
        val queued = TerminalSignalAckStoreR615A4.enqueue(
            app, eventHash, group, state, receiptId, active.matched, applied,
            active.matched && active.notificationId > 0, System.currentTimeMillis() - startedAt
        )
        // The upload is scheduled only when enqueue returns true, and scheduling errors are
        // swallowed.
        if (queued) runCatching { TerminalSignalAckClientR615A4.schedule(app) }
    }

    /** The group's server preferences, narrowed by the payload's own flags and the device profile. */
    private fun effectivePrefs(
        prefs: NotifyPrefsStore.Snapshot,
        route: String,
        data: Map<String, String>,
        callSpecific: Boolean = false,
    ): NotificationPayloadPolicy.EffectivePrefs {
        // The route and the payload's event_type pick the preference group. Its sound, vib and
        // open values are then resolved against the payload, with callSpecific set only for calls.
        val group = NotifyPrefsStore.getGroup(prefs, NotifyPrefsStore.classify(route, first(data, "event_type", "etype"), data))
        return NotificationPayloadPolicy.resolvePrefs(group.sound, group.vib, group.open, data, callSpecific)
    }

    /**
     * Shared defaults every handler starts from: high priority, big text, auto-cancel, and
     * only-alert-once so that re-posting under the same id does not alert again. Callers override
     * category, priority, style or auto-cancel as needed.
     */
    private fun baseBuilder(context: Context, channel: String, title: String, body: String): NotificationCompat.Builder =
        NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_yoren_notification_r1)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)

    /**
     * Applies the route's lock-screen privacy and, for an incoming call (or, when its screen may
     * open, an urgent business route), the full-screen intent Android allows.
     */
    private fun finishNotification(
        builder: NotificationCompat.Builder,
        context: Context,
        channel: String,
        route: String,
        eventId: String,
        surface: Intent? = null,
        eventKey: String = "",
        open: Boolean = false,
    ): Notification {
        val privateBuilder = builder.applyRouteLockscreenPrivacy(context, channel, route)
        // Only call, driver offer and store order pass a surface. Other notifications get neither
        // a full-screen intent nor a full-screen diagnostics record.
        if (surface != null) {
            val wanted = NotificationUxPolicyR612.allowsFullScreen(route) || (open && UrgentIncomingSurfacePolicyR673.allowsOptInFullScreen(route))
            // eligible stays null when no full-screen intent is wanted, so diagnostics can tell
            // "not wanted" apart from "not permitted".
            val eligible = if (wanted) canUseFullScreenIntent(context) else null
            if (wanted && eligible == true) {
                // Wraps a fresh copy of the surface Intent, so extras added to it afterwards are
                // not included.
                privateBuilder.setFullScreenIntent(PendingIntentActionIntegrityB30.activity(context, eventKey, "full_screen", Intent(surface)), true)
            }
            IncomingDiagnosticsStoreR678.recordFullScreen(context, eventId, route, eligible, wanted && eligible == true)
        }
        return privateBuilder.build()
    }

    /**
     * Opens the event's screen when the user's preferences let it open and no more urgent screen
     * holds the incoming slot. Returns whether the screen was started.
     */
    private fun openSurface(intent: Intent, kind: IncomingEventKindR677, key: String, expiresAtMs: Long, open: Boolean): Boolean {
        // Checks run in order: preferences, then the coordinator's slot check with the event key
        // and expiry, then the start itself. Any step can return false.
        if (!open) return false
        if (!IncomingEventCoordinatorR680.canAttempt(applicationContext, kind, key, expiresAtMs).allowed) return false
        return runCatching { startActivity(intent) }
            .onFailure { Log.w(TAG, "open ${kind.wire} surface failed", it) }
            .isSuccess
    }

    private fun canUseFullScreenIntent(context: Context): Boolean {
        // Below API level UPSIDE_DOWN_CAKE no runtime check is made. From that level on, the
        // NotificationManager answer is used, and a failure counts as not allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true
        return runCatching {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).canUseFullScreenIntent()
        }.getOrDefault(false)
    }

    /** Handlers without a RemoteMessage of their own hand the inbox one built from the payload. */
    private fun remoteMessageFor(data: Map<String, String>): RemoteMessage =
        RemoteMessage.Builder("$packageName@fcm.googleapis.com").setData(data).build()

    /**
     * Returns the first trimmed, non-blank value. With room_key blank and room r1 it returns r1;
     * when every key is missing or blank it returns an empty string.
     */
    private fun first(data: Map<String, String>, vararg keys: String): String {
        for (key in keys) data[key]?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
        return ""
    }
}
