/*
 * Builds per-device notification profiles that give each notification group a delivery mode, and
 * sorts incoming push data into those groups. preset holds the fixed mode tables. compatDefault
 * wraps the primary-phone preset as an unsaved version-0 profile, and fromJson falls back to that
 * default for every key the server leaves out. classify marks terminal call or state signals as
 * CONTROL first, then honours an explicit group field, and only then applies substring rules to
 * the route type. The label functions map keys, modes and groups to Vietnamese display text.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

/** Hồ sơ thông báo theo thiết bị: preset, đọc JSON và phân loại nhóm thông báo. */
object DeviceNotificationProfileContractR613 {
    const val CONTRACT_VERSION = "YOREN_DEVICE_NOTIFICATION_PROFILE_CONTRACT_V1"
    const val RELEASE = "YOREN_613_DEVICE_NOTIFICATION_PROFILES_R613_A1"
    const val CLIENT_TYPE = "yoren_android"
    const val PROFILE_PRIMARY_PHONE = "primary_phone"
    const val PROFILE_DRIVER_PHONE = "driver_phone"
    const val PROFILE_STORE_POS = "store_pos"
    const val PROFILE_CUSTOM = "custom"

    /**
     * Seven groups a user can set; CONTROL is left out and is returned only by classify for
     * mandatory end signals.
     */
    val configurableGroups: List<DeviceNotificationGroupR613> = listOf(
        DeviceNotificationGroupR613.CALL,
        DeviceNotificationGroupR613.ORDER,
        DeviceNotificationGroupR613.JOB,
        DeviceNotificationGroupR613.CHAT,
        DeviceNotificationGroupR613.MONEY,
        DeviceNotificationGroupR613.SYSTEM,
        DeviceNotificationGroupR613.SECURITY,
    )

    /**
     * With a null context the device id is an empty string. Version 0 and persisted false mark a
     * profile that has not been stored yet.
     */
    fun compatDefault(context: Context? = null): DeviceNotificationProfileR613 {
        val deviceId = context?.let { CanonicalDeviceIdentity.getOrCreate(it) }.orEmpty()
        return preset(PROFILE_PRIMARY_PHONE, deviceId = deviceId).copy(
            version = 0,
            persisted = false,
            source = "compat_default_preserve_existing_behavior",
        )
    }

    /**
     * The key is trimmed and lowercased, so " Store_POS " selects store_pos. An unknown key such
     * as "tablet" gets the primary-phone table and is rewritten to primary_phone. When current is
     * given, its fields form the base, and a blank deviceId keeps current's id.
     */
    fun preset(keyRaw: String, deviceId: String = "", current: DeviceNotificationProfileR613? = null): DeviceNotificationProfileR613 {
        val key = keyRaw.trim().lowercase()
        val base = current ?: DeviceNotificationProfileR613(deviceId = deviceId)
        val common = base.copy(deviceId = deviceId.ifBlank { base.deviceId }, profileKey = key, source = "local_preset_pending_sync")
        return when (key) {
            // Driver phone: orders are off and system is silent; every other group alerts.
            PROFILE_DRIVER_PHONE -> common.copy(
                callMode = DeviceNotificationModeR613.ALERT,
                orderMode = DeviceNotificationModeR613.OFF,
                jobMode = DeviceNotificationModeR613.ALERT,
                chatMode = DeviceNotificationModeR613.ALERT,
                moneyMode = DeviceNotificationModeR613.ALERT,
                systemMode = DeviceNotificationModeR613.SILENT,
                securityMode = DeviceNotificationModeR613.ALERT,
                foregroundPanel = true,
                lockscreenPrivate = true,
            )
            // Store POS: orders go only to the inbox, money and system are silent, security is the
            // only alerting group, and there is no foreground panel.
            PROFILE_STORE_POS -> common.copy(
                callMode = DeviceNotificationModeR613.OFF,
                orderMode = DeviceNotificationModeR613.INBOX_ONLY,
                jobMode = DeviceNotificationModeR613.OFF,
                chatMode = DeviceNotificationModeR613.OFF,
                moneyMode = DeviceNotificationModeR613.SILENT,
                systemMode = DeviceNotificationModeR613.SILENT,
                securityMode = DeviceNotificationModeR613.ALERT,
                foregroundPanel = false,
                lockscreenPrivate = true,
            )
            // Custom changes no modes, so it returns current's modes with only the key, device id
            // and source replaced.
            PROFILE_CUSTOM -> common.copy(profileKey = PROFILE_CUSTOM)
            else -> common.copy(
                profileKey = PROFILE_PRIMARY_PHONE,
                callMode = DeviceNotificationModeR613.ALERT,
                orderMode = DeviceNotificationModeR613.ALERT,
                jobMode = DeviceNotificationModeR613.ALERT,
                chatMode = DeviceNotificationModeR613.ALERT,
                moneyMode = DeviceNotificationModeR613.ALERT,
                systemMode = DeviceNotificationModeR613.ALERT,
                securityMode = DeviceNotificationModeR613.ALERT,
                foregroundPanel = true,
                lockscreenPrivate = true,
            )
        }
    }

