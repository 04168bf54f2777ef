/*
 * Builds a local certification report from four offline components and stores it as JSON in
 * private shared preferences. collect asks each source for a snapshot and turns each one into an
 * evidence object. A source that throws or returns null becomes a section that only says
 * "available": false. The overall status comes from the policy object, and every field scenario is
 * listed as pending. latest reads back the report stored by the most recent collect, and each
 * collect call overwrites the previous one.
 */
package com.evdatra.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.json.JSONArray
import org.json.JSONObject

object YorenOfflineRuntimeCertificationR617Build48 {
    private const val PREFS = "yoren_build48_runtime_certification"
    private const val KEY_LAST = "last_snapshot"

    /**
     * Returns null both when nothing has been stored yet and when the stored text fails to parse
     * as JSON, so callers cannot tell the two cases apart.
     */
    fun latest(context: Context): JSONObject? {
        return try {
            val raw = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LAST, null)
            if (raw != null) JSONObject(raw) else null
        } catch (_: Throwable) {
            null
        }
    }

    fun collect(context: Context, reason: String = "manual"): JSONObject {
        val app = context.applicationContext
        // Each source has its own try block, so one failing snapshot does not stop the others from
        // being collected.
        val authority = try {
            YorenOfflineAuthorityR617Build47.snapshot(app)
        } catch (_: Throwable) {
            null
        }
        val clock = try {
            PosOfflineClockGuardR617A3.snapshot(app)
        } catch (_: Throwable) {
            null
        }
        val journal = try {
            PosOfflineOrderJournalR617A5.snapshot(app)
        } catch (_: Throwable) {
            null
        }
        val recovery = try {
            YorenOfflineRecoveryR617Build46.latest(app)
        } catch (_: Throwable) {
            null
        }
        val network = connectivity(app)
        // An unavailable source is reduced to {"available": false}, so the optBoolean reads below
        // fall back to false for it.
        val authorityReport = authority?.let { authorityEvidence(it) } ?: JSONObject().put("available", false)
        val clockReport = clock?.let { clockEvidence(it) } ?: JSONObject().put("available", false)
        val journalReport = journal?.let { journalEvidence(it) } ?: JSONObject().put("available", false)
        val recoveryReport = recovery?.let { recoveryEvidence(it) } ?: JSONObject().put("available", false)
        // The status uses only three flags: whether authority is present, whether the clock is
        // present, and whether the journal reports safe. Recovery and connectivity have no effect
        // on it. For example, if the journal snapshot threw, journalReport has no "safe" key and
        // the third argument is false.
        val staticStatus = YorenOfflineRuntimeCertificationPolicyR617Build48.staticStatus(
            authorityReport.optBoolean("available", false),
            clockReport.optBoolean("available", false),
            journalReport.optBoolean("safe", false)
        )
        // Every scenario from the policy gets PENDING_FIELD_EVIDENCE, whatever evidence was
        // collected. This matches the report flag saying a local snapshot cannot claim the field
        // campaign.
        val scenarios = JSONArray()
        YorenOfflineRuntimeCertificationPolicyR617Build48.FIELD_SCENARIOS.forEach { scenario ->
            scenarios.put(JSONObject()
                .put("id", scenario.id)
                .put("status", "PENDING_FIELD_EVIDENCE")
                .put("operator_action", scenario.operatorAction))
        }
        // The true/false flags after "field_scenarios" are fixed in every report and are not
        // derived from the snapshots.
        val report = JSONObject()
            .put("release", "YOREN_POS_OFFLINE_R617_FIX118_BUILD_FIX48_RUNTIME_CERTIFICATION_AND_DOMAIN_WRITE_GATE")
            .put("version_code", YorenOfflineRuntimeCertificationPolicyR617Build48.VERSION_CODE)
            .put("db_schema_version", YorenOfflineRuntimeCertificationPolicyR617Build48.DB_SCHEMA_VERSION)
            .put("reason", reason)
            .put("collected_wall_ms_non_authoritative", System.currentTimeMillis())
            .put("status", staticStatus)
            .put("field_campaign_required", true)
            .put("field_campaign_can_be_claimed_by_local_snapshot", false)
            .put("authority", authorityReport)
            .put("clock", clockReport)
            .put("journal", journalReport)
            .put("recovery", recoveryReport)
            .put("connectivity", network)
            .put("field_scenarios", scenarios)
            .put("wall_clock_is_authority", false)
            .put("timezone_is_authority", false)
            .put("reboot_extends_authority", false)
            .put("server_mutation", false)
            .put("pos_auto_upload", false)
            .put("driver_auto_upload", false)
            .put("writes_business_data", false)
            .put("network_call_performed", false)
            .put("note", "Local snapshot only; field scenarios remain pending until independently run on a real device.")
        // apply() writes in the background, so the report may be returned before it reaches disk.
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_LAST, report.toString()).apply()
        return report
    }

    /**
     * Copies a fixed set of fields from the authority snapshot. A missing key takes a conservative
     * default, for example fresh_online_lease_required defaults to true and business_write_allowed
     * to false.
     */
    private fun authorityEvidence(snapshot: JSONObject): JSONObject {
        return JSONObject()
            .put("available", true)
            .put("code", snapshot.optString("code", "UNKNOWN"))
            .put("business_write_allowed", snapshot.optBoolean("business_write_allowed", false))
            .put("read_only_allowed", snapshot.optBoolean("read_only_allowed", false))
            .put("remaining_seconds", snapshot.optLong("remaining_seconds", 0L))
            .put("expired", snapshot.optBoolean("expired", false))
            .put("fresh_online_lease_required", snapshot.optBoolean("fresh_online_lease_required", true))
            .put("wall_clock_can_extend_authority", snapshot.optBoolean("wall_clock_can_extend_authority", false))
            .put("timezone_can_extend_authority", snapshot.optBoolean("timezone_can_extend_authority", false))
            .put("reboot_can_extend_authority", snapshot.optBoolean("reboot_can_extend_authority", false))
            .put("server_mutation", snapshot.optBoolean("server_mutation", false))
    }

    /**
     * Renames clock_guard_state to state and timezone_changed to timezone_changed_observed. Both
     * revalidation flags default to true when the key is absent.
     */
    private fun clockEvidence(snapshot: JSONObject): JSONObject {
        return JSONObject()
            .put("available", true)
            .put("state", snapshot.optString("clock_guard_state", "UNKNOWN"))
            .put("trusted_monotonic_time", snapshot.optBoolean("trusted_monotonic_time", false))
            .put("revalidation_required", snapshot.optBoolean("revalidation_required", true))
            .put("remaining_seconds", snapshot.optLong("remaining_seconds", 0L))
            .put("timezone_changed_observed", snapshot.optBoolean("timezone_changed", false))
            .put("reboot_revalidation_required", snapshot.optBoolean("reboot_revalidation_required", true))
    }

    /**
     * Absent counts read as 0, and an absent "safe" reads as false, which then counts against the
     * status in collect.
     */
    private fun journalEvidence(snapshot: JSONObject): JSONObject {
        return JSONObject()
            .put("available", true)
            .put("safe", snapshot.optBoolean("safe", false))
            .put("pending_local_order_count", snapshot.optInt("pending_local_order_count", 0))
            .put("acked_server_receipt_count", snapshot.optInt("acked_server_receipt_count", 0))
            .put("pending_local_line_count", snapshot.optInt("pending_local_line_count", 0))
            .put("server_import_allowed", snapshot.optBoolean("server_import_allowed", false))
            .put("payment_offline_allowed", snapshot.optBoolean("payment_offline_allowed", false))
    }

    /**
     * Absent keys fall back to ok = false and code = "UNKNOWN".
     */
    private fun recoveryEvidence(snapshot: JSONObject): JSONObject {
        return JSONObject()
            .put("available", true)
            .put("ok", snapshot.optBoolean("ok", false))
            .put("code", snapshot.optString("code", "UNKNOWN"))
            .put("redownload_needed", snapshot.optBoolean("redownload_needed", false))
            .put("redownload_requested", snapshot.optBoolean("redownload_requested", false))
    }

    /**
     * Looks only at the currently active network and makes no request of its own. Both flags are
     * false when there is no manager, no active network or no capabilities. "validated" reflects
     * the system's NET_CAPABILITY_VALIDATED flag.
     */
    private fun connectivity(context: Context): JSONObject {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val active = manager?.activeNetwork
        val caps = if (manager != null && active != null) manager.getNetworkCapabilities(active) else null
        return JSONObject()
            .put("connected", caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true)
            .put("validated", caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true)
            .put("observational_only", true)
    }
}
