/*
 * Stores server-supplied notification prefs in app-private SharedPreferences and turns them into
 * sound, vibration and open flags for six groups. The sync code writes a version and raw JSON
 * through save, and markLastSyncNow records when a sync finished. load re-parses the JSON on every
 * call. classify maps a push's type, event type and data to a group, and getGroup reads that
 * group's flags from a Snapshot, falling back to built-in defaults.
 */
package com.evdatra.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.util.Locale
import org.json.JSONObject

/**
 * Native store for server-driven per-group notification prefs.
 */
object NotifyPrefsStore {

  private const val PREFS = "lk24h_prefs"
  private const val KEY_VER = "notify_prefs_version"
  private const val KEY_JSON = "notify_prefs_json"
  private const val KEY_LAST_SYNC = "notify_prefs_last_sync_ms"
  private const val TAG = "NotifyPrefsStore"

  data class GroupPrefs(
    val sound: Boolean,
    val vib: Boolean,
    val open: Boolean,
  )

  data class Snapshot(
    val version: Int,
    val json: String,
    val hasServerPrefs: Boolean,
    val groups: Map<String, GroupPrefs>,
  )

  fun getVersion(ctx: Context): Int =
    prefs(ctx).getInt(KEY_VER, 0)

  fun getLastSyncMs(ctx: Context): Long =
    prefs(ctx).getLong(KEY_LAST_SYNC, 0L)

  fun markLastSyncNow(ctx: Context) {
    prefs(ctx).edit().putLong(KEY_LAST_SYNC, System.currentTimeMillis()).apply()
  }

  /**
   * Writes the version and JSON in one apply, then hands the same JSON to MoneyVoicePrefs; an
   * exception from that call is ignored, so the stored prefs stay written.
   */
  fun save(ctx: Context, version: Int, json: String) {
    prefs(ctx).edit()
      .putInt(KEY_VER, version)
      .putString(KEY_JSON, json)
      .apply()
    try {
      MoneyVoicePrefs.applyServerJson(ctx, json)
    } catch (e: Exception) {
    }
  }

  fun load(ctx: Context): Snapshot {
    val p = prefs(ctx)
    val ver = p.getInt(KEY_VER, 0)
    val js = p.getString(KEY_JSON, "") ?: ""
    // hasServerPrefs needs a positive version and non-blank JSON, but groups is filled with
    // defaults either way.
    return Snapshot(
      version = ver,
      json = js,
      hasServerPrefs = ver > 0 && js.isNotBlank(),
      groups = parseGroupsSafe(js),
    )
  }

  fun classify(typeRaw: String, eventTypeRaw: String, data: Map<String, String>): String {
    val type = typeRaw.trim().lowercase(Locale.ROOT)
    val et = eventTypeRaw.trim().lowercase(Locale.ROOT)
    val groupHint = (data["notify_group"] ?: data["group"] ?: "").trim().lowercase(Locale.ROOT)
    // An explicit notify_group or group entry that names a known group wins over any inference.
    if (groupHint in setOf("call", "order", "job", "chat", "system", "money")) return groupHint

    // The first matching branch wins, so type money_order yields money, not order.
    return when {
      type == "incoming_call" || type.startsWith("call_") || et.contains("call") -> "call"
      type.contains("mess") || type.contains("chat") || et.contains("mess") || et.contains("chat") -> "chat"
      type.contains("money") || et.contains("money") -> "money"
      type.contains("order") || et.contains("order") || type == "order_new" -> "order"
      type.contains("driver") || type.contains("job") || type.contains("trip") || type.contains("ship") ||
        et.contains("driver") || et.contains("job") || et.contains("trip") || et.contains("ship") -> "job"
      else -> "system"
    }
  }

  fun getGroup(snapshot: Snapshot, group: String): GroupPrefs {
    // A blank name maps to system, and a name missing from the snapshot gets defaultFor, which is
    // all off for unknown names.
    val g = group.trim().lowercase(Locale.ROOT).ifBlank { "system" }
    return snapshot.groups[g] ?: defaultFor(g)
  }

  private fun prefs(ctx: Context): SharedPreferences =
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  private fun parseGroupsSafe(json: String): Map<String, GroupPrefs> {
    if (json.isBlank()) {
      return groups("call", "order", "job", "chat", "system", "money")
        .associate { it to defaultFor(it) }
    }
    return try {
      val root = JSONObject(json)
      // Prefs may be nested under "lk24h" or "app", or sit at the root.
      val lk = root.optJSONObject("lk24h") ?: root.optJSONObject("app") ?: root
      // All six groups are always present; a group or key absent from the JSON keeps its default.
      groups("call", "order", "job", "chat", "system", "money").associateWith { g ->
        parseGroup(lk.optJSONObject(g), defaultFor(g))
      }
    } catch (e: Exception) {
      Log.w(TAG, "parseGroupsSafe failed: ${e.message}")
      // Malformed JSON gives defaults for every group instead of failing the caller.
      groups("call", "order", "job", "chat", "system", "money").associateWith { defaultFor(it) }
    }
  }

  private fun parseGroup(obj: JSONObject?, def: GroupPrefs): GroupPrefs {
    if (obj == null) return def
    return GroupPrefs(
      sound = parseFlag(obj, "sound", def.sound),
      vib = parseFlag(obj, "vib", def.vib),
      open = parseFlag(obj, "open", def.open),
    )
  }

  private fun parseFlag(obj: JSONObject, key: String, default: Boolean): Boolean {
    // Numbers give true unless zero, so 2 is true; strings are true only for 1 or true in any
    // case, so yes is false; null or any other type keeps the default.
    return when (val v = obj.opt(key)) {
      is Boolean -> v
      is Number -> v.toInt() != 0
      is String -> v.trim() == "1" || v.trim().equals("true", true)
      else -> default
    }
  }

  /**
   * System and unknown groups default to silent, and chat defaults to sound only.
   */
  private fun defaultFor(group: String): GroupPrefs = when (group) {
    "call" -> GroupPrefs(true, true, true)
    "order" -> GroupPrefs(true, true, true)
    "job" -> GroupPrefs(true, true, true)
    "chat" -> GroupPrefs(true, false, false)
    "money" -> GroupPrefs(true, true, true)
    else -> GroupPrefs(false, false, false)
  }

  private fun groups(vararg g: String): List<String> = g.toList()
}
