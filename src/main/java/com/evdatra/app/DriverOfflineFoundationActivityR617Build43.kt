/*
 * Shows a read-only screen of driver jobs that are stored on the device. onCreate restores the
 * selected job id and calls reload. reload loads a Snapshot from
 * YorenDriverOfflineRepositoryR617Build43 on the IO dispatcher, then calls render. render rebuilds
 * the whole view tree each time. It adds a readiness card, then either the detail of the job
 * matching selectedJobId or a searchable list. Navigation only changes selectedJobId and calls
 * render again. Detail sections are read from the job's JSON payload "root" and "related" objects,
 * and a track summary is fetched separately while the detail is shown.
 */
package com.evdatra.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.evdatra.app.YorenDriverOfflineRepositoryR617Build43.JobSummary
import com.evdatra.app.YorenDriverOfflineRepositoryR617Build43.Snapshot
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class DriverOfflineFoundationActivityR617Build43 : ComponentActivity() {
  /**
   * Null until the first load finishes; render returns early while it is null.
   */
  private var snapshot: Snapshot? = null
  /**
   * 0 means no job is selected, so the list is shown. The id is saved in onSaveInstanceState and
   * restored in onCreate, so recreating the activity keeps the same screen.
   */
  private var selectedJobId: Long = 0L
  /**
   * Replaced on every render; the section helpers add views to it, so they must run only after
   * render has assigned it.
   */
  private lateinit var root: LinearLayout

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    Lk24hNativeDesignSystemB44.applyWindow(this)
    // Uses 0 when there is no saved state or the key is absent, which opens the list.
    selectedJobId = savedInstanceState?.getLong("selected_job_id", 0L) ?: 0L
    reload()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    outState.putLong("selected_job_id", selectedJobId)
    super.onSaveInstanceState(outState)
  }

  private fun reload() {
    val loading = TextView(this).apply {
      text = "Đang đọc Driver data đã xác minh…"
      textSize = 15f
      gravity = android.view.Gravity.CENTER
      setTextColor(0xFF5F6570.toInt())
    }
    // The loading text replaces any current content until render swaps in the scroll view.
    setContentView(loading, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    // Because lifecycleScope is used, the work is cancelled when the activity is destroyed. It
    // resumes on the main thread, so render can touch views.
    lifecycleScope.launch {
      snapshot = withContext(Dispatchers.IO) {
        val repo = YorenDriverOfflineRepositoryR617Build43(this@DriverOfflineFoundationActivityR617Build43)
        // finally closes the repository even if load throws. The exception then leaves the
        // coroutine and render is not reached.
        try {
          repo.load()
        } finally {
          repo.close()
        }
      }
      render()
    }
  }

  private fun render() {
    val s = snapshot ?: return
    val scroll = ScrollView(this).apply { isFillViewport = true; setBackgroundColor(0xFFF6F7F9.toInt()) }
    root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(18), dp(16), dp(34)) }
    scroll.addView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    // Replacing the content view drops the previous list or detail tree and its listeners, so each
    // render starts from an empty root.
    setContentView(scroll)

    title("Driver Offline")
    body("BUILD43 · chỉ đọc dữ liệu Driver đã tải và xác minh trên thiết bị. Online Driver vẫn do production Web làm UI authority.")
    statusCard(s)
    // If the saved id matches no job in the new snapshot, for example because the job was removed,
    // the list is shown instead.
    val selected = s.jobs.firstOrNull { it.jobId == selectedJobId }
    if (selected != null) renderDetail(s, selected) else renderList(s)
  }

  private fun statusCard(s: Snapshot) {
    val c = card()
    c.heading("Readiness")
    c.detail("Cuốc đã xác minh: ${s.jobs.size} · Bị chặn: ${s.blockedRecords}")
    c.detail("Tracks dataset: ${if (s.tracksDatasetReady) "VERIFIED" else "CHƯA SẴN SÀNG"}")
    c.detail("Media dataset: ${if (s.mediaDatasetReady) "VERIFIED" else "CHƯA SẴN SÀNG"}")
    c.detail("SERVER_MUTATION=false · AUTO_UPLOAD=false")
    // Only a warning is added. The list or detail below is still rendered from whatever jobs the
    // snapshot holds.
    if (s.userId <= 0L) c.warning("Không có local authenticated user binding. Driver Offline bị fail-closed.")
    root.addView(c, lpCard())
  }

  private fun renderList(s: Snapshot) {
    root.heading("Danh sách cuốc đã lưu")
    if (s.jobs.isEmpty()) {
      root.warning("Chưa có Driver payload role=driver đã verify cho tài khoản/thiết bị hiện tại. Hãy mở trang Driver khi online để Cloud Data Agent tải dữ liệu trước.")
      return
    }
    val search = EditText(this).apply {
      hint = "Tìm mã cuốc, trạng thái, điểm đón/đến"
      setSingleLine(true)
      setPadding(dp(12), dp(8), dp(12), dp(8))
    }
    root.addView(search, LinearLayout.LayoutParams(-1, dp(50)).apply { bottomMargin = dp(10) })
    val listHolder = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    root.addView(listHolder, LinearLayout.LayoutParams(-1, -2))
    // Clears the holder and rebuilds one card per matching job, so repeated searches never
    // duplicate rows.
    fun draw(filter: String) {
      listHolder.removeAllViews()
      // Trimmed and lower-cased with Locale.ROOT. A blank filter keeps every job.
      val needle = filter.trim().lowercase(Locale.ROOT)
      val rows = s.jobs.filter {
        // A job matches when any of these six fields contains the needle. For example, "q1"
        // matches a job whose pickup is "Quận Q1".
        needle.isBlank() || listOf(it.code, it.status, it.pickup, it.dropoff, it.kind, it.serviceType).any { value ->
          value.lowercase(Locale.ROOT).contains(needle)
        }
      }
      if (rows.isEmpty()) { listHolder.warning("Không có cuốc phù hợp bộ lọc."); return }
      rows.forEach { job ->
        val card = card()
        // Jobs not in the READY_VERIFIED state are labelled last-known-good and need revalidation
        // when online.
        val truth = if (job.readiness == YorenDriverOfflinePolicyR617Build43.Readiness.READY_VERIFIED) "VERIFIED" else "LKG · cần revalidate khi online"
        card.heading(job.code)
        card.detail(YorenDriverOfflinePolicyR617Build43.statusLabel(job.status))
        if (job.pickup.isNotBlank()) card.detail("Đón: ${job.pickup}")
        if (job.dropoff.isNotBlank()) card.detail("Đến: ${job.dropoff}")
        if (job.totalFare > 0) card.detail("Cước: ${money(job.totalFare)}")
        card.detail("Media cached: ${job.mediaCount} · Track points: ${job.trackCount}")
        card.detail("Readiness: $truth")
        card.addView(Button(this).apply {
          text = "Xem chi tiết offline"
          isAllCaps = false
          // Storing the id and re-rendering switches the whole screen to this job's detail.
          setOnClickListener { selectedJobId = job.jobId; render() }
        }, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(7) })
        listHolder.addView(card, lpCard())
      }
    }
    // The filter is applied on an IME action or when the field loses focus, not on each keystroke.
    // Returning true consumes the editor action.
    search.setOnEditorActionListener { _, _, _ -> draw(search.text?.toString().orEmpty()); true }
    search.setOnFocusChangeListener { _, hasFocus -> if (!hasFocus) draw(search.text?.toString().orEmpty()) }
    // The initial draw uses an empty filter, so all jobs are shown.
    draw("")
  }

  private fun renderDetail(s: Snapshot, job: JobSummary) {
    root.addView(Button(this).apply {
      text = "← Danh sách cuốc"
      isAllCaps = false
      // Resetting the id to 0 makes the next render show the list.
      setOnClickListener { selectedJobId = 0L; render() }
    }, LinearLayout.LayoutParams(-1, dp(48)).apply { bottomMargin = dp(10) })
    val payload = job.payload
    // Missing "root" or "related" objects become empty JSON. The sections then show their empty
    // text or are skipped.
    val rootPayload = payload.optJSONObject("root") ?: JSONObject()
    val related = payload.optJSONObject("related") ?: JSONObject()
    val header = card()
    header.heading(job.code)
    header.detail(YorenDriverOfflinePolicyR617Build43.statusLabel(job.status))
    header.detail("Loại: ${job.kind.ifBlank { "-" }} · Dịch vụ: ${job.serviceType.ifBlank { "-" }}")
    if (job.totalFare > 0) header.detail("Cước local snapshot: ${money(job.totalFare)}")
    header.detail("Cập nhật nguồn: ${job.updatedAt.ifBlank { "-" }}")
    header.detail("Verify local: ${job.verifiedAt.ifBlank { "-" }}")
    header.detail("Authority: ${job.readinessCode}")
    header.detail("Read-only foundation · không nhận/hủy/hoàn thành cuốc offline ở BUILD43")
    header.addView(Button(this).apply {
      text = "Mở tiến độ local · BUILD44"
      isAllCaps = false
      // Opens the workflow activity for this job by passing job_id. This screen stays on the back
      // stack.
      setOnClickListener { startActivity(Intent(this@DriverOfflineFoundationActivityR617Build43, DriverOfflineWorkflowActivityR617Build44::class.java).putExtra("job_id", job.jobId)) }
    }, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(8) })
    root.addView(header, lpCard())

    renderWaypoints(related.optJSONArray("job_waypoints") ?: JSONArray())
    renderItems(related.optJSONArray("job_items") ?: JSONArray())
    renderReceipt(related.optJSONArray("trip_receipts") ?: JSONArray())
    // Timeline rows come from two arrays, which renderTimeline merges into one list.
    renderTimeline(related.optJSONArray("driver_trip_timeline_events") ?: JSONArray(), related.optJSONArray("job_events") ?: JSONArray())
    val media = card()
    media.heading("Evidence đã cache")
    media.detail("Media đã materialize: ${job.mediaCount}")
    media.detail("Track points trong active verified dataset: ${job.trackCount}")
    if (job.trackCount > 0) {
      val trackHolder = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
      media.addView(trackHolder, LinearLayout.LayoutParams(-1, -2))
      // The track summary loads after the media card is already added. Its lines are appended into
      // trackHolder when the query returns, so they appear inside that card.
      lifecycleScope.launch {
        val trackSummary = withContext(Dispatchers.IO) {
          val repo = YorenDriverOfflineRepositoryR617Build43(this@DriverOfflineFoundationActivityR617Build43)
          try {
            repo.trackSummary(job.jobId, s.userId, s.deviceId)
          } finally {
            repo.close()
          }
        }
        // Blank timestamps are skipped, so an empty summary adds no lines.
        if (trackSummary.firstAt.isNotBlank()) trackHolder.detail("Track đầu: ${trackSummary.firstAt}")
        if (trackSummary.lastAt.isNotBlank()) trackHolder.detail("Track cuối: ${trackSummary.lastAt}")
      }
    }
    media.detail("BUILD43 chỉ expose metadata/count đã verify; workflow upload/evidence mutation để BUILD44+.")
    root.addView(media, lpCard())
    // Notes are shown only when non-blank and are cut to 1500 characters.
    rootPayload.optString("notes").takeIf { it.isNotBlank() }?.let { notes ->
      root.addView(card().apply { heading("Ghi chú cuốc"); detail(notes.take(1500)) }, lpCard())
    }
  }

  private fun renderWaypoints(rows: JSONArray) {
    val c = card()
    c.heading("Điểm dừng / liên hệ")
    // Entries that are not objects are dropped. A missing seq sorts last, so seqs 2, missing, 1
    // become 1, 2, missing.
    val items = (0 until rows.length()).mapNotNull { rows.optJSONObject(it) }.sortedBy { it.optInt("seq", Int.MAX_VALUE) }
    if (items.isEmpty()) c.detail("Không có waypoint trong verified payload.")
    items.forEachIndexed { index, row ->
      val name = row.optString("contact_name", "").ifBlank { "Điểm ${index + 1}" }
      val address = row.optString("address", "")
      val phone = row.optString("contact_phone", "")
      c.detail("${index + 1}. $name${if (address.isNotBlank()) " · $address" else ""}")
      // Each waypoint with a phone number gets its own call button, which goes through dial.
      if (phone.isNotBlank()) c.addView(Button(this).apply { text = "Gọi $phone"; isAllCaps = false; setOnClickListener { dial(phone) } }, LinearLayout.LayoutParams(-1, dp(44)).apply { topMargin = dp(4) })
      val note = row.optString("note", "")
      if (note.isNotBlank()) c.detail("Ghi chú: ${note.take(500)}")
    }
    root.addView(c, lpCard())
  }

  private fun renderItems(rows: JSONArray) {
    // The whole section is skipped when there are no items, unlike waypoints and timeline, which
    // show an empty message.
    if (rows.length() == 0) return
    val c = card()
    c.heading("Hàng hóa / nội dung giao")
    for (i in 0 until rows.length()) {
      val row = rows.optJSONObject(i) ?: continue
      val label = StringBuilder()
      label.append(row.optString("description", "Mục ${i + 1}"))
      val qty = row.optDouble("qty", 0.0)
      // Whole numbers drop the decimals: qty 2.0 shows "SL 2", while 2.5 shows "SL 2.50".
      if (qty > 0) label.append(" · SL ${trimNumber(qty)}")
      val weight = row.optDouble("weight_kg", 0.0)
      if (weight > 0) label.append(" · ${trimNumber(weight)} kg")
      c.detail(label.toString())
    }
    root.addView(c, lpCard())
  }

  private fun renderReceipt(rows: JSONArray) {
    if (rows.length() == 0) return
    // Only the receipt with the largest id is shown; a missing id counts as 0.
    val r = (0 until rows.length()).mapNotNull { rows.optJSONObject(it) }.maxByOrNull { it.optLong("id", 0L) } ?: return
    val c = card()
    c.heading("Biên nhận chuyến")
    c.detail("${r.optString("receipt_no", "Receipt")} · ${r.optString("status", "")}")
    val gross = r.optLong("gross_amount_vnd", 0L)
    val net = r.optLong("total_amount_vnd", 0L)
    // Falls back to the driver_net_vnd key when driver_net_amount_vnd is absent.
    val driverNet = r.optLong("driver_net_amount_vnd", r.optLong("driver_net_vnd", 0L))
    // Zero or missing amounts are hidden rather than shown as 0.
    if (gross > 0) c.detail("Tổng trước giảm: ${money(gross)}")
    if (net > 0) c.detail("Khách thanh toán: ${money(net)}")
    if (driverNet > 0) c.detail("Tài xế nhận: ${money(driverNet)}")
    r.optString("pickup_address").takeIf { it.isNotBlank() }?.let { c.detail("Đón: $it") }
    r.optString("dropoff_address").takeIf { it.isNotBlank() }?.let { c.detail("Đến: $it") }
    root.addView(c, lpCard())
  }

  private fun renderTimeline(timeline: JSONArray, events: JSONArray) {
    val c = card()
    c.heading("Timeline đã lưu")
    val rows = ArrayList<Pair<String, String>>()
    for (i in 0 until timeline.length()) {
      val r = timeline.optJSONObject(i) ?: continue
      // Title and message are joined with " · ". If both are blank, event_type is used, then "Sự
      // kiện".
      rows += r.optString("created_at", "") to listOf(r.optString("title", ""), r.optString("message", "")).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { r.optString("event_type", "Sự kiện") }
    }
    for (i in 0 until events.length()) {
      val r = events.optJSONObject(i) ?: continue
      rows += r.optString("created_at", "") to r.optString("event_type", "Sự kiện")
    }
    // Timestamps are compared as strings, and rows with a blank created_at sort after all others.
    // Only the first 12 rows after sorting are shown.
    rows.sortedByDescending { it.first }.take(12).forEach { c.detail("${it.first.ifBlank { "-" }} · ${it.second}") }
    // The check runs on the full row list, so any row at all suppresses this message.
    if (rows.isEmpty()) c.detail("Không có timeline trong verified payload.")
    root.addView(c, lpCard())
  }

  private fun dial(phone: String) {
    // Only digits and '+' are passed on to the dialer.
    val clean = phone.filter { it.isDigit() || it == '+' }
    // Numbers shorter than six characters are ignored. For example, "12-34" cleans to "1234" and
    // opens no dialer.
    if (clean.length < 6) return
    // runCatching swallows failures such as no app handling ACTION_DIAL. The intent only opens the
    // dialer and does not place a call.
    runCatching { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$clean"))) }
  }

  private fun card() = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    setPadding(dp(13), dp(12), dp(13), dp(12))
    // White fill with a 12-radius corner and a 1-wide light border, drawn by the design-system
    // helper.
    background = Lk24hNativeDesignSystemB44.rounded(0xFFFFFFFF.toInt(), 12f, 0xFFE0E3E8.toInt(), 1, this@DriverOfflineFoundationActivityR617Build43)
  }
  private fun title(value: String) { root.addView(TextView(this).apply { text = value; textSize = 24f; setTypeface(typeface, android.graphics.Typeface.BOLD); setTextColor(0xFF1C2027.toInt()) }) }
  private fun LinearLayout.heading(value: String) = addView(TextView(this@DriverOfflineFoundationActivityR617Build43).apply { text = value; textSize = 17f; setTypeface(typeface, android.graphics.Typeface.BOLD); setTextColor(0xFFC62828.toInt()); setPadding(0, dp(2), 0, dp(5)) })
  private fun body(value: String) = root.addView(TextView(this).apply { text = value; textSize = 13f; setTextColor(0xFF5F6570.toInt()); setPadding(0, dp(3), 0, dp(12)) })
  private fun LinearLayout.detail(value: String) = addView(TextView(this@DriverOfflineFoundationActivityR617Build43).apply { text = value; textSize = 13.5f; setTextColor(0xFF5F6570.toInt()); setPadding(0, dp(2), 0, dp(2)) })
  private fun LinearLayout.warning(value: String) = addView(TextView(this@DriverOfflineFoundationActivityR617Build43).apply { text = value; textSize = 13.5f; setTextColor(0xFFB45309.toInt()); setTypeface(typeface, android.graphics.Typeface.BOLD); setPadding(0, dp(6), 0, dp(6)) })
  private fun lpCard() = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) }
  /**
   * A new vi-VN currency formatter is created on each call.
   */
  private fun money(v: Long) = NumberFormat.getCurrencyInstance(Locale("vi", "VN")).format(v)
  private fun trimNumber(v: Double) = if (v % 1.0 == 0.0) v.toLong().toString() else String.format(Locale.US, "%.2f", v)
  /**
   * The result is truncated. At density 2.75, dp(16) gives 44.
   */
  private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
