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
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The BUILD35 Google Drive backup provider against the Drive stand-in (evdatra.googleApisBaseUrl). */
@RunWith(RobolectricTestRunner::class)
class OfflineBridgeGoogleDriveTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        OfflineBridgeTestKeyStore.install()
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
}