    fun fromJson(json: JSONObject, context: Context? = null): DeviceNotificationProfileR613 {
        // Any missing key takes the compat default's value, so an empty object yields
        // primary-phone modes and this device's id.
        val fallback = compatDefault(context)
        // clientType, profileKey and source also replace a blank string with their default, while
        // the other strings keep what was sent. version is clamped to at least 0 and schemaVersion
        // to at least 1, so -3 becomes 0 and 0 becomes 1.
        return DeviceNotificationProfileR613(
            id = json.optLong("id", 0L),
            userId = json.optLong("user_id", 0L),
            deviceRowId = json.optLong("device_row_id", 0L),
            deviceId = json.optString("device_id", fallback.deviceId),
            clientType = json.optString("client_type", CLIENT_TYPE).ifBlank { CLIENT_TYPE },
            profileKey = json.optString("profile_key", PROFILE_PRIMARY_PHONE).ifBlank { PROFILE_PRIMARY_PHONE },
            deviceLabel = json.optString("device_label", ""),
            callMode = DeviceNotificationModeR613.fromWire(json.optString("call_mode", fallback.callMode.wire)),
            orderMode = DeviceNotificationModeR613.fromWire(json.optString("order_mode", fallback.orderMode.wire)),
            jobMode = DeviceNotificationModeR613.fromWire(json.optString("job_mode", fallback.jobMode.wire)),
            chatMode = DeviceNotificationModeR613.fromWire(json.optString("chat_mode", fallback.chatMode.wire)),
            moneyMode = DeviceNotificationModeR613.fromWire(json.optString("money_mode", fallback.moneyMode.wire)),
            systemMode = DeviceNotificationModeR613.fromWire(json.optString("system_mode", fallback.systemMode.wire)),
            securityMode = DeviceNotificationModeR613.fromWire(json.optString("security_mode", fallback.securityMode.wire), true),
            foregroundPanel = json.optBooleanCompat("foreground_panel", fallback.foregroundPanel),
            lockscreenPrivate = json.optBooleanCompat("lockscreen_private", fallback.lockscreenPrivate),
            version = json.optInt("version", 0).coerceAtLeast(0),
            schemaVersion = json.optInt("schema_version", 1).coerceAtLeast(1),
            persisted = json.optBooleanCompat("persisted", false),
            source = json.optString("source", "server").ifBlank { "server" },
            updatedAt = json.optString("updated_at", ""),
        )
    }

