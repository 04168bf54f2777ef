/*
 * Checks the rules under push routing. FcmEventParserR680 is called directly, while the other
 * tests deliver through the Push helper and read the started activity, the posted notifications
 * and the entries Push.inbox returns. setUp initialises WorkManager and empties the inbox, and
 * tearDown clears the saved device profile so a preset from one test does not affect the next.
 * Several tests check that an event kept off the screen is still recorded in the inbox, or that it
 * is left out of it entirely.
 */
package com.evdatra.app

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the push path rests on: parsing, router order, dedupe, expiry and the device profile. */
@RunWith(RobolectricTestRunner::class)
class PushRulesTest {
    @Before
    fun setUp() {
        Push.initWorkManager()
        // Starts an empty inbox so counts such as count { … } == 1 only see this test's events.
        Push.freshInbox()
    }

    /** The profile store keeps its copy in memory for the process; each test starts from the default. */
    @After
    fun tearDown() = DeviceNotificationProfileStoreR613.clearForLogoutBlocking(Push.app)

    @Test
    fun parserReadsTypeFallbacksAndMoney() {
        // There is no type key here, so etype "MESSAGE_NEW" is expected to resolve to
        // "mess_notify".
        val chat = FcmEventParserR680.parse(Push.message(mapOf("etype" to "MESSAGE_NEW")))
        assertEquals("mess_notify", chat.type)
        // A present but blank type stops the fallback to event.
        assertEquals("", FcmEventParserR680.parse(Push.message(mapOf("type" to " ", "event" to "incoming_call"))).type)
        // The action value is trimmed and lower-cased: " Incoming_Call " becomes "incoming_call".
        assertEquals("incoming_call", FcmEventParserR680.parse(Push.message(mapOf("action" to " Incoming_Call "))).type)
        // The money event_type marks the event as money even though type is "order_update", and
        // the raw route becomes "money_incoming".
        val refund = FcmEventParserR680.parse(Push.message(mapOf("type" to "order_update", "event_type" to "money_refund")))
        assertTrue(refund.isMoney)
        assertEquals("money_incoming", refund.rawRouteType)
        assertEquals("unknown", FcmEventParserR680.parse(Push.message(emptyMap())).rawRouteType)
    }

    @Test
    fun moneyIsClaimedBeforeTheTypesOwnHandler() {
        // A money event_type wins over the call type, so the money screen opens and no call
        // notification is posted.
        Push.deliver("type" to "incoming_call", "event_type" to "money_received", "room_key" to "r1", "title" to "Tiền vào")

        assertEquals(MoneyIncomingActivity::class.java.name, Push.nextActivity()?.component?.className)
        assertNull(Push.notification(NotificationChannelsR13.CHANNEL_CALL))
    }

    @Test
    fun aRepeatedDeliveryOfTheSameEventIsDropped() {
        // Both deliveries share event_id "evt-55". Only the first yields a screen, an inbox entry
        // and a notification.
        val offer = arrayOf("type" to "driver_offer", "job_id" to "55", "event_id" to "evt-55", "title" to "Cuốc 55")
        Push.deliver(*offer)
        Push.deliver(*offer)

        assertEquals(DriverOfferActivity::class.java.name, Push.nextActivity()?.component?.className)
        assertNull(Push.nextActivity())
        assertEquals(1, Push.inbox().count { it.title == "Cuốc 55" })
        assertEquals(1, Push.notifications().size)
    }

    @Test
    fun anExpiredEventIsNeitherShownNorKept() {
        // expires_at is in seconds: the current epoch seconds minus 60, one minute in the past.
        Push.deliver("type" to "driver_offer", "job_id" to "56", "title" to "Cuốc cũ", "expires_at" to (System.currentTimeMillis() / 1000 - 60).toString())

        assertNull(Push.nextActivity())
        assertTrue(Push.notifications().isEmpty())
        assertTrue(Push.inbox().none { it.title == "Cuốc cũ" })
    }

    @Test
    fun theDeviceProfileDecidesInboxOnlyAndOff() {
        // The store POS profile keeps orders in the inbox only and turns calls off.
        runBlocking {
            // Saved before any delivery, so both pushes below are judged under the store POS
            // preset.
            DeviceNotificationProfileStoreR613.saveLocalPending(
                Push.app,
                DeviceNotificationProfileContractR613.preset(DeviceNotificationProfileContractR613.PROFILE_STORE_POS)
            )
        }
        Push.deliver("type" to "store_order_new", "order_id" to "910", "title" to "Đơn 910")
        Push.deliver("type" to "incoming_call", "room_key" to "r-off", "caller_name" to "Lan")

        assertNull(Push.nextActivity())
        assertTrue(Push.notifications().isEmpty())
        // The order is kept as a PENDING inbox entry, while the switched-off call leaves no entry
        // under its room key.
        assertEquals(1, Push.inbox().count { it.title == "Đơn 910" && it.actionState == "PENDING" })
        assertTrue(Push.inbox().none { it.entityId == "r-off" })
        // A call end is terminal control and still reaches its handler.
        Push.deliver("type" to "call_end", "room_key" to "r-off")
        assertTrue(Push.app.getSharedPreferences("lk24h_call_sync", 0).getLong("call_ended_room_r-off", 0L) > 0L)
    }

    @Test
    fun moneyAlertsSwitchedOffOnTheDeviceStayOffAfterAServerSync() {
        // Money alerts are turned off locally before the server preferences turn receiving on. The
        // device choice is expected to hold, though the inbox still records the event.
        MoneyVoicePrefs.setReceiveEnabled(Push.app, false)
        Push.serverPrefs("""{"lk24h":{"money":{"receive":1,"read":1}}}""")
        Push.deliver("type" to "money_incoming", "title" to "Tiền vào 4", "amount" to "40000")

        assertNull(Push.nextActivity())
        assertTrue(Push.notifications().none { it.channelId == NotificationChannelsR13.CHANNEL_MONEY })
        assertEquals(1, Push.inbox().count { it.title == "Tiền vào 4" })
    }

    @Test
    fun soundOffInTheServerPrefsKeepsTheScreenQuiet() {
        Push.serverPrefs("""{"lk24h":{"job":{"sound":0,"vib":1,"open":1}}}""")
        Push.deliver("type" to "job_offer", "job_id" to "60", "title" to "Cuốc 60")

        val open = Push.nextActivity()!!
        // The default passed is true, so these pass only if each extra is present and false,
        // following the job category's sound 0.
        assertFalse(open.getBooleanExtra(DriverOfferActivity.EXTRA_ALLOW_SOUND, true))
        assertFalse(open.getBooleanExtra(DriverOfferActivity.EXTRA_SERVICE_MANAGES_SOUND, true))
    }
}
