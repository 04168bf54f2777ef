/*
 * Stores one status per manual check as a single JSON string in private SharedPreferences and
 * turns it into a summary report. Every read goes through loadStates, which gives an empty object
 * when data is missing or unparsable, and through normalize, so callers only ever see the four
 * status constants. setState reads, changes and rewrites the whole object on each call. snapshot
 * walks the catalogue in order, so stored ids that are no longer listed are ignored.
 */
package com.evdatra.app

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

object RuntimeAcceptanceStoreB40 {
    /**
     * Accepts any id, including ids not in the catalogue. Such ids read as NOT_TESTED because
     * setState never stores them.
     */
    fun getState(context: Context, id: String): String = normalize(loadStates(context).optString(id, RuntimeAcceptanceContractB40.STATUS_NOT_TESTED))

    fun setState(context: Context, id: String, state: String) {
        // Unknown ids are dropped without notice, so the stored object only ever holds catalogue
        // ids.
        if (RuntimeAcceptanceContractB40.MANUAL_CHECKS.none { it.id == id }) return
        val states = loadStates(context)
        // Matching is case-sensitive. For example, "pass" is stored as NOT_TESTED, not PASS.
        states.put(id, normalize(state))
        // apply() writes to disk in the background, but later reads through SharedPreferences
        // already see the new value.
        context.applicationContext.getSharedPreferences(RuntimeAcceptanceContractB40.PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(RuntimeAcceptanceContractB40.KEY_MANUAL_STATES, states.toString())
            .putLong(RuntimeAcceptanceContractB40.KEY_UPDATED_AT, System.currentTimeMillis())
            .apply()
    }

    /**
     * After a reset, every check reads NOT_TESTED and updated_at_ms is reported as 0.
     */
    fun reset(context: Context) {
        context.applicationContext.getSharedPreferences(RuntimeAcceptanceContractB40.PREFS_NAME, Context.MODE_PRIVATE)
            .edit().remove(RuntimeAcceptanceContractB40.KEY_MANUAL_STATES).remove(RuntimeAcceptanceContractB40.KEY_UPDATED_AT).apply()
    }

    fun snapshot(context: Context): JSONObject {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(RuntimeAcceptanceContractB40.PREFS_NAME, Context.MODE_PRIVATE)
        val states = loadStates(app)
        val checks = JSONArray()
        var pass = 0
        var fail = 0
        var notTested = 0
        var notApplicable = 0
        // Counts required checks whose state is anything but PASS, so FAIL and NOT_APPLICABLE
        // still count. On a fresh install this gives total 29, not_tested 29 and
        // required_outstanding 26.
        var requiredOutstanding = 0
        for (item in RuntimeAcceptanceContractB40.MANUAL_CHECKS) {
            val state = normalize(states.optString(item.id, RuntimeAcceptanceContractB40.STATUS_NOT_TESTED))
            when (state) {
                RuntimeAcceptanceContractB40.STATUS_PASS -> pass++
                RuntimeAcceptanceContractB40.STATUS_FAIL -> fail++
                RuntimeAcceptanceContractB40.STATUS_NOT_APPLICABLE -> notApplicable++
                else -> notTested++
            }
            if (item.required && state != RuntimeAcceptanceContractB40.STATUS_PASS) requiredOutstanding++
            checks.put(JSONObject()
                .put("id", item.id)
                .put("section", item.section)
                .put("title", item.title)
                .put("required", item.required)
                .put("state", state))
        }
        // If the package lookup throws, packageInfo is null and both install times fall back to 0.
        val packageInfo = runCatching { app.packageManager.getPackageInfo(app.packageName, 0) }.getOrNull()
        val firstInstall = packageInfo?.firstInstallTime ?: 0L
        val lastUpdate = packageInfo?.lastUpdateTime ?: 0L
        // upgrade_detected needs lastUpdate to be later than firstInstall. A fresh install has
        // equal times, so it gives false, and a failed lookup (0 and 0) also gives false.
        return JSONObject()
            .put("contract_version", RuntimeAcceptanceContractB40.CONTRACT_VERSION)
            .put("release", RuntimeAcceptanceContractB40.RELEASE)
            .put("version", RuntimeAcceptanceContractB40.VERSION)
            .put("updated_at_ms", prefs.getLong(RuntimeAcceptanceContractB40.KEY_UPDATED_AT, 0L))
            .put("summary", JSONObject()
                .put("total", RuntimeAcceptanceContractB40.MANUAL_CHECKS.size)
                .put("passed", pass)
                .put("failed", fail)
                .put("not_tested", notTested)
                .put("not_applicable", notApplicable)
                .put("required_outstanding", requiredOutstanding))
            .put("installation", JSONObject()
                .put("first_install_time_ms", firstInstall)
                .put("last_update_time_ms", lastUpdate)
                .put("upgrade_detected", firstInstall > 0L && lastUpdate > firstInstall))
            .put("checks", checks)
    }

    private fun loadStates(context: Context): JSONObject {
        val raw = context.applicationContext.getSharedPreferences(RuntimeAcceptanceContractB40.PREFS_NAME, Context.MODE_PRIVATE)
            .getString(RuntimeAcceptanceContractB40.KEY_MANUAL_STATES, "") ?: ""
        // Blank or malformed JSON becomes an empty object instead of throwing. The next setState
        // then replaces the bad value with a valid object.
        return runCatching { if (raw.isBlank()) JSONObject() else JSONObject(raw) }.getOrElse { JSONObject() }
    }

    /**
     * Only an exact match to PASS, FAIL or NOT_APPLICABLE is kept. Everything else, including
     * NOT_TESTED itself, maps to NOT_TESTED.
     */
    private fun normalize(state: String): String = when (state) {
        RuntimeAcceptanceContractB40.STATUS_PASS,
        RuntimeAcceptanceContractB40.STATUS_FAIL,
        RuntimeAcceptanceContractB40.STATUS_NOT_APPLICABLE -> state
        else -> RuntimeAcceptanceContractB40.STATUS_NOT_TESTED
    }
}
