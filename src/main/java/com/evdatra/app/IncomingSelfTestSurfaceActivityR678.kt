/*
 * Shows a local self-test screen for one incoming-event kind passed in intent extras, and lets the
 * user report whether the test sound and notification were noticed. onCreate reads the event
 * reference, kind and notification id, derives a route from the kind, and finishes early when any
 * of these is missing. It then sets up the window and builds the UI. onResume logs that the
 * surface was displayed, each button logs an outcome to IncomingDiagnosticsStoreR678 keyed by
 * event reference and route, and onDestroy cancels the related notification.
 */
package com.evdatra.app

import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity

class IncomingSelfTestSurfaceActivityR678 : ComponentActivity() {
    /**
     * Empty until onCreate reads the extra; together with route it forms the key for every
     * diagnostics record.
     */
    private var eventRef: String = ""
    private var route: String = ""
    /**
     * Null when the kind extra is absent or kindFromWire does not map it, which makes onCreate
     * finish.
     */
    private var kind: IncomingEventKindR677? = null
    /**
     * Stays 0 when the extra is missing, and onDestroy then cancels nothing.
     */
    private var notificationId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Lk24hNativeDesignSystemB44.applyWindow(this)
        eventRef = intent.getStringExtra("r678_self_test_event_ref").orEmpty()
        kind = IncomingSelfTestRuntimeR678.kindFromWire(intent.getStringExtra("r678_self_test_kind"))
        notificationId = intent.getIntExtra("r678_self_test_notification_id", 0)
        // When kind is null the let is skipped and route becomes an empty string rather than null.
        route = kind?.let(IncomingSelfTestRuntimeR678::routeFor).orEmpty()
        // The kind check comes before the blank checks, so an unmapped kind finishes the activity
        // before any window or UI setup runs.
        val current = kind ?: run { finish(); return }
        if (eventRef.isBlank() || route.isBlank()) {
            finish()
            return
        }
        configureWindow(current)
        buildUi(current)
    }

    override fun onResume() {
        super.onResume()
        // Both values are non-blank only when onCreate got past its checks, so an early-finished
        // instance records nothing.
        if (eventRef.isNotBlank() && route.isNotBlank()) {
            IncomingDiagnosticsStoreR678.recordSurfaceDisplayed(this, eventRef, route)
        }
    }

    private fun configureWindow(kind: IncomingEventKindR677) {
        // Every kind keeps the screen on, but only CALL is allowed over the lock screen or to wake
        // the display.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (kind == IncomingEventKindR677.CALL) {
            // API 27 and later use the activity methods; older releases need the equivalent window
            // flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true)
                setTurnScreenOn(true)
            } else {
                @Suppress("DEPRECATION")
                window.addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                )
            }
        }
    }

    private fun buildUi(kind: IncomingEventKindR677) {
        val scroll = ScrollView(this).apply { setBackgroundColor(0xFFF6F7F9.toInt()) }
        val root = Lk24hScreenLayoutB44(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(28), dp(20), dp(36))
        }
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the column fills the scroll width and grows
        // with its content.
        scroll.addView(root, ViewGroup.LayoutParams(-1, -2))
        setContentView(scroll)

        root.addView(TextView(this).apply {
            // Only the first character is upper-cased, so a label "call" shows as "Call".
            val label = IncomingSelfTestRuntimeR678.labelFor(kind).replaceFirstChar { it.uppercase() }
            text = "R678 · $label"
            textSize = 25f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setTextColor(0xFF1C2027.toInt())
        })
        root.addView(TextView(this).apply {
            text = "Bề mặt kiểm thử cục bộ an toàn"
            textSize = 16f
            setTextColor(0xFFC62828.toInt())
            setPadding(0, dp(6), 0, dp(18))
        })
        root.addView(TextView(this).apply {
            // The when is used as an expression with no else, so adding a constant to
            // IncomingEventKindR677 will not compile until it gets a text here.
            val body = when (kind) {
                IncomingEventKindR677.CALL ->
                    "Kiểm tra khả năng hiển thị incoming call, màn hình khóa, notification và âm cuộc gọi."
                IncomingEventKindR677.DRIVER_OFFER ->
                    "Kiểm tra presentation cuốc tài xế mà không tạo/nhận/từ chối cuốc thật."
                IncomingEventKindR677.STORE_ORDER ->
                    "Kiểm tra presentation đơn Store mà không thay đổi trạng thái đơn thật."
                IncomingEventKindR677.MESSAGE ->
                    "Kiểm tra presentation tin nhắn mà không tạo hoặc mở hội thoại thật."
            }
            text = body
            textSize = 15f
            setTextColor(0xFF5F6570.toInt())
            background = rounded(Color.WHITE, 14f, 0xFFE0E3E8.toInt())
            setPadding(dp(16), dp(16), dp(16), dp(16))
        })
        root.addView(TextView(this).apply {
            text = "Không có payload thật · Không gọi API nghiệp vụ · Không ghi nhận FCM_RECEIVED cho self-test local."
            textSize = 13f
            setTextColor(0xFF707680.toInt())
            setPadding(0, dp(16), 0, dp(12))
        })
        // Each tap calls the store again; nothing here blocks repeated taps from writing duplicate
        // records.
        button(root, "Tôi nghe thấy âm") {
            IncomingDiagnosticsStoreR678.recordSound(
                this,
                eventRef,
                route,
                "PASS",
                "user_confirmed_heard",
            )
        }
        button(root, "Tôi không nghe thấy âm") {
            IncomingDiagnosticsStoreR678.recordSound(
                this,
                eventRef,
                route,
                "BLOCKED",
                "user_reported_not_heard",
            )
        }
        button(root, "Tôi thấy thông báo") {
            IncomingDiagnosticsStoreR678.record(
                this,
                eventRef,
                route,
                "LOCAL_SELF_TEST",
                "NOTIFICATION_PRESENTED",
                "PASS",
                "user_confirmed_visible",
            )
        }
        button(root, "Đóng self-test") { finish() }
    }

    override fun onDestroy() {
        // Cancellation runs inside runCatching so a failure to reach the notification service
        // cannot stop super.onDestroy from running.
        if (notificationId > 0) {
            runCatching {
                val manager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                manager.cancel(notificationId)
            }
        }
        super.onDestroy()
    }

    /**
     * Buttons span the full width at 50 dp high with a 10 dp gap below, added in call order under
     * the text blocks.
     */
    private fun button(root: LinearLayout, label: String, action: () -> Unit) {
        root.addView(Button(this).apply {
            text = label
            isAllCaps = false
            setTextColor(Color.WHITE)
            background = rounded(0xFFC62828.toInt(), 12f, 0)
            setOnClickListener { action() }
            layoutParams = LinearLayout.LayoutParams(-1, dp(50)).apply { bottomMargin = dp(10) }
        })
    }

    /**
     * A stroke colour of 0 means no border, so a fully transparent border cannot be requested.
     */
    private fun rounded(fill: Int, radiusDp: Float, stroke: Int): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // The radius is truncated to whole dp before scaling, so 14.5f would be drawn as 14
            // dp.
            cornerRadius = dp(radiusDp.toInt()).toFloat()
            setColor(fill)
            if (stroke != 0) setStroke(dp(1), stroke)
        }

    /**
     * Truncates toward zero: at density 2.75, dp(50) is 137.5 and becomes 137 pixels.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
}
