/*
 * Tests the LKOfflineBridge native archive the way the page drives it: each test asks
 * OfflineBridgeTestSupport for a shell MainActivity and its registered OfflineBridgeJs, then sends
 * JSON request strings and checks the JSON replies. Every request carries a bridge session token
 * that is taken from the activity or from OfflineBridgeTestSupport.openPage. Opening a page issues
 * a new token, so a test must refresh `token` after each navigation before it makes more calls.
 * The companion object swaps the evdatra.baseUrl system property to the https base around the
 * whole class. DeviceStorageStandIn serves picked content URIs from cache files, so document
 * writes and reads can be checked on disk.
 */
package com.evdatra.app

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContentResolver

/**
 * LKOfflineBridge's native canonical record store, its archive export/import, retention proofs and
 * the archive pages' automation, called on the LKOfflineBridge object the shell attaches, as the page
 * calls it. The archive bridge serves only https pages of the app's own site, so this class runs in
 * a sandbox of its own (the extra instrumented package) whose BASE_URL is the https portal.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.evdatra.app.nativearchivesandbox"])
class OfflineBridgeNativeArchiveTest {
    companion object {
        /**
         * Holds the evdatra.baseUrl value from before the class ran; it stays null when the
         * property was unset, so restoreSite clears it instead of writing it back.
         */
        private var savedBaseUrl: String? = null

        @BeforeClass @JvmStatic
        fun httpsSite() {
            savedBaseUrl = System.getProperty("evdatra.baseUrl")
            // This runs before any test creates an activity, so every shell in the class reads the
            // https base.
            System.setProperty("evdatra.baseUrl", OfflineBridgeTestSupport.HTTPS_BASE)
        }

        @AfterClass @JvmStatic
        fun restoreSite() {
            // Put the earlier value back, or remove the property when there was none, so later
            // test classes see the site they expect.
            savedBaseUrl?.let { System.setProperty("evdatra.baseUrl", it) } ?: System.clearProperty("evdatra.baseUrl")
        }
    }

    /**
     * The device's storage provider as it serves a picked document (here a file of the cache): mode
     * "w" writes from the start and keeps the bytes past the end, as ParcelFileDescriptor.parseMode
     * reads it since Android 10; "wt" truncates first.
     */
    @Implements(ContentResolver::class)
    class DeviceStorageStandIn : ShadowContentResolver() {
        /**
         * Maps a document URI to the cache file named by its last path segment:
         * ".../document/YOREN_Backup.yoren" resolves to cacheDir/YOREN_Backup.yoren. A URI with no
         * path segments throws here.
         */
        private fun file(uri: Uri) = java.io.File(ApplicationProvider.getApplicationContext<Context>().cacheDir, uri.lastPathSegment!!)

        @Implementation
        override fun openOutputStream(uri: Uri, mode: String): java.io.OutputStream =
            java.nio.channels.Channels.newOutputStream(java.io.RandomAccessFile(file(uri), "rw").apply { if ('t' in mode) setLength(0) }.channel)

        @Implementation
        override fun openInputStream(uri: Uri): java.io.InputStream = file(uri).inputStream()
    }

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * The shell activity from shellBridge. The picker tests start activities from it and read its
     * WebView's evaluated scripts.
     */
    private lateinit var activity: MainActivity
    private lateinit var bridge: OfflineBridgeJs
    /**
     * Session token for the store_orders page, reassigned whenever a test navigates, because calls
     * made with an older token are refused.
     */
    private lateinit var token: String

    @Before
    fun setUp() {
        PosOfflineTestKit.setUpDevice(context)
        // shellBridge returns a pair of the shell activity and the bridge it registered,
        // destructured here into the two fields.
        OfflineBridgeTestSupport.shellBridge("/store_orders.php").let { (shell, registered) -> activity = shell; bridge = registered }
        token = activity.currentNativeArchiveSessionToken()
    }

    /**
     * Builds a save request for store 3 under account "7". The payload travels as a JSON string
     * next to its SHA-256, and by default the idempotency key is "save-<id>" and the revision is
     * "1", so repeating a call with the same arguments reuses the same key.
     */
    private fun orderRequest(orderId: String, payload: JSONObject, idempotencyKey: String = "save-$orderId", revision: String = "1"): JSONObject =
        OfflineBridgeTestSupport.archiveRequest(token, "/store_orders.php", "7")
            .put("domain", "store_order").put("role", "store").put("store_id", "3").put("order_id", orderId)
            .put("idempotency_key", idempotencyKey).put("source_revision", revision)
            .put("payload_json", payload.toString()).put("payload_checksum", OfflineBridgeTestSupport.sha256(payload.toString()))

    /**
     * Identifies one record by store and order only; read, delete and proof calls add their own
     * fields to this.
     */
    private fun readRequest(orderId: String) = OfflineBridgeTestSupport.archiveRequest(token, "/store_orders.php", "7").put("store_id", "3").put("order_id", orderId)

    /**
     * Reads through the current `token`, so a test that navigates must update `token` before it
     * calls this.
     */
    private fun read(orderId: String) = JSONObject(bridge.readCanonicalRecord(readRequest(orderId).toString()))

    @Test
    fun canonicalRecordIsSavedAndReadBackVerified() {
        val payload = JSONObject().put("order_id", "55").put("total", 120000).put("status", "DELIVERED")
        val saved = JSONObject(bridge.saveCanonicalRecord(orderRequest("55", payload).toString()))
        assertTrue(saved.toString(), saved.getBoolean("ok"))
        // The key joins domain, store id and order id: store_order, 3 and 55 give
        // "store_order:3:55".
        assertEquals("store_order:3:55", saved.getJSONObject("data").getString("canonical_key"))

        val read = read("55")
        assertTrue(read.toString(), read.getBoolean("ok"))
        // The read returns the stored payload string unchanged, and the test compares it to the
        // exact serialisation that was saved.
        assertEquals(payload.toString(), read.getJSONObject("data").getString("payload_json"))
        assertTrue(read.getJSONObject("data").getBoolean("payload_verified"))
        val listed = JSONObject(bridge.listCanonicalRecords(OfflineBridgeTestSupport.archiveRequest(token, "/store_orders.php", "7").toString()))
        assertEquals(1, listed.getJSONObject("data").getJSONArray("rows").length())
    }

    @Test
    fun exportedArchiveImportedAgainRestoresTheRecords() {
        // Saves orders 1 and 2 with totals of id × 1000, so order "2" must read back with a total
        // of 2000 after the import.
        for (id in listOf("1", "2")) bridge.saveCanonicalRecord(orderRequest(id, JSONObject().put("order_id", id).put("total", id.toInt() * 1000)).toString())
        val exported = JSONObject(bridge.exportArchive(OfflineBridgeTestSupport.archiveRequest(token, "/store_orders.php", "7").toString()))
        assertTrue(exported.toString(), exported.getBoolean("ok"))
        assertEquals(2, exported.getJSONObject("data").getInt("record_count"))

        // The device loses its archive rows.
        OfflineBridgeStore(context).writableDatabase.delete("native_archive_records", null, null)
        assertEquals("CANONICAL_RECORD_NOT_FOUND", read("1").getString("code"))

        val imported = JSONObject(bridge.importArchive(OfflineBridgeTestSupport.archiveRequest(token, "/store_orders.php", "7")
            .put("archive_path", exported.getJSONObject("data").getString("archive_path")).toString()))
        assertTrue(imported.toString(), imported.getBoolean("ok"))
        assertEquals("VERIFIED_READBACK_PASS", imported.getJSONObject("data").getString("verification_state"))
        assertEquals(2, imported.getJSONObject("data").getInt("imported"))
        assertEquals(2000, JSONObject(read("2").getJSONObject("data").getString("payload_json")).getInt("total"))
    }

    @Test
    fun archiveSavedToADeviceFileAndOpenedAgainRestoresTheRecords() {
        for (id in listOf("1", "2")) bridge.saveCanonicalRecord(orderRequest(id, JSONObject().put("order_id", id).put("total", id.toInt() * 1000)).toString())
        val archiveToken = OfflineBridgeTestSupport.openPage(activity, "/device_archive.php")
        // Each call builds a fresh request with the archive page's token, a password and the
        // orders_only scope, so the export and import requests match.
        fun request() = OfflineBridgeTestSupport.archiveRequest(archiveToken, "/device_archive.php", "7").put("archive_password", "mật khẩu R9").put("scope", "orders_only")
        // The document the system picker hands back: a file of the device's storage.
        val file = java.io.File(context.cacheDir, "YOREN_orders.yoren")
        // A document URI of the kind the system picker returns. The test binds it to a cache file
        // through the resolver shadow's stream suppliers.
        val document = Uri.parse("content://com.android.externalstorage.documents/document/YOREN_orders.yoren")
        // The suppliers open a new stream on each request, so the import reads what the export
        // wrote to the same file.
        shadowOf(context.contentResolver).registerOutputStreamSupplier(document) { file.outputStream() }
        shadowOf(context.contentResolver).registerInputStreamSupplier(document) { file.inputStream() }
        // Checks that the begin call was accepted, answers the picker activity it started with the
        // document, then waits until the page's last evaluated script mentions the expected result
        // code.
        fun pick(reply: String, code: String) {
            assertTrue(reply, JSONObject(reply).getBoolean("ok"))
            val picker = shadowOf(activity).nextStartedActivityForResult.intent
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(document))
            settleUntil(code) { shadowOf(activity.web).lastEvaluatedJavascript?.contains(code) == true }
        }
        pick(bridge.beginNativeArchiveR9Export(request().toString()), "NATIVE_ARCHIVE_EXPORT_VERIFIED")
        // The export must have put bytes into the picked file before the records are wiped.
        assertTrue(file.length() > 0)

        OfflineBridgeStore(context).writableDatabase.delete("native_archive_records", null, null)
        // Import from the same document restores the rows that were deleted just before.
        pick(bridge.beginNativeArchiveR9Import(request().toString()), "NATIVE_ARCHIVE_IMPORT_VERIFIED")
        // Navigating to the archive page made the store_orders token stale, so a fresh one is
        // needed before the read.
        OfflineBridgeTestSupport.openPage(activity, "/store_orders.php").let { token = it }
        assertEquals(2000, JSONObject(read("2").getJSONObject("data").getString("payload_json")).getInt("total"))
    }

    /** The user picks a document that already holds an older, longer backup; the picker answers and the page hears [event]. */
    private fun saveOverOlderLongerDocument(event: String): Pair<JSONObject, java.io.File> {
        // Fills the document with 1,000,000 bytes of value 1, longer than the archive, so any
        // bytes the export does not overwrite remain visible as a tail.
        val file = java.io.File(context.cacheDir, "YOREN_Backup.yoren").apply { writeBytes(ByteArray(1_000_000) { 1 }) }
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.parse("content://com.android.externalstorage.documents/document/YOREN_Backup.yoren")))
        settleUntil(event) { shadowOf(activity.web).lastEvaluatedJavascript?.contains(event) == true }
        // Cuts the result object out of the script sent to the page: the text after "{detail:"
        // with the trailing "}));" removed.
        return JSONObject(shadowOf(activity.web).lastEvaluatedJavascript.substringAfter("{detail:").removeSuffix("}));")) to file
    }

    @Test @Config(shadows = [DeviceStorageStandIn::class])
    fun archiveSavedOverAnOlderLongerDocumentIsVerified() {
        bridge.saveCanonicalRecord(orderRequest("1", JSONObject().put("order_id", "1")).toString())
        val archiveToken = OfflineBridgeTestSupport.openPage(activity, "/device_archive.php")
        val request = OfflineBridgeTestSupport.archiveRequest(archiveToken, "/device_archive.php", "7").put("archive_password", "mật khẩu R9").put("scope", "orders_only")
        assertTrue(JSONObject(bridge.beginNativeArchiveR9Export(request.toString())).getBoolean("ok"))
        val (result, file) = saveOverOlderLongerDocument("lk24h:native-archive-r9-result")
        assertEquals(result.toString(), "NATIVE_ARCHIVE_EXPORT_VERIFIED", result.getString("code"))
        // written_bytes equals the file length only if the file ends where the archive ends, which
        // shows the write did not keep the older 1,000,000-byte tail.
        assertEquals(file.length(), result.getJSONObject("data").getLong("written_bytes"))
    }

    @Test @Config(shadows = [DeviceStorageStandIn::class])
    fun pageArchiveSavedOverAnOlderLongerDocumentIsVerified() {
        val archiveToken = OfflineBridgeTestSupport.openPage(activity, "/device_archive.php")
        fun request() = OfflineBridgeTestSupport.archiveRequest(archiveToken, "/device_archive.php", "7").put("request_id", "r12")
        // 1000 bytes whose values cycle through 0..250, so any shifted or leftover byte makes the
        // comparison fail.
        val bytes = ByteArray(1000) { (it % 251).toByte() }
        val transferId = JSONObject(bridge.beginCanonicalArchiveR12Export(request().put("total_bytes", bytes.size).toString())).getJSONObject("data").getString("transfer_id")
        bridge.appendCanonicalArchiveR12ExportChunk(request().put("transfer_id", transferId).put("chunk_index", 0)
            .put("data_b64", android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)).toString())
        assertTrue(JSONObject(bridge.commitCanonicalArchiveR12Export(request().put("transfer_id", transferId).toString())).getBoolean("ok"))
        val (result, file) = saveOverOlderLongerDocument("lk24h:canonical-archive-r12-result")
        assertEquals(result.toString(), "CANONICAL_ARCHIVE_R12_EXPORT_VERIFIED", result.getString("code"))
        // The whole file, not just its start, must equal the staged bytes, so no leftover bytes
        // may follow.
        assertTrue(bytes.contentEquals(file.readBytes()))
    }

    @Test
    fun r9CapabilitiesOnAFreshInstallReportTheDeviceBackupReadiness() {
        val archiveToken = OfflineBridgeTestSupport.openPage(activity, "/device_archive.php")
        val caps = JSONObject(bridge.getNativeArchiveR9Capabilities(OfflineBridgeTestSupport.archiveRequest(archiveToken, "/device_archive.php", "7").toString()))
        assertTrue(caps.toString(), caps.getBoolean("ok"))
        // On a fresh install the build29 section of the capabilities must already report backup
        // readiness.
        assertEquals("BUILD29_BACKUP_READY", caps.getJSONObject("data").getJSONObject("build29").getString("code"))
    }

    @Test
    fun archiveImportRefusesAnotherAccountAndAChangedArchive() {
        bridge.saveCanonicalRecord(orderRequest("9", JSONObject().put("order_id", "9")).toString())
        val path = JSONObject(bridge.exportArchive(OfflineBridgeTestSupport.archiveRequest(token, "/store_orders.php", "7").toString())).getJSONObject("data").getString("archive_path")
        // The same archive imported under account "8" instead of "7", the account it was exported
        // for.
        val otherAccount = JSONObject(bridge.importArchive(OfflineBridgeTestSupport.archiveRequest(token, "/store_orders.php", "8").put("archive_path", path).toString()))
        assertEquals("archive_account_scope_mismatch", otherAccount.getJSONObject("error").getString("message"))
        // An import that asks to send records to the server is refused with its own code, even for
        // the matching account.
        val toServer = JSONObject(bridge.importArchive(OfflineBridgeTestSupport.archiveRequest(token, "/store_orders.php", "7").put("archive_path", path).put("send_to_server", true).toString()))
        assertEquals("SERVER_IMPORT_FORBIDDEN", toServer.getString("code"))
        // The same archive with one record's payload changed after export.
        val changedPath = "$path.changed.zip"
        java.util.zip.ZipFile(path).use { zip ->
            java.util.zip.ZipOutputStream(java.io.File(changedPath).outputStream()).use { out ->
                for (entry in zip.entries()) {
                    val text = zip.getInputStream(entry).use { String(it.readBytes(), Charsets.UTF_8) }
                    out.putNextEntry(java.util.zip.ZipEntry(entry.name))
                    // In records.ndjson the payload sits inside a JSON string, so its quotes
                    // appear escaped. The replace turns order id 9 into 90 but leaves the stored
                    // checksums alone, and the import must therefore report a records checksum
                    // mismatch.
                    out.write((if (entry.name == "records.ndjson") text.replace("\"order_id\\\":\\\"9", "\"order_id\\\":\\\"90") else text).toByteArray(Charsets.UTF_8))
                    out.closeEntry()
                }
            }
        }
        val changed = JSONObject(bridge.importArchive(OfflineBridgeTestSupport.archiveRequest(token, "/store_orders.php", "7").put("archive_path", changedPath).toString()))
        assertEquals("archive_records_checksum_mismatch", changed.getJSONObject("error").getString("message"))
    }

    @Test
    fun archiveCallsNeedTheSessionOfTheCurrentPage() {
        // The same JSONObject is changed by each put below, so every later call also carries the
        // fields that earlier calls set.
        val request = orderRequest("5", JSONObject().put("order_id", "5"))
        // A token from before the last navigation no longer counts.
        val stale = token
        token = OfflineBridgeTestSupport.openPage(activity, "/store_orders.php")
        // The token from before openPage is rejected even though the page reopened is the same
        // path.
        assertEquals("BRIDGE_SESSION_INVALID", JSONObject(bridge.saveCanonicalRecord(request.put("bridge_session_token", stale).toString())).getString("code"))
        // The source page must be the page on screen, and one the archive admits.
        assertEquals("TOP_LEVEL_PATH_MISMATCH", JSONObject(bridge.saveCanonicalRecord(request.put("bridge_session_token", token).put("source_page", "/order_history.php").toString())).getString("code"))
        OfflineBridgeTestSupport.openPage(activity, "/profile.php").let { t ->
            assertEquals("SOURCE_PAGE_DENIED", JSONObject(bridge.saveCanonicalRecord(request.put("bridge_session_token", t).put("source_page", "/profile.php").toString())).getString("code"))
        }
    }

    @Test
    fun saveChecksPayloadRepliesToRetriesAndIgnoresOlderRevisions() {
        val payload = JSONObject().put("order_id", "6").put("v", 2)
        // A checksum that does not match the payload is refused before anything is stored.
        val bad = orderRequest("6", payload).put("payload_checksum", "0".repeat(64))
        assertEquals("PAYLOAD_CHECKSUM_MISMATCH", JSONObject(bridge.saveCanonicalRecord(bad.toString())).getString("code"))

        val first = bridge.saveCanonicalRecord(orderRequest("6", payload, revision = "2").toString())
        // Repeating the same key with the same payload returns a reply that is string-identical to
        // the first.
        assertEquals(first, bridge.saveCanonicalRecord(orderRequest("6", payload, revision = "2").toString()))
        val reused = orderRequest("6", JSONObject().put("order_id", "6").put("v", 3), revision = "3")
        // The default key "save-6" is reused with a different payload and revision, and that is a
        // conflict, not an overwrite.
        assertEquals("IDEMPOTENCY_CONFLICT", JSONObject(bridge.saveCanonicalRecord(reused.toString())).getString("code"))

        // A new key with revision "1", below the stored "2", is accepted as a no-op flagged
        // stale_revision_ignored, and the stored v=2 payload stays.
        val older = JSONObject(bridge.saveCanonicalRecord(orderRequest("6", JSONObject().put("order_id", "6").put("v", 1), "save-6-old", "1").toString()))
        assertTrue(older.getJSONObject("data").getBoolean("stale_revision_ignored"))
        assertEquals(payload.toString(), read("6").getJSONObject("data").getString("payload_json"))
    }

    @Test
    fun deletedRecordStaysDeletedUntilRestoredByHand() {
        val payload = JSONObject().put("order_id", "4")
        bridge.saveCanonicalRecord(orderRequest("4", payload).toString())
        val unconfirmed = JSONObject(bridge.deleteLocalRecord(readRequest("4").put("server_row_missing", true).toString()))
        assertEquals("DELETE_CONFIRMATION_REQUIRED", unconfirmed.getString("code"))
        // The confirmation text must name the canonical key, "DELETE_LOCAL:" followed by
        // store_order:3:4; without it the delete asks for confirmation.
        val deleted = JSONObject(bridge.deleteLocalRecord(readRequest("4").put("server_row_missing", true).put("explicit_confirmation", "DELETE_LOCAL:store_order:3:4").toString()))
        assertTrue(deleted.toString(), deleted.getBoolean("ok"))

        // A fresh idempotency key does not get past the tombstone; only a save flagged as a manual
        // restore with the matching RESTORE_LOCAL confirmation does.
        assertEquals("LOCAL_TOMBSTONE_ACTIVE", JSONObject(bridge.saveCanonicalRecord(orderRequest("4", payload, "save-4b").toString())).getString("code"))
        val restored = orderRequest("4", payload, "save-4c").put("manual_restore", true).put("manual_restore_confirmation", "RESTORE_LOCAL:store_order:3:4")
        assertTrue(JSONObject(bridge.saveCanonicalRecord(restored.toString())).getBoolean("ok"))
    }

    @Test
    fun verifiedRecordWithItsFullPageGetsASignedRetentionProofThatStaysReportOnly() {
        val payload = JSONObject().put("order_id", "8")
        bridge.saveCanonicalRecord(orderRequest("8", payload).toString())
        // Page HTML with the Vietnamese text repeated 100 times, sent together with its SHA-256 so
        // the save can check it.
        val html = "<html><body>" + "Đơn hàng 8 ".repeat(100) + "</body></html>"
        val page = readRequest("8").put("domain", "store_order").put("role", "store").put("idempotency_key", "page-8")
            .put("full_page_html", html).put("full_page_checksum", OfflineBridgeTestSupport.sha256(html))
        assertTrue(page.toString(), JSONObject(bridge.saveFullPage(page.toString())).getBoolean("ok"))
        assertEquals(html, JSONObject(bridge.readFullPage(readRequest("8").toString())).getJSONObject("data").getString("full_page_html"))

        // Ten minutes from now in ISO-8601, with the fractional seconds removed so the timestamp
        // ends in whole seconds and "Z".
        val expires = java.time.Instant.now().plusSeconds(600).toString().replace(Regex("\\.\\d+Z$"), "Z")
        val proof = JSONObject(bridge.createRetentionProof(readRequest("8").put("challenge_id", java.util.UUID.randomUUID().toString())
            .put("challenge_nonce", "n".repeat(40)).put("challenge_expires_at", expires).toString()))
        assertTrue(proof.toString(), proof.getBoolean("ok"))
        val data = proof.getJSONObject("data")
        assertTrue(data.getString("signature_b64").isNotBlank())
        // The proof is signed, but retention_eligible is still false.
        assertFalse(data.getBoolean("retention_eligible"))

        val recorded = JSONObject(bridge.recordRetentionProofServerResult(OfflineBridgeTestSupport.archiveRequest(token, "/store_orders.php", "7")
            .put("local_proof_id", data.getString("local_proof_id")).put("challenge_id", data.getString("challenge_id"))
            .put("accepted", true).put("server_result_code", "ACCEPTED").toString()))
        assertEquals("SERVER_ACK_REPORTED", recorded.getJSONObject("data").getString("verification_state"))
        // The server's acceptance is recorded as reported only, and server_delete_allowed stays
        // false.
        assertFalse(recorded.getJSONObject("data").getBoolean("server_delete_allowed"))

        val maintenance = JSONObject(bridge.runArchiveMaintenance(OfflineBridgeTestSupport.archiveRequest(token, "/store_orders.php", "7").toString()))
        assertTrue(maintenance.toString(), maintenance.getBoolean("ok"))
    }

    @Test
    fun localFirstSnapshotListsTheNativeRecordsNewestFirst() {
        bridge.saveCanonicalRecord(orderRequest("1", JSONObject().put("order_id", "1")).toString())
        bridge.saveCanonicalRecord(orderRequest("2", JSONObject().put("order_id", "2")).toString())
        val snapshot = JSONObject(bridge.localFirstSnapshot(OfflineBridgeTestSupport.archiveRequest(token, "/store_orders.php", "7").put("domain", "store_order").toString()))
        assertTrue(snapshot.toString(), snapshot.getBoolean("ok"))
        assertEquals("NATIVE_ARCHIVE", snapshot.getString("source"))
        assertEquals(2, snapshot.getJSONObject("data").getJSONArray("rows").length())
    }

    @Test
    fun archivePageStagesAChunkedExportInOrderAndSealsIt() {
        val archiveToken = OfflineBridgeTestSupport.openPage(activity, "/device_archive.php")
        fun request() = OfflineBridgeTestSupport.archiveRequest(archiveToken, "/device_archive.php", "7").put("request_id", "r12")
        // 300,000 bytes sent as two chunks split at 200,000.
        val bytes = ByteArray(300_000) { (it % 251).toByte() }
        val begin = JSONObject(bridge.beginCanonicalArchiveR12Export(request().put("file_name", "YOREN_Backup.yoren").put("total_bytes", bytes.size).toString()))
        assertTrue(begin.toString(), begin.getBoolean("ok"))
        val transferId = begin.getJSONObject("data").getString("transfer_id")
        fun chunk(index: Int, from: Int, to: Int) = JSONObject(bridge.appendCanonicalArchiveR12ExportChunk(request().put("transfer_id", transferId).put("chunk_index", index)
            .put("data_b64", android.util.Base64.encodeToString(bytes.copyOfRange(from, to), android.util.Base64.NO_WRAP)).toString()))
        assertTrue(chunk(0, 0, 200_000).getBoolean("ok"))
        // A chunk out of order is refused and changes nothing.
        assertEquals("r12_chunk_index_out_of_order", chunk(2, 200_000, 300_000).getJSONObject("error").getString("message"))
        assertTrue(chunk(1, 200_000, 300_000).getBoolean("ok"))
        val sealed = JSONObject(bridge.commitCanonicalArchiveR12Export(request().put("transfer_id", transferId).toString()))
        assertTrue(sealed.toString(), sealed.getBoolean("ok"))
        // Lowercase hex SHA-256 of the full byte array, two digits per byte, compared with the
        // hash the commit reports.
        val sha = java.security.MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        assertEquals(sha, sealed.getJSONObject("data").getString("archive_sha256"))
    }

    @Test
    fun automaticBackupPolicySavedFromTheArchivePageIsScheduled() {
        // WorkManager.initialize throws when it is already initialized, so a failure here is
        // ignored.
        runCatching { WorkManager.initialize(context, Configuration.Builder().build()) }
        val archiveToken = OfflineBridgeTestSupport.openPage(activity, "/device_archive.php")
        val policy = JSONObject()
            .put("schema", "lk24h.device_archive.automation_policy").put("schema_version", 1).put("enabled", true).put("owner_user_id", "7")
            .put("server_archive_upload", false).put("server_mutation", false).put("server_delete_authority", false)
            .put("cadence", JSONObject().put("type", "daily").put("window_start", "02:00").put("window_end", "04:00").put("start_date", "2025-01-01"))
            .put("target", JSONObject().put("type", "document_uri").put("overwrite", true))
            .put("range", JSONObject().put("mode", "full_snapshot"))
            .put("groups", JSONArray().put("transactions").put("messages"))
        val request = OfflineBridgeTestSupport.archiveRequest(archiveToken, "/device_archive.php", "7").put("policy", policy).put("password", "mật khẩu sao lưu")
        val saved = JSONObject(bridge.saveDeviceArchiveAutomationPolicyR15(request.toString()))
        assertTrue(saved.toString(), saved.getBoolean("ok"))
        assertTrue(saved.getJSONObject("data").getBoolean("password_ready"))
        // The next run is read in Asia/Ho_Chi_Minh time and must fall at hour 2, inside the
        // 02:00–04:00 daily window.
        val next = java.time.Instant.parse(saved.getJSONObject("data").getString("next_run_at")).atZone(java.time.ZoneId.of("Asia/Ho_Chi_Minh"))
        assertEquals(2, next.hour)

        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("lk24h_device_archive_automation_r15_scheduled").get()
        // Saving the policy leaves exactly one enqueued job under this unique work name.
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
        val caps = JSONObject(bridge.getDeviceArchiveAutomationCapabilitiesR15(OfflineBridgeTestSupport.archiveRequest(archiveToken, "/device_archive.php", "7").toString()))
        // The capabilities report the same next run time as the save did.
        assertEquals(next.toInstant().toString(), caps.getJSONObject("data").getString("next_run_at"))

        // A policy that does not say it never uploads is refused and nothing changes.
        policy.remove("server_archive_upload")
        val refused = JSONObject(bridge.saveDeviceArchiveAutomationPolicyR15(request.put("policy", policy).toString()))
        assertFalse(refused.getBoolean("ok"))
        assertEquals("automation_server_upload_forbidden", refused.getJSONObject("error").getString("message"))
        // The stored policy still has server_archive_upload from the first save, so the refused
        // save did not replace it.
        assertNotEquals(null, DeviceArchiveAutomationPolicyStoreR15(context).readPolicy()?.opt("server_archive_upload"))
    }
}
