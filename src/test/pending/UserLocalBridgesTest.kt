package com.evdatra.app

import android.content.Context
import android.webkit.WebView
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

// Pending: MainActivity is not in the build yet (build-support/not-yet-built.txt), so this file
// waits outside the test source root. Move it to src/test/java/com/evdatra/app/ once MainActivity
// and HybridWebRuntime are built; it has not been run yet.

/**
 * LKLocalCore, LKLocalComms, LKLocalTransactions and LKWifiSync as the page calls them: the local copies of
 * the user's data answer the page, survive the activity being recreated, and every refusal comes
 * back as the bridges' error JSON.
 */
@RunWith(RobolectricTestRunner::class)
class UserLocalBridgesTest {
    private val user = 42L

    @org.junit.Before
    fun device() = PosOfflineTestKit.setUpDevice(app())

    private fun start(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** The page at [path] of the app's own site, signed in as [user] (as LKApp.syncRetentionUserId does). */
    private fun MainActivity.on(path: String): MainActivity {
        updateCurrentRetentionUserId(user.toString())
        (mainWebView ?: WebView(this).also { mainWebView = it }).loadUrl(AppConfig.BASE_URL.trimEnd('/') + path)
        return this
    }

    @Test
    fun localProfileAndSettingsAreReadBackAfterTheActivityIsRecreated() {
        val controller = start()
        commit(
            record("profile", "profile_snapshot", "fix18:profile:42", "{\"profile\":{\"name\":\"An\",\"language_pref\":\"vi\"}}"),
            record("profile", "user_setting", "fix18:setting:42:call", "{\"call_enabled\":1}"),
        )
        controller.recreate()
        val core = UserLocalFirstBridgeR617Fix19(controller.get().on("/profile.php"))

        val profile = JSONObject(core.profileJson())
        assertTrue(profile.toString(), profile.getBoolean("ok"))
        assertEquals("An", profile.getJSONObject("payload").getJSONObject("profile").getString("name"))
        val settings = JSONObject(core.settingsJson())
        assertEquals("fix18:setting:42:call", settings.getJSONArray("records").getJSONObject(0).getString("canonical_key"))
        val status = JSONObject(core.statusJson())
        assertTrue(status.toString(), status.getBoolean("bundle_ready"))
        assertEquals(2, status.getInt("record_count"))
    }

    @Test
    fun localCoreRefusalsComeBackAsErrorJson() {
        val core = UserLocalFirstBridgeR617Fix19(start().get().on("/device_settings.php"))
        assertEquals("FIX19_REQUEST_SIZE_INVALID", error(core.saveMutation("  ")))
        assertFalse(JSONObject(core.saveMutation("{not json")).getBoolean("ok"))
        // A password-like field is refused before the policy is asked.
        assertEquals("FIX19_SENSITIVE_FIELD_REJECTED", error(core.saveMutation("{\"domain\":\"settings\",\"operation\":\"x\",\"payload\":{\"password\":\"1\"}}")))
        // Without the server-signed FIX19 policy (this app version fetches none) nothing is saved.
        assertEquals("FIX19_POLICY_NOT_READY", error(core.saveMutation("{\"domain\":\"settings\",\"operation\":\"update_user_settings\",\"payload\":{\"call_enabled\":1}}")))
        assertEquals(0, JSONObject(core.statusJson()).getInt("pending_local_mutations"))
        assertEquals("FIX19_CONTENT_KIND_INVALID", error(core.userContentJson("wallet", 5)))
        assertEquals("FIX19_ROUTE_NOT_ALLOWED", error(core.profileJson()))
    }

    @Test
    fun localMessagesAndCallsAnswerTheMessagesPage() {
        commit(
            record("messaging", "message_thread", "fix18:thread:7", "{\"thread\":{\"id\":7,\"title\":\"Shop A\"}}"),
            record("messaging", "message", "fix18:message:70", "{\"message\":{\"thread_id\":7,\"body\":\"Xin chào\"}}"),
            record("messaging", "message", "fix18:message:80", "{\"message\":{\"thread_id\":8,\"body\":\"khác\"}}"),
        )
        val comms = UserCommunicationsBridgeR617Fix20(start().get().on("/mess.php"))
        val threads = JSONObject(comms.threadsJson(20)).getJSONArray("records")
        assertEquals("Shop A", threads.getJSONObject(0).getJSONObject("payload").getJSONObject("thread").getString("title"))
        val messages = JSONObject(comms.messagesJson(7, 50)).getJSONArray("records")
        assertEquals(1, messages.length())
        assertEquals("Xin chào", messages.getJSONObject(0).getJSONObject("payload").getJSONObject("message").getString("body"))
        assertEquals("FIX20_THREAD_INVALID", error(comms.saveComposeDraft("{\"thread_id\":0}")))
        assertEquals("FIX20_POLICY_NOT_READY", error(comms.saveComposeDraft("{\"thread_id\":7,\"body\":\"hi\"}")))
        assertEquals("FIX20_ROUTE_NOT_ALLOWED", error(comms.callsJson(5)))
    }

    @Test
    fun localOrderHistoryAnswersTheOrdersPage() {
        val snapshot = "a".repeat(64)
        val payload = "{\"order\":{\"id\":9001,\"status\":\"completed\"}}"
        UserLocalDataCoreR617Fix18.bindHistorySyncManifest(app(), user, "b".repeat(64))
        UserLocalDataCoreR617Fix18.startHistorySyncSnapshot(app(), user, "orders", snapshot, 9001, 1, 10, "b".repeat(64))
        UserLocalDataCoreR617Fix18.mergeHistorySyncPage(app(), user, "orders", snapshot, 0, 9001, JSONArray().put(JSONObject()
            .put("canonical_key", "order:9001").put("domain", "order").put("entity_id", "9001").put("payload_json", payload).put("payload_sha256", sha(payload)).put("updated_epoch", 10)))
        UserLocalDataCoreR617Fix18.completeHistorySyncSnapshot(app(), user, "orders", snapshot)
        UserLocalDataCoreR617Fix18.startHistorySyncSnapshot(app(), user, "trips", "c".repeat(64), 0, 0, 10, "b".repeat(64))
        UserLocalDataCoreR617Fix18.completeHistorySyncSnapshot(app(), user, "trips", "c".repeat(64))
        kotlinx.coroutines.runBlocking { UserLocalDataCoreR617Fix18.publishVerifiedHistorySync(app(), user, "b".repeat(64)) { _, _, _, _ -> } }

        val transactions = UserTransactionsBridgeR617Fix22(start().get().on("/my_orders.php"))
        val orders = JSONObject(transactions.ordersJson(10)).getJSONArray("records")
        assertEquals("9001", orders.getJSONObject(0).getString("entity_id"))
        assertEquals("completed", orders.getJSONObject(0).getJSONObject("payload").getJSONObject("order").getString("status"))
        assertEquals("FIX25_POLICY_NOT_READY", error(transactions.saveOrderCreateIntent("{\"store_id\":1,\"items\":[{\"product_id\":2,\"qty\":1}]}")))
        assertEquals("FIX22_REQUEST_SIZE_INVALID", error(transactions.saveOrderCreateIntent("")))
    }

    @Test
    fun wifiSyncRefusesAPageTheCapabilityPolicyDoesNotAllow() {
        val wifi = YorenWifiSyncBridge(start().get().on("/profile.php"))
        val denied = JSONObject(wifi.createRoom())
        assertEquals("LOCAL_WIFI_SYNC_NOT_AUTHORIZED", denied.getString("code"))
        assertFalse(denied.getBoolean("business_data_written"))
    }

    private fun app(): Context = androidx.test.core.app.ApplicationProvider.getApplicationContext()

    private fun error(json: String): String = JSONObject(json).also { assertFalse(json, it.getBoolean("ok")) }.getString("error")

    private fun commit(vararg records: JSONObject) {
        val bundle = "test-bundle-" + System.nanoTime()
        UserLocalDataCoreR617Fix18.beginOrResumeStaging(app(), user, bundle)
        val byDomain = records.groupBy { it.getString("transport_domain") }
        byDomain.forEach { (domain, rows) -> UserLocalDataCoreR617Fix18.stageRecords(app(), user, bundle, domain, JSONArray(rows)) }
        UserLocalDataCoreR617Fix18.commit(app(), user, bundle, sha(bundle), sha("m$bundle"), byDomain.mapValues { it.value.size })
    }

    private fun record(transport: String, domain: String, key: String, payload: String): JSONObject = JSONObject()
        .put("transport_domain", transport).put("domain", domain).put("canonical_key", key)
        .put("entity_id", key.substringAfterLast(':')).put("store_id", 0)
        .put("payload_json", payload).put("payload_sha256", sha(payload)).put("updated_epoch", 1)

    private fun sha(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
