/*
 * A test checks the proof photo calls of the main activity against BackendStandIn. Two of three
 * URLs for job 88 are kept there and one is not. Saving must report 2 photos and leave 2 non-empty
 * files under job_88. Clearing job 88 must delete that directory and drop total_files to 0, and
 * both calls must end with a toast.
 */
package com.evdatra.app

import com.evdatra.backend.BackendStandIn
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DeliveryProofTest {
    @Test
    fun deliveryProofPhotosAreKeptPerJobAndCleared() {
        BackendStandIn.start()
        BackendStandIn.reset()
        // Only p1 and p2 exist, so the URL with photo=missing has nothing to download.
        BackendStandIn.keep("/api/delivery_proof.php", "p1", mapOf("photo" to "p1", "job_id" to "88"))
        BackendStandIn.keep("/api/delivery_proof.php", "p2", mapOf("photo" to "p2", "job_id" to "88"))
        val activity = startMainActivity()
        val urls = JSONArray()
            .put(BackendStandIn.baseUrl + "/api/delivery_proof.php?photo=p1")
            .put(BackendStandIn.baseUrl + "/api/delivery_proof.php?photo=p2")
            .put(BackendStandIn.baseUrl + "/api/delivery_proof.php?photo=missing")

        activity.saveDeliveryProofUrls("88", urls.toString())
        // Saving ends with a toast, so the wait ends once any toast appears.
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        // The count in the message is 2, not 3: the missing photo is not counted.
        assertEquals("Đã lưu 2 ảnh proof vào thiết bị", ShadowToast.getTextOfLatestToast())
        val info = JSONObject(activity.getLocalProofsInfoJson())
        assertEquals(2, info.getInt("total_files"))
        val jobDir = File(info.getString("dir"), "job_88")
        // Only files with content count, so an empty file from a failed download would not pass.
        assertEquals(2, jobDir.listFiles()!!.count { it.length() > 0 })

        activity.clearLocalProofs("88")
        assertFalse(jobDir.exists())
        assertEquals(0, JSONObject(activity.getLocalProofsInfoJson()).getInt("total_files"))
        assertEquals("Đã xóa ảnh proof local trên thiết bị", ShadowToast.getTextOfLatestToast())
    }
}
