/*
 * Tests Google Drive backup upload and restore certification against GoogleDriveStandIn, with
 * GoogleAuthUtil shadowed so token requests need no Play services. For its run, the class sets the
 * evdatra.baseUrl system property to the https base and restores the old value afterwards. Before
 * each test, the device is prepared with PosOfflineTestKit and the Drive server is reset. Some
 * tests call YorenGoogleDriveBackupProviderR617Build35 and YorenRestoreCertificationR617Build36
 * directly. The full test goes from the archive page's bridge call through the certification
 * screen, Google sign-in, upload and restore, then reads the result back through the bridge.
 */
package com.evdatra.app

import android.accounts.Account
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import com.evdatra.backend.GoogleDriveStandIn
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Scope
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Google Drive backup (BUILD35) and restore certification (BUILD36) against the Drive stand-in
 * (evdatra.googleApisBaseUrl): the archive page opens the certification screen through LKOfflineBridge,
 * and the screen signs in, uploads and certifies. The device's archive records are saved through the
 * native archive core, which serves only the app's https site, so this class runs in a sandbox of its
 * own whose BASE_URL is the https portal.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.evdatra.app.drivebackupsandbox", "com.google.android.gms.auth"], shadows = [OfflineBridgeGoogleDriveTest.GoogleAuthUtilStandIn::class])
class OfflineBridgeGoogleDriveTest {
    /** Google's token service (Play services, which the JVM lacks): hands out a Drive access token for the signed-in account. */
    @Implements(GoogleAuthUtil::class)
    class GoogleAuthUtilStandIn {
        companion object {
            /**
             * Holds the last token handed out, so a test can check which account the screen asked
             * for; volatile because the request may come from another thread.
             */
            @Volatile var lastToken = ""

            @Implementation @JvmStatic
            fun getToken(context: Context, account: Account, scope: String): String = "token-for-${account.name}".also { lastToken = it }
        }
    }

