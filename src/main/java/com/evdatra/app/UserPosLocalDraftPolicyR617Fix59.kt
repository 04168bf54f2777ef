/*
 * Gatekeeper for local point-of-sale draft features: it checks a signed policy record and a
 * per-store scope record before customer, table and note selections are allowed on an order draft.
 * Manifest checks are pure JSON predicates, while status gathers the stored policy, the Fix58
 * checkout scope, the device descriptor and the verified A5 snapshot, then cross-checks their
 * user, store, sale point and device ids. Every failed check inside status becomes a not-ready
 * Status carrying a sanitized error code instead of an exception. validateSelection calls status
 * first, then resolves the chosen ids against the snapshot dataset and returns a normalized
 * Selection, throwing on the first violation.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state; every call rereads local records and the snapshot, so results follow whatever is
 * stored at call time.
 */
object UserPosLocalDraftPolicyR617Fix59 {
    const val RELEASE = "YOREN_APP_POS_LOCAL_DRAFT_PARITY_R617_FIX59"
    const val STAGE = "R617-FIX59"
    const val SCHEMA_VERSION = 59
    const val CONTRACT = "yoren.app.local.pos_draft_policy.fix59.v1"
    const val POLICY_TRANSPORT_DOMAIN = "pos_local_draft_policy"
    const val POLICY_CANONICAL_KEY = "fix59:pos_local_draft_policy"
    const val SCOPE_TABLE = "yoren_pos_local_draft_policy_fix59"

    /**
     * Result of status; the default values describe the not-ready case, and a ready result always
     * carries the fixed limits 100, 999, 240, 200, 120 and 32.
     */
    data class Status(
        val ready: Boolean,
        val code: String,
        val canSelectCustomer: Boolean = false,
        val canSelectTable: Boolean = false,
        val canUseLineNote: Boolean = false,
        val canUseOrderNote: Boolean = false,
        val maxItems: Int = 0,
        val maxQuantity: Int = 0,
        val maxLineNoteChars: Int = 0,
        val maxOrderNoteChars: Int = 0,
        val maxCustomerNameChars: Int = 0,
        val maxCustomerPhoneChars: Int = 0,
    )

    /**
     * A null customer or table means that selection was not made; notes are already normalized.
     */
    data class Selection(
        val customer: JSONObject?,
        val table: JSONObject?,
        val orderNote: String,
        val lineNotes: List<String>,
    )

    /**
     * Passes only with a positive store_id, a valid embedded policy and a scope-table version of 0
     * or 1.
     */
    fun validateStoreManifest(manifest: JSONObject): Boolean {
        val storeId = manifest.optLong("store_id", 0L)
        if (storeId <= 0L || !validatePolicy(manifest.optJSONObject("pos_local_draft_policy"))) return false
        /**
         * A missing tables object or key yields -1, which falls outside 0..1 and fails.
         */
        val version = manifest.optJSONObject("tables")?.optInt(SCOPE_TABLE, -1) ?: -1
        return version in 0..1
    }

    /**
     * An empty stores array passes, because validateStores loops zero times; a missing array
     * fails.
     */
    fun validateManifest(manifest: JSONObject): Boolean {
        return validatePolicy(manifest.optJSONObject("pos_local_draft_policy")) && validateStores(manifest.optJSONArray("stores"))
    }

