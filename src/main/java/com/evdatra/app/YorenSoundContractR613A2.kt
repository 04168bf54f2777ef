/*
 * Holds the sound contract constants and decides whether a device profile lets a sound kind play.
 * A kind with no profile group always passes, and any other kind passes only when its group's mode
 * is ALERT.
 */
package com.evdatra.app

/**
 * Sound contract constants and the profile-authority predicate.
 */
object YorenSoundContractR613A2 {
    const val RELEASE = "YOREN_613_YOREN_SOUND_ENGINE_R613_A2"
    const val CONTRACT_VERSION = "YOREN_SOUND_ENGINE_CONTRACT_V1"
    const val PREFS = "lk24h_prefs"
    const val SPEC_SYSTEM_DEFAULT = "sys:default"
    const val SPEC_SILENT = "silent"

    fun profileAllowsSound(
        profile: DeviceNotificationProfileR613,
        kind: YorenSoundKindR613A2
    ): Boolean {
        val group = kind.profileGroup ?: return true
        return profile.modeFor(group) == DeviceNotificationModeR613.ALERT
    }
}
