/*
 * Builds a diagnostics screen entirely in code, showing incoming-event self-test evidence, the
 * device's current state and recovery status read from three stores as JSON snapshots. onCreate
 * applies the shared window styling, builds a scrolling shell around one vertical container, then
 * calls render. render clears that container and appends headers, cards and buttons in call order,
 * so the order of calls inside render sets the on-screen layout. The buttons run a local
 * self-test, clear local self-test history or open another screen. The self-test and clear buttons
 * re-render so that new evidence appears at once, and onResume re-renders whenever the screen
 * returns.
 */
package com.evdatra.app

import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity

import org.json.JSONObject

class IncomingSelfTestCenterActivityR678 : ComponentActivity() {
  /**
   * The state changes only the colour of a card's value line; ERROR is used here only when
   * notifications are disabled.
   */
  private enum class State { OK, WARN, ERROR }

  /**
   * Assigned in buildShell, and every helper appends to it, so buildShell must run before render
   * or any helper; onResume checks isInitialized for this reason.
   */
  private lateinit var root: LinearLayout

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    Lk24hNativeDesignSystemB44.applyWindow(this)
    // buildShell must come first because render writes into root.
    buildShell()
    render()
  }

  override fun onResume() {
    super.onResume()
    // Refresh evidence when coming back, once the shell exists.
    if (::root.isInitialized) render()
  }

  private fun buildShell() {
    val scroll = ScrollView(this).apply {
      isFillViewport = true
      setBackgroundColor(0xFFF6F7F9.toInt())
    }
    // The container that holds all content; it is assigned here and made vertical so cards stack
    // top to bottom.
    root = Lk24hScreenLayoutB44(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dp(16), dp(18), dp(16), dp(32))
    }
    // WRAP_CONTENT height lets root grow taller than the screen so the ScrollView can scroll,
    // while isFillViewport stretches it when the content is short.
    scroll.addView(root, ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT,
    ))
    setContentView(scroll)
  }

  private fun render() {
    // Each render rebuilds the whole screen; without clearing, every refresh or button press would
    // append a second copy of every card.
    root.removeAllViews()
    // All three snapshots are read once per render, and every later read uses opt* with defaults,
    // so missing keys show 0, "-", "UNKNOWN" or false instead of throwing.
    val snapshot = IncomingDiagnosticsStoreR678.snapshot(this)
    val delivery = IncomingDeliveryEvidenceR679.snapshot(this)
    val recovery = IncomingRecoveryStoreR679.snapshot(this)
    header("Kiểm thử incoming R681", "R678 self-test · R679 recovery/evidence · R680 modularized runtime · R681 resource build hardening")

    root.addView(card(
      title = "Nguyên tắc chứng nhận",
      value = "Local self-test không được tính là FCM thật",
      state = State.OK,
      detail = "Stage FCM_RECEIVED chỉ xuất hiện khi FirebaseMessagingService thực sự nhận data. Self-test local chỉ kiểm tra native handler, notification, âm, eligibility và surface an toàn.",
    ))

    section("Chạy self-test cục bộ")
    // Adds one button per enum entry; a click starts that kind of self-test, shows its message in
    // a long toast, then re-renders.
    IncomingEventKindR677.entries.forEach { kind ->
      actionButton("Kiểm tra ${IncomingSelfTestRuntimeR678.labelFor(kind)}") {
        val result = IncomingSelfTestRuntimeR678.start(this, kind)
        Toast.makeText(this, result.message, Toast.LENGTH_LONG).show()
        render()
      }
    }

    section("Trạng thái thiết bị hiện tại")
    // If current_environment is missing, an empty object is used, so every field below falls back
    // to its default.
    val env = snapshot.optJSONObject("current_environment") ?: JSONObject()
    root.addView(card(
      title = "Thiết bị",
      value = "${env.optString("manufacturer", "-")} ${env.optString("model", "-")} · Android API ${env.optInt("sdk", 0)}",
      state = State.OK,
      detail = "Foreground=${env.optBoolean("app_process_foreground", false)} · Screen=${env.optBoolean("screen_interactive", false)} · Locked=${env.optBoolean("keyguard_locked", false)} · Battery saver=${env.optBoolean("battery_saver", false)}",
    ))
    // Shows ERROR when notifications_enabled is false or absent; DND and ringer show -1 when
    // absent.
    root.addView(card(
      title = "Mạng và thông báo",
      value = "${env.optString("network", "UNKNOWN")} · ${if (env.optBoolean("notifications_enabled", false)) "Thông báo bật" else "Thông báo tắt"}",
      state = if (env.optBoolean("notifications_enabled", false)) State.OK else State.ERROR,
      detail = "DND=${env.optInt("dnd_filter", -1)} · Ringer=${env.optInt("ringer_mode", -1)}",
    ))

    section("Ma trận thiết bị thật")
    root.addView(card(
      title = "Các trạng thái cần chứng nhận",
      value = "13 nhóm điều kiện",
      state = State.WARN,
      detail = "Foreground · Background · Recent-app removed · Screen locked · Screen off · Battery saver · DND · Global notification disabled · Channel disabled · Full-Screen access disabled · Wi‑Fi · Cellular · Android process-killed (không phải user force-stop).",
    ))
    root.addView(card(
      title = "Ưu tiên thiết bị",
      value = "Xiaomi/Redmi Android 15 trước",
      state = State.OK,
      detail = "Sau đó Samsung; OPPO/Vivo nếu có. Android force-stop bởi người dùng không thuộc phạm vi bypass và không được kỳ vọng nhận FCM.",
    ))

    section("Evidence gần nhất")
    // Shows OK only when real_fcm_count is above zero; local self-tests never raise this card to
    // OK.
    root.addView(card(
      title = "Tổng event R678",
      value = "${snapshot.optInt("event_count", 0)} event · ${snapshot.optInt("real_fcm_count", 0)} FCM thật · ${snapshot.optInt("local_self_test_count", 0)} local",
      state = if (snapshot.optInt("real_fcm_count", 0) > 0) State.OK else State.WARN,
      detail = "Chỉ lưu event hash, kind, stage, timing và trạng thái môi trường; không lưu body/order/call payload, URL hay FCM token.",
    ))
    // A null or empty recent array gets one placeholder card instead of the event list.
    val recent = snapshot.optJSONArray("recent")
    if (recent == null || recent.length() == 0) {
      root.addView(card(
        title = "Chưa có evidence",
        value = "Hãy chạy local self-test hoặc chờ FCM thật",
        state = State.WARN,
        detail = "R678 sẽ tự ghi evidence khi incoming event thật đi qua native app.",
      ))
    } else {
      // Shows at most the first ten entries, so 25 entries give indices 0 to 9. Non-object entries
      // are skipped but still use up one of the ten slots.
      for (i in 0 until minOf(recent.length(), 10)) {
        val event = recent.optJSONObject(i) ?: continue
        val stages = event.optJSONObject("stages") ?: JSONObject()
        val title = "${event.optString("kind", "UNKNOWN")} · ${event.optString("source", "UNKNOWN")}"
        val value = stageSummary(stages)
        // Only source "FCM_REAL" gives OK. A missing source compares as "" and gives WARN, even
        // though the title shows it as "UNKNOWN".
        val state = if (event.optString("source") == "FCM_REAL") State.OK else State.WARN
        val detail = "event=${event.optString("event_hash", "-")} · ${environmentSummary(event.optJSONObject("environment") ?: JSONObject())}"
        root.addView(card(title, value, state, detail))
      }
    }

    section("R679 · Recovery & delivery evidence")
    root.addView(card(
      title = "Chuỗi delivery thật",
      value = "${delivery.optInt("event_count", 0)} event có evidence",
      state = if (delivery.optInt("event_count", 0) > 0) State.OK else State.WARN,
      detail = "Chuỗi tách SERVER_ENVELOPE_OBSERVED → FCM_RECEIVED → NATIVE_HANDLER → DISPLAYED → OPENED → terminal. Không lưu payload hoặc raw event ID trong evidence journal.",
    ))
    root.addView(card(
      title = "Khôi phục sau process death",
      value = "${recovery.optInt("eligible_count", 0)} event đang eligible",
      state = if (recovery.optInt("eligible_count", 0) == 0) State.OK else State.WARN,
      detail = "Chỉ dùng opaque inbox event ID để tìm lại NotificationInbox đã tồn tại; không duplicate body/địa chỉ/call payload. Chỉ reclaim khi app trở lại foreground, không bypass Android background restrictions.",
    ))

    section("Thao tác")
    // Re-reads all three stores and rebuilds the screen.
    actionButton("Làm mới evidence") { render() }
    actionButton("Mở Tình trạng ứng dụng") { startActivity(Intent(this, AppHealthActivity::class.java)) }
    // Clears the stored local self-tests and then re-renders, so the counts and the recent list
    // update in the same tap.
    actionButton("Xóa lịch sử local self-test") {
      IncomingDiagnosticsStoreR678.clearLocalSelfTests(this)
      Toast.makeText(this, "Đã xóa local self-test; evidence FCM thật được giữ lại.", Toast.LENGTH_SHORT).show()
      render()
    }
    root.addView(TextView(this).apply {
      text = "R678 không tạo cuốc, đơn, cuộc gọi hay tin nhắn thật và không gọi API accept/reject. Receipt server chỉ được ghi CONFIRMED khi hàng đợi receipt hiện có nhận ACK thật."
      textSize = 12f
      setTextColor(0xFF707680.toInt())
      setPadding(0, dp(14), 0, 0)
    })
  }

  // Status of one stage, or "-" when the stage is missing or blank.
  private fun stagePart(stages: JSONObject, name: String): String {
    val stage = stages.optJSONObject(name)
    // orEmpty covers a missing stage object and ifBlank covers a missing or empty status; for
    // example, a stage with no status field yields "-".
    return stage?.optString("status").orEmpty().ifBlank { "-" }
  }

  /**
   * Reports seven fixed stage names in a fixed order; an empty stages object gives "-" for every
   * one, such as "FCM - · Native - · …".
   */
  private fun stageSummary(stages: JSONObject): String =
    "FCM ${stagePart(stages, "FCM_RECEIVED")} · Native ${stagePart(stages, "NATIVE_HANDLER_INVOKED")} · Notify ${stagePart(stages, "NOTIFICATION_PRESENTED")} · Sound ${stagePart(stages, "SOUND")} · FSI ${stagePart(stages, "FULL_SCREEN")} · Surface ${stagePart(stages, "SURFACE_DISPLAYED")} · Receipt ${stagePart(stages, "RECEIPT_CONFIRMED")}"

  /**
   * Uses the same keys as the device card, but a missing network shows "?" here rather than
   * "UNKNOWN".
   */
  private fun environmentSummary(env: JSONObject): String =
    "${env.optString("network", "?")} · fg=${env.optBoolean("app_process_foreground", false)} · locked=${env.optBoolean("keyguard_locked", false)} · screen=${env.optBoolean("screen_interactive", false)} · saver=${env.optBoolean("battery_saver", false)}"

  /**
   * Appends the title and subtitle to root directly, so it must be called first for them to appear
   * at the top.
   */
  private fun header(title: String, subtitle: String) {
    root.addView(TextView(this).apply {
      text = title
      textSize = 25f
      setTypeface(typeface, Typeface.BOLD)
      setTextColor(0xFF1C2027.toInt())
    })
    root.addView(TextView(this).apply {
      text = subtitle
      textSize = 14f
      setTextColor(0xFF5F6570.toInt())
      setPadding(0, dp(5), 0, dp(14))
    })
  }

  private fun section(title: String) {
    root.addView(TextView(this).apply {
      text = title
      textSize = 16f
      setTypeface(typeface, Typeface.BOLD)
      setTextColor(0xFF1C2027.toInt())
      setPadding(0, dp(18), 0, dp(8))
    })
  }

  /**
   * Builds the card but does not attach it; the caller adds it to root. The layout params are
   * LinearLayout ones because root is a LinearLayout.
   */
  private fun card(title: String, value: String, state: State, detail: String): View =
    LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dp(14), dp(13), dp(14), dp(13))
      background = rounded(0xFFFFFFFF.toInt(), 14f, 0xFFE0E3E8.toInt())
      addView(TextView(this@IncomingSelfTestCenterActivityR678).apply {
        text = title
        textSize = 14f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(0xFF1C2027.toInt())
      })
      addView(TextView(this@IncomingSelfTestCenterActivityR678).apply {
        text = value
        textSize = 15f
        setTypeface(typeface, Typeface.BOLD)
        // The when covers every State, so adding a new state forces a colour to be chosen here.
        setTextColor(when (state) {
          State.OK -> 0xFF167945.toInt()
          State.WARN -> 0xFFB16800.toInt()
          State.ERROR -> 0xFFB71C1C.toInt()
        })
        setPadding(0, dp(4), 0, dp(3))
      })
      addView(TextView(this@IncomingSelfTestCenterActivityR678).apply {
        text = detail
        textSize = 12.5f
        setTextColor(0xFF5F6570.toInt())
      })
      layoutParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
      ).apply { bottomMargin = dp(9) }
    }

  /**
   * Unlike card, this adds the button to root itself, so it appears wherever it is called within
   * render.
   */
  private fun actionButton(label: String, action: () -> Unit) {
    root.addView(Button(this).apply {
      text = label
      isAllCaps = false
      textSize = 14f
      setTextColor(0xFFFFFFFF.toInt())
      background = rounded(0xFFC62828.toInt(), 12f, 0)
      // Actions that call render remove this very button and rebuild it, so nothing should touch
      // the button after action returns.
      setOnClickListener { action() }
      layoutParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        dp(50),
      ).apply { bottomMargin = dp(9) }
    })
  }

  /**
   * A stroke of 0 means no border; any other value draws a 1dp border in that colour.
   */
  private fun rounded(fill: Int, radiusDp: Float, stroke: Int): GradientDrawable =
    GradientDrawable().apply {
      shape = GradientDrawable.RECTANGLE
      // The radius is truncated to whole dp before scaling, so 14.5f would become 14dp.
      cornerRadius = dp(radiusDp.toInt()).toFloat()
      setColor(fill)
      if (stroke != 0) setStroke(dp(1), stroke)
    }

  /**
   * Converts dp to pixels by multiplying by screen density and truncating; at density 2.75, dp(9)
   * is 24.75, which becomes 24px.
   */
  private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
