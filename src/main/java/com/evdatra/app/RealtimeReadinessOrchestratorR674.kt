/*
 * Checks whether the device will let the app raise call, driver-offer and order alerts in real
 * time, and opens the settings screen that fixes each gap. issues() runs a fixed sequence of
 * checks: the runtime notification permission, the app-wide notification switch, full-screen
 * intent access on API 34+, the three channel groups and, on request, battery optimization. A
 * failure in either of the first two checks ends the sequence early. snapshot() re-reads every
 * signal on its own and serializes it into a JSONObject, together with the issues computed with
 * recommended checks included. openIssue routes an issue code to a launcher that tries a primary
 * Intent and then a fallback through runIntent. Nothing is cached between calls, so every call
 * re-reads the system services.
 */
package com.evdatra.app

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

object RealtimeReadinessOrchestratorR674 {
    const val RELEASE = "R674_FIX121_PERMISSION_REALTIME_READINESS_ORCHESTRATOR"
    const val CONTRACT_VERSION = "YOREN_R674_REALTIME_READINESS_V1"

    /**
     * These codes are the values openIssue switches on, and they also appear as the "code" field
     * in snapshot output.
     */
    const val ISSUE_NOTIFICATION_RUNTIME = "notification_runtime"
    const val ISSUE_NOTIFICATION_APP = "notification_app"
    const val ISSUE_FULL_SCREEN_CALL = "full_screen_call"
    const val ISSUE_CALL_CHANNEL = "call_channel"
    const val ISSUE_DRIVER_CHANNEL = "driver_channel"
    const val ISSUE_ORDER_CHANNEL = "order_channel"
    const val ISSUE_BATTERY_RESTRICTION = "battery_restriction"

    /**
     * Within each group the first id found disabled is reported, so list order decides which id is
     * surfaced; if both call channels are off, "lk24h_incoming_calls_v2" is the one reported.
     */
    private val callChannels = listOf(
        "lk24h_incoming_calls_v2",
        "lk24h_fcm_call_fallback_v2"
    )

    private val driverChannels = listOf(
        "lk24h_driver_offers_r686",
        "lk24h_fcm_driver_fallback_v2"
    )

    private val orderChannels = listOf(
        "lk24h_incoming_orders_r686",
        "lk24h_fcm_order_fallback_v2"
    )

    /**
     * Issue defaults to critical; only the battery issue sets critical to false. channelId is
     * filled only for the three channel issues.
     */
    data class Issue(
        val code: String,
        val title: String,
        val message: String,
        val actionLabel: String,
        val channelId: String? = null,
        val critical: Boolean = true
    )

    /**
     * The signals are recomputed here rather than read off issues(), because issues() stops early;
     * with the runtime permission denied, issues holds one entry while the channel and battery
     * fields are still evaluated.
     */
    fun snapshot(context: Context): JSONObject {
        val app = context.applicationContext
        // Any exception from NotificationChannelsR13.ensureAll is discarded, so the readiness
        // report is still built.
        runCatching { NotificationChannelsR13.ensureAll(app) }
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        // Below API 33 there is no POST_NOTIFICATIONS runtime permission, so it counts as granted.
        val runtimeGranted = Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        // appEnabled is forced false whenever the runtime permission is missing, whatever
        // areNotificationsEnabled would report.
        val appEnabled = runtimeGranted &&
            NotificationManagerCompat.from(app).areNotificationsEnabled()
        // Before API 34 full-screen intents need no special access, so the value is true; on 34+ a
        // null manager or a thrown exception yields false.
        val fullScreenAllowed = Build.VERSION.SDK_INT < 34 ||
            runCatching { manager?.canUseFullScreenIntent() == true }.getOrDefault(false)
        val battery = app.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // A null PowerManager or an exception counts as still restricted.
        val batteryUnrestricted = runCatching {
            battery?.isIgnoringBatteryOptimizations(app.packageName) == true
        }.getOrDefault(false)
        val callChannelState = channelGroupState(manager, callChannels)
        val driverChannelState = channelGroupState(manager, driverChannels)
        val orderChannelState = channelGroupState(manager, orderChannels)
        // includeRecommended is true here so the battery issue can appear and recommended_ready
        // reflects it.
        val issues = issues(app, includeRecommended = true)
        // The blocking-channel fields use orEmpty, so each key stays present with an empty string
        // when its group is ready.
        return JSONObject()
            .put("release", RELEASE)
            .put("contract_version", CONTRACT_VERSION)
            .put("runtime_notification_granted", runtimeGranted)
            .put("app_notifications_enabled", appEnabled)
            .put("full_screen_call_allowed", fullScreenAllowed)
            .put("battery_unrestricted", batteryUnrestricted)
            .put("call_channels_ready", callChannelState.first)
            .put("driver_channels_ready", driverChannelState.first)
            .put("order_channels_ready", orderChannelState.first)
            .put("call_blocking_channel", callChannelState.second.orEmpty())
            .put("driver_blocking_channel", driverChannelState.second.orEmpty())
            .put("order_blocking_channel", orderChannelState.second.orEmpty())
            .put("oem_background_settings_available", hasOemBackgroundSettings(app))
            .put("oem_background_state", "UNKNOWN_NOT_EXPOSED_BY_ANDROID")
            .put("critical_ready", issues.none { it.critical })
            .put("recommended_ready", issues.isEmpty())
            .put(
                "issues",
                JSONArray().also { array ->
                    issues.forEach { issue ->
                        array.put(
                            JSONObject()
                                .put("code", issue.code)
                                .put("title", issue.title)
                                .put("critical", issue.critical)
                                .put("channel_id", issue.channelId.orEmpty())
                        )
                    }
                }
            )
    }

