/*
 * Keeps one ringtone spec string per sound kind in private SharedPreferences and turns it into a
 * playable Uri or a display label. Every entry point passes the kind through
 * soundKind/normalizeKind, so different spellings of the same kind share one "rt_<wire>" key.
 * getSpec reads that key and falls back to an older rt_* key only when the new key is absent.
 * resolveUri and getLabel parse the same spec forms: blank, "silent", "app:<name>", "sys:default"
 * and "uri:<uri>". Resolution tries the requested Uri, then the bundled raw resource, then the
 * system default, and returns the first one that is readable.
 */
package com.evdatra.app

import android.content.Context
import android.content.SharedPreferences
import android.media.RingtoneManager
import android.net.Uri

/**
 * Stores the user's ringtone choice per sound kind and resolves it locally to a playable URI.
 */
object RingtonePrefs {
    private const val PREFS = "lk24h_prefs"

    private fun prefs(ctx: Context): SharedPreferences = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private fun key(kind: String?) = "rt_${normalizeKind(kind)}"

    fun allKinds(): List<String> = YorenSoundKindR613A2.configurable.map { it.wire }

    fun getSpec(ctx: Context, kind: String): String? {
        val wanted = normalizeKind(kind)
        // Legacy keys are read only when the canonical key is missing, so any value stored under
        // the new key wins over old data.
        return prefs(ctx).let { p -> if (p.contains(key(wanted))) p.getString(key(wanted), null) else legacySpec(p, wanted) }
    }

    fun setSpec(ctx: Context, kind: String, spec: String?) {
        val canonical = normalizeKind(kind)
        // A whitespace-only spec is stored as null; " silent " is stored as "silent".
        prefs(ctx).edit().putString(key(canonical), spec?.trim().takeUnless { it.isNullOrBlank() }).apply()
    }

    fun setAppDefault(ctx: Context, kind: String) = setSpec(ctx, kind, "app:${soundKind(kind).rawName}")
    fun setSystemDefault(ctx: Context, kind: String) = setSpec(ctx, kind, "sys:default")
    fun setSilent(ctx: Context, kind: String) = setSpec(ctx, kind, "silent")
    fun setCustomUri(ctx: Context, kind: String, uri: Uri) = setSpec(ctx, kind, "uri:$uri")
    fun isSilent(ctx: Context, kind: String): Boolean = getSpec(ctx, kind)?.trim() == "silent"
    /**
     * Removes the legacy keys as well, so getSpec cannot fall back to old values after a reset.
     */
    fun resetAll(ctx: Context) {
        prefs(ctx).edit().apply {
            allKinds().forEach { remove(key(it)) }
            listOf("outgoing", "incoming", "notify", "message", "money").forEach { remove("rt_$it") }
        }.apply()
    }

    fun normalizeKind(kind: String?): String = soundKind(kind).wire
    fun soundKind(raw: String?): YorenSoundKindR613A2 = YorenSoundKindR613A2.fromRaw(raw)

    fun systemTypeFor(kind: String): Int = soundKind(kind).ringtoneType

    /** Maps a sound kind to its older wire id. */
    fun legacyBridgeKind(kind: String): String = when (soundKind(kind)) {
        YorenSoundKindR613A2.OUTGOING_CALL -> "outgoing"
        YorenSoundKindR613A2.INCOMING_CALL -> "incoming"
        YorenSoundKindR613A2.CHAT -> "message"
        YorenSoundKindR613A2.MONEY -> "money"
        YorenSoundKindR613A2.ORDER -> "order"
        YorenSoundKindR613A2.JOB -> "job"
        YorenSoundKindR613A2.SYSTEM -> "notify"
    }