    /**
     * Every field must match exactly; optString yields an empty string for a missing key, so
     * absent fields never equal the constants.
     */
    fun validatePolicy(policy: JSONObject?): Boolean {
        if (policy == null) return false
        if (policy.optString("contract") != CONTRACT || policy.optString("stage") != STAGE || policy.optInt("schema_version") != SCHEMA_VERSION) return false
        if (policy.optString("source_bundle") != "R617-FIX18" || policy.optString("scope_table") != SCOPE_TABLE) return false
        // Required flags use optBoolean's false default, so a missing flag counts as not granted
        // and rejects the policy.
        listOf(
            "exact_fix58_scope_binding_required", "signed_manifest_required", "atomic_bundle_commit_required", "read_only",
            "customer_selection_local_journal_enabled", "table_selection_local_journal_enabled", "line_note_local_journal_enabled",
            "order_note_local_journal_enabled", "explicit_customer_selection_required", "walk_in_customer_id_must_be_zero",
            "existing_table_requires_version_cart_hash", "local_draft_encrypted_device_only", "local_draft_immutable_after_commit",
        ).forEach { if (!policy.optBoolean(it)) return false }
        // Forbidden flags default to true, so a missing flag is treated as enabled and also
        // rejects; only an explicit false passes.
        listOf(
            "customer_create_update_offline_enabled", "table_create_rename_status_offline_enabled", "customer_debt_offline_enabled",
            "local_draft_production_import_enabled", "batch_enabled", "automatic_sync_enabled", "fix40_generic_executor_enabled",
            "retired_a14_a18_production_import_client_enabled", "server_business_write_enabled", "device_archive_runtime_authority",
        ).forEach { if (policy.optBoolean(it, true)) return false }
        return policy.optString("production_write_authority") == "FIX48_EXACT_SINGLE_ORDER_ONLY" && policy.optBoolean("single_order_enabled") && policy.optBoolean("auto_kill_switch_on")
    }

