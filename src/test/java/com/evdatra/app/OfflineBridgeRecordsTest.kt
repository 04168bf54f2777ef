/*
 * Tests the LKOfflineBridge local record store, receipts, offline export/import, staged probes and
 * ledgers against the local BackendStandIn HTTP server. Each test starts and resets that server,
 * then takes the bridge from a shell opened on /store_orders.php. Calls that post to the server do
 * it off the calling thread, so tests poll with waitFor until the server's kept requests or the
 * bridge status show the result. Some tests read or clear the OfflineBridgeStore database directly
 * to check stored rows or to simulate lost data.
 */
package com.evdatra.app

import com.evdatra.backend.BackendStandIn
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** LKOfflineBridge's local records, receipts, offline data export/import, stage probes and ledgers, called as the page calls them. */
@RunWith(RobolectricTestRunner::class)
class OfflineBridgeRecordsTest {
    private lateinit var bridge: OfflineBridgeJs

    @Before
    fun setUp() {
        // Start then reset, so every test begins with an empty set of kept requests.
        BackendStandIn.start()
        BackendStandIn.reset()
        bridge = OfflineBridgeTestSupport.shellBridge("/store_orders.php").second
    }

    /**
     * Polls the condition every 50 ms and throws an AssertionError naming `what` once 10 seconds
     * have passed.
     */
    private fun waitFor(what: String, check: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!check()) {
            if (System.currentTimeMillis() > until) throw AssertionError("timed out waiting for $what")
            Thread.sleep(50)
        }
    }

    @Test
    fun recordIsStoredLocallyReadBackAndItsReceiptSent() {
        val payload = JSONObject().put("id", "ord-17").put("total", 125000)
        // Stores the order and creates a receipt, and the reply carries the receipt key the server
        // later receives.
        val stored = JSONObject(bridge.storeAndReceipt(JSONObject().put("data_type", "order").put("record_id", "ord-17").put("sync_batch_id", "batch-1").put("payload", payload).toString()))
        assertTrue(stored.toString(), stored.getBoolean("ok"))
        val receiptKey = stored.getString("receipt_key")

        val read = JSONObject(bridge.readOfflineRecord(JSONObject().put("data_type", "order").put("record_id", "ord-17").toString()))
        assertEquals("LOCAL_READ_OK", read.getString("readback_status"))
        val record = read.getJSONObject("record")
        assertEquals(125000, record.getJSONObject("payload").getInt("total"))

        // The proof goes to the server on its own thread and its answer marks the receipt verified.
        waitFor("the receipt to reach the server") { BackendStandIn.kept("/api/offline/device_receipt_v21.php").isNotEmpty() }
        // Exactly one receipt post reached the server, and its body carries the same receipt key
        // and the payload hash the local read reported.
        val sent = BackendStandIn.kept("/api/offline/device_receipt_v21.php").single()["body"] as Map<*, *>
        assertEquals(receiptKey, sent["receipt_key"])
        assertEquals(record.getString("payload_hash"), sent["payload_hash"])
        // The receipt counts as sent only after the server answers, so this waits for
        // pending_receipts to reach 0.
        waitFor("the receipt to be marked sent") { JSONObject(bridge.getStatusJson()).getInt("pending_receipts") == 0 }
        assertEquals(1, JSONObject(bridge.getStatusJson()).getInt("receipts"))
    }

    @Test
    fun aRecordStoredWhileTheServerIsUnreachableIsKeptLocally() {
        // The port is saved before stopping so the test can probe it until connections fail.
        val port = BackendStandIn.port
        BackendStandIn.stop()
        try {
            // Waits until a loopback connection is refused, so the store below really has no
            // server to reach.
            waitFor("the backend to go down") { runCatching { java.net.Socket("127.0.0.1", port).close() }.isFailure }
            val stored = JSONObject(bridge.storeAndReceipt(JSONObject().put("data_type", "order").put("record_id", "ord-off").put("sync_batch_id", "b-off").put("payload", JSONObject().put("id", "ord-off")).toString()))
            assertTrue(stored.toString(), stored.getBoolean("ok"))
            val status = JSONObject(bridge.getStatusJson())
            assertEquals(1, status.getInt("records"))
            // The record is stored and its receipt stays pending because the post cannot succeed.
            assertEquals(1, status.getInt("pending_receipts"))
            // Waits up to 10 s for each thread with this name, so a post attempt still running
            // cannot reach the restarted server or a later test.
            Thread.getAllStackTraces().keys.filter { it.name == "lk24h-offline-proof-v6" }.forEach { it.join(10_000) }
        } finally {
            // The server is restarted even when an assertion fails, since later tests need it.
            BackendStandIn.start()
        }
    }

    @Test
    fun aMissIsRecordedAsSuch() {
        val miss = JSONObject(bridge.readOfflineRecord(JSONObject().put("data_type", "trip").put("record_id", "nope").toString()))
        assertEquals("LOCAL_READ_MISS", miss.getString("readback_status"))
        assertTrue(miss.isNull("record"))
    }

    @Test
    fun deleteDryRunKeepsARowForTheRecordTheServerHoldsAReceiptFor() {
        bridge.storeAndReceipt(JSONObject().put("data_type", "order").put("record_id", "ord-9").put("sync_batch_id", "b9").put("payload", JSONObject().put("id", "ord-9")).toString())
        // The server must hold the receipt before the dry run evaluates the record.
        waitFor("the receipt to reach the server") { BackendStandIn.kept("/api/offline/device_receipt_v21.php").isNotEmpty() }
        val reply = bridge.evaluateDeleteDryRun(JSONObject().put("data_type", "order").toString())
        val db = OfflineBridgeStore(androidx.test.core.app.ApplicationProvider.getApplicationContext()).readableDatabase
        // The dry run leaves exactly one status row for the single record; the reply is shown as
        // the failure message.
        assertEquals(reply, 1L, android.database.DatabaseUtils.queryNumEntries(db, "offline_delete_dryrun_status"))
    }

    @Test
    fun serverAnswerCarriesItsFlagUnderTheBlankName() {
        val reply = JSONObject(bridge.appLocalManifest("{}"))
        assertTrue(reply.toString(), reply.getBoolean(""))
    }

    @Test
    fun thePolicyTheServerHoldsIsRefreshedIntoTheCacheAndReadBackOffline() {
        // With no policy on the server the refresh fails and nothing is cached.
        assertFalse(JSONObject(bridge.refreshOfflinePolicyCache()).getBoolean("ok"))
        assertFalse(JSONObject(bridge.getCachedOfflinePolicy()).getBoolean("cached"))
        // Puts a policy summary on the server's endpoint, so the next refresh can fetch and cache
        // it.
        BackendStandIn.keep("/api/offline/policy_runtime_summary_v5.php", "policy", mapOf("policy" to mapOf("policy_hash" to "ph-1", "version" to "POLICY_V5_TEST", "retention_days" to 30)))
        val refreshed = JSONObject(bridge.refreshOfflinePolicyCache())
        assertEquals(refreshed.toString(), "ph-1", refreshed.getJSONObject("policy").getString("policy_hash"))
        val cached = JSONObject(bridge.getCachedOfflinePolicy())
        assertTrue(cached.toString(), cached.getBoolean("cached"))
        assertEquals("ph-1", cached.getString("policy_hash"))
        assertEquals("POLICY_V5_TEST", cached.getString("version"))
        // A second refresh caches the server's new policy, and that one is read back.
        BackendStandIn.keep("/api/offline/policy_runtime_summary_v5.php", "policy", mapOf("policy" to mapOf("policy_hash" to "ph-2", "version" to "POLICY_V5_NEXT", "retention_days" to 7)))
        assertEquals("ph-2", JSONObject(bridge.refreshOfflinePolicyCache()).getJSONObject("policy").getString("policy_hash"))
        val recached = JSONObject(bridge.getCachedOfflinePolicy())
        assertEquals(recached.toString(), "ph-2", recached.getString("policy_hash"))
        assertEquals("POLICY_V5_NEXT", recached.getString("version"))
    }

    @Test
    fun exportedOfflineDataImportedAgainRestoresTheRecords() {
        for (id in listOf("a", "b")) {
            val payload = JSONObject().put("text", "xin chào $id")
            // Each record carries the SHA-256 of its payload's serialisation as payload_hash.
            bridge.storeAndReceipt(JSONObject().put("data_type", "message").put("record_id", id).put("sync_batch_id", "s").put("payload", payload)
                .put("payload_hash", OfflineBridgeTestSupport.sha256(payload.toString())).toString())
        }
        val exported = JSONObject(bridge.exportOfflineData("{}"))
        assertTrue(exported.toString(), exported.getBoolean("ok"))
        val bundle = exported.getJSONObject("bundle")
        assertEquals(2, bundle.getJSONArray("records").length())

        // Deletes every local record so that only the import can restore them, which the following
        // miss confirms.
        OfflineBridgeStore(androidx.test.core.app.ApplicationProvider.getApplicationContext()).writableDatabase.delete("offline_records", null, null)
        assertEquals("LOCAL_READ_MISS", JSONObject(bridge.readOfflineRecord("{\"data_type\":\"message\",\"record_id\":\"a\"}")).getString("readback_status"))

        val imported = JSONObject(bridge.importOfflineData(bundle.toString()))
        assertEquals(2, imported.getInt("accepted_record_count"))
        val back = JSONObject(bridge.readOfflineRecord("{\"data_type\":\"message\",\"record_id\":\"a\"}")).getJSONObject("record")
        assertEquals("xin chào a", back.getJSONObject("payload").getString("text"))
    }

    @Test
    fun importKeepsOnlyRecordsWithTypeIdAndSha256Hash() {
        // Four entries: one complete record with a 64-character hash, one with a 3-character hash,
        // one with a blank type, and a bare string. The counts expect 1 accepted and 2 rejected,
        // so the string is counted as neither.
        val records = JSONArray()
            .put(JSONObject().put("data_type", "order").put("record_id", "ok").put("payload_hash", "c".repeat(64)).put("payload", JSONObject().put("x", 1)))
            .put(JSONObject().put("data_type", "order").put("record_id", "short-hash").put("payload_hash", "abc").put("payload", JSONObject()))
            .put(JSONObject().put("data_type", "").put("record_id", "no-type").put("payload", JSONObject()))
            .put("not an object")
        val imported = JSONObject(bridge.importOfflineData(JSONObject().put("records", records).toString()))
        assertEquals(1, imported.getInt("accepted_record_count"))
        assertEquals(2, imported.getInt("rejected_record_count"))
    }

    @Test
    fun malformedOptionsFallBackAsTheCodeSays() {
        // Stage probes read blank or malformed options as an empty object and run on their defaults.
        val stage100 = JSONObject(bridge.runStage100FinalOfflineBridgeCompletionSealLockedOff("{not json"))
        assertTrue(stage100.toString(), stage100.getBoolean("ok"))
        assertTrue(stage100.getBoolean("local_readback_ok"))
        assertEquals("LOCKED/OFF", stage100.getString("runtime_state"))
        // The locked-off probes ignore their options altogether.
        val stage86 = JSONObject(bridge.runStage86CanaryRollbackPreflightNoRealRollback("[1,2"))
        assertTrue(stage86.getBoolean("ok"))
        assertFalse(stage86.getBoolean("rollback_execution_allowed"))
        // readOfflineRecord has no fallback: malformed options give its failure report.
        val read = JSONObject(bridge.readOfflineRecord("{bad"))
        assertFalse(read.getBoolean("ok"))
        assertEquals("read_offline_record_failed", read.getString("error"))
    }

    @Test
    fun stage290RunThroughTheBridgeReturnsItsReport() {
        val report = JSONObject(bridge.runStage290DataLifecycleProductionReadinessLockedOff(null))
        assertTrue(report.toString(), report.getBoolean("ok"))
        assertEquals(290, report.getInt("stage"))
        assertEquals("STAGE251_TO_STAGE300", report.getString("stage_range"))
        assertFalse(report.getBoolean("actual_delete"))
    }

    @Test
    fun evidenceForOneRecordKeepsItsIdempotencyKeyAcrossRuns() {
        val first = JSONObject(bridge.runStage186DataLifecycleOrchestratorPrecheckLockedOff(null)).getJSONObject("evidence")
        val second = JSONObject(bridge.runStage186DataLifecycleOrchestratorPrecheckLockedOff(null)).getJSONObject("evidence")
        assertEquals(first.getString("idempotency_key"), second.getString("idempotency_key"))
    }

    @Test
    fun aFailedServerPostIsNotRecordedAsPostingSwitchedOff() {
        // Port 1 on loopback gives no server, so the post is attempted and reported as
        // post_failed, not as switched off.
        val report = JSONObject(bridge.runStage139AutomatedSyncShadowModeLockedOff(JSONObject().put("post_to_server", true).put("endpoint_url", "http://127.0.0.1:1/down.php").toString()))
        assertTrue(report.getBoolean("server_post_attempted"))
        assertEquals("post_failed", report.getJSONObject("local_receipt").getJSONObject("server_response").getString("reason"))
    }

    @Test
    fun localDatabaseMigratesFromEveryLegacyVersion() {
        val report = JSONObject(bridge.runStage68LocalDbMigrationTest(null))
        assertTrue(report.toString(), report.getBoolean("ok"))
        // The migration probe must pass all 4 of its cases.
        assertEquals(4, report.getInt("pass_count"))
    }

    @Test
    fun ledgerEntryIsReportedToTheServerAndCountedLocally() {
        val reply = JSONObject(bridge.createTerminalWitnessReceiptRegistryV57(JSONObject().put("witness_registry_key", "reg-1").put("witness_receipt_count", 3).toString()))
        assertTrue(reply.toString(), reply.optBoolean("ok"))
        // One ledger entry means exactly one report posted to the server and one local item
        // counted.
        assertEquals(1, BackendStandIn.kept("/api/offline/terminal_witness_receipt_registry_report_v57.php").size)
        val status = JSONObject(bridge.initTerminalWitnessReceiptRegistryV57())
        assertEquals(1, status.getInt("local_item_count"))
    }

    @Test
    fun dataLifecycleStages1051To1100ReportLockedOff() {
        val status = JSONObject(bridge.dataLifecycleStage1051To1100Status())
        // optBoolean defaults to true here, so the test also fails when actual_delete is missing,
        // not only when it is true.
        assertFalse(status.toString(), status.optBoolean("actual_delete", true))
        val final = JSONObject(bridge.getFinalAppAdminSyncStatus())
        assertTrue(final.getBoolean("ok"))
        assertFalse(final.getBoolean("global_actual_delete"))
    }
}
