/*
 * Delivers one data push per test through the Push helper and checks where it ends up: an activity
 * start taken with Push.nextActivity, a started service, a broadcast, a notification on a named
 * channel, or a value stamped in shared preferences. Some tests first load server preferences with
 * Push.serverPrefs. Their open flag for a category decides whether chat and system pushes may open
 * a screen, and without it a chat message only notifies. Titles and texts are read from the posted
 * notification, so the assertions fix both the route and the words the user sees.
 */
package com.evdatra.app

import android.app.Notification
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each push type, handed to LkFirebaseMessagingService, reaches its screen or its notification. */
@RunWith(RobolectricTestRunner::class)
class PushRoutingTest {
    @Before
    fun setUp() = Push.initWorkManager()

    @Test
    fun incomingCallOpensTheCallScreenAndRingsFromTheService() {
        // call_id arrives as the string "42" and is expected back as the long extra 42L.
        Push.deliver("type" to "incoming_call", "room_key" to "room-42", "call_id" to "42", "caller_name" to "Lan", "call_type" to "video")

        val open = Push.nextActivity()!!
        assertEquals(IncomingCallActivity::class.java.name, open.component?.className)
        assertEquals("room-42", open.getStringExtra(IncomingCallActivity.EXTRA_ROOM_KEY))
        assertEquals(42L, open.getLongExtra(IncomingCallActivity.EXTRA_CALL_ID, 0L))
        assertEquals("video", open.getStringExtra(IncomingCallActivity.EXTRA_CALL_TYPE))
        // The screen is told the service handles the sound, and the next lines check that
        // CallForegroundService was started.
        assertTrue(open.getBooleanExtra(IncomingCallActivity.EXTRA_SERVICE_MANAGES_SOUND, false))
        val ring = shadowOf(Push.app).nextStartedService
        assertEquals(CallForegroundService::class.java.name, ring.component?.className)
        // With call_type "video" the title is the video-call text, and the caller name becomes the
        // notification text.
        val n = Push.notification(NotificationChannelsR13.CHANNEL_CALL)
        assertEquals("Cuộc gọi video đến", Push.title(n))
        assertEquals("Lan", Push.text(n))
    }

    @Test
    fun callEndTellsTheOpenCallScreenAndStampsTheRoom() {
        Push.deliver("type" to "call_ended", "room_key" to "room-7")

        // single() fails if no ACTION_CALL_ENDED broadcast was sent, or more than one.
        val ended = shadowOf(Push.app).broadcastIntents.single { it.action == IncomingCallActivity.ACTION_CALL_ENDED }
        assertEquals("room-7", ended.getStringExtra(IncomingCallActivity.EXTRA_ROOM_KEY))
        // The key is the prefix "call_ended_room_" plus the room key, here
        // "call_ended_room_room-7". Any positive stored value passes.
        assertTrue(Push.app.getSharedPreferences("lk24h_call_sync", 0).getLong("call_ended_room_room-7", 0L) > 0L)
        assertNull(Push.nextActivity())
    }

    @Test
    fun messMessageOpensTheChatScreenWhenChatMayOpen() {
        // The chat category's open flag of 1 is what lets this message start a screen. The test at
        // 309 shows the same push without it.
        Push.serverPrefs("""{"lk24h":{"chat":{"sound":1,"vib":0,"open":1}}}""")
        // batch_count is sent as the string "3" and expected back as the int extra 3.
        Push.deliver("type" to "mess_message", "thread_id" to "t9", "peer_name" to "Minh", "preview" to "Chào bạn", "batch_count" to "3")

        val open = Push.nextActivity()!!
        assertEquals(IncomingMessActivity::class.java.name, open.component?.className)
        assertEquals("Minh", open.getStringExtra(IncomingMessActivity.EXTRA_PEER_NAME))
        assertEquals("Chào bạn", open.getStringExtra(IncomingMessActivity.EXTRA_PREVIEW))
        assertEquals(3, open.getIntExtra(IncomingMessActivity.EXTRA_BATCH_COUNT, 0))
        assertEquals("Minh", Push.title(Push.notification(NotificationChannelsR13.CHANNEL_INCOMING_MESSAGE)))
    }

