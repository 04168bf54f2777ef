/*
 * Loads the device's offline job snapshot and that job's workflow ledger off the main thread, then
 * rebuilds the whole screen from them. render shows the ledger's state, chain check and events,
 * and adds one button for each event type the workflow policy allows at that moment. Each button
 * writes through YorenDriverOfflineWorkflowR617Build44.append and then calls reload, so every
 * change is read back from storage rather than patched into the views.
 */
package com.evdatra.app

import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.evdatra.app.YorenDriverOfflinePolicyR617Build43.Readiness
import com.evdatra.app.YorenDriverOfflineRepositoryR617Build43.JobSummary
import com.evdatra.app.YorenDriverOfflineWorkflowPolicyR617Build44.EventType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Local progress of one verified driver job (opened from the driver offline foundation screen
 * with "job_id"): the hash-chained workflow ledger's state and events, and the steps the driver
 * may record offline (arrival, start, waypoint reached, evidence note, completion pending
 * reconciliation). Nothing is sent to the server from here.
 */
class DriverOfflineWorkflowActivityR617Build44 : ComponentActivity() {
  private lateinit var root: LinearLayout
  /**
   * Stays 0 when the extra is missing; render then shows the not-found text unless a loaded job
   * carries that id.
   */
  private var jobId = 0L

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    Lk24hNativeDesignSystemB44.applyWindow(this)
    jobId = intent.getLongExtra("job_id", 0L)
    reload()
  }

  private fun reload() {
    lifecycleScope.launch {
      val loaded = withContext(Dispatchers.IO) {
        val repo = YorenDriverOfflineRepositoryR617Build43(this@DriverOfflineWorkflowActivityR617Build44)
        // The repository is closed in finally even when load throws.
        val snapshot = try { repo.load() } finally { repo.close() }
        val job = snapshot.jobs.firstOrNull { it.jobId == jobId }
        // The workflow snapshot is built only when the job exists, so a null second element always
        // comes with a null third.
        Triple(snapshot, job, job?.let { YorenDriverOfflineWorkflowR617Build44.snapshot(applicationContext, it, snapshot.userId, snapshot.deviceId) })
      }
      render(loaded.first, loaded.second, loaded.third)
    }
  }

  private fun render(s: YorenDriverOfflineRepositoryR617Build43.Snapshot, job: JobSummary?, workflow: YorenDriverOfflineWorkflowR617Build44.Snapshot?) {
    // A fresh root replaces the previous screen on every render, so text typed in the note field
    // is lost after any reload.
    root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(18), dp(16), dp(34)) }
    setContentView(ScrollView(this).apply { addView(root) }, ViewGroup.LayoutParams(-1, -1))
    text("Tiến độ local · BUILD44", 22f)
    if (job == null || workflow == null) {
      text("Không tìm thấy cuốc đã xác minh trên thiết bị này.", 14f)
      return
    }
    text(job.code, 18f)
    text(YorenDriverOfflinePolicyR617Build43.statusLabel(job.status), 14f)
    text("Trạng thái local: ${workflow.state.name} · Sự kiện: ${workflow.sequence}", 14f)
    text("Chuỗi băm: ${if (workflow.chainVerified) "HỢP LỆ" else "LỖI"} · ${workflow.code}", 13f)
    // Only informs; whether any button appears is decided below by mutationAllowed and canAppend.
    if (job.readiness != Readiness.READY_VERIFIED) text("Dữ liệu nguồn chưa xác minh, không ghi tiến độ được.", 13f)

    text("Lịch sử local", 16f)
    for (i in 0 until workflow.events.length()) {
      val e = workflow.events.optJSONObject(i) ?: continue
      // Suffix only for a positive waypoint_id; trim drops the trailing space left by an empty
      // note, e.g. seq 3 with waypoint 12 and no note gives "#3 <type> · điểm #12".
      val waypoint = e.optLong("waypoint_id", 0L).takeIf { it > 0L }?.let { " · điểm #$it" }.orEmpty()
      text("#${e.optInt("seq")} ${e.optString("event_type")}$waypoint ${e.optString("note")}".trim(), 13f)
    }
    if (workflow.events.length() == 0) text("Chưa có sự kiện local.", 13f)
    if (!workflow.mutationAllowed) {
      text("Không được ghi thêm: ${workflow.code}", 13f)
      return
    }

    val policy = YorenDriverOfflineWorkflowPolicyR617Build44
    // Each of these three types gets a button only when canAppend allows it in the current state.
    listOf(
      EventType.ARRIVED_PICKUP_LOCAL to "Đã đến điểm đón",
      EventType.STARTED_LOCAL to "Bắt đầu chuyến",
      EventType.COMPLETION_PENDING_RECONCILIATION to "Hoàn thành · chờ đối soát",
    ).forEach { (type, label) ->
      if (policy.canAppend(workflow.state, type).allowed) button(label) { append(job, s, type) }
    }
    // A missing related object or job_waypoints array yields an empty array and no waypoint
    // buttons.
    val waypoints = job.payload.optJSONObject("related")?.optJSONArray("job_waypoints") ?: JSONArray()
    for (i in 0 until waypoints.length()) {
      val id = waypoints.optJSONObject(i)?.optLong("id", 0L) ?: 0L
      // Skips entries that are not objects or whose id is missing or not positive.
      if (id <= 0L) continue
      val reached = id in workflow.reachedWaypointIds
      // The reached flag goes to the policy so it can refuse a waypoint already recorded.
      if (policy.canAppend(workflow.state, EventType.WAYPOINT_REACHED_LOCAL, reached).allowed) {
        val name = waypoints.optJSONObject(i)?.optString("address").orEmpty().ifBlank { "#$id" }
        button("Đã tới điểm: $name") { append(job, s, EventType.WAYPOINT_REACHED_LOCAL, waypointId = id) }
      }
    }
    // The note is read when the button is pressed; the character limit appears only in the hint,
    // and the text goes to append as typed.
    if (policy.canAppend(workflow.state, EventType.EVIDENCE_NOTE_PENDING).allowed) {
      val note = EditText(this).apply { hint = "Ghi chú bằng chứng (tối đa ${policy.MAX_NOTE_CHARS} ký tự)" }
      root.addView(note)
      button("Lưu ghi chú") { append(job, s, EventType.EVIDENCE_NOTE_PENDING, note = note.text?.toString().orEmpty()) }
    }
  }

  /**
   * Writes on the IO dispatcher, shows result.code in a toast on failure, and reloads in both
   * cases.
   */
  private fun append(job: JobSummary, s: YorenDriverOfflineRepositoryR617Build43.Snapshot, type: EventType, waypointId: Long = 0L, note: String = "") {
    lifecycleScope.launch {
      val result = withContext(Dispatchers.IO) {
        YorenDriverOfflineWorkflowR617Build44.append(applicationContext, job, s.userId, s.deviceId, type, waypointId, note)
      }
      if (!result.ok) android.widget.Toast.makeText(this@DriverOfflineWorkflowActivityR617Build44, "Không ghi được: ${result.code}", android.widget.Toast.LENGTH_LONG).show()
      reload()
    }
  }

  private fun text(value: String, size: Float) = root.addView(TextView(this).apply { text = value; textSize = size; setPadding(0, dp(3), 0, dp(3)) })

  private fun button(label: String, onClick: () -> Unit) = root.addView(Button(this).apply {
    text = label
    isAllCaps = false
    setOnClickListener { onClick() }
  }, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(6) })

  /**
   * Truncates toward zero, e.g. 16 dp at density 2.75 gives 44 px.
   */
  private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