    /**
     * The order of checks decides overlaps. A route of "order_paid" hits the money rule before the
     * order rule and returns MONEY. "chat_payment" returns CHAT because the chat rule comes first.
     */
    fun classify(routeTypeRaw: String, data: Map<String, String>): DeviceNotificationGroupR613 {
        val routeType = routeTypeRaw.trim().lowercase()
        if (isMandatoryControl(routeType, data)) return DeviceNotificationGroupR613.CONTROL
        // The first non-null key wins even when it is blank. A notify_group of "" hides a "group"
        // value, and classification falls through to the route rules, as it does for any
        // unrecognised value.
        val explicit = (data["notify_group"] ?: data["group"] ?: data["notification_group"] ?: "").trim().lowercase()
        when (explicit) {
            "call" -> return DeviceNotificationGroupR613.CALL
            "order" -> return DeviceNotificationGroupR613.ORDER
            "job", "driver", "trip" -> return DeviceNotificationGroupR613.JOB
            "chat", "message", "mess" -> return DeviceNotificationGroupR613.CHAT
            "money", "payment" -> return DeviceNotificationGroupR613.MONEY
            "security", "account_security" -> return DeviceNotificationGroupR613.SECURITY
            "system" -> return DeviceNotificationGroupR613.SYSTEM
        }
        // Không có nhóm tường minh: suy ra từ loại route
        return when {
            // End routes such as call_end never reach here because isMandatoryControl has already
            // caught them.
            routeType == "incoming_call" || routeType.startsWith("call_") -> DeviceNotificationGroupR613.CALL
            routeType.contains("mess") || routeType.contains("chat") -> DeviceNotificationGroupR613.CHAT
            routeType.contains("money") || routeType.contains("payment") || routeType.contains("paid") -> DeviceNotificationGroupR613.MONEY
            routeType.contains("order") -> DeviceNotificationGroupR613.ORDER
            routeType.contains("driver") || routeType.contains("job") || routeType.contains("trip") || routeType.contains("ship") -> DeviceNotificationGroupR613.JOB
            // Security is tested last, so "login_message" is classed as CHAT. Anything unmatched
            // becomes SYSTEM.
            routeType.contains("security") || routeType.contains("login") || routeType.contains("auth") || routeType.contains("password") || routeType.contains("otp") || routeType.contains("device_alert") || routeType.contains("suspicious") -> DeviceNotificationGroupR613.SECURITY
            else -> DeviceNotificationGroupR613.SYSTEM
        }
    }

    /**
     * state is read only when terminal_state is absent, and the value is uppercased, so a state of
     * "accepted" returns true whatever the route is. With the default empty map, only the route
     * set is checked.
     */
    fun isMandatoryControl(routeTypeRaw: String, data: Map<String, String> = emptyMap()): Boolean {
        val routeType = routeTypeRaw.trim().lowercase()
        val terminal = (data["terminal_state"] ?: data["state"] ?: "").trim().uppercase()
        return routeType in setOf("call_end", "call_cancel", "call_cancelled", "call_ended", "call_stop") ||
            terminal in setOf("ENDED", "CANCELLED", "EXPIRED", "RESOLVED", "ACCEPTED", "REJECTED")
    }

    /**
     * The key is not normalised here, so "Driver_Phone" falls to the primary-phone label.
     */
    fun profileLabel(key: String): String = when (key) {
        PROFILE_DRIVER_PHONE -> "Điện thoại tài xế"
        PROFILE_STORE_POS -> "POS cửa hàng"
        PROFILE_CUSTOM -> "Tùy chỉnh"
        else -> "Điện thoại chính"
    }

    /**
     * There is no else branch, so a new mode needs a label here before the code compiles.
     */
    fun modeLabel(mode: DeviceNotificationModeR613): String = when (mode) {
        DeviceNotificationModeR613.OFF -> "Không nhận"
        DeviceNotificationModeR613.INBOX_ONLY -> "Chỉ hộp thư"
        DeviceNotificationModeR613.SILENT -> "Thông báo im lặng"
        DeviceNotificationModeR613.ALERT -> "Cảnh báo đầy đủ"
    }

    /**
     * The when is exhaustive in the same way, so a new group must be added here too.
     */
    fun groupLabel(group: DeviceNotificationGroupR613): String = when (group) {
        DeviceNotificationGroupR613.CALL -> "Cuộc gọi"
        DeviceNotificationGroupR613.ORDER -> "Đơn hàng Store"
        DeviceNotificationGroupR613.JOB -> "Cuốc xe tài xế"
        DeviceNotificationGroupR613.CHAT -> "Tin nhắn"
        DeviceNotificationGroupR613.MONEY -> "Nhận tiền"
        DeviceNotificationGroupR613.SYSTEM -> "Thông báo hệ thống"
        DeviceNotificationGroupR613.SECURITY -> "Bảo mật tài khoản"
        DeviceNotificationGroupR613.CONTROL -> "Điều khiển kết thúc"
    }
}

/**
 * A missing key or JSON null returns the default. A number is true when its integer part is
 * nonzero, so 0.5 reads as false. A string is true only if it is one of the listed words; any
 * other string, such as "off" or "maybe", is false rather than the default. Other value types
 * return the default.
 */
private fun JSONObject.optBooleanCompat(name: String, default: Boolean): Boolean {
    if (!has(name) || isNull(name)) return default
    val value = opt(name)
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> value.trim().lowercase() in setOf("1", "true", "yes", "on", "enabled")
        else -> default
    }
}