    /**
     * Checks run in a fixed order, and the order matters: the two notification checks return early
     * with a single issue, while the later checks accumulate. With everything failing on API 34
     * and includeRecommended true, the result is just [notification_runtime]; with only the
     * runtime permission granted, it is [notification_app].
     */
    fun issues(context: Context, includeRecommended: Boolean = false): List<Issue> {
        val app = context.applicationContext
        runCatching { NotificationChannelsR13.ensureAll(app) }
        val issues = mutableListOf<Issue>()
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

        val runtimeGranted = Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        if (!runtimeGranted) {
            issues += Issue(
                code = ISSUE_NOTIFICATION_RUNTIME,
                title = "Cho phép thông báo Yoren",
                message =
                "Yoren cần quyền Thông báo để cuộc gọi, cuốc xe và đơn hàng mới có thể phát tín hiệu khi ứng dụng ở nền.",
                actionLabel = "Cho phép"
            )
            // Returning here leaves the app-switch, full-screen and channel checks unevaluated, so
            // the caller sees only this one item.
            return issues
        }

        if (!NotificationManagerCompat.from(app).areNotificationsEnabled()) {
            issues += Issue(
                code = ISSUE_NOTIFICATION_APP,
                title = "Thông báo của Yoren đang tắt",
                message =
                "Android đang chặn toàn bộ thông báo của Yoren. Mở cài đặt Thông báo của ứng dụng và bật lại.",
                actionLabel = "Mở cài đặt"
            )
            return issues
        }

        // A missing full-screen grant is recorded but does not stop the remaining checks.
        if (Build.VERSION.SDK_INT >= 34) {
            val allowed = runCatching { manager?.canUseFullScreenIntent() == true }.getOrDefault(false)
            if (!allowed) {
                issues += Issue(
                    code = ISSUE_FULL_SCREEN_CALL,
                    title = "Bật cuộc gọi toàn màn hình",
                    message =
                    "Android 14+ yêu cầu quyền truy cập đặc biệt để màn hình cuộc gọi Yoren có thể hiện trên màn hình khóa. Cuốc xe và đơn hàng vẫn có thông báo nổi dự phòng nếu hệ điều hành không cho toàn màn hình.",
                    actionLabel = "Bật quyền"
                )
            }
        }

        // Each channel group adds at most one issue, carrying the first disabled channel id so
        // openIssue can open that channel's page directly.
        firstDisabledChannel(manager, callChannels)?.let { channelId ->
            issues += Issue(
                code = ISSUE_CALL_CHANNEL,
                title = "Kênh cuộc gọi đang bị tắt",
                message =
                "Một kênh cuộc gọi quan trọng của Yoren đang bị Android hoặc người dùng tắt. Hãy bật lại kênh này.",
                actionLabel = "Mở kênh cuộc gọi",
                channelId = channelId
            )
        }

        firstDisabledChannel(manager, driverChannels)?.let { channelId ->
            issues += Issue(
                code = ISSUE_DRIVER_CHANNEL,
                title = "Kênh cuốc xe đang bị tắt",
                message =
                "Một kênh nhận cuốc của Yoren đang bị tắt. Hãy bật lại để không bỏ lỡ cuốc mới.",
                actionLabel = "Mở kênh cuốc xe",
                channelId = channelId
            )
        }

        firstDisabledChannel(manager, orderChannels)?.let { channelId ->
            issues += Issue(
                code = ISSUE_ORDER_CHANNEL,
                title = "Kênh đơn hàng đang bị tắt",
                message =
                "Một kênh nhận đơn hàng của Yoren đang bị tắt. Hãy bật lại để không bỏ lỡ đơn mới.",
                actionLabel = "Mở kênh đơn hàng",
                channelId = channelId
            )
        }

        // Callers using the default get only critical issues; the battery issue is the sole
        // non-critical one.
        if (includeRecommended) {
            val powerManager = app.getSystemService(Context.POWER_SERVICE) as? PowerManager
            val batteryUnrestricted = runCatching {
                powerManager?.isIgnoringBatteryOptimizations(app.packageName) == true
            }.getOrDefault(false)
            if (!batteryUnrestricted) {
                issues += Issue(
                    code = ISSUE_BATTERY_RESTRICTION,
                    title = "Cho phép Yoren hoạt động nền ổn định",
                    message =
                    "Thiết bị đang áp dụng tối ưu pin cho Yoren. Với điện thoại có cơ chế nền nghiêm ngặt, hãy đặt Yoren ở chế độ Không hạn chế/Unrestricted để tăng độ ổn định của cuộc gọi, cuốc và đơn.",
                    actionLabel = "Mở cài đặt pin",
                    critical = false
                )
            }
        }

        return issues
    }

