/*
 * Robolectric tests cover the devices and data hub, the offline screens it opens and the runtime
 * snapshot's version code. They check per-account local downloads through the bridge, the recovery
 * worker's verdict and the dataset generation lifecycle. That lifecycle is driven on an in-memory
 * SQLite database: pages are staged, the aggregate is computed, and the generation is activated
 * and then read. Only the recovery test sets up WorkManager, and teardown releases one after every
 * test.
 */
package com.evdatra.app

import android.app.Application
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DevicesAndDataHubTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * This runs even for tests that never called freshWorkManager, and then it releases whatever
     * instance the application created.
     */
    @After
    fun tearDown() = releaseWorkManager(app)

    @Test
    fun hubShowsReadinessAndOpensTheOfflineHistory() {
        // No account is stored at this point, so the hub shows the sign-in notice instead of
        // opening a store.
        val activity = Robolectric.buildActivity(YorenDevicesAndDataActivityR617Build30::class.java).setup().get()
        val root = activity.window.decorView
        val texts = viewTexts(root)
        assertTrue(texts.toString(), "Thiết bị & dữ liệu" in texts)
        // Without a signed-in account no local store is opened.
        assertTrue(texts.toString(), "Cần đăng nhập để xác định phạm vi dữ liệu" in texts)
        clickButton(root, "Lịch sử ngoại tuyến · BUILD45")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(YorenUnifiedOfflineHistoryActivityR617Build45::class.java.name, started.component?.className)
        assertNotNull(app.packageManager.resolveActivity(Intent(app, YorenUnifiedOfflineHistoryActivityR617Build45::class.java), 0))

        val history = Robolectric.buildActivity(YorenUnifiedOfflineHistoryActivityR617Build45::class.java).setup().get()
        // The history screen loads asynchronously, so the test waits for its sign-in notice.
        awaitTexts(history.window.decorView) { "Cần đăng nhập để xem lịch sử của tài khoản" in it }

        // The hub's other screens are declared and start.
        for ((label, screen) in listOf(
            "Khôi phục & tự sửa dữ liệu · BUILD46" to YorenOfflineRecoveryActivityR617Build46::class.java,
            "Authority 5 ngày · BUILD47" to YorenOfflineAuthorityActivityR617Build47::class.java,
            "Chứng nhận runtime · BUILD48" to YorenOfflineRuntimeCertificationActivityR617Build48::class.java,
            "Chứng nhận khôi phục BUILD36" to YorenRestoreCertificationActivityR617Build36Fix1::class.java,
            "Chi tiết hệ thống" to AppHealthActivity::class.java,
        )) {
            clickButton(root, label)
            // Each click's intent is taken from the queue in order, checked against the manifest
            // and then used to start the target.
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(label, screen.name, intent.component?.className)
            assertNotNull(label, app.packageManager.resolveActivity(intent, 0))
            Robolectric.buildActivity(screen, intent).setup()
        }
    }

    @Test
    fun runtimeSnapshotNamesTheInstalledVersionCode() {
        @Suppress("DEPRECATION")
        val installed = app.packageManager.getPackageInfo(app.packageName, 0).versionCode
        // collect must report the installed versionCode as version_code.
        assertEquals(installed, YorenOfflineRuntimeCertificationR617Build48.collect(app).getInt("version_code"))
    }

    @Test
    fun pageKeepsEachAccountsDeviceDataApartAndClearsOnlyItsOwn() {
        signedInCookie()
        val shell = startShell()
        shell.commit("$PORTAL/device_archive.php")
        val lk = shell.bridge<LoginBridge>("LKApp")!!
        val deviceId = lk.getAppDeviceId()
        assertTrue(deviceId.isNotBlank())
        // Account "77" maps to the namespace "u_77" that the next check expects.
        lk.syncRetentionUserId("77")
        val info = JSONObject(lk.getDeviceRetentionInfo())
        assertEquals(deviceId, info.getString("device_id"))
        assertEquals("u_77", info.getString("local_namespace"))
        // The same root is used as the code under test: external files when present, otherwise
        // internal files.
        val root = java.io.File(app.getExternalFilesDir(null) ?: app.filesDir, "device_local_downloads")
        val mine = java.io.File(root, "u_77/invoice.pdf").apply { writeText("x") }
        val other = java.io.File(root, "u_78/invoice.pdf").apply { parentFile!!.mkdirs(); writeText("y") }
        // Only the u_77 file is counted (1), not u_78's.
        assertEquals(1, JSONObject(lk.getDeviceRetentionInfo()).getJSONObject("usage").getInt("downloads_files"))
        lk.clearDeviceLocalData("downloads")
        settle()
        // Clearing downloads removes only the signed-in account's file. The other account's file
        // must survive.
        assertTrue(!mine.exists() && other.exists())
    }

    @Test
    fun recoveryWorkerAuditsTheSignedInScopeAndTheHubShowsItsVerdict() {
        freshWorkManager(app)
        signIn(app, 4646L, "recovery-device")
        // signIn has just written account 4646, so the worker audits that scope.
        val info = runWork(app, OneTimeWorkRequest.Builder(YorenOfflineRecoveryWorkerR617Build46::class.java).build())
        assertEquals(WorkInfo.State.SUCCEEDED, info.state)
        val code = YorenOfflineRecoveryR617Build46.latest(app)!!.getString("code")
        // Any code other than the audit-failure code passes, and the hub must then show that exact
        // code.
        assertNotEquals("BUILD46_RECOVERY_AUDIT_FAILED", code)
        val hub = Robolectric.buildActivity(YorenDevicesAndDataActivityR617Build30::class.java).setup().get()
        assertTrue(viewTexts(hub.window.decorView).toString(), code in viewTexts(hub.window.decorView))
    }

    @Test
    fun datasetGenerationActivatesOnlyACompleteVerifiedDownload() {
        // create(null) opens an in-memory database that disappears when the test ends.
        val db = SQLiteDatabase.create(null)
        YorenCloudDataAgentR617Build28.ensureSchema(db)
        val key = "store:7:products"
        val snapshot = "a".repeat(64)
        // The generation is for account 9 and device "dev". The 3L passed here is also given to
        // generationId below.
        val generation = YorenDatasetGenerationR617Build34.beginGeneration(db, key, "store", snapshot, 3L, 2L, "f".repeat(64), 9L, "dev")
        // The same scope always names the same generation.
        assertEquals(generation, YorenDatasetGenerationPolicyR617Build34.generationId(9L, "dev", key, snapshot, 3L))
        stagePage(db, key, snapshot, 0L, 1L, JSONArray().put(JSONObject().put("id", 1)))
        // Taken after only cursor 0 is staged, to compare with the aggregate of both pages.
        val partial = YorenDatasetGenerationR617Build34.stagedAggregate(db, key, snapshot, 9L, "dev")
        stagePage(db, key, snapshot, 1L, 2L, JSONArray().put(JSONObject().put("id", 2)))
        val full = YorenDatasetGenerationR617Build34.stagedAggregate(db, key, snapshot, 9L, "dev")
        assertEquals(2L, full.recordCount)
        // Adding the second page must change the aggregate hash, so a partial download cannot
        // match a full one.
        assertNotEquals(partial.aggregateSha256, full.aggregateSha256)

        // The order is staged, then verifying, then activation.
        YorenDatasetGenerationR617Build34.markStaged(db, generation, full)
        YorenDatasetGenerationR617Build34.markVerifying(db, generation)
        // The activation call expects the caller to own the transaction, so the test opens and
        // commits one around it.
        db.beginTransaction()
        try {
            YorenDatasetGenerationR617Build34.activateInOpenTransaction(db, generation)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Reading cursor 0 returns the one record that page 0 staged.
        assertEquals(1, YorenDatasetGenerationR617Build34.readOperationalPage(db, key, 0L, 9L, "dev")!!.length())
        // A verified generation is final: a late failure report does not take it down.
        YorenDatasetGenerationR617Build34.markFailed(db, generation, "LATE")
        // The page at cursor 1 still returns its record after markFailed.
        assertEquals(1, YorenDatasetGenerationR617Build34.readOperationalPage(db, key, 1L, 9L, "dev")!!.length())
    }

    /**
     * Inserts one page row directly, without the download path. page_key takes the form
     * "9|store:7:products|<snapshot>|0" for cursor 0.
     */
    private fun stagePage(db: SQLiteDatabase, key: String, snapshot: String, cursor: Long, next: Long, records: JSONArray) {
        // The page hash is taken over the canonical JSON, so the aggregate depends only on the
        // record content. payload_bytes is its UTF-8 length.
        val canonical = AppGlobalDeviceDataStoreB49.canonicalJson(records)
        db.execSQL(
            "INSERT INTO yoren_device_dataset_pages_b28(page_key,dataset_key,snapshot_id,page_cursor,next_cursor,record_count,page_sha256,payload_json,payload_bytes,updated_at,account_user_id,device_id) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)",
            arrayOf("9|$key|$snapshot|$cursor", key, snapshot, cursor, next, records.length(), AppGlobalDeviceDataStoreB49.sha256(canonical), canonical, canonical.toByteArray().size, "now", 9L, "dev")
        )
    }
}
