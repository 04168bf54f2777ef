package com.evdatra.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The history catch-up rules of the local data core that the cloud-data agent rests on: pages
 * join a snapshot only in cursor order, a snapshot is published only when both domains are
 * complete for the bound manifest, and server deltas then move the published history.
 */
@RunWith(RobolectricTestRunner::class)
class UserLocalHistorySyncTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val user = 42L
    private val manifest = sha("manifest-1")
    private val orders = sha("orders-snapshot")
    private val trips = sha("trips-snapshot")
    private val core = UserLocalDataCoreR617Fix18

    @Test
    fun snapshotIsPublishedOnlyWhenCompleteAndRepublishingKeepsTheSameRows() {
        core.bindHistorySyncManifest(app, user, manifest)
        assertEquals("IN_PROGRESS", core.startHistorySyncSnapshot(app, user, "orders", orders, 12, 2, 100, manifest).state)
        core.startHistorySyncSnapshot(app, user, "trips", trips, 0, 0, 100, manifest)
        core.completeHistorySyncSnapshot(app, user, "trips", trips)

        val first = core.mergeHistorySyncPage(app, user, "orders", orders, 0, 11, JSONArray().put(order(11)))
        assertEquals(1L, first.fetchedCount)
        // A page that does not continue from the stored cursor is refused.
        assertEquals("FIX24_CHECKPOINT_CURSOR_MISMATCH", runCatching { core.mergeHistorySyncPage(app, user, "orders", orders, 0, 12, JSONArray().put(order(12))) }.exceptionOrNull()?.message)
        // One order is still missing: the snapshot cannot complete or be published.
        assertEquals("FIX24_COMPLETENESS_ORDERS", runCatching { core.completeHistorySyncSnapshot(app, user, "orders", orders) }.exceptionOrNull()?.message)
        assertEquals("FAILED", runBlocking { core.publishVerifiedHistorySync(app, user, manifest) { _, _, _, _ -> } }.state)
        assertFalse(core.historySyncReady(app, user))

        core.mergeHistorySyncPage(app, user, "orders", orders, 11, 12, JSONArray().put(order(12)))
        core.completeHistorySyncSnapshot(app, user, "orders", orders)
        val published = mutableListOf<String>()
        val result = runBlocking { core.publishVerifiedHistorySync(app, user, manifest) { step, _, _, _ -> published += step.domain } }
        assertEquals("COMPLETE", result.state)
        assertEquals(2L, result.orders)
        assertEquals(listOf("orders", "trips"), published)
        assertTrue(core.historySyncReady(app, user))
        assertEquals(2L, core.cloudServerActiveHistoryCount(app, user, "orders"))
        assertEquals(listOf("12", "11"), core.durableHistoryRecords(app, user, "order", 10).map { it.entityId })

        // The same verified snapshot published again (a later run that found it complete) keeps the rows.
        assertEquals(2L, runBlocking { core.publishVerifiedHistorySync(app, user, manifest) { _, _, _, _ -> } }.orders)

        // A signed delta then adds an order and removes one, and moves the domain's revision.
        core.mergeHistoryCloudDelta(app, user, "orders", JSONArray().put(order(13)).put(order(11).put("deleted_epoch", 200)), 300)
        assertEquals(listOf("13", "12"), core.durableHistoryRecords(app, user, "order", 10).map { it.entityId })
        assertEquals(300L, core.historySyncCheckpoint(app, user, "orders")?.snapshotRevisionEpoch)
        val evidence = core.cloudHistoryDeviceEvidence(app, user)
        assertEquals(2L, evidence.ordersActive)
        assertEquals(0L, evidence.tripsActive)
    }

    @Test
    fun aSnapshotOfAnotherManifestIsNotPublished() {
        core.bindHistorySyncManifest(app, user, manifest)
        core.startHistorySyncSnapshot(app, user, "orders", orders, 0, 0, 1, sha("older-manifest"))
        core.completeHistorySyncSnapshot(app, user, "orders", orders)
        core.startHistorySyncSnapshot(app, user, "trips", trips, 0, 0, 1, manifest)
        core.completeHistorySyncSnapshot(app, user, "trips", trips)
        // The orders snapshot was fetched for an older manifest.
        assertEquals("FIX24_ORDERS_SNAPSHOT_NOT_COMPLETE", runBlocking { core.publishVerifiedHistorySync(app, user, manifest) { _, _, _, _ -> } }.code)
        // A manifest that is no longer the bound one is not published either.
        core.bindHistorySyncManifest(app, user, sha("manifest-2"))
        val result = runBlocking { core.publishVerifiedHistorySync(app, user, manifest) { _, _, _, _ -> } }
        assertEquals("FIX24_MANIFEST_NOT_BOUND", result.code)
        assertFalse(core.historySyncReady(app, user))
    }

    @Test
    fun aReceiptIsVerifiedOnlyUnderTheKeyThatTheLeaseNames() {
        PosOfflineTestKit.setUpDevice(app)
        assertEquals("LOCAL_JOURNAL_LEASE_VERIFIED", PosOfflineShadowStoreR617A2.verifyAndStoreLease(app, PosOfflineTestKit.leaseResponse(PosOfflineTestKit.leasePayload(app))).code)
        val text = "{\"type\":\"YOREN_APP_HISTORY_SYNC_MANIFEST\"}"
        fun receipt(key: KeyPair) = JSONObject().put("signed_payload_json", text).put("payload_hash", sha(text))
            .put("signature_base64", PosOfflineTestKit.rsaSign(text, key))
            .put("signing_key", PosOfflineTestKit.signingKey(key).put("key_id", PosOfflineTestKit.signingKey().getString("key_id")))
        assertEquals("YOREN_APP_HISTORY_SYNC_MANIFEST", UserHistoricalCatchupR617Fix24.verifyReceipt(app, receipt(PosOfflineTestKit.serverKey)).getString("type"))
        // Another key that carries the lease's key id is not the key the lease was signed under.
        val other = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        assertEquals("FIX24_SIGNING_KEY_NOT_PINNED", runCatching { UserHistoricalCatchupR617Fix24.verifyReceipt(app, receipt(other)) }.exceptionOrNull()?.message)
    }

    private fun order(id: Long): JSONObject {
        val payload = "{\"order\":{\"id\":$id}}"
        return JSONObject().put("canonical_key", "order:$id").put("domain", "order").put("entity_id", id.toString())
            .put("store_id", 0).put("payload_json", payload).put("payload_sha256", sha(payload)).put("updated_epoch", id)
    }

    private fun sha(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
