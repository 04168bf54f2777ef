/*
 * Runs the local-data bridges inside a real MainActivity under Robolectric. shell builds the
 * activity with Firebase initialised and animations paused. on loads and commits a portal path,
 * then reports localUser through LKApp, and bridge fetches the JavaScript interface the page now
 * carries, or null where the route gets none. Data reaches the bridges by two paths: keepBundle
 * stages and commits record rows into UserLocalDataCoreR617Fix18, and the order test drives a full
 * history sync snapshot through to publication. error asserts a refusal and returns its code.
 */
package com.evdatra.app

import android.Manifest
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/**
 * LKLocalCore, LKLocalComms, LKLocalTransactions and LKWifiSync as MainActivity's WebView carries
 * them for a signed-in portal page: the local copies of the user's data answer the page, survive
 * the activity being recreated, and every refusal comes back as the bridges' error JSON.
 */
@RunWith(RobolectricTestRunner::class)
class UserLocalBridgesTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * Sent by on as the page's user and used as the owner of every staged row, so the bridges read
     * back what the tests stored.
     */
    private val localUser = 42L

    @Before
    fun device() {
        PosOfflineTestKit.setUpDevice(app)
        signedInCookie()
    }

    @Test
    fun localProfileAndSettingsAreReadBackThroughLKLocalCoreAfterTheActivityIsRecreated() {
        val controller = shell()
        // Two records under the profile transport domain, committed as one bundle before any page
        // asks for them.
        keepBundle(
            record("profile", "profile_snapshot", "fix18:profile:42", "{\"profile\":{\"name\":\"An\",\"language_pref\":\"vi\"}}"),
            record("profile", "user_setting", "fix18:setting:42:call", "{\"call_enabled\":1}"),
        )
        assertEquals("An", profileName(controller.get().on("/profile.php").bridge<UserLocalFirstBridgeR617Fix19>("LKLocalCore")!!))

        // The activity goes away and a new one is made, with a new WebView and new bridges.
        controller.pause().stop().destroy()
        // Found again through a new activity because the rows live in the local data core, not in
        // the old bridges.
        val core = shell().get().on("/profile.php").bridge<UserLocalFirstBridgeR617Fix19>("LKLocalCore")!!
        assertEquals("An", profileName(core))
        val settings = JSONObject(core.settingsJson())
        assertEquals("fix18:setting:42:call", settings.getJSONArray("records").getJSONObject(0).getString("canonical_key"))
        val status = JSONObject(core.statusJson())
        assertTrue(status.toString(), status.getBoolean("bundle_ready"))
        // These are the two records staged above; no signed policy was fetched, so policy_ready
        // stays false.
        assertEquals(2, status.getInt("record_count"))
        assertFalse(status.getBoolean("policy_ready"))
    }

    @Test
    fun localCoreRefusalsComeBackAsErrorJson() {
        val activity = shell().get().on("/device_settings.php")
        val core = activity.bridge<UserLocalFirstBridgeR617Fix19>("LKLocalCore")!!
        // Blank text is refused on size; the malformed JSON below is only checked for ok being
        // false.
        assertEquals("FIX19_REQUEST_SIZE_INVALID", error(core.saveMutation("  ")))
        assertFalse(JSONObject(core.saveMutation("{not json")).getBoolean("ok"))
        // A profile edit belongs to the profile page.
        assertEquals("FIX19_ROUTE_MUTATION_BLOCKED", error(core.saveMutation("{\"domain\":\"profile\",\"operation\":\"update_display_profile\",\"payload\":{\"name\":\"B\"}}")))
        // theme is not among the fields that update_user_settings may carry.
        assertEquals("FIX19_PAYLOAD_FIELD_NOT_ALLOWED", error(core.saveMutation("{\"domain\":\"settings\",\"operation\":\"update_user_settings\",\"payload\":{\"theme\":\"dark\"}}")))
        // A password-like field is refused before the policy is asked.
        assertEquals("FIX19_SENSITIVE_FIELD_REJECTED", error(core.saveMutation("{\"domain\":\"settings\",\"operation\":\"x\",\"payload\":{\"password\":\"1\"}}")))
        // Without the server-signed FIX19 policy (its refresh reports this app version as
        // mismatched) nothing is saved.
        assertEquals("FIX19_POLICY_NOT_READY", error(core.saveMutation("{\"domain\":\"settings\",\"operation\":\"update_user_settings\",\"payload\":{\"call_enabled\":1}}")))
        // None of the refused saves was queued.
        assertEquals(0, JSONObject(core.statusJson()).getInt("pending_local_mutations"))
        assertEquals("FIX19_CONTENT_KIND_INVALID", error(core.userContentJson("wallet", 5)))
        // profileJson is refused here because the page is /device_settings.php.
        assertEquals("FIX19_ROUTE_NOT_ALLOWED", error(core.profileJson()))
        // Signed out of the app's local user, every call is refused.
        activity.updateCurrentRetentionUserId("0")
        // With the app's user set to 0, even the settings read is refused.
        assertEquals("FIX19_LOCAL_USER_REQUIRED", error(core.settingsJson()))
    }

    @Test
    fun localMessagesAnswerTheMessagesPageThroughLKLocalComms() {
        // Message 80 belongs to thread 8, so only message 70 answers the thread 7 query below.
        keepBundle(
            record("messaging", "message_thread", "fix18:thread:7", "{\"thread\":{\"id\":7,\"title\":\"Shop A\"}}"),
            record("messaging", "message", "fix18:message:70", "{\"message\":{\"thread_id\":7,\"body\":\"Xin chào\"}}"),
            record("messaging", "message", "fix18:message:80", "{\"message\":{\"thread_id\":8,\"body\":\"khác\"}}"),
        )
        val activity = shell().get().on("/mess.php")
        val comms = activity.bridge<UserCommunicationsBridgeR617Fix20>("LKLocalComms")!!
        val threads = JSONObject(comms.threadsJson(20)).getJSONArray("records")
        assertEquals("Shop A", threads.getJSONObject(0).getJSONObject("payload").getJSONObject("thread").getString("title"))
        val messages = JSONObject(comms.messagesJson(7, 50)).getJSONArray("records")
        assertEquals(1, messages.length())
        assertEquals("Xin chào", messages.getJSONObject(0).getJSONObject("payload").getJSONObject("message").getString("body"))
        // A thread id of 0 fails validation, while a well-formed draft then fails only for lack of
        // the policy.
        assertEquals("FIX20_THREAD_INVALID", error(comms.saveComposeDraft("{\"thread_id\":0}")))
        assertEquals("FIX20_POLICY_NOT_READY", error(comms.saveComposeDraft("{\"thread_id\":7,\"body\":\"hi\"}")))
        // callsJson is not served on the messages route.
        assertEquals("FIX20_ROUTE_NOT_ALLOWED", error(comms.callsJson(5)))
        // A page outside the communication routes does not get the bridge at all.
        assertNull(activity.on("/profile.php").bridge<Any>("LKLocalComms"))
    }

    @Test
    fun localOrderHistoryAnswersTheOrdersPageThroughLKLocalTransactions() {
        val manifest = "b".repeat(64)
        val snapshot = "a".repeat(64)
        val payload = "{\"order\":{\"id\":9001,\"status\":\"completed\"}}"
        val core = UserLocalDataCoreR617Fix18
        core.bindHistorySyncManifest(app, localUser, manifest)
        // The orders snapshot is declared to end at cursor 9001 with one row, which the single
        // page from cursor 0 to 9001 supplies, so the snapshot can be completed.
        core.startHistorySyncSnapshot(app, localUser, "orders", snapshot, 9001, 1, 10, manifest)
        core.mergeHistorySyncPage(app, localUser, "orders", snapshot, 0, 9001, JSONArray().put(JSONObject()
            .put("canonical_key", "order:9001").put("domain", "order").put("entity_id", "9001").put("payload_json", payload).put("payload_sha256", sha(payload)).put("updated_epoch", 10)))
        core.completeHistorySyncSnapshot(app, localUser, "orders", snapshot)
        // An empty trips snapshot, completed at once, since publication needs both domains
        // complete.
        core.startHistorySyncSnapshot(app, localUser, "trips", "c".repeat(64), 0, 0, 10, manifest)
        core.completeHistorySyncSnapshot(app, localUser, "trips", "c".repeat(64))
        // Publishing moves the rows into the history that the bridge reads; the progress callback
        // is ignored.
        runBlocking { core.publishVerifiedHistorySync(app, localUser, manifest) { _, _, _, _ -> } }

        val transactions = shell().get().on("/my_orders.php").bridge<UserTransactionsBridgeR617Fix22>("LKLocalTransactions")!!
        val orders = JSONObject(transactions.ordersJson(10)).getJSONArray("records")
        assertEquals("9001", orders.getJSONObject(0).getString("entity_id"))
        assertEquals("completed", orders.getJSONObject(0).getJSONObject("payload").getJSONObject("order").getString("status"))
        // The order bridge's own size check uses FIX22 codes, but a well-formed intent is refused
        // with the FIX25 policy code.
        assertEquals("FIX25_POLICY_NOT_READY", error(transactions.saveOrderCreateIntent("{\"store_id\":1,\"items\":[{\"product_id\":2,\"qty\":1}]}")))
        assertEquals("FIX22_REQUEST_SIZE_INVALID", error(transactions.saveOrderCreateIntent("")))
    }

    @Test
    fun wifiSyncOpensARoomOnTheArchivePageAndAsksForTheWifiDirectPermission() {
        val activity = shell().get().on("/profile.php")
        // The capability policy gives LKWifiSync to the device archive page only.
        assertNull(activity.bridge<Any>("LKWifiSync"))
        // The same activity gets LKWifiSync once its page is the device archive.
        val wifi = activity.on("/device_archive.php").bridge<YorenWifiSyncBridge>("LKWifiSync")!!
        val room = JSONObject(wifi.createRoom())
        try {
            assertTrue(room.toString(), room.getBoolean("ok"))
            assertTrue(room.getString("room_code").matches(Regex("[0-9]{6}")))
            // The room opens even though Wi-Fi Direct still lacks NEARBY_WIFI_DEVICES; the
            // fallback reports this and the permission is requested.
            assertEquals("WIFI_DIRECT_PERMISSION_REQUIRED", room.getJSONObject("fallback").getString("code"))
            assertEquals(Manifest.permission.NEARBY_WIFI_DEVICES, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        } finally {
            // Closed in finally so that a failed assertion does not leave the room open for the
            // next test.
            assertEquals("CLOSED", JSONObject(wifi.closeRoom()).getString("state"))
        }
    }

    @Test
    fun aJoinThatFindsNoLanRoomTurnsToWifiDirectAtOnce() {
        val activity = shell().get().on("/device_archive.php")
        val wifi = activity.bridge<YorenWifiSyncBridge>("LKWifiSync")!!
        try {
            // No LAN room is found, so the answer is Wi-Fi Direct's, which needs its permission first.
            val join = JSONObject(wifi.joinRoom("123456"))
            assertFalse(join.getBoolean("ok"))
            // A failed join reports the permission code at the top level, not under fallback as
            // createRoom does.
            assertEquals("WIFI_DIRECT_PERMISSION_REQUIRED", join.getString("code"))
            assertEquals(Manifest.permission.NEARBY_WIFI_DEVICES, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        } finally {
            wifi.closeRoom()
        }
    }

    /** MainActivity as the launcher starts it (see startShell), kept in its controller. */
    private fun shell(): ActivityController<MainActivity> {
        // Firebase is set up once per process by hand, because the manifest's init provider is not
        // part of this build.
        if (FirebaseApp.getApps(app).isEmpty()) {
            FirebaseApp.initializeApp(app, FirebaseOptions.Builder().setApplicationId("1:000000000000:android:0000000000000000")
                .setProjectId("evdatra-test").setApiKey("test").build())
        }
        // Pausing frame callbacks keeps endless animations from holding the main looper busy
        // during setup.
        ShadowChoreographer.setPaused(true)
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { settle(100) }
    }

    /** The portal page at [path] loads and commits, and tells the app its user (LKApp.syncRetentionUserId). */
    private fun MainActivity.on(path: String): MainActivity {
        // The page is loaded and then committed, so the route the bridges are granted for is this
        // path; only then is the user id sent through LKApp.
        web.loadUrl(PORTAL + path)
        commit(PORTAL + path)
        bridge<LoginBridge>("LKApp")!!.syncRetentionUserId(localUser.toString())
        return this
    }

    private fun profileName(core: UserLocalFirstBridgeR617Fix19): String {
        val profile = JSONObject(core.profileJson())
        assertTrue(profile.toString(), profile.getBoolean("ok"))
        return profile.getJSONObject("payload").getJSONObject("profile").getString("name")
    }

    /**
     * Fails the test if the answer has ok true; otherwise returns its error code.
     */
    private fun error(json: String): String = JSONObject(json).also { assertFalse(json, it.getBoolean("ok")) }.getString("error")

    /** Stages [records] as one local bundle of the user and commits it (what the FIX18 bundle download does). */
    private fun keepBundle(vararg records: JSONObject) {
        // The name is unique to each call, so beginOrResumeStaging starts a new bundle rather than
        // resuming one from an earlier call.
        val bundle = "test-bundle-" + System.nanoTime()
        UserLocalDataCoreR617Fix18.beginOrResumeStaging(app, localUser, bundle)
        val byDomain = records.groupBy { it.getString("transport_domain") }
        byDomain.forEach { (domain, rows) -> UserLocalDataCoreR617Fix18.stageRecords(app, localUser, bundle, domain, JSONArray(rows)) }
        // Committed with the bundle's hash, the hash of m plus the name, and the row count per
        // transport domain, e.g. profile mapped to 2 in the first test.
        UserLocalDataCoreR617Fix18.commit(app, localUser, bundle, sha(bundle), sha("m$bundle"), byDomain.mapValues { it.value.size })
    }

    /**
     * entity_id is the key's last colon-separated part, so fix18:setting:42:call gives call;
     * payload_sha256 is computed with sha over the payload text.
     */
    private fun record(transport: String, domain: String, key: String, payload: String): JSONObject = JSONObject()
        .put("transport_domain", transport).put("domain", domain).put("canonical_key", key)
        .put("entity_id", key.substringAfterLast(':')).put("store_id", 0)
        .put("payload_json", payload).put("payload_sha256", sha(payload)).put("updated_epoch", 1)

    /**
     * Lower-case hex of SHA-256 over the UTF-8 bytes, 64 characters long.
     */
    private fun sha(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
