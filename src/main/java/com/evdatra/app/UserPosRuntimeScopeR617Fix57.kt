package com.evdatra.app

import org.json.JSONObject

/**
 * R617 FIX57 POS runtime scope: checks a store-scoped runtime record (a row of the
 * store:<id>:<scope table> domains of the local data core) before a later stage reads it.
 */
object UserPosRuntimeScopeR617Fix57 {
    const val STAGE = "R617-FIX57"

    /**
     * A runtime read binding names its store, sale point, registering user and server device, and
     * belongs to a device that is either active or still pending its shadow lease.
     */
    fun validRuntimeReadBinding(row: JSONObject): Boolean =
        row.optString("device_status") in setOf("active", "pending") &&
            row.optLong("store_id") > 0L &&
            row.optLong("sale_point_id") > 0L &&
            row.optLong("registered_by_user_id") > 0L &&
            row.optLong("server_device_id") > 0L

    /** The binding authority must be the one named for the row's device state. */
    fun bindingAuthorityMatches(row: JSONObject, activeAuthority: String, pendingAuthority: String): Boolean =
        when (row.optString("device_status")) {
            "active" -> row.optString("binding_authority") == activeAuthority
            "pending" -> row.optString("binding_authority") == pendingAuthority
            else -> false
        }
}
