package com.evdatra.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.evdatra.backend.GoogleDriveStandIn
import java.io.File
import java.security.MessageDigest
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Google Drive backup (BUILD35) and restore certification (BUILD36) against the Drive stand-in
 * (evdatra.googleApisBaseUrl), in the order the certification screen runs them after Google sign-in.
 * The device's archive records are saved through the native archive core, which serves only the
 * app's https site, so this class runs in a sandbox of its own whose BASE_URL is that site.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.evdatra.app.drivebackupsandbox"])
class OfflineBridgeGoogleDriveTest {
    companion object {
        private var savedBaseUrl: String? = null

        @BeforeClass @JvmStatic
        fun httpsSite() {
            savedBaseUrl = System.getProperty("evdatra.baseUrl")
            System.setProperty("evdatra.baseUrl", OfflineBridgeTestSupport.HTTPS_BASE)
        }

        @AfterClass @JvmStatic
        fun restoreSite() {
            savedBaseUrl?.let { System.setProperty("evdatra.baseUrl", it) } ?: System.clearProperty("evdatra.baseUrl")
        }
    }

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        PosOfflineTestKit.setUpDevice(context)
        GoogleDriveStandIn.start()
        GoogleDriveStandIn.reset()
    }

    private fun digest(bytes: ByteArray, algorithm: String) = MessageDigest.getInstance(algorithm).digest(bytes).joinToString("") { "%02x".format(it) }

    private fun backupPackage(bytes: ByteArray, sha256: String = digest(bytes, "SHA-256")): YorenBackupProviderPackageR617Build35 {
        val file = File(context.filesDir, "backup.yoren").apply { writeBytes(bytes) }
        return YorenBackupProviderPackageR617Build35("set-1", 7, "device-1", file, sha256, digest(bytes, "MD5"), "a".repeat(64), file.length(), "YOREN_Device_Backup_B35_set-1.yoren")
    }

    @Test
    fun encryptedBackupIsUploadedInChunksAndVerifiedOnDrive() {
        // Two and a half chunks of 1 MiB.
        val bytes = Random(35).nextBytes(2_600_000)
        val db = OfflineBridgeStore(context).writableDatabase
        val receipt = YorenGoogleDriveBackupProviderR617Build35(context, db).upload(backupPackage(bytes), "user@example.com", "access-token")
        assertEquals("REMOTE_OBJECT_VERIFIED", receipt.getString("verification_state"))
        assertEquals(2_600_000L, receipt.getLong("remote_size"))
        assertEquals(digest(bytes, "MD5"), receipt.getString("remote_md5"))
        assertFalse(receipt.getBoolean("restore_certified"))
        val rows = db.rawQuery("SELECT state, uploaded_bytes FROM yoren_backup_provider_sessions_b35", null).use { c -> c.moveToFirst(); c.getString(0) to c.getLong(1) }
        assertEquals("REMOTE_OBJECT_VERIFIED" to 2_600_000L, rows)
    }

    @Test
    fun packageThatChangedOnDiskIsRefusedBeforeAnyUpload() {
        val pkg = backupPackage(Random(1).nextBytes(1000), sha256 = "b".repeat(64))
        val error = runCatching { YorenGoogleDriveBackupProviderR617Build35(context, OfflineBridgeStore(context).writableDatabase).upload(pkg, "user@example.com", "t") }.exceptionOrNull()
        assertEquals("build35_local_sha256_readback_failed", error?.message)
    }

    // The device's data as the app keeps it: two store orders in the native archive, and the
    // device-data tables its data agents create.
    private fun deviceWithOrders(store: OfflineBridgeStore, deviceId: String) {
        val db = store.writableDatabase
        YorenDeviceDataCoverageR617Build27.ensureSchema(db)
        YorenCloudDataAgentR617Build28.ensureSchema(db)
        val page = OfflineBridgeTestSupport.HTTPS_BASE + "/store_orders.php"
        val core = NativeArchiveBridgeCore(context, store, { deviceId }, { page }, { "session" })
        for (id in listOf("31", "32")) {
            val payload = JSONObject().put("order_id", id).put("total", 50000).toString()
            val saved = JSONObject(core.saveCanonicalRecord(OfflineBridgeTestSupport.archiveRequest("session", "/store_orders.php", "7")
                .put("domain", "store_order").put("role", "store").put("store_id", "3").put("order_id", id).put("idempotency_key", "k$id")
                .put("payload_json", payload).put("payload_checksum", OfflineBridgeTestSupport.sha256(payload)).toString()))
            assertTrue(saved.toString(), saved.getBoolean("ok"))
        }
        val readiness = YorenDatasetGenerationR617Build34.augmentReadiness(context, db, 7, deviceId, YorenDeviceBackupRestoreR617Build29.readiness(context, db, 7, deviceId))
        assertTrue(readiness.toString(), readiness.getBoolean("ready"))
    }

    @Test
    fun backupUploadedToDriveAndRestoredIntoACleanSandboxIsCertified() {
        val store = OfflineBridgeStore(context)
        val deviceId = CanonicalDeviceIdentity.getOrCreate(context)
        deviceWithOrders(store, deviceId)
        val pkg = YorenBackupProviderPackageBuilderR617Build35(context, store).build(7, deviceId, "mật khẩu 2025".toCharArray())
        val upload = YorenGoogleDriveBackupProviderR617Build35(context, store.writableDatabase).upload(pkg, "user@example.com", "token")
        assertEquals("REMOTE_OBJECT_VERIFIED", upload.getString("verification_state"))

        val engine = YorenRestoreCertificationR617Build36(context, store)
        val found = engine.listGoogleDriveCandidates("user@example.com", "token")
        assertEquals(upload.getString("remote_object_id"), found.getJSONObject(0).getString("remote_object_id"))
        val certification = engine.certifyGoogleDrive(upload.getString("remote_object_id"), 7, deviceId, "user@example.com", "token", "mật khẩu 2025".toCharArray())
        assertEquals(certification.toString(), "VERIFIED_RESTORE_PASS", certification.getString("verification_state"))
        assertEquals(2, certification.getInt("restored_records"))
        assertTrue(certification.getBoolean("clean_sandbox_verified"))
        assertEquals("VERIFIED_RESTORE_PASS", engine.latestCertification(7, deviceId)!!.getString("verification_state"))
        // The live archive still holds exactly its own two records.
        assertEquals(2, store.readableDatabase.rawQuery("SELECT COUNT(*) FROM native_archive_records", null).use { it.moveToFirst(); it.getInt(0) })
    }

    @Test
    fun restoreWithTheWrongPasswordOrFromAnotherGoogleAccountIsNotCertified() {
        val store = OfflineBridgeStore(context)
        val deviceId = CanonicalDeviceIdentity.getOrCreate(context)
        deviceWithOrders(store, deviceId)
        val pkg = YorenBackupProviderPackageBuilderR617Build35(context, store).build(7, deviceId, "mật khẩu 2025".toCharArray())
        val remoteId = YorenGoogleDriveBackupProviderR617Build35(context, store.writableDatabase).upload(pkg, "user@example.com", "token").getString("remote_object_id")
        val engine = YorenRestoreCertificationR617Build36(context, store)

        val wrongPassword = engine.certifyGoogleDrive(remoteId, 7, deviceId, "user@example.com", "token", "not the password".toCharArray())
        assertEquals("FAILED", wrongPassword.getString("verification_state"))
        assertFalse(wrongPassword.getBoolean("clean_sandbox_verified"))
        val otherAccount = engine.certifyGoogleDrive(remoteId, 7, deviceId, "someone@example.com", "token", "mật khẩu 2025".toCharArray())
        assertEquals("build36_remote_object_mismatch", otherAccount.getString("error"))
        assertEquals(0, engine.capabilities(7, deviceId).getInt("verified_restore_pass_receipts"))
    }
}
