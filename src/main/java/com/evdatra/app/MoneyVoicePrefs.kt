package com.evdatra.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Cờ local cho tiền vào / đọc lớn.
 *
 * Nguồn ưu tiên:
 * 1. Bật/tắt trong app Android, lưu SharedPreferences.
 * 2. Nếu chưa có local prefs, đọc fallback từ JSON server.
 */
object MoneyVoicePrefs {

    private const val PREFS = "lk24h_prefs"
    private const val KEY_RECEIVE = "lk_money_receive_enabled"
    private const val KEY_READ = "lk_money_read_enabled"

    fun isReceiveEnabled(ctx: Context, serverJson: String = NotifyPrefsStore.load(ctx).json): Boolean {
        val p = prefs(ctx)
        // A locally stored value always wins over the server JSON.
        if (p.contains(KEY_RECEIVE)) return p.getBoolean(KEY_RECEIVE, true)
        return parseServer(serverJson).first
    }

    fun isReadEnabled(ctx: Context, serverJson: String = NotifyPrefsStore.load(ctx).json): Boolean {
        val p = prefs(ctx)
        if (p.contains(KEY_READ)) return p.getBoolean(KEY_READ, true)
        return parseServer(serverJson).second
    }

    fun setReceiveEnabled(ctx: Context, enabled: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_RECEIVE, enabled).apply()
    }

    fun setReadEnabled(ctx: Context, enabled: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_READ, enabled).apply()
        if (!enabled) {
            try { MoneySpeechQueue.stop() } catch (_: Exception) {}
        }
    }

    fun applyServerJson(ctx: Context, serverJson: String) {
        // Server values are not persisted, so a local toggle always wins; without one, the readers
        // fall back to the server JSON.
        // Nếu server tắt trong khi app đang queue thì dừng ngay, không đọc lại cũ.
        if (!isReadEnabled(ctx, serverJson)) {
            try { MoneySpeechQueue.stop() } catch (_: Exception) {}
        }
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun parseServer(serverJson: String): Pair<Boolean, Boolean> {
        // Blank or unparseable JSON enables both flags.
        if (serverJson.isBlank()) return true to true
        return try {
            val root = JSONObject(serverJson)
            // The lookup falls through "lk24h", then "app", then the root object.
            val lk = root.optJSONObject("lk24h") ?: root.optJSONObject("app") ?: root
            val money = lk.optJSONObject("money")
                ?: root.optJSONObject("money")
            val cfm = root.optJSONObject("cfm")

            fun truthy(o: JSONObject?, key: String, def: Boolean): Boolean {
                if (o == null || !o.has(key)) return def
                // A Number is truthy when its Int part is nonzero, so 0.5 is false. Strings match
                // only "1", "true" or "on", ignoring case. Other types use the default.
                return when (val v = o.opt(key)) {
                    is Boolean -> v
                    is Number -> v.toInt() != 0
                    is String -> {
                        val s = v.trim()
                        s == "1" || s.equals("true", true) || s.equals("on", true)
                    }
                    else -> def
                }
            }

            // receive falls back through money.receive, enabled, open, then true. read falls back
            // through money.read, money.tts, cfm.read, then true.
            val receive = truthy(money, "receive", truthy(money, "enabled", truthy(money, "open", true)))
            val read = truthy(money, "read", truthy(money, "tts", truthy(cfm, "read", true)))
            receive to read
        } catch (_: Exception) {
            true to true
        }
    }
}
