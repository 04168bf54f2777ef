/*
 * Builds a device and data status screen entirely in code. It reads the stored account id and the
 * device id, then asks two helpers in turn for a backup readiness JSON object, where the second
 * receives the first's result. If that step throws, a failure object takes its place. The JSON
 * fields, plus status snapshots from three other helpers, fill a vertical list of title and value
 * cards, followed by buttons that open related screens. The whole view tree is built once, from
 * onCreate.
 */
package com.evdatra.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import org.json.JSONObject
import java.util.Locale

class YorenDevicesAndDataActivityR617Build30 : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Lk24hNativeDesignSystemB44.applyWindow(this)
        render()
    }

    private fun render() {
        // A missing key reads as 0, and a negative stored value is clamped to 0, so both take the
        // ACCOUNT_NOT_READY branch below. For example, -5 becomes 0, which is not ready.
        val accountId = getSharedPreferences("lk24h_prefs", MODE_PRIVATE).getLong("retention_user_id", 0L).coerceAtLeast(0L)
        val deviceId = CanonicalDeviceIdentity.getOrCreate(this)
        // Any failure while reading the local store falls back to an "unavailable" readiness report
        val readiness = runCatching {
            if (accountId <= 0L) {
                JSONObject().put("ready", false).put("code", "ACCOUNT_NOT_READY")
            } else {
                // The use block closes the store after both calls. The augmented object returned
                // by the second call is the block's last expression, so it becomes the readiness
                // value.
                OfflineBridgeStore(applicationContext).use { store ->
                    val db = store.writableDatabase
                    val initial = YorenDeviceBackupRestoreR617Build29.readiness(this, db, accountId, deviceId)
                    YorenDatasetGenerationR617Build34.augmentReadiness(this, store.writableDatabase, accountId, deviceId, initial)
                }
            }
        }.getOrElse {
            // A null exception message becomes an empty string. This screen only shows the code,
            // and humanStatus maps LOCAL_DATA_UNAVAILABLE to its default label.
            JSONObject().put("ready", false).put("code", "LOCAL_DATA_UNAVAILABLE").put("error", it.message ?: "")
        }

        val scroll = ScrollView(this)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dpToPx(18), dpToPx(22), dpToPx(18), dpToPx(36)) }
        scroll.addView(root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        root.addView(title("Thiết bị & dữ liệu", 27f))
        // optBoolean returns false when "ready" is absent, so any fallback object shows the "being
        // prepared" text.
        root.addView(body(if (readiness.optBoolean("ready")) "✓ Dữ liệu trên thiết bị đã sẵn sàng để sao lưu" else "Dữ liệu trên thiết bị đang được chuẩn bị"))

        // Missing count fields default to 0, which shows "0 bản ghi · 0 B".
        root.addView(card("Dữ liệu Store + Driver", "${formatCount(readiness.optLong("total_records", 0L))} bản ghi · ${formatBytes(readiness.optLong("data_bytes", 0L))}"))
        root.addView(card("Entity archive", "${readiness.optLong("entity_index_rows", 0L)} nhóm dữ liệu"))
        root.addView(card("Global datasets", "${readiness.optLong("dataset_rows", 0L)} dataset"))
        root.addView(card("Media", "${readiness.optLong("media_rows", 0L)} mục"))
        // The status code is turned into a label only when not ready; otherwise a fixed "ready"
        // label is shown.
        root.addView(card("Backup", if (readiness.optBoolean("ready")) "Sẵn sàng" else humanStatus(readiness.optString("code"))))
        val recovery = YorenOfflineRecoveryR617Build46.latest(this)
        // Shows the placeholder both when latest returns null and when the object has no "code"
        // field.
        root.addView(card("Khôi phục & tự sửa · BUILD46", recovery?.optString("code", "Chưa kiểm tra") ?: "Chưa kiểm tra"))
        // Any exception from snapshot becomes null here, so the card falls back to its
        // placeholder.
        val authority = runCatching { YorenOfflineAuthorityR617Build47.snapshot(this) }.getOrNull()
        root.addView(card("Authority ngoại tuyến · BUILD47", authority?.optString("code", "Chưa xác minh") ?: "Chưa xác minh"))
        val runtimeCertification = YorenOfflineRuntimeCertificationR617Build48.latest(this)
        root.addView(card("Runtime snapshot · BUILD48", runtimeCertification?.optString("status", "Chưa thu thập") ?: "Chưa thu thập"))
        // Opens MainActivity with a data URI made of the configured base URL plus a fixed path.
        root.addView(Button(this).apply { text = "Quản lý & sao lưu dữ liệu"; setOnClickListener { startActivity(Intent(this@YorenDevicesAndDataActivityR617Build30, MainActivity::class.java).setData(Uri.parse(AppConfig.BASE_URL + "/device_archive.php"))) } })
        root.addView(Button(this).apply { text = "Lịch sử ngoại tuyến · BUILD45"; setOnClickListener { startActivity(Intent(this@YorenDevicesAndDataActivityR617Build30, YorenUnifiedOfflineHistoryActivityR617Build45::class.java)) } })
        root.addView(Button(this).apply { text = "Khôi phục & tự sửa dữ liệu · BUILD46"; setOnClickListener { startActivity(Intent(this@YorenDevicesAndDataActivityR617Build30, YorenOfflineRecoveryActivityR617Build46::class.java)) } })
        // This button and the next one turn off all-caps text and get a fixed 48dp height with an
        // 8dp bottom margin. The other buttons use default layout parameters.
        root.addView(Button(this).apply { text = "Authority 5 ngày · BUILD47"; isAllCaps = false; setOnClickListener { startActivity(Intent(this@YorenDevicesAndDataActivityR617Build30, YorenOfflineAuthorityActivityR617Build47::class.java)) } }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(48)).apply { bottomMargin = dpToPx(8) })
        root.addView(Button(this).apply { text = "Chứng nhận runtime · BUILD48"; isAllCaps = false; setOnClickListener { startActivity(Intent(this@YorenDevicesAndDataActivityR617Build30, YorenOfflineRuntimeCertificationActivityR617Build48::class.java)) } }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(48)).apply { bottomMargin = dpToPx(8) })
        root.addView(Button(this).apply { text = "Chứng nhận khôi phục BUILD36"; setOnClickListener { startActivity(Intent(this@YorenDevicesAndDataActivityR617Build30, YorenRestoreCertificationActivityR617Build36Fix1::class.java)) } })
        root.addView(Button(this).apply { text = "Chi tiết hệ thống"; setOnClickListener { startActivity(Intent(this@YorenDevicesAndDataActivityR617Build30, AppHealthActivity::class.java)) } })
        setContentView(scroll)
    }

    /**
     * Maps readiness codes to Vietnamese labels. Any code not listed, including
     * LOCAL_DATA_UNAVAILABLE and an empty string, falls to the generic "not ready" label.
     */
    private fun humanStatus(code: String): String = when (code) {
        "BUILD29_DATASET_NOT_READY" -> "Đang cập nhật dữ liệu cần thiết"
        "BUILD29_MEDIA_NOT_READY" -> "Đang hoàn tất tệp media"
        "BUILD29_ENTITY_ARCHIVE_NOT_READY" -> "Đang hoàn tất lịch sử Store/Driver"
        "BUILD29_OWNERSHIP_REFRESH_REQUIRED" -> "Đang xác minh dữ liệu cho tài khoản này"
        "ACCOUNT_NOT_READY" -> "Cần đăng nhập để xác định phạm vi dữ liệu"
        "BUILD34_DATASET_GENERATION_NOT_READY" -> "Dữ liệu đã tải nhưng chưa đạt VERIFIED READY"
        "BUILD34_VERIFIED_READY" -> "Dữ liệu thiết bị đã xác minh sẵn sàng"
        "BUILD34_FAILED_KEEPING_LAST_GOOD" -> "Bản mới lỗi; đang giữ dữ liệu đã xác minh gần nhất"
        "BUILD34_REFRESH_IN_PROGRESS_LAST_GOOD_READABLE" -> "Đang cập nhật; dữ liệu đã xác minh trước đó vẫn dùng được"
        else -> "Chưa sẵn sàng"
    }
    private fun title(s: String, size: Float): TextView = TextView(this).apply { text = s; textSize = size; setTypeface(typeface, android.graphics.Typeface.BOLD) }
    private fun body(s: String): TextView = TextView(this).apply { text = s; textSize = 14f; setPadding(0, dpToPx(6), 0, dpToPx(16)) }
    /**
     * Each card is a padded vertical layout holding a 16sp bold title above a 14sp body value.
     */
    private fun card(t: String, v: String): LinearLayout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dpToPx(14), dpToPx(12), dpToPx(14), dpToPx(12)); addView(title(t, 16f)); addView(body(v)) }
    /**
     * Locale.US fixes the grouping separator as a comma, so 1234567 renders as "1,234,567".
     */
    private fun formatCount(v: Long) = String.format(Locale.US, "%,d", v)
    /**
     * The thresholds are powers of 1024, checked from largest to smallest. For example, 1,572,864
     * bytes is 1.5 MB, and 1023 bytes stays "1023 B".
     */
    private fun formatBytes(v: Long): String = when { v >= 1_073_741_824L -> String.format(Locale.US, "%.1f GB", v / 1_073_741_824.0); v >= 1_048_576L -> String.format(Locale.US, "%.1f MB", v / 1_048_576.0); v >= 1024L -> String.format(Locale.US, "%.1f KB", v / 1024.0); else -> "$v B" }
    /**
     * toInt truncates toward zero, so 18dp at density 2.625 gives 47.25, which becomes 47 px.
     */
    private fun dpToPx(v: Int) = (v * resources.displayMetrics.density).toInt()
}
