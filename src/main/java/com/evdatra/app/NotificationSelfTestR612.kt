package com.evdatra.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Gửi một thông báo thử trên kênh hệ thống, với bản màn hình khóa ẩn nội dung như mọi thông báo
 * thật, và trả câu báo kết quả cho người dùng.
 */
object NotificationSelfTestR612 {
    private const val NOTIFICATION_ID = 61_200

    fun post(context: Context): String {
        val app = context.applicationContext
        NotificationChannelsR13.ensureAll(app)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            return "Yoren chưa được cấp quyền gửi thông báo."
        }
        val manager = NotificationManagerCompat.from(app)
        if (!manager.areNotificationsEnabled()) return "Thông báo của Yoren đang bị tắt trong cài đặt Android."
        val channel = NotificationChannelsR13.CHANNEL_SYSTEM
        val open = PendingIntentActionIntegrityB30.activity(
            app,
            "notification_self_test_r612",
            "notification_open",
            NotificationOpenHelper.buildOpenIntent(app, AppConfig.BASE_URL)
        )
        val notification = NotificationCompat.Builder(app, channel)
            .setSmallIcon(R.drawable.ic_yoren_notification_r1)
            .setContentTitle("Thông báo thử Yoren")
            .setContentText("Thiết bị đã nhận được thông báo của Yoren.")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setAutoCancel(true)
            .setContentIntent(open)
            .applyRouteLockscreenPrivacy(app, channel, "system")
            .build()
        return try {
            manager.notify(NOTIFICATION_ID, notification)
            "Đã gửi thông báo thử. Hãy kiểm tra thanh thông báo."
        } catch (e: SecurityException) {
            "Android từ chối thông báo thử: ${e.message.orEmpty()}"
        }
    }
}