    fun resolveUri(ctx: Context, kind: String): Uri? {
        val appCtx = ctx.applicationContext
        val soundKind = soundKind(kind)
        // Reading through getSpec keeps the legacy-key fallback in effect.
        val raw = getSpec(appCtx, soundKind.wire)?.trim().orEmpty()
        // Silent returns null before any fallback, so a null result means silent or that nothing
        // was readable.
        if (raw == "silent") return null
        val requested = when {
            raw.isBlank() -> appDefaultUri(appCtx, soundKind)
            // "app:" with no name uses this kind's own raw resource.
            raw.startsWith("app:") -> appUriByName(appCtx, raw.removePrefix("app:").trim().ifBlank { soundKind.rawName })
            raw == "sys:default" -> RingtoneManager.getDefaultUri(soundKind.ringtoneType)
            // A parse failure yields null, as does an unknown prefix (else), and both continue to
            // the fallbacks below.
            raw.startsWith("uri:") -> runCatching { Uri.parse(raw.removePrefix("uri:").trim()) }.getOrNull()
            else -> null
        }
        if (requested != null && isReadable(appCtx, requested)) return requested
        // Fall back to the app's bundled sound, then to the system default as the last resort.
        appDefaultUri(appCtx, soundKind)?.takeIf { isReadable(appCtx, it) }?.let { return it }
        return RingtoneManager.getDefaultUri(soundKind.ringtoneType)?.takeIf { isReadable(appCtx, it) }
    }

    fun getLabel(ctx: Context, kind: String): String {
        val appCtx = ctx.applicationContext
        val soundKind = soundKind(kind)
        val raw = getSpec(appCtx, soundKind.wire)?.trim().orEmpty()
        return when {
            raw.isBlank() -> "Yoren: mặc định"
            raw == "silent" -> "Không âm thanh"
            // An app spec that names the kind's own resource gets the same label as a blank spec.
            raw.startsWith("app:") -> raw.removePrefix("app:").trim().let { if (it.isBlank() || it == soundKind.rawName) "Yoren: mặc định" else "Yoren: $it" }
            raw == "sys:default" -> "Điện thoại: mặc định"
            else -> {
                val uri = if (raw.startsWith("uri:")) runCatching { Uri.parse(raw.removePrefix("uri:").trim()) }.getOrNull() else null
                // Lookup errors are swallowed, so an unreachable Uri ends in the generic fallback
                // label.
                val title = runCatching { uri?.let { RingtoneManager.getRingtone(appCtx, it)?.getTitle(appCtx) } }.getOrNull().orEmpty().trim()
                if (title.isNotBlank()) "Điện thoại: $title" else "Âm đã chọn (sẽ dùng dự phòng nếu không còn truy cập được)"
            }
        }
    }

    private fun legacySpec(prefs: SharedPreferences, kind: String): String? {
        val legacyKey = when (kind) {
            YorenSoundKindR613A2.OUTGOING_CALL.wire -> "rt_outgoing"
            YorenSoundKindR613A2.INCOMING_CALL.wire -> "rt_incoming"
            // ORDER has no legacy key and behaves like the else branch, which also covers JOB.
            YorenSoundKindR613A2.ORDER.wire -> null
            YorenSoundKindR613A2.SYSTEM.wire -> "rt_notify"
            YorenSoundKindR613A2.CHAT.wire -> "rt_message"
            YorenSoundKindR613A2.MONEY.wire -> "rt_money"
            else -> null
        }
        return if (legacyKey != null && prefs.contains(legacyKey)) prefs.getString(legacyKey, null) else null
    }

    private fun appDefaultUri(ctx: Context, kind: YorenSoundKindR613A2): Uri? {
        return appUriByName(ctx, kind.rawName)
            ?: if (kind == YorenSoundKindR613A2.MONEY) appUriByName(ctx, "thongbao") else null
    }

    private fun appUriByName(ctx: Context, rawName: String): Uri? {
        // getIdentifier returns 0 for an unknown name, and that maps to null.
        val id = ctx.resources.getIdentifier(rawName, "raw", ctx.packageName)
        return if (id != 0) Uri.parse("android.resource://${ctx.packageName}/$id") else null
    }

    private fun isReadable(ctx: Context, uri: Uri): Boolean {
        // Bundled resources are assumed readable without being opened; other Uris must open for
        // reading, and any exception counts as unreadable.
        if (uri.scheme == "android.resource") return true
        return runCatching { ctx.contentResolver.openAssetFileDescriptor(uri, "r")?.use { true } ?: false }.getOrDefault(false)
    }
}
