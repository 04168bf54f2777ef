/*
 * Decides whether a server-supplied shared auth session context is acceptable, and rebuilds the
 * locally stored copy as typed values. The two manifest checks first run the earlier route
 * registry checks, then pass the nested context object, the manifest user id and the installation
 * id to validateContext. active loads the single stored record for a user, checks it with the same
 * validateContext against the installation id in shared preferences, and only then turns the JSON
 * into a Snapshot.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

object UserSharedAuthSessionContextPolicyR617Fix75 {
    /**
     * The stage, contract, schema version and policy revision constants must match the payload
     * exactly; a different value in any of them rejects the context.
     */
    const val STAGE = "R617-FIX75"
    const val RELEASE = "YOREN_APP_SHARED_AUTH_SESSION_CONTEXT_R617_FIX75"
    const val CONTRACT = "yoren.app.super_app.shared_auth_session_context.fix75.v1"
    const val POLICY_CANONICAL_KEY = "fix75:shared_auth_session_context"
    const val POLICY_REVISION_SHA256 = "e943bf6922a9c0eb4add35cafa0d7bcdcac8fcf2071498b710789710f82f1f97"
    const val SCHEMA_VERSION = 75
    const val POLICY_TRANSPORT_DOMAIN = "shared_auth_session_context"
    const val SOURCE_MODULE_REGISTRY_POLICY_REVISION_SHA256 = "a80500141939029d83aa8d5a537f81454d2eed94036caea796014c5a40bd9201"

    data class Identity(val realAuthenticatedUserId: Long, val effectiveManifestUserId: Long, val actingUserId: Long, val impersonationActive: Boolean)
    data class StoreContext(val storeId: Long, val owner: Boolean, val member: Boolean, val memberId: Long, val roleCode: String, val status: String, val permissionFlags: Map<String, Boolean>)
    data class DriverContext(val profileExists: Boolean, val regStatus: String, val verified: Boolean, val activeCache: Boolean, val validToPresent: Boolean, val locked: Boolean)
    data class DeviceContext(val installationId: String, val posDeviceRegistered: Boolean, val registeredByUserId: Long, val storeId: Long, val salePointId: Long, val status: String, val appVersionCode: Int, val effectiveUserBindingMatch: Boolean)
    /**
     * The Snapshot is read-only data; the fingerprint string is copied unchanged from the payload.
     */
    data class Snapshot(val identity: Identity, val stores: List<StoreContext>, val activeStoreWork: JSONObject, val driver: DriverContext, val device: DeviceContext, val contextFingerprintSha256: String)

    /**
     * A missing user_id becomes 0 through optLong, and validateContext then rejects it because the
     * effective user id must be positive.
     */
    fun validateManifest(manifest: JSONObject): Boolean = UserAuditedModuleRouteRegistryPolicyR617Fix74.validateManifest(manifest) && validateContext(manifest.optJSONObject(POLICY_TRANSPORT_DOMAIN), manifest.optLong("user_id"), manifest.optString("installation_id"))
    fun validateStoreManifest(manifest: JSONObject): Boolean = UserAuditedModuleRouteRegistryPolicyR617Fix74.validateStoreManifest(manifest) && validateContext(manifest.optJSONObject(POLICY_TRANSPORT_DOMAIN), manifest.optLong("user_id"), manifest.optString("installation_id"))

    fun validateContext(c: JSONObject?, manifestUserId: Long, installationId: String): Boolean {
        // optInt gives 0 for a missing schema_version, so the check fails unless the field is
        // present and equals 75.
        if (c == null || c.optString("contract") != CONTRACT || c.optString("stage") != STAGE || c.optInt("schema_version") != SCHEMA_VERSION) return false
        // The revision hash is compared ignoring case, and the fingerprint must be exactly 64 hex
        // characters.
        if (!c.optString("policy_revision_sha256").equals(POLICY_REVISION_SHA256, true) || !Regex("[0-9a-fA-F]{64}").matches(c.optString("context_fingerprint_sha256"))) return false
        val id = c.optJSONObject("identity") ?: return false
        val effective = id.optLong("effective_manifest_user_id")
        // raw_token_exposed defaults to true, so the payload must carry an explicit false.
        if (effective <= 0L || effective != manifestUserId || id.optLong("acting_user_id") != effective || id.optLong("real_authenticated_user_id") <= 0L || id.optBoolean("raw_token_exposed", true)) return false
        // The impersonation flag must agree with whether the real user differs from the effective one.
        if (id.optBoolean("impersonation_active") != (id.optLong("real_authenticated_user_id") != effective)) return false
        // Each of these flags also defaults to true, so all five must be present and false.
        if (listOf("client_context_is_authority","client_role_grant_enabled","client_authorization_decision_enabled","module_enablement_enabled","route_navigation_enabled").any { c.optBoolean(it, true) }) return false
        if (!c.optBoolean("server_authorization_remains_authoritative") || c.optString("production_write_authority") != "FIX48_EXACT_SINGLE_ORDER_ONLY") return false
        val stores = c.optJSONArray("stores") ?: return false
        // The set catches repeated ids; for store ids [5, 5] the second add returns false and the
        // context is rejected. An empty stores array passes.
        val seen = LinkedHashSet<Long>()
        for (i in 0 until stores.length()) {
            val s = stores.optJSONObject(i) ?: return false
            val sid = s.optLong("store_id")
            if (sid <= 0L || !seen.add(sid) || (!s.optBoolean("owner") && !s.optBoolean("member"))) return false
        }
        val d = c.optJSONObject("device") ?: return false
        // A registered POS device must name a positive registering user, while an unregistered one
        // needs no registering user.
        return d.optString("installation_id") == installationId && (!d.optBoolean("pos_device_registered") || d.optLong("registered_by_user_id") > 0L)
    }

    /**
     * Returns null whenever any step fails, so callers get either a fully validated Snapshot or
     * nothing.
     */
    fun active(context: Context, userId: Long): Snapshot? {
        // Exactly one active record must exist for the domain; zero or several both yield null.
        if (userId <= 0L || UserLocalDataCoreR617Fix18.activeRecordCount(context, userId, POLICY_TRANSPORT_DOMAIN) != 1L) return null
        // Fetch at most two records so a non-unique record set yields null.
        val record = UserLocalDataCoreR617Fix18.activeRecords(context, userId, transportDomain = POLICY_TRANSPORT_DOMAIN, limit = 2).singleOrNull() ?: return null
        // Only the record with store id 0 and the policy's canonical key is accepted.
        if (record.deleted || record.storeId != 0L || record.canonicalKey != POLICY_CANONICAL_KEY) return null
        // A malformed payload yields null instead of throwing.
        val c = runCatching { JSONObject(record.payloadJson) }.getOrNull() ?: return null
        // A missing installation id becomes an empty string, which the blank check below rejects.
        val installation = context.applicationContext.getSharedPreferences("yoren_pos_offline_r617a2_identity", Context.MODE_PRIVATE).getString("installation_id", null)?.trim().orEmpty()
        if (installation.isBlank() || !validateContext(c, userId, installation)) return null
        // The get calls cannot fail here, because validateContext has already required identity
        // and stores.
        val id = c.getJSONObject("identity")
        val storesA = c.getJSONArray("stores")
        val stores = ArrayList<StoreContext>(storesA.length())
        for (i in 0 until storesA.length()) {
            val s = storesA.getJSONObject(i)
            // A missing permission_flags object gives an empty map, and a flag that is not a
            // boolean reads as false.
            val f = s.optJSONObject("permission_flags") ?: JSONObject()
            val flags = LinkedHashMap<String, Boolean>()
            val keys = f.keys(); while (keys.hasNext()) { val k = keys.next(); flags[k] = f.optBoolean(k) }
            stores += StoreContext(s.optLong("store_id"), s.optBoolean("owner"), s.optBoolean("member"), s.optLong("member_id"), s.optString("role_code"), s.optString("status"), flags)
        }
        // Driver data is never validated, so a missing driver object yields false and empty-string
        // fields. The device object is always present here.
        val dr = c.optJSONObject("driver") ?: JSONObject()
        val dv = c.optJSONObject("device") ?: JSONObject()
        return Snapshot(
            Identity(id.optLong("real_authenticated_user_id"), id.optLong("effective_manifest_user_id"), id.optLong("acting_user_id"), id.optBoolean("impersonation_active")),
            stores,
            c.optJSONObject("active_store_work") ?: JSONObject(),
            DriverContext(dr.optBoolean("profile_exists"), dr.optString("reg_status"), dr.optBoolean("is_verified"), dr.optBoolean("is_active_cache"), dr.optBoolean("valid_to_present"), dr.optBoolean("locked")),
            DeviceContext(dv.optString("installation_id"), dv.optBoolean("pos_device_registered"), dv.optLong("registered_by_user_id"), dv.optLong("store_id"), dv.optLong("sale_point_id"), dv.optString("status"), dv.optInt("app_version_code"), dv.optBoolean("effective_user_binding_match")),
            c.optString("context_fingerprint_sha256")
        )
    }
}
