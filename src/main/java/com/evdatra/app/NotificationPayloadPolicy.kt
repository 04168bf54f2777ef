/*
 * Turns loosely typed payload fields into notification decisions. parseOptionalBoolean feeds
 * resolvePrefs, which layers payload overrides over the caller's defaults for sound, vibration and
 * screen opening. The object also vets in-app link targets against a base URL and derives a
 * repeatable notification id from a seed. No state is kept, so calls can come in any order.
 */
package com.evdatra.app

import java.net.URI
import java.security.MessageDigest
import java.util.Locale

object NotificationPayloadPolicy {
    const val CONTRACT_VERSION = "LK24H_NOTIFICATION_CONTRACT_V1"

    data class EffectivePrefs(val sound: Boolean, val vibration: Boolean, val open: Boolean)

    /**
     * Trims and lowercases with the root locale, so " YES " gives true. Null, blank or any
     * unlisted word such as "maybe" gives null, which callers read as no opinion and fall back on.
     */
    fun parseOptionalBoolean(raw: String?): Boolean? = when (raw?.trim()?.lowercase(Locale.ROOT).orEmpty()) {
        "" -> null
        "1", "true", "yes", "on", "enabled" -> true
        "0", "false", "no", "off", "disabled" -> false
        else -> null
    }

    fun resolvePrefs(defaultSound: Boolean, defaultVibration: Boolean, defaultOpen: Boolean, data: Map<String, String>, callSpecific: Boolean = false): EffectivePrefs {
        // Silence comes from the silent flag or from one of three mode words compared without
        // case. It forces sound off but leaves vibration and open untouched.
        val silent = parseOptionalBoolean(data["silent"]) == true ||
            data["r613_notification_mode"].equals("silent", true) ||
            data["r613_notification_mode"].equals("off", true) ||
            data["r613_notification_mode"].equals("inbox_only", true)
        // Example: allow_sound "on" with pref_sound "off" still gives no sound, while allow_sound
        // "on" alone gives sound even when defaultSound is false.
        val deviceSound = parseOptionalBoolean(data["r613_allow_sound"]) ?: true
        val serverSound = parseOptionalBoolean(data["allow_sound"])
        val dbPrefCanDisable = parseOptionalBoolean(data["pref_sound"])
        // Any explicit "off" wins; an explicit server "on" takes precedence over the stored preference.
        val finalSound = if (silent || !deviceSound || serverSound == false || dbPrefCanDisable == false) false else if (serverSound == true) true else (dbPrefCanDisable ?: defaultSound)
        // pref_vib outranks allow_vibration and pref_open outranks open_screen, each falling back
        // to the caller's default.
        val serverVibOverride = parseOptionalBoolean(data["pref_vib"]) ?: parseOptionalBoolean(data["allow_vibration"])
        val effectiveVibration = serverVibOverride ?: defaultVibration
        val effectiveOpen = parseOptionalBoolean(data["pref_open"]) ?: parseOptionalBoolean(data["open_screen"]) ?: defaultOpen
        // For calls, ring_enabled can only remove sound, and a missing value counts as on.
        // vibrate_enabled replaces the vibration result outright.
        val effectiveSound = if (callSpecific) {
            val ring = parseOptionalBoolean(data["ring_enabled"]) ?: true
            finalSound && ring
        } else finalSound
        val effectiveVibrationFinal = if (callSpecific) parseOptionalBoolean(data["vibrate_enabled"]) ?: effectiveVibration else effectiveVibration
        return EffectivePrefs(effectiveSound && !silent && deviceSound, effectiveVibrationFinal, effectiveOpen)
    }

    fun normalizeTrustedInAppUrl(baseUrl: String, raw: String?): String? {
        val text = raw?.trim().orEmpty()
        if (text.isBlank()) return null
        // The base is made to end with a single slash so relative links resolve beneath its last
        // path segment.
        val base = URI(baseUrl.trimEnd('/') + "/")
        // Absolute inputs are kept as given. Relative ones resolve against the base, so "page"
        // under a base ending "/app" becomes ".../app/page". A parse failure returns null, but the
        // base is built outside this try, so an invalid baseUrl throws.
        val uri = try {
            val candidate = URI(text)
            if (candidate.isAbsolute) candidate else base.resolve(candidate)
        } catch (e: Exception) {
            return null
        }
        // Only https with no user info, and either no explicit port or 443, reaches
        // TrustedWebOrigin.canonicalizeOwnedHttps.
        if (!uri.scheme.equals("https", ignoreCase = true)) return null
        if (uri.userInfo != null) return null
        if (uri.port != -1 && uri.port != 443) return null
        return TrustedWebOrigin.canonicalizeOwnedHttps(uri.normalize().toASCIIString())
    }

    fun stableNotificationId(seed: String?, fallback: Int, namespaceBase: Int = 10000): Int {
        val clean = seed?.trim().orEmpty()
        if (clean.isBlank()) return fallback
        // Positive numeric seeds are used as-is; anything else is hashed into the namespace range.
        clean.toIntOrNull()?.let { if (it > 0) return it }
        val digest = MessageDigest.getInstance("SHA-256").digest(clean.toByteArray(Charsets.UTF_8))
        // Packs the first four digest bytes big-endian into an Int. Masking the sign bit and
        // taking the remainder gives 0..999999, so with the default base ids fall in
        // 10000..1009999. Zero or negative numeric seeds also take this path.
        val value = ((digest[0].toInt() and 0xff) shl 24) or ((digest[1].toInt() and 0xff) shl 16) or ((digest[2].toInt() and 0xff) shl 8) or (digest[3].toInt() and 0xff)
        return namespaceBase + ((value and Int.MAX_VALUE) % 1_000_000)
    }
}
