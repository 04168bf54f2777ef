/*
 * Covers the live-selling screens against BackendStandIn, which is started and cleared before each
 * test. The first test drives the web shell: the studio page gets the keep-screen-on flag, a video
 * page gets a layout behind the system bars, and the LKLiveApp bridge and openNativeLiveRoom
 * launch NativeLivePublishActivity and NativeLiveRoomActivity with extras taken from JSON or from
 * the room URL. The remaining tests start those activities directly with seeded server records.
 * They then check what the screens render and what they post, reading requests back through the
 * body helper or the kept records.
 */
package com.evdatra.app

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.webkit.CookieManager
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import com.evdatra.backend.BackendStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class LiveScreensTest {
    @Before
    fun backend() {
        BackendStandIn.start()
        BackendStandIn.reset()
    }

    /**
     * Finds the first Button anywhere under this view whose label equals text exactly; first
     * throws NoSuchElementException when none matches, which fails the test.
     */
    private fun View.button(text: String): Button = allViews(this).filterIsInstance<Button>().first { it.text.toString() == text }

    /**
     * Returns the body of the latest request kept for the endpoint whose action field matches, or
     * null while none was sent, so it can serve as a wait condition.
     */
    private fun body(endpoint: String, action: String): Map<*, *>? =
        BackendStandIn.kept(endpoint).map { it["body"] as Map<*, *> }.lastOrNull { it["action"] == action }

    @Test
    fun liveStudioAndShortsPagesAreTunedAndOpenTheNativePublisherAndRoom() {
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        signedInCookie()
        // The studio's bridge needs a validated network.
        val cm = ApplicationProvider.getApplicationContext<android.app.Application>().getSystemService(ConnectivityManager::class.java)!!
        // Both INTERNET and VALIDATED are added to the shadow capabilities of the active network.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        val main = startShell()
        // Each page goes through commit, onPageFinished and settle before the window flags are
        // read; the flags are tested with a bitwise and against zero.
        main.commit("$PORTAL/live/studio.php")
        main.webClient.onPageFinished(main.web, "$PORTAL/live/studio.php")
        settle()
        // The studio page keeps the screen on; a shorts page draws behind the system bars.
        assertTrue(main.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        main.commit("$PORTAL/video.php?id=3")
        main.webClient.onPageFinished(main.web, "$PORTAL/video.php?id=3")
        settle()
        // Leaving the studio for a video page must clear FLAG_KEEP_SCREEN_ON again, not just add
        // the fullscreen layout flag.
        assertTrue(main.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON == 0)
        assertTrue(main.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN != 0)
        // Back on the studio route before the bridge call, since bridge calls are judged by the
        // committed page.
        main.commit("$PORTAL/live/studio.php")
        // The JSON carries ingest URL, stream key sk-5, live id 5, store id 2 and a title; the
        // assertions below expect ingest URL, key and live id copied into extras and auto-start
        // set true.
        main.bridge<LiveStudioBridge>("LKLiveApp")!!.startNativePublisher("""{"live":{"ingest_url":"rtmp://127.0.0.1/live","stream_key":"sk-5","live_id":5,"store_id":2,"title":"Mở bán"}}""")
        // The screen may start other activities meanwhile (a permission request); the publisher is looked for among them.
        fun started(screen: Class<*>): Intent? =
            generateSequence { shadowOf(main).nextStartedActivity }.firstOrNull { it.component?.className == screen.name }
        var found: Intent? = null
        // found is kept once set, because each call to started removes intents from the shadow's
        // queue and a later pass would not see the publisher again.
        idleUntil { found = found ?: started(NativeLivePublishActivity::class.java); found != null }
        val publisher = found!!
        assertEquals("rtmp://127.0.0.1/live", publisher.getStringExtra("extra_ingest_url"))
        assertEquals("sk-5", publisher.getStringExtra("extra_stream_key"))
        assertEquals(5, publisher.getIntExtra("extra_live_id", 0))
        assertTrue(publisher.getBooleanExtra("extra_auto_start", false))

        // The room URL carries live_id=5, store_id=2 and native_room=1; openNativeLiveRoom returns
        // true when it takes the URL, and the room intent gets 5 and 2 as int extras.
        assertTrue(main.openNativeLiveRoom(BackendStandIn.baseUrl + "/live/room.php?live_id=5&store_id=2&native_room=1"))
        val room = started(NativeLiveRoomActivity::class.java)!!
        assertEquals(5, room.getIntExtra("extra_live_id", 0))
        assertEquals(2, room.getIntExtra("extra_store_id", 0))
    }

    @Test
    fun liveRoomShowsTheLiveAndSendsCommentReactionAndFollow() {
        // Seeds room state for live 7 with 12 viewers, 4 reactions, no follow and one comment; the
        // header asserted below combines status, viewer_count and reaction_count.
        BackendStandIn.keep("/api/live_room.php", "state:7", mapOf(
            "action" to "state", "live_id" to "7", "following" to false, "can_manage" to false,
            "live" to mapOf("id" to 7, "store_id" to 3, "title" to "Xả kho cuối tuần", "status" to "live", "viewer_count" to 12, "reaction_count" to 4),
            "comments" to listOf(mapOf("user_name" to "Lan", "message" to "Còn size M không?")),
        ))
        val intent = Intent(ApplicationProvider.getApplicationContext(), NativeLiveRoomActivity::class.java)
            .putExtra("extra_room_url", BackendStandIn.baseUrl + "/live/room.php?live_id=7&native_room=1")
            .putExtra("extra_live_id", 7)
        val activity = Robolectric.buildActivity(NativeLiveRoomActivity::class.java, intent).setup().get()
        val root = activity.window.decorView
        idleUntil { "Xả kho cuối tuần" in viewTexts(root) }
        val texts = viewTexts(root)
        assertTrue(texts.toString(), "Đang live · 12 người xem · 4 ❤" in texts)
        assertTrue(texts.toString(), "Lan: Còn size M không?" in texts)

        val input = allViews(root).filterIsInstance<EditText>().single()
        input.setText("Cho mình xem áo đỏ")
        root.button("Gửi").performClick()
        // Waiting for both the posted comment and an emptied input ensures the send also finished
        // on the screen side.
        idleUntil { body("/api/live_room.php", "comment") != null && input.text.isEmpty() }
        assertEquals("Cho mình xem áo đỏ", body("/api/live_room.php", "comment")!!["message"])

        root.button("❤ Thả tim").performClick()
        // The room read again after the reaction counts it (and has landed before the follow).
        idleUntil { "Đang live · 12 người xem · 5 ❤" in viewTexts(root) }
        assertTrue("Khách: Cho mình xem áo đỏ" in viewTexts(root))

        root.button("Theo dõi").performClick()
        idleUntil { "Đang theo dõi" in viewTexts(root) }
        // The follow request sends follow as the string "1", not a boolean.
        assertEquals("1", body("/api/live_room.php", "follow")!!["follow"])
    }

    @Test
    fun publisherRecoversAChannelHeldByAnotherSessionAndStarts() {
        val seller = BackendStandIn.signIn("seller@shop.example", "Người bán")
        CookieManager.getInstance().setCookie(BackendStandIn.baseUrl, seller.cookie)
        // The live is still publishing from a session that did not end it.
        BackendStandIn.keep("/api/live_session.php", "live:11", mapOf(
            "id" to 11L, "live_id" to 11L, "store_id" to 3L, "status" to "live", "title" to "Live lại",
            "stream_key" to "old-key", "publisher_sid" to "other-session", "version" to 4L,
        ), seller.userId)
        val intent = Intent(ApplicationProvider.getApplicationContext(), NativeLivePublishActivity::class.java)
            .putExtra("extra_live_id", 11).putExtra("extra_store_id", 3).putExtra("extra_auto_start", true)
            .putExtra("extra_ingest_url", "rtmp://127.0.0.1/live").putExtra("extra_stream_key", "old-key")
        // With auto-start and the channel still held by another publisher session, the activity
        // must recover the channel before starting, and the server must issue a new stream key.
        val activity = Robolectric.buildActivity(NativeLivePublishActivity::class.java, intent).setup().get()
        val root = activity.window.decorView
        idleUntil { "Đang phát live" in viewTexts(root) }
        val live = BackendStandIn.kept("/api/live_session.php", "live:11")!!["body"] as Map<*, *>
        assertEquals("live", live["status"])
        assertTrue(live["stream_key"] != "old-key")
        // The shown RTMP address is the ingest URL joined with the new key, not the old-key passed
        // in the intent.
        assertTrue(viewTexts(root).toString(), "rtmp://127.0.0.1/live/${live["stream_key"]}" in viewTexts(root))
        assertEquals("live_already_publishing", live["recover_reason"])
        // The actions kept under the #actions key must be exactly recover then start, in that
        // order; an extra or missing call fails the equality.
        assertEquals(listOf("recover", "start"), BackendStandIn.kept("/api/live_session.php#actions").map { (it["body"] as Map<*, *>)["action"] })
    }

    @Test
    fun publisherTakesTheChannelStartsAndEndsTheSession() {
        // The seller is signed in (the session cookie the web view holds) and has a draft live.
        val seller = BackendStandIn.signIn("seller@shop.example", "Người bán")
        CookieManager.getInstance().setCookie(BackendStandIn.baseUrl, seller.cookie)
        // A draft live at version 1 with no stream key; after auto-start the record must be live
        // and the screen must show both the RTMP target and the room URL for live 9.
        BackendStandIn.keep("/api/live_session.php", "live:9", mapOf(
            "id" to 9L, "live_id" to 9L, "store_id" to 3L, "status" to "draft", "title" to "Live tối nay", "version" to 1L,
        ), seller.userId)
        val intent = Intent(ApplicationProvider.getApplicationContext(), NativeLivePublishActivity::class.java)
            .putExtra("extra_live_id", 9).putExtra("extra_store_id", 3).putExtra("extra_title", "Live tối nay")
            .putExtra("extra_auto_start", true)
        val activity = Robolectric.buildActivity(NativeLivePublishActivity::class.java, intent).setup().get()
        val root = activity.window.decorView
        idleUntil { "Đang phát live" in viewTexts(root) }
        val live = BackendStandIn.kept("/api/live_session.php", "live:9")!!["body"] as Map<*, *>
        assertEquals("live", live["status"])
        val texts = viewTexts(root)
        assertTrue(texts.toString(), "rtmp://127.0.0.1/live/${live["stream_key"]}" in texts)
        assertTrue(texts.toString(), "${BackendStandIn.baseUrl}/live/room.php?live_id=9" in texts)

        // Ending asks for confirmation; the session is marked ended on the server only after the
        // dialog's positive button.
        root.button("Kết thúc live").performClick()
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { "Đã kết thúc live" in viewTexts(root) }
        assertEquals("ended", (BackendStandIn.kept("/api/live_session.php", "live:9")!!["body"] as Map<*, *>)["status"])
    }
}
