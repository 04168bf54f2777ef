/*
 * Robolectric tests that hand data pushes to the app's messaging service through Push.deliver,
 * then check the screen, inbox entry, notification or server record that results. A screen test
 * builds its activity from the intent the delivery started, so deliver must come before
 * Push.nextActivity, which pops that intent. Compose screens are read and tapped through their
 * semantics texts, while the inbox and settings screens are plain views walked with root, cards
 * and buttons. Tests that act on the server first start and reset BackendStandIn and set its
 * sign-in cookie, then read back what it kept. The inbox store and notification profile store live
 * for the process, so setUp and tearDown reset them around each test.
 */
package com.evdatra.app

import android.media.RingtoneManager
import android.speech.tts.TextToSpeech
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.evdatra.backend.BackendStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech

/** The screens a push opens, and the notification settings, sound settings and inbox screens. */
@RunWith(RobolectricTestRunner::class)
class PushScreensTest {
    /**
     * Runs before each test: WorkManager must exist before a delivery enqueues work, and the inbox
     * singleton is cleared so it reopens with this test's account.
     */
    @Before
    fun setUp() {
        Push.initWorkManager()
        Push.freshInbox()
    }

    /**
     * Clears the notification profiles after each test, so a preset chosen in one test, such as
     * the inbox-only store orders of the preset test, does not change how pushes behave in the
     * next.
     */
    @After
    fun tearDown() = DeviceNotificationProfileStoreR613.clearForLogoutBlocking(Push.app)

    /** A signed-in user's ringing call [id], kept by the server, opened from its push. */
    private fun ringingCall(id: Int): IncomingCallActivity {
        BackendStandIn.start()
        BackendStandIn.reset()
        CookieManager.getInstance().setCookie(AppConfig.BASE_URL, BackendStandIn.signIn("an@example.com").cookie)
        // The server holds the call as ringing under the key call:id; with id 9 that is call:9,
        // which the decline test reads back.
        BackendStandIn.keep("/api/apicall.php", "call:$id", mapOf("call_id" to id.toLong(), "room_key" to "room-$id", "status" to "ringing"))
        // The push carries the same room key and call id as the kept record, so with id 9 the room
        // is room-9.
        Push.deliver("type" to "incoming_call", "room_key" to "room-$id", "call_id" to "$id", "caller_name" to "Lan")
        // The call screen is built from the intent the delivery started, and setup runs it through
        // to resumed.
        return Robolectric.buildActivity(IncomingCallActivity::class.java, Push.nextActivity()).setup().get()
    }

    @Test
    fun callScreenShowsTheCallerAndDeclineIsConfirmedByTheServer() {
        val call = ringingCall(9)

        // Compose texts are checked as a set, so their order on screen does not matter.
        assertTrue(Push.composeTexts(call).containsAll(listOf("CUỘC GỌI ĐẾN", "Lan", "Nghe máy")))
        Push.clickText(call, "Từ chối")

        // waitFor keeps idling the main looper until the screen finishes, for up to ten seconds.
        assertTrue(Push.waitFor { call.isFinishing })
        // The kept body is the call as the server last stored it; rejected means the decline
        // reached the server.
        val call9 = BackendStandIn.kept("/api/apicall.php", "call:9")!!["body"] as Map<*, *>
        assertEquals("rejected", call9["status"])
        // A positive time under call_ended_room_ plus the room key, here call_ended_room_room-9,
        // shows the device recorded the end of the call.
        assertTrue(Push.app.getSharedPreferences("lk24h_call_sync", 0).getLong("call_ended_room_room-9", 0L) > 0L)
        // The inbox entry for call 9 carries the decline as its action state.
        assertEquals("REJECTED", Push.inbox().first { it.entityId == "9" }.actionState)
    }

