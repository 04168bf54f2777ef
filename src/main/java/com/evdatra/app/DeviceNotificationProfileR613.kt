/*
 * Holds one device's notification settings as an immutable value, with a mode field for each of
 * seven groups and none for CONTROL. modeFor reads a group's mode, withMode returns an edited
 * copy, and toJson writes every field under snake_case keys. The defaults set every group to
 * ALERT, turn both flags on, and leave version at 0 with persisted false, so a freshly built
 * instance describes an unsaved profile.
 */
package com.evdatra.app

import org.json.JSONObject

/**
 * Every property is a val, so edits here and in the store always produce new instances through
 * copy instead of changing a shared one.
 */
data class DeviceNotificationProfileR613(
    val id: Long = 0L,
    val userId: Long = 0L,
    val deviceRowId: Long = 0L,
    val deviceId: String = "",
    val clientType: String = "yoren_android",
    val profileKey: String = "primary_phone",
    val deviceLabel: String = "",
    val callMode: DeviceNotificationModeR613 = DeviceNotificationModeR613.ALERT,
    val orderMode: DeviceNotificationModeR613 = DeviceNotificationModeR613.ALERT,
    val jobMode: DeviceNotificationModeR613 = DeviceNotificationModeR613.ALERT,
    val chatMode: DeviceNotificationModeR613 = DeviceNotificationModeR613.ALERT,
    val moneyMode: DeviceNotificationModeR613 = DeviceNotificationModeR613.ALERT,
    val systemMode: DeviceNotificationModeR613 = DeviceNotificationModeR613.ALERT,
    val securityMode: DeviceNotificationModeR613 = DeviceNotificationModeR613.ALERT,
    val foregroundPanel: Boolean = true,
    val lockscreenPrivate: Boolean = true,
    val version: Int = 0,
    val schemaVersion: Int = 1,
    val persisted: Boolean = false,
    val source: String = "compat_default_preserve_existing_behavior",
    val updatedAt: String = ""
) {
    /**
     * CONTROL has no stored field and always reads as ALERT, whatever the profile holds. Because
     * this when has no else branch, adding a group to the enum stops it compiling until that group
     * gets a branch.
     */
    fun modeFor(group: DeviceNotificationGroupR613): DeviceNotificationModeR613 = when (group) {
        DeviceNotificationGroupR613.CALL -> callMode
        DeviceNotificationGroupR613.ORDER -> orderMode
        DeviceNotificationGroupR613.JOB -> jobMode
        DeviceNotificationGroupR613.CHAT -> chatMode
        DeviceNotificationGroupR613.MONEY -> moneyMode
        DeviceNotificationGroupR613.SYSTEM -> systemMode
        DeviceNotificationGroupR613.SECURITY -> securityMode
        DeviceNotificationGroupR613.CONTROL -> DeviceNotificationModeR613.ALERT
    }

    /**
     * Any change to a stored group also sets profileKey to custom, even when the new mode equals
     * the old one. For example, withMode(CHAT, SILENT) on a primary_phone profile yields
     * profileKey custom and chatMode SILENT. CONTROL returns this unchanged and keeps the key.
     */
    fun withMode(group: DeviceNotificationGroupR613, mode: DeviceNotificationModeR613): DeviceNotificationProfileR613 {
        // Security notifications may only be silent or alerting; anything else falls back to alert.
        val safe = if (group == DeviceNotificationGroupR613.SECURITY && mode !in setOf(DeviceNotificationModeR613.SILENT, DeviceNotificationModeR613.ALERT)) {
            DeviceNotificationModeR613.ALERT
        } else mode
        return when (group) {
            DeviceNotificationGroupR613.CALL -> copy(profileKey = "custom", callMode = safe)
            DeviceNotificationGroupR613.ORDER -> copy(profileKey = "custom", orderMode = safe)
            DeviceNotificationGroupR613.JOB -> copy(profileKey = "custom", jobMode = safe)
            DeviceNotificationGroupR613.CHAT -> copy(profileKey = "custom", chatMode = safe)
            DeviceNotificationGroupR613.MONEY -> copy(profileKey = "custom", moneyMode = safe)
            DeviceNotificationGroupR613.SYSTEM -> copy(profileKey = "custom", systemMode = safe)
            DeviceNotificationGroupR613.SECURITY -> copy(profileKey = "custom", securityMode = safe)
            DeviceNotificationGroupR613.CONTROL -> this
        }
    }

    /**
     * The two flags go out as 1 or 0, while persisted goes out as a JSON boolean. Modes are
     * written as their wire strings, so readers of this JSON must map those same strings back.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("user_id", userId)
        .put("device_row_id", deviceRowId)
        .put("device_id", deviceId)
        .put("client_type", clientType)
        .put("profile_key", profileKey)
        .put("device_label", deviceLabel)
        .put("call_mode", callMode.wire)
        .put("order_mode", orderMode.wire)
        .put("job_mode", jobMode.wire)
        .put("chat_mode", chatMode.wire)
        .put("money_mode", moneyMode.wire)
        .put("system_mode", systemMode.wire)
        .put("security_mode", securityMode.wire)
        .put("foreground_panel", if (foregroundPanel) 1 else 0)
        .put("lockscreen_private", if (lockscreenPrivate) 1 else 0)
        .put("version", version)
        .put("schema_version", schemaVersion)
        .put("persisted", persisted)
        .put("source", source)
        .put("updated_at", updatedAt)
}