    /**
     * Checks run in this order and the first failure decides the code; runCatching also turns
     * parse errors and other exceptions from the stores into a not-ready Status.
     */
    fun status(context: Context, userId: Long, storeId: Long, salePointId: Long): Status = runCatching {
        // require throws IllegalArgumentException, which runCatching still catches, so nonpositive
        // ids give code FIX59_SCOPE_INVALID.
        require(userId > 0L && storeId > 0L && salePointId > 0L) { "FIX59_SCOPE_INVALID" }
        if (!validatePolicy(activePolicy(context, userId))) throw IllegalStateException("FIX59_POLICY_NOT_READY")
        val scope = UserPosCheckoutPolicyR617Fix58.status(context, userId, storeId, salePointId)
        if (!scope.ready) throw IllegalStateException("FIX59_FIX58_SCOPE_REQUIRED")
        // activeRows already throws unless exactly one record is counted, and singleOrNull also
        // rejects a list that is empty or longer than one.
        val row = activeRows(context, userId, storeId).singleOrNull() ?: throw IllegalStateException("FIX59_EXACT_SCOPE_RECORD_REQUIRED")
        val descriptor = PosOfflineDeviceKeyStoreR617A2.descriptor(context)
        val snapshot = PosOfflineSnapshotStoreR617A5.verifiedPayload(context) ?: throw IllegalStateException("FIX59_A5_PAYLOAD_REQUIRED")
        // The snapshot must belong to this installation and the same user, store and sale point as
        // both the arguments and the scope row.
        if (snapshot.optString("installation_id") != descriptor.installationId) throw IllegalStateException("FIX59_INSTALLATION_BINDING_MISMATCH")
        if (snapshot.optLong("user_id") != userId || snapshot.optLong("store_id") != storeId || snapshot.optLong("sale_point_id") != salePointId) throw IllegalStateException("FIX59_A5_SCOPE_MISMATCH")
        if (row.optLong("registered_by_user_id") != userId || row.optLong("store_id") != storeId || row.optLong("sale_point_id") != salePointId) {
            throw IllegalStateException("FIX59_LOCAL_SCOPE_MISMATCH")
        }
        if (row.optLong("server_device_id") <= 0L || row.optLong("server_device_id") != snapshot.optLong("device_id")) {
            throw IllegalStateException("FIX59_DEVICE_BINDING_MISMATCH")
        }
        // An active device must report app version 670 and POS use; a pending device passes this
        // check without those fields.
        val activeApp670 = row.optString("device_status") == "active" &&
            row.optInt("app_version_code") == 670 &&
            row.optBoolean("can_use_pos")
        check(
            UserPosRuntimeScopeR617Fix57.validRuntimeReadBinding(row) &&
                (activeApp670 || row.optString("device_status") == "pending")
        ) { "FIX59_ACTIVE_POS_DEVICE_REQUIRED" }
        // The binding authority must name one of the two listed modes, the row must be read-only,
        // and a missing server_business_write_enabled counts as enabled.
        if (!UserPosRuntimeScopeR617Fix57.bindingAuthorityMatches(
                row,
                "ACTIVE_APP670_DEVICE_POS_ACTOR_AND_FIX58_SCOPE",
                "PENDING_SHADOW_LEASE_APP670_DEVICE_POS_ACTOR_AND_FIX58_SCOPE",
            ) || !row.optBoolean("read_only") || row.optBoolean("server_business_write_enabled", true)) {
            throw IllegalStateException("FIX59_AUTHORITY_INVALID")
        }
        val revision = row.optString("authority_revision_sha256")
        // Requires exactly 64 hex digits in either case; a missing field gives an empty string and
        // fails.
        if (!Regex("[0-9a-fA-F]{64}").matches(revision)) throw IllegalStateException("FIX59_AUTHORITY_REVISION_INVALID")
        val caps = row.optJSONObject("local_draft_capabilities") ?: throw IllegalStateException("FIX59_CAPABILITIES_REQUIRED")
        if (!caps.optBoolean("line_note") || !caps.optBoolean("order_note")) throw IllegalStateException("FIX59_NOTE_CAPABILITY_REQUIRED")
        if (caps.optBoolean("customer_create_update", true) || caps.optBoolean("table_create_rename_status", true) || caps.optBoolean("customer_debt", true)) {
            throw IllegalStateException("FIX59_REMOTE_MUTATION_CAPABILITY_INVALID")
        }
        val limits = row.optJSONObject("limits") ?: throw IllegalStateException("FIX59_LIMITS_REQUIRED")
        // The stored limits must equal these exact values rather than merely stay below them, so
        // larger or smaller limits both make status not ready.
        if (limits.optInt("max_items_per_order") != 100 || limits.optInt("max_quantity_per_line") != 999) throw IllegalStateException("FIX59_CART_LIMIT_INVALID")
        if (limits.optInt("max_line_note_chars") != 240 || limits.optInt("max_order_note_chars") != 200) throw IllegalStateException("FIX59_NOTE_LIMIT_INVALID")
        if (limits.optInt("max_customer_name_chars") != 120 || limits.optInt("max_customer_phone_chars") != 32) throw IllegalStateException("FIX59_CUSTOMER_LIMIT_INVALID")
        val customerBinding = row.optJSONObject("customer_binding") ?: throw IllegalStateException("FIX59_CUSTOMER_BINDING_REQUIRED")
        if (customerBinding.optString("source") != "SIGNED_FIX55_MINIMAL_CUSTOMER_INDEX" || !customerBinding.optBoolean("explicit_selection_required") || !customerBinding.optBoolean("selected_customer_must_be_selectable") || customerBinding.optLong("walk_in_customer_id", -1L) != 0L || customerBinding.optBoolean("remote_mutation", true) || customerBinding.optBoolean("debt_authority", true)) {
            throw IllegalStateException("FIX59_CUSTOMER_BINDING_INVALID")
        }
        val tableBinding = row.optJSONObject("table_binding") ?: throw IllegalStateException("FIX59_TABLE_BINDING_REQUIRED")
        if (tableBinding.optString("source") != "SIGNED_FIX57_ACTIVE_TABLE_RUNTIME" || !tableBinding.optBoolean("same_store_sale_point_required") || !tableBinding.optBoolean("existing_draft_requires_version_cart_hash") || tableBinding.optString("conflict_authority") != "SERVER_VERSION_AND_CART_HASH" || tableBinding.optBoolean("remote_mutation", true)) {
            throw IllegalStateException("FIX59_TABLE_BINDING_INVALID")
        }
        val journal = row.optJSONObject("journal") ?: throw IllegalStateException("FIX59_JOURNAL_REQUIRED")
        if (journal.optString("authority") != "ENCRYPTED_A5_DEVICE_JOURNAL" || !journal.optBoolean("immutable_after_commit") || !journal.optBoolean("a22_recovery_must_preserve_draft_fields") || journal.optBoolean("server_import_allowed", true)) {
            throw IllegalStateException("FIX59_JOURNAL_AUTHORITY_INVALID")
        }
        val production = row.optJSONObject("production_capabilities") ?: throw IllegalStateException("FIX59_PRODUCTION_CAPABILITIES_REQUIRED")
        if (!production.optBoolean("fix48_simple_single_order") || production.optBoolean("a14_a18_local_draft_import", true) || production.optBoolean("customer_link_import", true) || production.optBoolean("table_order_import", true) || production.optBoolean("line_note_import", true) || production.optBoolean("order_note_import", true) || production.optBoolean("batch", true) || production.optBoolean("automatic_sync", true) || !production.optBoolean("auto_kill_switch_on")) {
            throw IllegalStateException("FIX59_PRODUCTION_BOUNDARY_INVALID")
        }
        // Note capabilities are reported as true because the checks above required them; the
        // limits are returned as literals that match the values already checked.
        Status(true, "FIX59_LOCAL_DRAFT_POLICY_READY", caps.optBoolean("customer_selection"), caps.optBoolean("table_selection"), true, true, 100, 999, 240, 200, 120, 32)
    }.getOrElse { Status(false, (it.message ?: "FIX59_LOCAL_DRAFT_POLICY_NOT_READY").safe("FIX59_LOCAL_DRAFT_POLICY_NOT_READY")) }

