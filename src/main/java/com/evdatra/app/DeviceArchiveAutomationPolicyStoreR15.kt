/*
 * Stores a device archive automation policy, a chosen document target and the outcome of the
 * latest run in one private SharedPreferences file. savePolicy validates a policy before
 * committing its JSON text synchronously, while pause rewrites the stored policy without
 * validation. saveTarget takes a persistable read/write grant on a document URI before recording
 * it, and targetReady needs both that grant and a stored flag. The mark methods record scheduling
 * and run progress with asynchronous apply, and statusJson and capabilities read these values back
 * as JSON snapshots.
 */
package com.evdatra.app

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.OpenableColumns
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

class DeviceArchiveAutomationPolicyStoreR15(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Every method reads and writes keys in this single file, so policy_json, the target fields
     * and the run-status fields all share one store.
     */
    private val prefs = appContext.getSharedPreferences("lk24h_device_archive_automation_r15", Context.MODE_PRIVATE)
    /**
     * Returns null both when nothing is stored and when the stored text fails to parse, because
     * runCatching absorbs the JSONException.
     */
    fun readPolicy(): JSONObject? = runCatching {
        val raw = prefs.getString("policy_json", "").orEmpty()
        if (raw.isBlank()) null else JSONObject(raw)
    }.getOrNull()

    /**
     * Nothing is written unless validatePolicy returns normally; commit is synchronous, so a false
     * result becomes an exception and the caller knows the policy was not kept.
     */
    fun savePolicy(policy: JSONObject): JSONObject {
        validatePolicy(policy)
        val ok = prefs.edit().putString("policy_json", policy.toString()).commit()
        if (!ok) throw IllegalStateException("automation_policy_commit_failed")
        return policy
    }

    /**
     * Starts from an empty object when no policy is stored, so the saved result need not pass
     * validatePolicy; next_run_at is blanked so status shows nothing scheduled.
     */
    fun pause(reason: String = "user_paused") {
        val policy = readPolicy() ?: JSONObject()
        policy.put("enabled", false)
        policy.put("paused_reason", reason.take(80))
        policy.put("updated_at", nowIso())
        prefs.edit().putString("policy_json", policy.toString()).putString("next_run_at", "").apply()
    }

    /**
     * A missing or blank value yields null rather than a parsed empty Uri.
     */
    fun targetUri(): Uri? = prefs.getString("target_uri", "").orEmpty().ifBlank { null }?.let(Uri::parse)
    fun targetName(): String = prefs.getString("target_name", "").orEmpty()
    fun targetReady(): Boolean {
        val uri = targetUri() ?: return false
        // The grant must be for exactly this Uri and include both read and write; the stored flag
        // can still be false after markTargetUnavailable even while the grant remains.
        val granted = appContext.contentResolver.persistedUriPermissions.any { it.uri == uri && it.isReadPermission && it.isWritePermission }
        return granted && prefs.getBoolean("target_ready", false)
    }

    fun saveTarget(uri: Uri): JSONObject {
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        // Runs before anything is stored, so if taking the grant throws, no target is recorded.
        appContext.contentResolver.takePersistableUriPermission(uri, flags)
        // A fallback name is used when the provider returns no display name or the query fails.
        val name = resolveDisplayName(uri).ifBlank { "YOREN_Auto_Backup.yoren" }
        val ok = prefs.edit().putString("target_uri", uri.toString()).putString("target_name", name).putBoolean("target_ready", true).commit()
        if (!ok) throw IllegalStateException("automation_target_commit_failed")
        return JSONObject().put("target_name", name).put("target_ready", true)
    }

    /**
     * Only the ready flag is cleared; the Uri, name and grant stay, so a later saveTarget sets the
     * flag back to true.
     */
    fun markTargetUnavailable(message: String) = prefs.edit().putBoolean("target_ready", false).putString("last_error", message.take(300)).apply()
    /**
     * Missing keys come back as empty strings or 0 bytes, and target_ready is recomputed live from
     * persisted grants rather than read from the stored flag alone.
     */
    fun statusJson(): JSONObject = JSONObject()
        .put("last_run_at", prefs.getString("last_run_at", "").orEmpty())
        .put("last_attempt_at", prefs.getString("last_attempt_at", "").orEmpty())
        .put("next_run_at", prefs.getString("next_run_at", "").orEmpty())
        .put("last_result", prefs.getString("last_result", "").orEmpty())
        .put("last_error", prefs.getString("last_error", "").orEmpty())
        .put("last_archive_sha256", prefs.getString("last_archive_sha256", "").orEmpty())
        .put("last_archive_bytes", prefs.getLong("last_archive_bytes", 0L))
        .put("target_name", targetName())
        .put("target_ready", targetReady())

    fun markScheduled(nextRunAt: String) = prefs.edit().putString("next_run_at", nextRunAt).apply()
    /**
     * last_run_at is left alone here and is only advanced by markRunSuccess, so after a failure
     * last_attempt_at is newer than last_run_at.
     */
    fun markRunStarted() = prefs.edit().putString("last_attempt_at", nowIso()).putString("last_result", "RUNNING").putString("last_error", "").apply()
    /**
     * Reads archive_sha256 and written_bytes from the run result; absent fields are stored as an
     * empty string and 0.
     */
    fun markRunSuccess(result: JSONObject) {
        val now = nowIso()
        prefs.edit()
            .putString("last_run_at", now)
            .putString("last_attempt_at", now)
            .putString("last_result", "SUCCESS")
            .putString("last_error", "")
            .putString("last_archive_sha256", result.optString("archive_sha256", ""))
            .putLong("last_archive_bytes", result.optLong("written_bytes", 0L))
            .apply()
    }
    /**
     * The failure code is stored as last_result, truncated to 120 characters, with the message cut
     * to 500.
     */
    fun markRunFailure(code: String, message: String) = prefs.edit().putString("last_attempt_at", nowIso()).putString("last_result", code.take(120)).putString("last_error", message.take(500)).apply()

    /**
     * Combines fixed feature flags with the current status and whether the secret store reports a
     * password.
     */
    fun capabilities(): JSONObject {
        val status = statusJson()
        return JSONObject()
            .put("scheduler", true)
            .put("persistent_target", true)
            .put("secure_key", true)
            .put("version_code", 689)
            .put("version_name", "689.0-driver-native-presence-r1")
            .put("release", "LK24H_APP_DEVICE_ARCHIVE_AUTOMATION_RUNTIME_R15_R1")
            .put("target_name", status.optString("target_name"))
            .put("target_ready", status.optBoolean("target_ready"))
            .put("password_ready", DeviceArchiveAutomationSecretStoreR15.hasPassword(appContext))
            .put("next_run_at", status.optString("next_run_at"))
            .put("last_run_at", status.optString("last_run_at"))
            .put("last_attempt_at", status.optString("last_attempt_at"))
            .put("last_result", status.optString("last_result"))
            .put("overwrite_existing_document", true)
            .put("readback_sha256", true)
            .put("server_archive_upload", false)
            .put("server_mutation", false)
            .put("server_delete_authority", false)
    }

    fun validatePolicy(policy: JSONObject) {
        // The limit applies to the UTF-8 bytes of the serialized policy, so multi-byte characters
        // count more than once.
        require(policy.toString().toByteArray(Charsets.UTF_8).size <= DeviceArchiveAutomationContractR15.MAX_POLICY_BYTES) { "automation_policy_too_large" }
        require(policy.optString("schema") == "lk24h.device_archive.automation_policy") { "automation_policy_schema_invalid" }
        require(policy.optInt("schema_version", 0) == DeviceArchiveAutomationContractR15.POLICY_SCHEMA_VERSION) { "automation_policy_version_invalid" }
        val owner = policy.optString("owner_user_id", "").trim()
        require(owner.isNotBlank() && owner.length <= 160) { "automation_policy_owner_invalid" }
        // The default of true makes a policy that omits these three keys fail; each must be
        // present and false.
        require(!policy.optBoolean("server_archive_upload", true)) { "automation_server_upload_forbidden" }
        require(!policy.optBoolean("server_mutation", true)) { "automation_server_mutation_forbidden" }
        require(!policy.optBoolean("server_delete_authority", true)) { "automation_server_delete_forbidden" }
        // A missing section throws IllegalStateException, while the other checks throw
        // IllegalArgumentException through require.
        val cadence = policy.optJSONObject("cadence") ?: throw IllegalStateException("automation_cadence_missing")
        require(cadence.optString("type") in setOf("daily", "interval", "weekly")) { "automation_cadence_invalid" }
        // Absent interval_days and weekday fall back to in-range defaults, and both are checked
        // whatever the cadence type is.
        require(cadence.optInt("interval_days", 1) in 1..30) { "automation_interval_invalid" }
        require(cadence.optInt("weekday", 1) in 0..6) { "automation_weekday_invalid" }
        val start = cadence.optString("window_start")
        val end = cadence.optString("window_end")
        require(validTime(start)) { "automation_window_start_invalid" }
        require(validTime(end)) { "automation_window_end_invalid" }
        // Only equal times are rejected, so an end earlier than the start, such as 22:00 to 02:00,
        // passes.
        require(start != end) { "automation_window_equal_invalid" }
        require(validDate(cadence.optString("start_date", ""))) { "automation_start_date_invalid" }
        // An absent timezone passes through the default, and any other zone is rejected.
        require(cadence.optString("timezone", "Asia/Ho_Chi_Minh") == "Asia/Ho_Chi_Minh") { "automation_timezone_invalid" }

        val target = policy.optJSONObject("target") ?: throw IllegalStateException("automation_target_policy_missing")
        require(target.optString("type") == "document_uri") { "automation_target_type_invalid" }
        // The overwrite flag must be present and true.
        require(target.optBoolean("overwrite", false)) { "automation_target_overwrite_required" }

        val range = policy.optJSONObject("range") ?: throw IllegalStateException("automation_range_missing")
        val mode = range.optString("mode")
        require(mode in setOf("incremental_snapshot", "since_date", "rolling_days", "full_snapshot", "all")) { "automation_range_mode_invalid" }
        // The since_date and rolling_days values are only checked when their mode is selected.
        if (mode == "since_date") require(validDate(range.optString("since_date", ""))) { "automation_since_date_invalid" }
        if (mode == "rolling_days") require(range.optInt("rolling_days", 0) in 1..3650) { "automation_rolling_days_invalid" }
        require(range.optString("final_archive_mode", "full_independent_snapshot") == "full_independent_snapshot") { "automation_final_archive_mode_invalid" }

        // A missing array becomes empty and so fails the minimum of one group.
        val groups = policy.optJSONArray("groups") ?: JSONArray()
        val allowed = DeviceArchiveAutomationContractR15.SUPPORTED_GROUPS
        require(groups.length() in 1..allowed.size) { "automation_groups_invalid" }
        // Kept in insertion order and reused below to compare against archive_scope groups.
        val seen = linkedSetOf<String>()
        for (index in 0 until groups.length()) {
            val group = groups.optString(index)
            require(group in allowed) { "automation_group_invalid" }
            require(seen.add(group)) { "automation_group_duplicate" }
        }
        policy.optJSONObject("archive_scope")?.let { scope ->
            val dateMode = scope.optString("date_mode", "all")
            require(dateMode == "all" || dateMode == "range") { "automation_archive_scope_mode_invalid" }
            scope.optJSONArray("groups")?.let { scopeGroups ->
                val scoped = linkedSetOf<String>()
                for (index in 0 until scopeGroups.length()) {
                    val group = scopeGroups.optString(index)
                    require(group in allowed && scoped.add(group)) { "automation_archive_scope_group_invalid" }
                }
                // Set equality ignores order, so scope groups [b, a] match policy groups [a, b],
                // but a missing or extra group fails.
                require(scoped == seen) { "automation_archive_scope_groups_mismatch" }
            }
            val from = scope.optString("from", "")
            val to = scope.optString("to", "")
            if (dateMode == "range") {
                require(validDate(from) && validDate(to)) { "automation_archive_scope_date_invalid" }
                // Comparing strings is enough because validDate only admits zero-padded
                // yyyy-MM-dd, where text order matches calendar order.
                require(from <= to) { "automation_archive_scope_date_order_invalid" }
            } else require(from.isBlank() && to.isBlank()) { "automation_archive_scope_all_date_invalid" }
            require(!scope.optBoolean("server_write", false)) { "automation_archive_scope_server_write_forbidden" }
            require(!scope.optBoolean("server_delete", false)) { "automation_archive_scope_server_delete_forbidden" }
        }

        policy.optJSONObject("detail_selection")?.let { details ->
            val detailMode = details.optString("mode", "all")
            require(detailMode == "all" || detailMode == "keys") { "automation_detail_mode_invalid" }
            val keys = details.optJSONArray("keys") ?: JSONArray()
            require(keys.length() <= DeviceArchiveAutomationContractR15.MAX_DETAIL_KEYS) { "automation_detail_keys_too_many" }
            val keySet = linkedSetOf<String>()
            for (index in 0 until keys.length()) {
                // Keys are trimmed before the checks, so " a" and "a" count as duplicates.
                val key = keys.optString(index).trim()
                // Keys must not contain control characters.
                require(key.isNotBlank() && key.length <= DeviceArchiveAutomationContractR15.MAX_DETAIL_KEY_CHARS && key.all { it.code >= 32 }) { "automation_detail_key_invalid" }
                require(keySet.add(key)) { "automation_detail_key_duplicate" }
            }
            // In all mode a keys list may still be given and is validated the same way, but it may
            // also be empty.
            if (detailMode == "keys") require(keys.length() > 0) { "automation_detail_keys_empty" }
        }
    }

    /**
     * The cursor is declared outside runCatching so it can be closed after both success and
     * failure; any error yields an empty string.
     */
    private fun resolveDisplayName(uri: Uri): String {
        var cursor: Cursor? = null
        return runCatching {
            cursor = appContext.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            cursor?.takeIf { it.moveToFirst() }?.getString(0).orEmpty()
        }.getOrDefault("").also { runCatching { cursor?.close() } }
    }
    companion object {
        /**
         * A new formatter is built on each call, giving UTC time with milliseconds and a literal Z
         * suffix.
         */
        fun nowIso(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
        /**
         * Accepts only 24-hour HH:mm with two-digit fields, so 23:59 passes while 9:00 and 24:00
         * fail.
         */
        private fun validTime(value: String): Boolean = Regex("^(?:[01]\\d|2[0-3]):[0-5]\\d$").matches(value)
        private fun validDate(value: String): Boolean = runCatching {
            // The pattern rejects unpadded forms first, and the non-lenient parser then rejects
            // impossible values such as month 13 or day 30 of February; this return exits
            // validDate directly.
            if (!Regex("^\\d{4}-\\d{2}-\\d{2}$").matches(value)) return false
            SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("Asia/Ho_Chi_Minh"); isLenient = false }.parse(value) != null
        }.getOrDefault(false)
    }
}
