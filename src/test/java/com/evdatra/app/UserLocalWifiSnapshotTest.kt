/*
 * Checks what the Wi-Fi snapshot adapter exports, merges and refuses, running against the local
 * data core for signed-in user 42. Each test seeds a committed bundle through commitBundle, which
 * stages rows per transport domain and then commits them with the expected count for each domain.
 * snapshot() builds a snapshot as another device would send it, and the test passes it to
 * applySnapshot. Accepted snapshots are read back through head and activeRecords. For refusals,
 * the tests check the thrown message and that the head and active records equal the ones taken
 * before.
 */
package com.evdatra.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The Wi-Fi sync snapshot rules over the local data core: what a device exports, merges and
 * commits of another device's snapshot, and which snapshots it refuses.
 */
@RunWith(RobolectricTestRunner::class)
class UserLocalWifiSnapshotTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * The account that every seeded bundle belongs to; 43 stands for a different signed-in account
     * in the tests below.
     */
    private val user = 42L

    @Before
    fun signIn() {
        // commit() rather than apply(), so the preference is on disk before the test body builds
        // any adapter.
        app.getSharedPreferences("lk24h_prefs", Context.MODE_PRIVATE).edit().putLong("retention_user_id", user).commit()
    }

    @Test
    fun exportNeedsCommittedLocalData() {
        // No bundle has been committed for this user yet, so the export is expected to throw
        // rather than return an empty snapshot.
        val error = runCatching { YorenWifiLocalSnapshotAdapterR617Build56(app).exportSnapshot() }.exceptionOrNull()
        assertEquals("SYNC_LOCAL_DATA_NOT_READY", error?.message)
    }

    @Test
    fun anotherDevicesSnapshotIsMergedCommittedAndReadBackAfterRestart() {
        commitBundle(record("profile", "fix18:profile:42", "{\"profile\":{\"name\":\"An\"}}", 100))
        val incoming = snapshot(user, record("user_setting", "fix18:setting:theme", "{\"theme\":\"dark\"}", 120))

        // The local profile row and the incoming setting row have different canonical keys, so the
        // merge holds 2 rows, and the test expects both to be counted again on read-back.
        val applied = YorenWifiLocalSnapshotAdapterR617Build56(app).applySnapshot(incoming)
        assertEquals(2, applied.recordCount)
        assertEquals(2, applied.readbackCount)

        // A new adapter (as after a restart) sees both records, and the committed head names the
        // merged bundle.
        val head = UserLocalDataCoreR617Fix18.head(app, user)
        assertTrue(head.ready)
        assertEquals(applied.bundleFingerprint, head.bundleFingerprint)
        val keys = UserLocalDataCoreR617Fix18.activeRecords(app, user, limit = 10).map { it.canonicalKey }.toSet()
        assertEquals(setOf("fix18:profile:42", "fix18:setting:theme"), keys)
        // A third adapter exports the merged bundle, and its JSON text is parsed back to read the
        // record count.
        val exported = JSONObject(String(YorenWifiLocalSnapshotAdapterR617Build56(app).exportSnapshot().bytes))
        assertEquals(2, exported.getInt("record_count"))
    }

    @Test
    fun refusedSnapshotsLeaveTheLocalBundleAsItWas() {
        commitBundle(record("profile", "fix18:profile:42", "{\"profile\":{\"name\":\"An\"}}", 100))
        val before = UserLocalDataCoreR617Fix18.head(app, user)
        val adapter = YorenWifiLocalSnapshotAdapterR617Build56(app)

        // The snapshot is well-formed, but its account 43 differs from the signed-in 42.
        val otherAccount = snapshot(43L, record("user_setting", "fix18:setting:theme", "{\"theme\":\"dark\"}", 120))
        assertEquals("SYNC_ACCOUNT_MISMATCH", runCatching { adapter.applySnapshot(otherAccount) }.exceptionOrNull()?.message)

        // Same key and epoch with another payload cannot be ordered.
        val conflicting = snapshot(user, record("profile", "fix18:profile:42", "{\"profile\":{\"name\":\"Binh\"}}", 100))
        assertEquals("SYNC_RECORD_REVISION_CONFLICT", runCatching { adapter.applySnapshot(conflicting) }.exceptionOrNull()?.message)

        // The record and the array hash are built consistently; only the top-level records_sha256
        // is overwritten afterwards, so the hash check is the sole reason for the refusal.
        val tampered = JSONObject(String(snapshot(user, record("user_setting", "k:1", "{\"a\":1}", 5)))).put("records_sha256", "0".repeat(64))
        assertEquals("SYNC_RECORDS_HASH_MISMATCH", runCatching { adapter.applySnapshot(tampered.toString().toByteArray()) }.exceptionOrNull()?.message)

        // The hashes are consistent here too; only the access_token field in the payload sets this
        // snapshot apart from an accepted one.
        val sensitive = snapshot(user, record("user_setting", "k:2", "{\"access_token\":\"x\"}", 5))
        assertEquals("SYNC_SENSITIVE_RECORD_REJECTED", runCatching { adapter.applySnapshot(sensitive) }.exceptionOrNull()?.message)

        // The head is compared by equality with the one taken before the four refusals, so none of
        // them may change any field of it.
        assertEquals(before, UserLocalDataCoreR617Fix18.head(app, user))
        assertEquals(listOf("fix18:profile:42"), UserLocalDataCoreR617Fix18.activeRecords(app, user).map { it.canonicalKey })
    }

    @Test
    fun aCommitWhoseStagedRowsDoNotMatchKeepsThePreviousBundle() {
        commitBundle(record("profile", "fix18:profile:42", "{\"profile\":{}}", 1))
        val before = UserLocalDataCoreR617Fix18.head(app, user)
        // Opens a staging area under its own bundle id, apart from the seeded bundle that is
        // already committed.
        UserLocalDataCoreR617Fix18.beginOrResumeStaging(app, user, "fix56-partial")
        // Stages one row for the profile domain.
        UserLocalDataCoreR617Fix18.stageRecords(app, user, "fix56-partial", "profile", JSONArray().put(record("profile", "a", "{}", 1)))
        val error = runCatching {
            // The commit claims 2 profile rows when only 1 is staged, so the count check fails
            // before the head can move.
            UserLocalDataCoreR617Fix18.commit(app, user, "fix56-partial", sha("f"), sha("m"), mapOf("profile" to 2))
        }.exceptionOrNull()
        assertEquals("FIX18_COMMIT_COUNT_MISMATCH", error?.message)
        assertEquals(before, UserLocalDataCoreR617Fix18.head(app, user))
        // Another signed-in user sees none of this user's records.
        assertFalse(UserLocalDataCoreR617Fix18.head(app, 43L).ready)
        // Together with the line above, this shows that user 42's committed bundle is keyed to
        // user 42 only.
        assertTrue(UserLocalDataCoreR617Fix18.activeRecords(app, 43L).isEmpty())
    }

    private fun commitBundle(vararg records: JSONObject) {
        // The nanoTime suffix keeps bundle ids apart, so two seeds in one test never share one,
        // e.g. "seed-1-<nanos>".
        val bundle = "seed-" + records.size + "-" + System.nanoTime()
        UserLocalDataCoreR617Fix18.beginOrResumeStaging(app, user, bundle)
        // Rows are staged one transport domain at a time, the same split the commit's expected
        // counts use.
        records.groupBy { it.getString("transport_domain") }.forEach { (domain, rows) ->
            UserLocalDataCoreR617Fix18.stageRecords(app, user, bundle, domain, JSONArray(rows))
        }
        // Gives the per-domain counts the commit checks, e.g. one profile record gives {"profile":
        // 1}.
        val expected = records.groupingBy { it.getString("transport_domain") }.eachCount()
        // The fingerprint and manifest hashes are derived from the bundle id. The commit must
        // return a ready head, or the seed fails the test.
        assertTrue(UserLocalDataCoreR617Fix18.commit(app, user, bundle, sha(bundle), sha("manifest-$bundle"), expected).ready)
    }

    /**
     * Builds one live row (deleted_epoch 0) whose payload_sha256 matches payload_json. entity_id
     * is the key's last segment, e.g. "fix18:profile:42" gives "42".
     */
    private fun record(domain: String, key: String, payload: String, updatedEpoch: Long): JSONObject = JSONObject()
        .put("transport_domain", domain)
        .put("domain", domain)
        .put("canonical_key", key)
        .put("entity_id", key.substringAfterLast(':'))
        .put("store_id", 0)
        .put("payload_sha256", sha(payload))
        .put("payload_json", payload)
        .put("deleted_epoch", 0)
        .put("updated_epoch", updatedEpoch)

    /** A snapshot as another device's adapter writes it (contract yoren.device.wifi_lan_sync.local_snapshot.v1). */
    private fun snapshot(accountUserId: Long, vararg records: JSONObject): ByteArray {
        // Records are sorted by domain, then key, and records_sha256 is the hash of this sorted
        // array's JSON text, so the same records in another order give a different hash.
        val array = JSONArray(records.sortedWith(compareBy<JSONObject> { it.getString("transport_domain") }.thenBy { it.getString("canonical_key") }))
        return JSONObject()
            .put("contract", YorenWifiLocalSnapshotAdapterR617Build56.CONTRACT)
            .put("schema_version", YorenWifiLocalSnapshotAdapterR617Build56.SCHEMA_VERSION)
            .put("account_user_id", accountUserId)
            .put("source_device_id", "device-b")
            .put("source_bundle_fingerprint", sha("device-b"))
            .put("created_epoch", 1)
            .put("record_count", array.length())
            .put("records_sha256", sha(array.toString()))
            .put("records", array)
            .toString().toByteArray(Charsets.UTF_8)
    }

    /**
     * Lowercase hex SHA-256 of the UTF-8 bytes, always 64 characters.
     */
    private fun sha(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