    /**
     * Throws IllegalStateException with the policy code or a FIX59 code on the first violation
     * instead of returning a failed result.
     */
    fun validateSelection(
        context: Context,
        userId: Long,
        storeId: Long,
        salePointId: Long,
        customerId: Long,
        tableId: Long,
        lineNotes: List<String>,
        orderNote: String,
    ): Selection {
        val policy = status(context, userId, storeId, salePointId)
        if (!policy.ready) throw IllegalStateException(policy.code)
        // At least one line note entry is required, and at most maxItems; an empty list throws
        // even when no notes are written.
        if (lineNotes.size !in 1..policy.maxItems) throw IllegalStateException("FIX59_LINE_NOTE_COUNT_INVALID")
        val notes = lineNotes.mapIndexed { _, it -> normalizeNote(it, policy.maxLineNoteChars, "FIX59_LINE_NOTE") }
        val order = normalizeNote(orderNote, policy.maxOrderNoteChars, "FIX59_ORDER_NOTE")
        val dataset = PosOfflineSnapshotStoreR617A5.verifiedPayload(context)?.optJSONObject("dataset")
            ?: throw IllegalStateException("FIX59_A5_DATASET_REQUIRED")
        // A customerId of zero or less means no customer is selected, which fits the policy rule
        // that the walk-in customer id is zero.
        val customer = if (customerId > 0L) {
            if (!policy.canSelectCustomer) throw IllegalStateException("FIX59_CUSTOMER_SELECTION_NOT_AUTHORIZED")
            val found = dataset.optJSONArray("customers").findById(customerId) ?: throw IllegalStateException("FIX59_CUSTOMER_NOT_IN_SIGNED_SNAPSHOT")
            if (!found.optBoolean("selectable")) throw IllegalStateException("FIX59_CUSTOMER_NOT_SELECTABLE")
            // Snapshot entries whose name or phone exceed the limits are rejected rather than cut
            // short.
            if (found.optString("name").length > policy.maxCustomerNameChars || found.optString("phone").length > policy.maxCustomerPhoneChars) throw IllegalStateException("FIX59_CUSTOMER_SNAPSHOT_LIMIT_INVALID")
            found
        } else null
        val table = if (tableId > 0L) {
            if (!policy.canSelectTable) throw IllegalStateException("FIX59_TABLE_SELECTION_NOT_AUTHORIZED")
            val found = dataset.optJSONArray("tables").findById(tableId) ?: throw IllegalStateException("FIX59_TABLE_NOT_IN_SIGNED_SNAPSHOT")
            // A table with no draft object is read as version 0, so it needs no cart hash.
            val draft = found.optJSONObject("draft") ?: JSONObject()
            val version = draft.optLong("version", 0L)
            val hash = draft.optString("cart_hash").lowercase()
            // The hash is lowercased first, so an uppercase 64-digit hash still matches; any
            // positive version needs a valid hash and the server conflict authority.
            if (version > 0L && (!Regex("[0-9a-f]{64}").matches(hash) || draft.optString("conflict_authority") != "SERVER_VERSION_AND_CART_HASH")) throw IllegalStateException("FIX59_TABLE_DRAFT_AUTHORITY_INVALID")
            found
        } else null
        return Selection(customer, table, order, notes)
    }