    @Test
    fun acceptingACallOpensTheInCallPageTheServerReturns() {
        // The microphone permission is granted before the call is accepted; the rest of the test
        // expects the in-call page to load.
        shadowOf(Push.app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        val call = ringingCall(8)
        Push.clickText(call, "Nghe máy")

        // Searches the window for the first WebView anew on each call, so waitFor can poll until
        // the in-call page is attached.
        fun web() = allViews(call.window.decorView).filterIsInstance<WebView>().firstOrNull()
        assertTrue(Push.waitFor { web() != null })
        // The last URL that WebView loaded must be the portal call page for room-8.
        assertEquals("https://portal.example/call.php?room=room-8", shadowOf(web()).lastLoadedUrl)
    }

    @Test
    fun moneyIsReadAloudAndItsScreenOpensTheDetail() {
        // The read-aloud queue lives for the process; start it afresh so this test sees its engine.
        Push.soundOn()
        MoneySpeechQueue.stop()
        // With the queue stopped, its private tts field is set to null, so the next money push has
        // to create a TextToSpeech that getLastTextToSpeechInstance can return.
        MoneySpeechQueue::class.java.getDeclaredField("tts").apply { isAccessible = true }.set(MoneySpeechQueue, null)
        Push.deliver("type" to "money_incoming", "title" to "Tiền vào", "body" to "+150.000đ", "amount" to "150000", "order_code" to "Y-AB12CD34")
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // The shadow engine does not report readiness by itself; calling onInit with SUCCESS lets
        // the queue speak what it holds.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)

        assertTrue(Push.waitFor { shadowOf(tts).lastSpokenText != null })
        // The amount 150000 is spoken as 150 nghìn đồng, followed by the order code.
        assertEquals("Đã nhận được 150 nghìn đồng, mã đơn Y-AB12CD34", shadowOf(tts).lastSpokenText)
        // The money push also started its screen; this builds it from that intent.
        val money = Robolectric.buildActivity(MoneyIncomingActivity::class.java, Push.nextActivity()).setup().get()
        assertTrue(Push.composeTexts(money).containsAll(listOf("Tiền vào", "+150.000đ")))
        Push.clickText(money, "Xem chi tiết")
        // Tapping the detail button starts MainActivity and finishes the money screen.
        assertEquals(MainActivity::class.java.name, Push.nextActivity()?.component?.className)
        assertTrue(money.isFinishing)
        // Opening the detail records VIEWED on the inbox entry, found here by its title.
        assertEquals("VIEWED", Push.inbox().first { it.title == "Tiền vào" }.actionState)
    }

    @Test
    fun chatScreenShowsTheMessagesAndOpensTheList() {
        // Chat preferences are stored as the server would send them, with open set to 1; the test
        // then expects the delivery to start the chat screen.
        Push.serverPrefs("""{"lk24h":{"chat":{"sound":1,"vib":0,"open":1}}}""")
        Push.deliver("type" to "mess_message", "thread_id" to "t20", "peer_name" to "Vy", "preview" to "Mai gặp nhé", "batch_count" to "2")
        val chat = Robolectric.buildActivity(IncomingMessActivity::class.java, Push.nextActivity()).setup().get()

        // batch_count 2 must show as the line Bạn có 2 tin nhắn mới.
        assertTrue(Push.composeTexts(chat).containsAll(listOf("Vy", "Mai gặp nhé", "Bạn có 2 tin nhắn mới")))
        Push.clickText(chat, "Mở danh sách chat")
        assertEquals(MainActivity::class.java.name, Push.nextActivity()?.component?.className)
        assertTrue(chat.isFinishing)
        // Opening the list marks the entry for thread t20 as VIEWED.
        assertEquals("VIEWED", Push.inbox().first { it.entityId == "t20" }.actionState)
    }

    @Test
    fun aNewMessageOnTheOpenMessageScreenKeepsItOpenWhenItResumes() {
        Push.serverPrefs("""{"lk24h":{"chat":{"sound":0,"vib":0,"open":1}}}""")
        Push.deliver("type" to "incoming_message", "thread_id" to "t30", "body" to "Tin một", "sender_name" to "Hà")
        // Kept as the controller rather than the activity, so the test can drive pause, new intent
        // and resume later.
        val screen = Robolectric.buildActivity(IncomingMessageActivity::class.java, Push.nextActivity()).setup()
        // The screen's slot lapses after a minute; the next message then takes it.
        IncomingEventCoordinatorR677.releaseKind(Push.app, IncomingEventKindR677.MESSAGE)
        // A second message on thread t31 starts the intent that the next step hands to the open
        // screen.
        Push.deliver("type" to "incoming_message", "thread_id" to "t31", "body" to "Tin hai", "sender_name" to "Hà")
        // Android pauses the screen for a new intent and resumes it after.
        screen.pause().newIntent(Push.nextActivity()).resume()
        requestDroppedComposeFrame()

        // After resuming, the screen stays open and shows the second message, Tin hai.
        assertFalse(screen.get().isFinishing)
        assertTrue(Push.composeTexts(screen.get()).contains("Tin hai"))
    }

    @Test
    fun driverOfferScreenShowsTheOfferAndLaterDismissesItLocally() {
        // expires_at is given in seconds, one minute ahead, and price 52000 is expected back as
        // 52.000đ.
        Push.deliver(
            "type" to "driver_offer", "job_id" to "120", "offer_id" to "12", "title" to "Cuốc #120",
            "customer_name" to "Khoa", "pickup_address" to "5 Hai Bà Trưng", "dropoff_address" to "9 Nguyễn Huệ",
            "price" to "52000", "expires_at" to ((System.currentTimeMillis() + 60_000) / 1000).toString()
        )
        val offer = Robolectric.buildActivity(DriverOfferActivity::class.java, Push.nextActivity()).setup().get()

        val texts = Push.composeTexts(offer)
        // The shown texts are the assertion's message, so a failure prints what the screen had.
        assertTrue(texts.toString(), texts.containsAll(listOf("Cuốc #120", "Khoa", "5 Hai Bà Trưng", "9 Nguyễn Huệ", "52.000đ")))
        Push.clickText(offer, "Đóng")
        assertTrue(offer.isFinishing)
        // Closing records DISMISSED on the entry for job 120.
        assertEquals("DISMISSED", Push.inbox().first { it.entityId == "120" }.actionState)
    }

    @Test
    fun anOfferThatRunsOutShowsExpiredAndCloses() {
        // Here expires_at is a millisecond time six seconds ahead, so the offer runs out within
        // the fifteen-second wait below.
        Push.deliver(
            "type" to "driver_offer", "job_id" to "121", "offer_id" to "13", "title" to "Cuốc #121",
            "expires_at" to (System.currentTimeMillis() + 6_000).toString()
        )
        val offer = Robolectric.buildActivity(DriverOfferActivity::class.java, Push.nextActivity()).setup().get()

        // The countdown reads the wall clock and waits on the looper's clock: both move on here.
        assertTrue(Push.waitFor(15_000) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500)); offer.isFinishing })
        // The entry for job 121 ends as EXPIRED.
        assertEquals("EXPIRED", Push.inbox().first { it.entityId == "121" }.actionState)
    }

    @Test
    fun orderScreenShowsTheOrderFromThePush() {
        Push.deliver(
            "type" to "store_order_new", "order_id" to "930", "store_id" to "4", "title" to "Đơn mới #930",
            "customer_name" to "Bảo", "fulfillment_type" to "pickup", "order_status" to "pending",
            "items_json" to """[{"name":"Phở bò","qty":2,"unit_price":45000}]""", "total" to "90000"
        )
        val order = Robolectric.buildActivity(IncomingOrderActivity::class.java, Push.nextActivity()).setup().get()

        val texts = Push.composeTexts(order)
        assertTrue(texts.toString(), texts.containsAll(listOf("Đơn mới #930", "Bảo", "1. Phở bò × 2", "NHẬN TẠI CỬA HÀNG", "90.000đ")))
        Push.clickText(order, "Đóng cảnh báo")
        assertTrue(order.isFinishing)
        assertEquals("DISMISSED", Push.inbox().first { it.title == "Đơn mới #930" }.actionState)
    }

    @Test
    fun driverAcceptsTheOfferAndTheServerAssignsIt() {
        BackendStandIn.start()
        BackendStandIn.reset()
        val driver = BackendStandIn.signIn("taixe@example.com")
        CookieManager.getInstance().setCookie(AppConfig.BASE_URL, driver.cookie)
        // Offer 14 for job 140 is held as offered; the driver's cookie set above decides who
        // accepts it.
        BackendStandIn.keep("/driver/web_api.php", "offer:14", mapOf("offer_id" to 14L, "job_id" to 140L, "status" to "offered"))
        Push.deliver(
            "type" to "driver_offer", "job_id" to "140", "offer_id" to "14", "title" to "Cuốc #140",
            "expires_at" to ((System.currentTimeMillis() + 60_000) / 1000).toString()
        )
        val offer = Robolectric.buildActivity(DriverOfferActivity::class.java, Push.nextActivity()).setup().get()
        Push.clickText(offer, "Nhận cuốc")

        assertTrue(Push.waitFor { offer.isFinishing })
        val offer14 = BackendStandIn.kept("/driver/web_api.php", "offer:14")!!["body"] as Map<*, *>
        assertEquals("accepted", offer14["status"])
        // accepted_by must be the signed-in driver's user id.
        assertEquals(driver.userId, offer14["accepted_by"])
        assertEquals("ACCEPTED", Push.inbox().first { it.entityId == "140" }.actionState)
    }

    @Test
    fun storeAcceptsTheOrderAndTheServerConfirmsIt() {
        BackendStandIn.start()
        BackendStandIn.reset()
        CookieManager.getInstance().setCookie(AppConfig.BASE_URL, BackendStandIn.signIn("cuahang@example.com").cookie)
        // Order 940 of store 4 is held as pending before the store accepts it.
        BackendStandIn.keep("/api/order_update_status.php", "order:940", mapOf("order_id" to 940L, "store_id" to 4L, "status" to "pending"))
        Push.deliver("type" to "store_order_new", "order_id" to "940", "store_id" to "4", "title" to "Đơn mới #940", "total" to "45000")
        val order = Robolectric.buildActivity(IncomingOrderActivity::class.java, Push.nextActivity()).setup().get()
        Push.clickText(order, "Nhận đơn")

        // Polls the inbox entry until it reads ACCEPTED, then checks the server stored accepted
        // for the same order.
        assertTrue(Push.waitFor { Push.inbox().first { it.title == "Đơn mới #940" }.actionState == "ACCEPTED" })
        assertEquals("accepted", (BackendStandIn.kept("/api/order_update_status.php", "order:940")!!["body"] as Map<*, *>)["status"])
    }

    @Test
    fun inboxListsAPushAndMarksItReadWhenOpened() {
        Push.deliver("type" to "order_status", "order_id" to "931", "title" to "Đơn 931 đang giao", "body" to "Shipper đã nhận")
        // The inbox screen is built without an intent and lists the order_status push delivered
        // just before.
        val inbox = Robolectric.buildActivity(NotificationInboxActivity::class.java).setup().get()

        // While unread, the card title carries a bullet: • Đơn 931 đang giao.
        assertTrue(viewTexts(inbox.window.decorView).contains("• Đơn 931 đang giao"))
        // A card's first child is its title TextView, which picks out the card for order 931.
        val card = cards(inbox).first { (it.getChildAt(0) as TextView).text.contains("Đơn 931") }
        card.performClick()
        // Clicking the card sets readAt on the stored entry.
        assertTrue(Push.inbox().first { it.title == "Đơn 931 đang giao" }.readAt > 0L)
        // Afterwards the title shows without the bullet.
        assertTrue(viewTexts(inbox.window.decorView).contains("Đơn 931 đang giao"))
    }

    @Test
    fun notificationSettingsPresetChangesWhatAPushDoes() {
        val settings = Robolectric.buildActivity(DeviceNotificationSettingsActivityR613::class.java).setup().get()
        // Before any preset, Store orders use the full alert.
        assertTrue(viewTexts(settings.window.decorView).contains("Đơn hàng Store: Cảnh báo đầy đủ"))

        // The preset buttons are direct children of the screen's root; POS cửa hàng switches Store
        // orders to inbox only.
        buttons(settings).first { it.text == "POS cửa hàng" }.performClick()
        assertTrue(Push.waitFor { viewTexts(settings.window.decorView).contains("Đơn hàng Store: Chỉ hộp thư") })
        Push.deliver("type" to "store_order_new", "order_id" to "932", "title" to "Đơn 932")
        // With the preset on, a store order posts no notification at all but still adds exactly
        // one inbox entry.
        assertTrue(Push.notifications().isEmpty())
        assertEquals(1, Push.inbox().count { it.title == "Đơn 932" })
    }

    @Test
    fun soundSettingsSilenceOneKind() {
        Push.soundOn()
        val sounds = Robolectric.buildActivity(YorenSoundSettingsActivityR613A2::class.java).setup().get()
        val chat = cards(sounds).first { (it.getChildAt(0) as TextView).text == "Tin nhắn" }
        // The card's last child is its row of buttons; Im lặng among them silences the chat kind.
        val row = chat.getChildAt(chat.childCount - 1) as LinearLayout
        (0 until row.childCount).map { row.getChildAt(it) as Button }.first { it.text == "Im lặng" }.performClick()

        // The silence is saved for the chat key, and a 500 ms preview of the CHAT kind returns
        // SILENT.
        assertTrue(RingtonePrefs.isSilent(Push.app, "chat"))
        assertEquals(YorenSoundEngineR613A2.Result.SILENT, YorenSoundEngineR613A2.preview(Push.app, YorenSoundKindR613A2.CHAT, 500L))
        // The card is looked up again after the click; its second child now reads Không âm thanh.
        val again = cards(sounds).first { (it.getChildAt(0) as TextView).text == "Tin nhắn" }
        assertEquals("Không âm thanh", (again.getChildAt(1) as TextView).text)
    }

    @Test
    fun thePageTestsAndPicksTheCallRingtone() {
        Push.soundOn()
        // The shadow MediaPlayer plays only sources it is told about.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        // The shell starts with a signed-in cookie and commits the device settings page, whose
        // sound bridge the test then calls as the page would.
        signedInCookie()
        val main = startShell()
        main.commit("$PORTAL/device_settings.php")
        val sound = main.bridge<SoundBridge>("LKSoundBridge")!!
        sound.testRingtone("incoming")
        // Testing the incoming ringtone starts the INCOMING_CALL sound.
        assertTrue(YorenSoundEngineR613A2.isPlaying(YorenSoundKindR613A2.INCOMING_CALL))
        sound.pickRingtone("incoming")
        // Picking starts the system ringtone picker for a result, asking for ringtones with the
        // title Chọn chuông gọi đến.
        val picker = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(RingtoneManager.TYPE_RINGTONE, picker.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0))
        assertEquals("Chọn chuông gọi đến", picker.getStringExtra(RingtoneManager.EXTRA_RINGTONE_TITLE))
        settle(2_000) // the preview stops itself, so no ring is left for the next test
    }

    @Test
    fun selfTestsPostTheirNotificationsAndSurface() {
        shadowOf(Push.app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        // The store order self-test must report ok; its message is shown if it does not.
        val result = IncomingSelfTestRuntimeR678.start(Push.app, IncomingEventKindR677.STORE_ORDER)

        assertTrue(result.message, result.ok)
        // It posts on the order channel and starts the self-test surface screen.
        assertEquals("Kiểm tra đơn Store Yoren", Push.title(Push.notification(NotificationChannelsR13.CHANNEL_ORDER)))
        assertEquals(IncomingSelfTestSurfaceActivityR678::class.java.name, Push.nextActivity()?.component?.className)
        // The plain self-test posts on the system channel.
        NotificationSelfTestR612.post(Push.app)
        assertEquals("Thông báo thử Yoren", Push.title(Push.notification(NotificationChannelsR13.CHANNEL_SYSTEM)))
    }

    @Test
    fun thePageOpensTheAlertInboxSettingsAndCallHistory() {
        signedInCookie()
        val main = startShell()
        main.commit("$PORTAL/notifications.php")
        // Activities started while the shell and page came up are cleared, so next returns only
        // what each bridge call starts.
        shadowOf(main).clearNextStartedActivities()
        // next settles pending work before popping the next started intent.
        fun next(): android.content.Intent? { settle(); return shadowOf(main).nextStartedActivity }

        // The system alert starts IncomingAlertActivity with the title and the path
        // /notifications.php as its url extra.
        main.bridge<NotifyBridge>("LKNotifyBridge")!!.showIncomingSystemAlert("Bảo trì", "Hệ thống bảo trì lúc 22h", null, "a1")
        val alert = next()!!
        assertEquals(IncomingAlertActivity::class.java.name, alert.component?.className)
        assertEquals("Bảo trì", alert.getStringExtra("title"))
        assertEquals("/notifications.php", alert.getStringExtra("url"))
        // Money alerts switched off from the page: a money push stays in the inbox only.
        val notify = main.bridge<NotifyBridge>("LKNotifyBridge")!!
        // 0 turns money alerts off, and the page's getter then reads false.
        notify.setMoneyReceiveEnabled(0)
        settle()
        assertEquals(false, notify.getMoneyReceiveEnabled())
        Push.deliver("type" to "money_incoming", "title" to "Tiền vào 2", "amount" to "20000")
        // A money push now posts nothing on the money channel but still adds one inbox entry.
        assertTrue(Push.notifications().none { it.channelId == NotificationChannelsR13.CHANNEL_MONEY })
        assertEquals(1, Push.inbox().count { it.title == "Tiền vào 2" })
        // Cleared again, so next returns the bridge's intent rather than anything the money push
        // started.
        shadowOf(main).clearNextStartedActivities()
        main.bridge<LoginBridge>("LKApp")!!.openNotificationInbox()
        assertEquals(NotificationInboxActivity::class.java.name, next()?.component?.className)
        // Call history opens no new screen: it loads calls.php of the portal into the shell's
        // WebView.
        main.bridge<CallBridge>("LKCallBridge")!!.openCallHistory()
        settle()
        assertEquals("${BuildConfig.PORTAL_URL}/calls.php", shadowOf(main.web).lastLoadedUrl)

        // Committing the device settings page gives the settings bridge, which opens the
        // notification settings and then the sound settings screens.
        main.commit("$PORTAL/device_settings.php")
        val settings = main.bridge<DeviceSettingsBridgeR613W1>("LKDeviceSettingsBridge")!!
        settings.openDeviceNotificationSettings()
        assertEquals(DeviceNotificationSettingsActivityR613::class.java.name, next()?.component?.className)
        settings.openSoundSettings()
        assertEquals(YorenSoundSettingsActivityR613A2::class.java.name, next()?.component?.className)
    }

    /**
     * Each settings and inbox screen must be a ScrollView holding one LinearLayout under the
     * content view; any other layout fails with a cast error.
     */
    private fun root(activity: android.app.Activity): LinearLayout =
        ((activity.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content))!!.getChildAt(0) as ScrollView).getChildAt(0) as LinearLayout

    /** The cards (vertical LinearLayouts) of a settings or inbox screen. */
    private fun cards(activity: android.app.Activity): List<LinearLayout> {
        val root = root(activity)
        // Only direct children that are LinearLayouts count; other views are skipped.
        return (0 until root.childCount).mapNotNull { root.getChildAt(it) as? LinearLayout }
    }

    private fun buttons(activity: android.app.Activity): List<Button> {
        val root = root(activity)
        // Only Buttons that are direct children of the root are returned, so buttons inside cards
        // are left out.
        return (0 until root.childCount).mapNotNull { root.getChildAt(it) as? Button }
    }
}
