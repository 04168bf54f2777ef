package com.evdatra.app

import android.app.Application
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DevicesAndDataHubTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun hubShowsReadinessAndOpensTheOfflineHistory() {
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
        awaitTexts(history.window.decorView) { "Cần đăng nhập để xem lịch sử của tài khoản" in it }
    }

    @Test
    fun datasetGenerationActivatesOnlyACompleteVerifiedDownload() {
        val db = SQLiteDatabase.create(null)
        YorenCloudDataAgentR617Build28.ensureSchema(db)
        val key = "store:7:products"
        val snapshot = "a".repeat(64)
        val generation = YorenDatasetGenerationR617Build34.beginGeneration(db, key, "store", snapshot, 3L, 2L, "f".repeat(64), 9L, "dev")
        // The same scope always names the same generation.
        assertEquals(generation, YorenDatasetGenerationPolicyR617Build34.generationId(9L, "dev", key, snapshot, 3L))
        stagePage(db, key, snapshot, 0L, 1L, JSONArray().put(JSONObject().put("id", 1)))
        val partial = YorenDatasetGenerationR617Build34.stagedAggregate(db, key, snapshot, 9L, "dev")
        stagePage(db, key, snapshot, 1L, 2L, JSONArray().put(JSONObject().put("id", 2)))
        val full = YorenDatasetGenerationR617Build34.stagedAggregate(db, key, snapshot, 9L, "dev")
        assertEquals(2L, full.recordCount)
        assertNotEquals(partial.aggregateSha256, full.aggregateSha256)

        YorenDatasetGenerationR617Build34.markStaged(db, generation, full)
        YorenDatasetGenerationR617Build34.markVerifying(db, generation)
        db.beginTransaction()
        try {
            YorenDatasetGenerationR617Build34.activateInOpenTransaction(db, generation)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        assertEquals(1, YorenDatasetGenerationR617Build34.readOperationalPage(db, key, 0L, 9L, "dev")!!.length())
        // A verified generation is final: a late failure report does not take it down.
        YorenDatasetGenerationR617Build34.markFailed(db, generation, "LATE")
        assertEquals(1, YorenDatasetGenerationR617Build34.readOperationalPage(db, key, 1L, 9L, "dev")!!.length())
    }

    private fun stagePage(db: SQLiteDatabase, key: String, snapshot: String, cursor: Long, next: Long, records: JSONArray) {
        val canonical = AppGlobalDeviceDataStoreB49.canonicalJson(records)
        db.execSQL(
            "INSERT INTO yoren_device_dataset_pages_b28(page_key,dataset_key,snapshot_id,page_cursor,next_cursor,record_count,page_sha256,payload_json,payload_bytes,updated_at,account_user_id,device_id) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)",
            arrayOf("9|$key|$snapshot|$cursor", key, snapshot, cursor, next, records.length(), AppGlobalDeviceDataStoreB49.sha256(canonical), canonical, canonical.toByteArray().size, "now", 9L, "dev")
        )
    }
}
