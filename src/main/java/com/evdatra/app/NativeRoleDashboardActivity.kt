package com.evdatra.app

import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Native Customer/Store/Driver dashboard. The cached dashboard of the account shows at once; the
 * server copy replaces it when it arrives. When the server fails, a cached copy stays on screen as
 * degraded and is retried with the R614-A3 back-off while the screen is in front.
 */
class NativeRoleDashboardActivity : ComponentActivity() {
    private lateinit var root: LinearLayout
    private val handler = Handler(Looper.getMainLooper())
    private var body: JSONObject? = null
    private var uiState = NativeRoleDashboardContract.UI_STATE_LOADING
    private var error = ""
    private var attempt = 0
    @Volatile private var loading = false
    private var foreground = false
    private var retryPending = false
    private val retry = Runnable { load() }

    private val accountId: Long
        get() = getSharedPreferences("lk24h_prefs", MODE_PRIVATE).getLong("retention_user_id", 0L).coerceAtLeast(0L)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Lk24hNativeDesignSystemB44.applyWindow(this)
        root = Lk24hScreenLayoutB44(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(18), dp(16), dp(32)) }
        setContentView(ScrollView(this).apply { setBackgroundColor(0xFFF6F7F9.toInt()); isFillViewport = true; addView(root, ViewGroup.LayoutParams(-1, -2)) })
        NativeRoleDashboardCache.load(this, accountId)?.let { cached ->
            body = cached.body
            uiState = if (cached.isFresh) NativeRoleDashboardContract.UI_STATE_READY else NativeRoleDashboardContract.UI_STATE_DEGRADED
        }
        render()
        load()
    }

    override fun onResume() {
        super.onResume()
        foreground = true
        if (retryPending) load()
    }

    override fun onPause() {
        foreground = false
        handler.removeCallbacks(retry)
        super.onPause()
    }

    override fun onDestroy() {
        handler.removeCallbacks(retry)
        super.onDestroy()
    }

    private fun load() {
        if (loading) return
        loading = true
        retryPending = false
        val account = accountId
        val cached = NativeRoleDashboardCache.load(this, account)
        thread(isDaemon = true, name = "yoren-role-dashboard") {
            val result = NativeRoleDashboardClient.load(applicationContext, cached)
            runOnUiThread { loading = false; applyResult(account, cached, result) }
        }
    }

    private fun applyResult(account: Long, cached: NativeRoleDashboardCache.Cached?, result: NativeRoleDashboardClient.Result) {
        if (isFinishing || isDestroyed) return
        if (result.ok) {
            attempt = 0
            error = ""
            if (result.notModified) NativeRoleDashboardCache.markVerified(this, account, result.etag)
            else NativeRoleDashboardCache.save(this, account, result.body, result.etag)
            body = result.body
            val roles = result.body.optJSONArray("roles") ?: JSONArray()
            uiState = if (roles.length() == 0) NativeRoleDashboardContract.UI_STATE_EMPTY else NativeRoleDashboardContract.UI_STATE_READY
            render()
            return
        }
        error = if (result.authRequired) "Cần đăng nhập lại để tải bảng điều khiển" else result.error
        // A cached copy stays usable; without one the screen shows the error.
        uiState = if (cached != null) NativeRoleDashboardContract.UI_STATE_DEGRADED else NativeRoleDashboardContract.UI_STATE_ERROR
        if (cached == null) body = null
        render()
        if (DashboardRecoveryPolicyR614A3.shouldAutoRetry(result.authRequired, foreground, cached != null)) {
            retryPending = true
            handler.postDelayed(retry, DashboardRecoveryPolicyR614A3.nextDelayMs(attempt++, result.retryAfterMs))
        }
    }

    private fun render() {
        root.removeAllViews()
        root.addView(TextView(this).apply { text = "Bảng điều khiển Yoren"; textSize = 25f; setTextColor(0xFF1C2027.toInt()); setTypeface(typeface, Typeface.BOLD) })
        val current = body
        when (uiState) {
            NativeRoleDashboardContract.UI_STATE_LOADING -> root.addView(note("Đang tải bảng điều khiển…"))
            NativeRoleDashboardContract.UI_STATE_EMPTY -> root.addView(note("Tài khoản chưa có vai trò nào trên Yoren."))
            NativeRoleDashboardContract.UI_STATE_DEGRADED -> root.addView(note("Đang hiển thị dữ liệu đã lưu trên thiết bị. ${error.ifBlank { "Đang làm mới…" }}"))
            NativeRoleDashboardContract.UI_STATE_ERROR -> root.addView(note("Không tải được bảng điều khiển: ${error.ifBlank { "lỗi không xác định" }}"))
        }
        if (current != null) renderRoles(current)
        actionButton("Làm mới") { handler.removeCallbacks(retry); load() }
        actionButton("Mở trên Web") { openRoute(NativeRoleDashboardContract.WEB_ENTRY) }
    }

    private fun renderRoles(current: JSONObject) {
        val all = current.optJSONArray("roles") ?: JSONArray()
        val roles = (0 until minOf(all.length(), NativeRoleDashboardContract.MAX_ROLES))
            .mapNotNull { all.optJSONObject(it) }
            .filter { it.optString("code").lowercase() in NativeRoleDashboardContract.SUPPORTED_ROLES }
        if (roles.isEmpty()) return
        val prefs = getSharedPreferences("lk24h_prefs", MODE_PRIVATE)
        val account = accountId
        val remembered = prefs.getString(NativeRoleDashboardContract.PREF_LAST_ROLE_PREFIX + account, "").orEmpty()
        val role = roles.firstOrNull { it.optString("code").lowercase() == remembered } ?: roles.first()
        if (roles.size > 1) {
            val tabs = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8); bottomMargin = dp(8) } }
            roles.forEach { item ->
                val code = item.optString("code").lowercase()
                tabs.addView(Button(this).apply {
                    text = item.optString("label", code); isAllCaps = false; isEnabled = item !== role
                    setOnClickListener { prefs.edit().putString(NativeRoleDashboardContract.PREF_LAST_ROLE_PREFIX + account, code).apply(); render() }
                }, LinearLayout.LayoutParams(0, dp(46), 1f))
            }
            root.addView(tabs)
        }
        val storesJson = role.optJSONArray("stores") ?: JSONArray()
        val stores = (0 until minOf(storesJson.length(), NativeRoleDashboardContract.MAX_STORES)).mapNotNull { storesJson.optJSONObject(it) }
        val rememberedStore = prefs.getLong(NativeRoleDashboardContract.PREF_LAST_STORE_PREFIX + account, 0L)
        val store = stores.firstOrNull { it.optLong("id") == rememberedStore } ?: stores.firstOrNull()
        if (stores.size > 1) {
            stores.forEach { item ->
                root.addView(Button(this).apply {
                    text = item.optString("name", "Cửa hàng #${item.optLong("id")}"); isAllCaps = false; isEnabled = item !== store
                    setOnClickListener { prefs.edit().putLong(NativeRoleDashboardContract.PREF_LAST_STORE_PREFIX + account, item.optLong("id")).apply(); render() }
                }, LinearLayout.LayoutParams(-1, dp(44)))
            }
        }
        val spec = NativeProfessionalWorkspaceModel.fromRole(role, store)
        root.addView(card(spec.title, spec.stateLabel.ifBlank { spec.subtitle }, spec.subtitle))
        if (spec.primaryRoute.isNotBlank()) actionButton(spec.primaryLabel) { openRoute(spec.primaryRoute) }
        spec.quickActions.forEach { action -> actionButton(listOf(action.icon, action.title, action.value).filter { it.isNotBlank() }.joinToString(" ")) { openRoute(action.route) } }
        spec.sections.forEach { section ->
            root.addView(TextView(this).apply { text = section.title; textSize = 16f; setTypeface(typeface, Typeface.BOLD); setTextColor(0xFF1C2027.toInt()); setPadding(0, dp(18), 0, dp(4)) })
            if (section.subtitle.isNotBlank()) root.addView(note(section.subtitle))
            section.actions.forEach { action -> root.addView(card(action.title, action.value, action.subtitle).apply { setOnClickListener { openRoute(action.route) } }) }
        }
    }

    /** Routes are pages of the web portal; a path is resolved against the configured base URL. */
    private fun openRoute(route: String) {
        val url = if (route.startsWith("/")) AppConfig.BASE_URL.trimEnd('/') + route else route
        if (!url.startsWith(AppConfig.BASE_URL)) return
        startActivity(Intent(this, MainActivity::class.java).setData(Uri.parse(url)))
    }

    private fun note(value: String): View = TextView(this).apply { text = value; textSize = 13.5f; setTextColor(0xFF5F6570.toInt()); setPadding(0, dp(6), 0, dp(10)) }
    private fun card(title: String, value: String, detail: String): View = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(14), dp(13), dp(14), dp(13)); background = rounded(0xFFFFFFFF.toInt(), 14f, 0xFFE0E3E8.toInt()); layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(9) }; addView(TextView(context).apply { text = title; textSize = 15f; setTypeface(typeface, Typeface.BOLD); setTextColor(0xFF1C2027.toInt()) }); if (value.isNotBlank()) addView(TextView(context).apply { text = value; textSize = 14f; setTypeface(typeface, Typeface.BOLD); setTextColor(0xFFC62828.toInt()); setPadding(0, dp(4), 0, dp(3)) }); if (detail.isNotBlank()) addView(TextView(context).apply { text = detail; textSize = 12.5f; setTextColor(0xFF5F6570.toInt()) }) }
    private fun actionButton(label: String, action: () -> Unit) { root.addView(Button(this).apply { text = label; isAllCaps = false; textSize = 14f; setTextColor(0xFFFFFFFF.toInt()); background = rounded(0xFFC62828.toInt(), 12f, 0); setOnClickListener { action() }; layoutParams = LinearLayout.LayoutParams(-1, dp(50)).apply { bottomMargin = dp(9) } }) }
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
    private fun rounded(fill: Int, radiusDp: Float, stroke: Int): GradientDrawable = GradientDrawable().apply { shape = GradientDrawable.RECTANGLE; cornerRadius = radiusDp * resources.displayMetrics.density; setColor(fill); if (stroke != 0) setStroke(dp(1), stroke) }
}