    /**
     * The result is true when a settings screen was started without an exception. Codes without a
     * branch here, ISSUE_NOTIFICATION_RUNTIME among them, return false.
     */
    fun openIssue(activity: Activity, issue: Issue): Boolean {
        return when (issue.code) {
            ISSUE_NOTIFICATION_APP -> openAppNotificationSettings(activity)

            ISSUE_FULL_SCREEN_CALL -> openFullScreenSettings(activity)

            ISSUE_CALL_CHANNEL,
            ISSUE_DRIVER_CHANNEL,
            ISSUE_ORDER_CHANNEL
            -> openChannelSettings(activity, issue.channelId.orEmpty())

            ISSUE_BATTERY_RESTRICTION -> openBatteryOptimizationSettings(activity)
            else -> false
        }
    }

    /**
     * The primary Intent names the package via EXTRA_APP_PACKAGE. The fallback is the generic
     * app-details screen, addressed by a package: URI.
     */
    fun openAppNotificationSettings(activity: Activity): Boolean {
        val primary = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
            putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
        }
        val fallback = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${activity.packageName}")
        )
        return runIntent(activity, primary, fallback)
    }

    fun openFullScreenSettings(activity: Activity): Boolean {
        // Below API 34 there is nothing to grant, so it reports success without starting anything.
        if (Build.VERSION.SDK_INT < 34) return true
        val primary = Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT).apply {
            data = Uri.parse("package:${activity.packageName}")
        }
        val fallback = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${activity.packageName}")
        )
        return runIntent(activity, primary, fallback)
    }

    fun openChannelSettings(activity: Activity, channelId: String): Boolean {
        // Per-channel settings pages exist only from API 26; a blank id or an older device is sent
        // to the app-wide page instead.
        if (channelId.isBlank() || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return openAppNotificationSettings(activity)
        }
        val primary = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).apply {
            putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
            putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
        }
        // If the channel page cannot start, the fallback is the app-wide notification page rather
        // than app details.
        val fallback = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
            putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
        }
        return runIntent(activity, primary, fallback)
    }

    fun openBatteryOptimizationSettings(activity: Activity): Boolean {
        // This opens the system-wide optimization list, not a per-app request, so no package data
        // is attached.
        val primary = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        val fallback = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${activity.packageName}")
        )
        return runIntent(activity, primary, fallback)
    }

    /**
     * The result is true if any candidate resolves to an activity. An empty candidate list, for an
     * unmatched manufacturer, gives false, and a resolve exception counts as unresolvable.
     */
    fun hasOemBackgroundSettings(context: Context): Boolean {
        return candidateOemIntents(context).any { intent ->
            runCatching { intent.resolveActivity(context.packageManager) != null }
                .getOrDefault(false)
        }
    }

    /**
     * Candidates are tried in list order, and the first one that both resolves and starts without
     * throwing wins. If none does, the app-details screen is opened with no further fallback.
     */
    fun openOemBackgroundSettings(activity: Activity): Boolean {
        candidateOemIntents(activity).forEach { intent ->
            val canOpen = runCatching {
                intent.resolveActivity(activity.packageManager) != null
            }.getOrDefault(false)
            if (canOpen && runCatching {
                    activity.startActivity(intent)
                    true
                }.getOrDefault(false)
            ) {
                return true
            }
        }
        return runIntent(
            activity,
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:${activity.packageName}")
            ),
            null
        )
    }

    /**
     * Returns a pair of the ready flag and the blocking id; for example, (false,
     * "lk24h_driver_offers_r686") if that channel is off, or (true, null) otherwise.
     */
    private fun channelGroupState(
        manager: NotificationManager?,
        ids: List<String>
    ): Pair<Boolean, String?> {
        val disabled = firstDisabledChannel(manager, ids)
        return (disabled == null) to disabled
    }

    // A channel counts as disabled only if it exists and has IMPORTANCE_NONE.
    private fun firstDisabledChannel(
        manager: NotificationManager?,
        ids: List<String>
    ): String? {
        // Before API 26 there are no channels, and with no manager nothing can be inspected; both
        // cases report the group as ready.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || manager == null) return null
        // A lookup that throws yields null, and null never equals IMPORTANCE_NONE, so a failing
        // lookup also counts as enabled.
        return ids.firstOrNull { channelId ->
            runCatching { manager.getNotificationChannel(channelId)?.importance }.getOrNull() ==
                NotificationManager.IMPORTANCE_NONE
        }
    }

    private fun candidateOemIntents(context: Context): List<Intent> {
        // Lowercasing with Locale.ROOT keeps the substring matching independent of the device
        // locale.
        val manufacturer = Build.MANUFACTURER.orEmpty().lowercase(Locale.ROOT)
        // Only the first matching when branch adds candidates, tested top to bottom, so a brand
        // string matching several branches gets the earliest one.
        val candidates = mutableListOf<Intent>()
        // Each candidate is an explicit-component Intent carrying the app's package name under
        // three extra keys.
        fun add(pkg: String, cls: String) {
            candidates += Intent().apply {
                component = ComponentName(pkg, cls)
                putExtra("package_name", context.packageName)
                putExtra("packageName", context.packageName)
                putExtra("pkg", context.packageName)
            }
        }
        when {
            "xiaomi" in manufacturer || "redmi" in manufacturer -> {
                add(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"
                )
                add("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity")
            }

            "oppo" in manufacturer || "realme" in manufacturer || "oneplus" in manufacturer -> {
                add(
                    "com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity"
                )
                add(
                    "com.oplus.battery",
                    "com.oplus.powermanager.fuelgaue.PowerUsageModelActivity"
                )
            }

            "vivo" in manufacturer || "iqoo" in manufacturer -> {
                add(
                    "com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
                )
                add("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity")
            }

            "huawei" in manufacturer || "honor" in manufacturer -> {
                add(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity"
                )
                add(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"
                )
            }

            "samsung" in manufacturer -> {
                add(
                    "com.samsung.android.lool",
                    "com.samsung.android.sm.ui.battery.BatteryActivity"
                )
            }
        }
        return candidates
    }

    /**
     * Success means only that startActivity did not throw. Any exception from the primary, such as
     * an unresolvable activity, triggers the fallback; a null fallback or a throwing fallback
     * gives false.
     */
    private fun runIntent(activity: Activity, primary: Intent, fallback: Intent?): Boolean {
        return try {
            activity.startActivity(primary)
            true
        } catch (e: Exception) {
            fallback?.let { fallbackIntent ->
                try {
                    activity.startActivity(fallbackIntent)
                    true
                } catch (e: Exception) {
                    false
                }
            } ?: false
        }
    }
}