    /**
     * Line endings are unified before trimming and counting, so "  a\r\nb " becomes "a\nb" with
     * length 3.
     */
    private fun normalizeNote(value: String, max: Int, prefix: String): String {
        val normalized = value.replace("\r\n", "\n").replace('\r', '\n').trim()
        if (normalized.length > max) throw IllegalStateException("${prefix}_TOO_LONG")
        // Newline and tab are the only ISO control characters allowed to stay in a note.
        if (normalized.any { it != '\n' && it != '\t' && it.isISOControl() }) throw IllegalStateException("${prefix}_CONTROL_CHARACTER")
        return normalized
    }

    private fun activePolicy(context: Context, userId: Long): JSONObject? {
        // Two active policy records make the count 2 and give null, so duplicates never silently
        // pick one.
        if (UserLocalDataCoreR617Fix18.activeRecordCount(context, userId, POLICY_TRANSPORT_DOMAIN) != 1L) return null
        val record = UserLocalDataCoreR617Fix18.activeRecords(context, userId, null, POLICY_TRANSPORT_DOMAIN, 2).singleOrNull() ?: return null
        // The policy record must be global, with storeId 0, and carry the fixed canonical key;
        // malformed JSON also gives null.
        if (record.deleted || record.storeId != 0L || record.canonicalKey != POLICY_CANONICAL_KEY) return null
        return runCatching { JSONObject(record.payloadJson) }.getOrNull()
    }

    private fun activeRows(context: Context, userId: Long, storeId: Long): List<JSONObject> {
        // For store 5 the domain is "store:5:yoren_pos_local_draft_policy_fix59".
        val domain = "store:$storeId:$SCOPE_TABLE"
        if (UserLocalDataCoreR617Fix18.activeRecordCount(context, userId, domain) != 1L) throw IllegalStateException("FIX59_SCOPE_COUNT_INVALID")
        return UserLocalDataCoreR617Fix18.activeRecords(context, userId, null, domain, 2).map {
            // Any deleted record or record for another store throws; a JSON parse error also
            // throws here and is caught by status.
            if (it.deleted || it.storeId != storeId) throw IllegalStateException("FIX59_SCOPE_RECORD_INVALID")
            JSONObject(it.payloadJson)
        }
    }

    /**
     * Returns the first entry whose id matches and skips entries that are not objects; a null
     * array gives null.
     */
    private fun JSONArray?.findById(id: Long): JSONObject? {
        if (this == null) return null
        for (index in 0 until length()) {
            val item = optJSONObject(index) ?: continue
            // A missing id reads as 0, and callers pass only positive ids, so entries without an
            // id never match.
            if (item.optLong("id") == id) return item
        }
        return null
    }

    private fun validateStores(stores: JSONArray?): Boolean {
        if (stores == null) return false
        for (index in 0 until stores.length()) {
            // A single non-object entry fails the whole list.
            val store = stores.optJSONObject(index) ?: return false
            if (store.optLong("store_id", 0L) <= 0L) return false
            val version = store.optJSONObject("tables")?.optInt(SCOPE_TABLE, -1) ?: -1
            if (version !in 0..1) return false
        }
        return true
    }

    /**
     * Uppercases the text, maps every other character to underscore, trims edge underscores and
     * keeps at most 120 characters, so "bad key!" becomes "BAD_KEY"; a blank result uses the
     * fallback.
     */
    private fun String.safe(fallback: String): String =
        uppercase().replace(Regex("[^A-Z0-9_]"), "_").trim('_').take(120).ifBlank { fallback }
}
