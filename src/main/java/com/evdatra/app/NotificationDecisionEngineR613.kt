/*
 * Decides how each incoming notification is presented, then writes that decision into the
 * notification's data map. `decide` classifies the route and payload into a group. `CONTROL`
 * traffic gets a fixed decision. Any other group reads the stored device profile and maps the
 * group's mode to a set of permission flags, then records the decision in metrics.
 * `applyToPayload` takes a decision from `decide` and stamps it onto the payload. It also forces
 * the existing sound, vibration and open-screen keys to "0" wherever the decision forbids them.
 */
package com.evdatra.app

import android.content.Context

object NotificationDecisionEngineR613 {
    data class Decision(
        val group: DeviceNotificationGroupR613,
        val mode: DeviceNotificationModeR613,
        val allowInbox: Boolean,
        val allowNotification: Boolean,
        val allowSound: Boolean,
        val allowVibration: Boolean,
        val allowForegroundPanel: Boolean,
        val allowImmediateClaim: Boolean,
        val profileKey: String,
        val reason: String
    )

    /**
     * This reads the profile with a blocking call, so the caller's thread waits on storage.
     */
    fun decide(context: Context, routeType: String, data: Map<String, String>): Decision {
        val group = DeviceNotificationProfileContractR613.classify(routeType, data)
        /**
         * `CONTROL` returns before the profile is read and before metrics are recorded. Its only
         * allowed effect is the inbox, and its profile key is the literal "control".
         */
        if (group == DeviceNotificationGroupR613.CONTROL) {
            return Decision(group, DeviceNotificationModeR613.ALERT, true, false, false, false, false, false, "control", "mandatory_terminal_control")
        }
        val profile = DeviceNotificationProfileStoreR613.readBlocking(context).profile
        val mode = profile.modeFor(group)
        /**
         * The modes grant more as they go down the list. `OFF` allows nothing, `INBOX_ONLY` adds
         * the inbox, `SILENT` adds a visible notification, and `ALERT` adds sound, vibration and
         * immediate claim.
         */
        val decision = when (mode) {
            DeviceNotificationModeR613.OFF -> Decision(group, mode, false, false, false, false, false, false, profile.profileKey, "device_profile_off")
            DeviceNotificationModeR613.INBOX_ONLY -> Decision(group, mode, true, false, false, false, false, false, profile.profileKey, "device_profile_inbox_only")
            DeviceNotificationModeR613.SILENT -> Decision(group, mode, true, true, false, false, false, false, profile.profileKey, "device_profile_silent")
            // Only `ALERT` can open the foreground panel, and even then only when the profile's
            // `foregroundPanel` flag is set.
            DeviceNotificationModeR613.ALERT -> Decision(group, mode, true, true, true, true, profile.foregroundPanel, true, profile.profileKey, "device_profile_alert")
        }
        DeviceNotificationDecisionMetricsR613.record(context, decision)
        return decision
    }

    fun applyToPayload(data: Map<String, String>, decision: Decision): Map<String, String> {
        // Control payloads pass through unchanged, so they carry no r613_ keys.
        if (decision.group == DeviceNotificationGroupR613.CONTROL) return data
        val next = linkedMapOf(
            "r613_profile_key" to decision.profileKey,
            "r613_notification_mode" to decision.mode.wire,
            "r613_group" to decision.group.wire,
            "r613_allow_sound" to if (decision.allowSound) "1" else "0",
            "r613_claim_allowed" to if (decision.allowImmediateClaim) "1" else "0"
        )
        // These keys are overwritten rather than removed, so a payload asking for sound still ends
        // up with "0".
        if (!decision.allowSound) {
            next["pref_sound"] = "0"; next["allow_sound"] = "0"; next["ring_enabled"] = "0"
        }
        if (!decision.allowVibration) {
            next["pref_vib"] = "0"; next["allow_vibration"] = "0"; next["vibrate_enabled"] = "0"
        }
        if (!decision.allowForegroundPanel) {
            next["pref_open"] = "0"; next["open_screen"] = "0"
        }
        // In `data + next`, entries from `next` replace same-named entries in `data`.
        return data + next
    }
}