    @Test
    fun incomingMessageOpensTheMessageScreen() {
        // The same chat category flag gates incoming_message screens.
        Push.serverPrefs("""{"lk24h":{"chat":{"sound":1,"vib":0,"open":1}}}""")
        Push.deliver("type" to "incoming_message", "title" to "Đơn #12", "body" to "Khách hỏi giờ giao", "sender_name" to "Hà")

        val open = Push.nextActivity()!!
        assertEquals(IncomingMessageActivity::class.java.name, open.component?.className)
        assertEquals("Khách hỏi giờ giao", open.getStringExtra(IncomingMessageActivity.EXTRA_BODY))
        assertEquals("Hà", open.getStringExtra(IncomingMessageActivity.EXTRA_SENDER_NAME))
    }

    @Test
    fun chatMessageWithDefaultPrefsOnlyNotifies() {
        // Chat's default preferences do not open screens.
        Push.deliver("type" to "mess_message", "thread_id" to "t1", "peer_name" to "Minh", "preview" to "Alo")

        assertNull(Push.nextActivity())
        assertEquals("Alo", Push.text(Push.notification(NotificationChannelsR13.CHANNEL_INCOMING_MESSAGE)))
    }

    @Test
    fun messNotifyPostsAMessagingNotificationOnly() {
        // There is no type key, only event_type "chat_new". The push is expected to become a
        // notification on CHANNEL_MESSAGE and to start no screen.
        Push.deliver("event_type" to "chat_new", "thread_id" to "t3", "sender_name" to "Quân", "body" to "Hẹn 5h")

        assertNull(Push.nextActivity())
        val n = Push.notification(NotificationChannelsR13.CHANNEL_MESSAGE)!!
        assertEquals("Quân", Push.title(n))
        // A non-null EXTRA_MESSAGES array shows the notification was built in messaging style.
        assertNotNull(n.extras.getParcelableArray(Notification.EXTRA_MESSAGES))
    }

    @Test
    fun driverOfferOpensTheOfferScreenWithItsFields() {
        // No server preferences are loaded, yet the offer screen still opens.
        Push.deliver("type" to "driver_offer", "job_id" to "77", "offer_id" to "5", "pickup_address" to "12 Lê Lợi", "price" to "45000", "title" to "Cuốc mới")

        val open = Push.nextActivity()!!
        assertEquals(DriverOfferActivity::class.java.name, open.component?.className)
        assertEquals("77", open.getStringExtra("job_id"))
        assertEquals("12 Lê Lợi", open.getStringExtra("pickup_address"))
        // The screen receives the notification id the offer was posted under.
        assertEquals(DriverOfferActivity.NOTIFICATION_ID, open.getIntExtra(DriverOfferActivity.EXTRA_NOTIFICATION_ID, 0))
        assertEquals("Cuốc mới", Push.title(Push.notification(NotificationChannelsR13.CHANNEL_DRIVER)))
    }

    @Test
    fun paymentWithoutMoneyInItsTypeOpensTheMoneyScreen() {
        // The type contains no "money", yet the push is expected to open the money screen.
        Push.deliver("type" to "payment_incoming", "title" to "Nhận tiền", "body" to "+150.000đ từ An", "amount" to "150000", "money_event_key" to "tx1")

        val open = Push.nextActivity()!!
        assertEquals(MoneyIncomingActivity::class.java.name, open.component?.className)
        assertEquals("+150.000đ từ An", open.getStringExtra(MoneyIncomingActivity.EXTRA_BODY))
        assertEquals("tx1", open.getStringExtra(MoneyIncomingActivity.EXTRA_EVENT_KEY))
        assertEquals("Nhận tiền", Push.title(Push.notification(NotificationChannelsR13.CHANNEL_MONEY)))
    }