    companion object {
        private var savedBaseUrl: String? = null

        @BeforeClass @JvmStatic
        fun httpsSite() {
            // The previous value is saved so restoreSite can put it back, or clear the property
            // when there was none.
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

    /**
     * Lowercase hex, two digits per byte, used for both the SHA-256 and MD5 fields of a package.
     */
    private fun digest(bytes: ByteArray, algorithm: String) = MessageDigest.getInstance(algorithm).digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Writes the bytes to backup.yoren in filesDir and wraps the file with its real length and
     * MD5; sha256 can be overridden to describe a file that no longer matches its recorded hash.
     */
    private fun backupPackage(bytes: ByteArray, sha256: String = digest(bytes, "SHA-256")): YorenBackupProviderPackageR617Build35 {
        val file = File(context.filesDir, "backup.yoren").apply { writeBytes(bytes) }
        return YorenBackupProviderPackageR617Build35("set-1", 7, "device-1", file, sha256, digest(bytes, "MD5"), "a".repeat(64), file.length(), "YOREN_Device_Backup_B35_set-1.yoren")
    }

    @Test
    fun encryptedBackupIsUploadedInChunksAndVerifiedOnDrive() {
        // Two and a half chunks of 1 MiB.
        val bytes = Random(35).nextBytes(2_600_000)
        // 2,600,000 bytes is two full 1,048,576-byte chunks plus a 502,848-byte remainder, so a
        // short last chunk is exercised.
        val db = OfflineBridgeStore(context).writableDatabase
        val receipt = YorenGoogleDriveBackupProviderR617Build35(context, db).upload(backupPackage(bytes), "user@example.com", "access-token")
        assertEquals("REMOTE_OBJECT_VERIFIED", receipt.getString("verification_state"))
        assertEquals(2_600_000L, receipt.getLong("remote_size"))
        assertEquals(digest(bytes, "MD5"), receipt.getString("remote_md5"))
        // A verified upload is not yet a certified restore, so restore_certified stays false.
        assertFalse(receipt.getBoolean("restore_certified"))
        // The session row must end verified with all 2,600,000 bytes counted as uploaded.
        val rows = db.rawQuery("SELECT state, uploaded_bytes FROM yoren_backup_provider_sessions_b35", null).use { c -> c.moveToFirst(); c.getString(0) to c.getLong(1) }
        assertEquals("REMOTE_OBJECT_VERIFIED" to 2_600_000L, rows)
    }

    @Test
    fun packageThatChangedOnDiskIsRefusedBeforeAnyUpload() {
        // The recorded SHA-256 of repeated b does not match the file, so the upload must fail its
        // local read-back check before sending anything.
        val pkg = backupPackage(Random(1).nextBytes(1000), sha256 = "b".repeat(64))
        val error = runCatching { YorenGoogleDriveBackupProviderR617Build35(context, OfflineBridgeStore(context).writableDatabase).upload(pkg, "user@example.com", "t") }.exceptionOrNull()
        assertEquals("build35_local_sha256_readback_failed", error?.message)
    }

    // The device's data as the app keeps it: two store orders in the native archive.
    private fun deviceWithOrders(store: OfflineBridgeStore, deviceId: String) {
        val db = store.writableDatabase
        val page = OfflineBridgeTestSupport.HTTPS_BASE + "/store_orders.php"
        // The core gets the device id, the https store orders page and a session token, and
        // answers each save with JSON carrying ok.
        val core = NativeArchiveBridgeCore(context, store, { deviceId }, { page }, { "session" })
        for (id in listOf("31", "32")) {
            val payload = JSONObject().put("order_id", id).put("total", 50000).toString()
            // Each order gets its own idempotency key and a checksum of the exact payload string,
            // so the two saves make two distinct records.
            val saved = JSONObject(core.saveCanonicalRecord(OfflineBridgeTestSupport.archiveRequest("session", "/store_orders.php", "7")
                .put("domain", "store_order").put("role", "store").put("store_id", "3").put("order_id", id).put("idempotency_key", "k$id")
                .put("payload_json", payload).put("payload_checksum", OfflineBridgeTestSupport.sha256(payload)).toString()))
            assertTrue(saved.toString(), saved.getBoolean("ok"))
        }
        // Readiness from the backup-restore check is augmented with dataset generation data; with
        // both orders saved, the device must be ready.
        val readiness = YorenDatasetGenerationR617Build34.augmentReadiness(context, db, 7, deviceId, YorenDeviceBackupRestoreR617Build29.readiness(context, db, 7, deviceId))
        assertTrue(readiness.toString(), readiness.getBoolean("ready"))
    }

    @Test
    fun backupOpenedFromTheArchivePageIsUploadedToDriveAndCertifiedByTheScreen() {
        val store = OfflineBridgeStore(context)
        val deviceId = CanonicalDeviceIdentity.getOrCreate(context)
        deviceWithOrders(store, deviceId)
        // commit rather than apply, so user id 7 is written synchronously before the shell reads
        // it.
        context.getSharedPreferences("lk24h_prefs", Context.MODE_PRIVATE).edit().putLong("retention_user_id", 7).commit()
        val (activity, bridge) = OfflineBridgeTestSupport.shellBridge("/device_archive.php")
        // Every request from the page carries the shell's current archive session token.
        val token = activity.currentNativeArchiveSessionToken()
        fun request() = OfflineBridgeTestSupport.archiveRequest(token, "/device_archive.php", "7")

        // The archive page opens the certification screen.
        assertTrue(JSONObject(bridge.beginGoogleDriveBackupBuild35(request().toString())).getBoolean("ok"))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals("com.evdatra.app.OPEN_BUILD36_RESTORE_CERTIFICATION", opened.action)
        val screen = Robolectric.buildActivity(YorenRestoreCertificationActivityR617Build36Fix1::class.java, opened).setup().get()
        val views = allViews(screen.window.decorView)
        // The 13-character password fits the 10 to 256 range the hint asks for.
        views.filterIsInstance<EditText>().first { it.hint == "Mật khẩu backup mới (10–256 ký tự)" }.setText("mật khẩu 2025")
        views.filterIsInstance<Button>().first { it.text == "Tạo backup Drive + chứng nhận ngay" }.performClick()

        // Google sign-in grants drive.file; the screen then builds, uploads, verifies and restores.
        val signIn = shadowOf(screen).nextStartedActivityForResult.intent
        // Only the drive.file scope is granted; the token shadow derives its token from this
        // account's name.
        val account = GoogleSignInAccount.zaa("g-7", null, "user@example.com", "User", null, null, null, 4_102_444_800L, "g-7", hashSetOf(Scope("https://www.googleapis.com/auth/drive.file")))
        shadowOf(screen).receiveResult(signIn, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
        settleUntil("the certification to pass") { viewTexts(screen.window.decorView).any { it.startsWith("BUILD36_VERIFIED_RESTORE_PASS") } }

        val caps = JSONObject(bridge.getRestoreCertificationCapabilitiesBuild36(request().toString())).getJSONObject("data")
        // One passing receipt restored both archived orders, and the token was asked for on behalf
        // of the signed-in account.
        assertEquals(1, caps.getInt("verified_restore_pass_receipts"))
        assertEquals(2, caps.getJSONObject("latest").getInt("restored_records"))
        assertEquals("token-for-user@example.com", GoogleAuthUtilStandIn.lastToken)
        // The live archive still holds exactly its own two records.
        assertEquals(2, store.readableDatabase.rawQuery("SELECT COUNT(*) FROM native_archive_records", null).use { it.moveToFirst(); it.getInt(0) })
    }

    @Test
    fun restoreWithTheWrongPasswordOrFromAnotherGoogleAccountIsNotCertified() {
        val store = OfflineBridgeStore(context)
        val deviceId = CanonicalDeviceIdentity.getOrCreate(context)
        deviceWithOrders(store, deviceId)
        // The package is built with the real password and uploaded once; both certification
        // attempts below use that same remote object.
        val pkg = YorenBackupProviderPackageBuilderR617Build35(context, store).build(7, deviceId, "mật khẩu 2025".toCharArray())
        val remoteId = YorenGoogleDriveBackupProviderR617Build35(context, store.writableDatabase).upload(pkg, "user@example.com", "token").getString("remote_object_id")
        val engine = YorenRestoreCertificationR617Build36(context, store)

        // A wrong password does not pass, so the state is FAILED and the clean sandbox is not
        // verified.
        val wrongPassword = engine.certifyGoogleDrive(remoteId, 7, deviceId, "user@example.com", "token", "not the password".toCharArray())
        assertEquals("FAILED", wrongPassword.getString("verification_state"))
        assertFalse(wrongPassword.getBoolean("clean_sandbox_verified"))
        // The right password under a different account name is rejected as a remote object
        // mismatch.
        val otherAccount = engine.certifyGoogleDrive(remoteId, 7, deviceId, "someone@example.com", "token", "mật khẩu 2025".toCharArray())
        assertEquals("build36_remote_object_mismatch", otherAccount.getString("error"))
        // Neither attempt leaves a passing receipt behind.
        assertEquals(0, engine.capabilities(7, deviceId).getInt("verified_restore_pass_receipts"))
    }
}
