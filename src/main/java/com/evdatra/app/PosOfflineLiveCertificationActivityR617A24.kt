/*
 * Builds a scrolling screen in code that shows whether a certification session is active and lets
 * the operator fetch a grant, record evidence, upload evidence and open the offline POS screen.
 * Every action ends by calling render again, which clears and rebuilds the whole view list, so the
 * screen shows fresh gate and evidence state after each step, with an optional result message near
 * the top. Grant refresh and upload run in lifecycleScope coroutines, while evidence recording
 * runs directly on the click.
 */
package com.evdatra.app

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class PosOfflineLiveCertificationActivityR617A24 : ComponentActivity() {
  /**
   * Built lazily, so the client is only created the first time a grant refresh or upload is
   * tapped.
   */
  private val client by lazy { PosOfflineLiveCertificationClientR617A24(this) }
  /**
   * The single container that render empties and refills; it is assigned in onCreate before the
   * first render call.
   */
  private lateinit var root: LinearLayout

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    Lk24hNativeDesignSystemB44.applyWindow(this)
    root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(18), dp(16), dp(30)) }
    // LayoutParams(-1, -2) means match_parent width and wrap_content height, so the column scrolls
    // vertically.
    setContentView(ScrollView(this).apply { isFillViewport = true; setBackgroundColor(0xFFF6F7F9.toInt()); addView(root, ViewGroup.LayoutParams(-1, -2)) })
    render()
  }

  /**
   * A blank message adds no line; every other part of the screen is rebuilt on each call.
   */
  private fun render(message: String = "") {
    root.removeAllViews()
    heading("A24 · Chứng nhận POS Offline")
    text("Đây là certification scope có TTL, không phải kích hoạt production. Chỉ session A24 được server ký mới mở checkout/import trên App 661.")
    if (message.isNotBlank()) text(message)
    val gate = PosOfflineLiveCertificationR617A24.safetyGate(this)
    // The gate's "ok" flag picks both the status wording and its green or red colour, and decides
    // whether the session details below are shown.
    status("Certification", if (gate.optBoolean("ok", false)) "SẴN SÀNG" else "DISARMED / CHƯA CÓ SESSION", gate.optBoolean("ok", false))
    // Both hashes are cut to their first 16 characters plus an ellipsis.
    if (gate.optBoolean("ok", false)) text("Session: ${gate.optString("session_id")}\nGrant: ${gate.optString("grant_hash").take(16)}…\nMatrix: ${gate.optString("matrix_hash").take(16)}…\nTối đa ${gate.optInt("max_orders")} đơn test")
    status("Evidence local", "${PosOfflineLiveCertificationR617A24.evidenceSnapshot(this).optInt("pending_count")} đang chờ upload", true)
    button("Lấy A24 grant từ server") {
      // The store and sale point ids come from the verified snapshot; without one, no server call
      // is made.
      val snap = PosOfflineSnapshotStoreR617A5.verifiedPayload(this)
      if (snap == null) render("Chưa có signed snapshot A5.")
      else lifecycleScope.launch { val r = client.refreshGrant(snap.optLong("store_id"), snap.optLong("sale_point_id")); render(r.message) }
    }
    button("Ghi bằng chứng trạng thái hiện tại") {
      // Bundles the current state of several other offline modules under fixed keys as a single
      // evidence entry.
      val payload = JSONObject()
        .put("a22", PosOfflineRecoveryR617A22.safetyGate(this))
        .put("a23_local", PosOfflineMultiDeviceHardeningR617A23.localIdentityIntegrity(this))
        .put("queue_a19", PosOfflineDurableUploadQueueR617A19.snapshot(this))
        .put("sync_a20", PosOfflineReconnectSyncR617A20.snapshot(this))
      // A result containing an "error" key selects the failure message.
      val e = PosOfflineLiveCertificationR617A24.recordEvidence(this, "DEVICE_STATE_SNAPSHOT", payload)
      render(if (e.has("error")) "Không ghi evidence: ${e.optString("error")}" else "Đã ghi DEVICE_STATE_SNAPSHOT.")
    }
    button("Xác nhận bill vật lý đã in") {
      val payload = JSONObject().put("operator_confirmation", true)
      val e = PosOfflineLiveCertificationR617A24.recordEvidence(this, "PHYSICAL_PRINT_CONFIRMED_BY_OPERATOR", payload)
      render(if (e.has("error")) "Không ghi evidence: ${e.optString("error")}" else "Đã ghi xác nhận in bill. Server vẫn kiểm thêm print snapshot/hash.")
    }
    // Each tap uploads at most one evidence item.
    button("Gửi evidence kế tiếp") { lifecycleScope.launch { val r = client.uploadNextEvidence(); render(r.message) } }
    button("Mở POS Offline A24") { startActivity(Intent(this, PosOfflineOperationalActivityR617A18::class.java)) }
    button("Đóng") { finish() }
  }

  private fun heading(v: String) = root.addView(TextView(this).apply { text = v; textSize = 20f; setTextColor(0xFF1C2027.toInt()); setPadding(0, dp(8), 0, dp(8)) })
  private fun text(v: String) = root.addView(TextView(this).apply { text = v; setTextColor(0xFF5F6570.toInt()); setPadding(0, dp(4), 0, dp(8)) })
  private fun status(label: String, value: String, ok: Boolean) = root.addView(TextView(this).apply { text = "$label: $value"; setTextColor(if (ok) 0xFF167945.toInt() else 0xFFB71C1C.toInt()); setPadding(0, dp(4), 0, dp(4)) })
  private fun button(label: String, action: () -> Unit) = root.addView(Button(this).apply { text = label; isAllCaps = false; setOnClickListener { action() } }, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(6) })
  /**
   * Converts to pixels and truncates, e.g. 16 at density 2.75 gives 44.
   */
  private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