    @Test
    fun aMoneyAlertWithoutItsOwnIdLeavesTheMessageNotificationShowing() {
        Push.deliver("type" to "incoming_message", "title" to "Đơn #13", "body" to "Khách hỏi giờ giao")
        // This money alert has no money_event_key. Both notifications must stay, each on its own
        // channel, so the second must not replace the first.
        Push.deliver("type" to "payment_incoming", "title" to "Nhận tiền", "body" to "+50.000đ", "amount" to "50000")

        assertEquals("Đơn #13", Push.title(Push.notification(NotificationChannelsR13.CHANNEL_INCOMING_MESSAGE)))
        assertEquals("Nhận tiền", Push.title(Push.notification(NotificationChannelsR13.CHANNEL_MONEY)))
    }

    @Test
    fun newStoreOrderOpensTheOrderScreen() {
        Push.deliver("type" to "store_order_new", "order_id" to "901", "store_id" to "3", "order_code" to "Y-AB12CD34", "title" to "Đơn mới", "body" to "2 món")

        val open = Push.nextActivity()!!
        assertEquals(IncomingOrderActivity::class.java.name, open.component?.className)
        assertEquals("901", open.getStringExtra("order_id"))
        assertEquals("Đơn mới", Push.title(Push.notification(NotificationChannelsR13.CHANNEL_ORDER)))
    }

    @Test
    fun orderStatusBecomesAnOrderNotification() {
        // An order status update only notifies and opens no screen.
        Push.deliver("type" to "order_status", "order_id" to "902", "title" to "Đơn đang giao", "body" to "Shipper đã nhận")

        assertNull(Push.nextActivity())
        assertEquals("Đơn đang giao", Push.title(Push.notification(NotificationChannelsR13.CHANNEL_ORDER)))
    }

    @Test
    fun systemAlertOpensTheAlertScreenWhenSystemMayOpen() {
        // Sound and vibration are off, but the open flag alone lets the alert screen start.
        Push.serverPrefs("""{"lk24h":{"system":{"sound":0,"vib":0,"open":1}}}""")
        Push.deliver("type" to "system_alert", "title" to "Bảo trì", "body" to "22h tối nay", "url" to "/notifications.php")

        val open = Push.nextActivity()!!
        assertEquals(IncomingAlertActivity::class.java.name, open.component?.className)
        assertEquals("Bảo trì", open.getStringExtra(IncomingAlertActivity.EXTRA_TITLE))
        assertEquals("Bảo trì", Push.title(Push.notification(NotificationChannelsR13.CHANNEL_ALERT)))
    }

    @Test
    fun unknownTypeFallsBackToASystemNotification() {
        // An unrecognised type still posts a notification on CHANNEL_SYSTEM with the pushed title
        // and body.
        Push.deliver("type" to "promo_weekend", "title" to "Ưu đãi", "body" to "Giảm 20%")

        assertNull(Push.nextActivity())
        val n = Push.notification(NotificationChannelsR13.CHANNEL_SYSTEM)
        assertEquals("Ưu đãi", Push.title(n))
        assertEquals("Giảm 20%", Push.text(n))
    }

    @Test
    fun terminalSignalReachesTheOpenScreenAndQueuesItsAck() {
        val hash = "a".repeat(64)
        Push.deliver(
            "type" to "authority_terminal", "terminal_event_group" to "call", "terminal_state" to "ACCEPTED",
            "terminal_event_hash" to hash, "terminal_receipt_id" to "r-1"
        )

        // The terminal broadcast must carry the delivered 64-character hash back unchanged.
        val signal = shadowOf(Push.app).broadcastIntents.single { it.action == ImmediateTerminalSignalContractR615A3.ACTION_CALL_TERMINAL }
        assertEquals(hash, signal.getStringExtra(ImmediateTerminalSignalContractR615A3.EXTRA_EVENT_HASH))
        // One acknowledgement is expected to wait in the store, and no notification is posted for
        // the signal.
        assertEquals(1, TerminalSignalAckStoreR615A4.pendingCount(Push.app))
        assertTrue(Push.notifications().isEmpty())
    }
}
