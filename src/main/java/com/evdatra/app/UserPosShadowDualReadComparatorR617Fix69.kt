/*
 * Compares a verified authoritative order row against a shadow canonical model and reports,
 * section by section, whether they agree. compare first enforces its preconditions, then builds
 * two JSONObjects with the same seven sections. The expected one comes from the row's payload
 * through pick, sourceLines, authoritativeAck and featureCounts. The actual one comes from the
 * model's canonical_advanced through deepCopy, canonicalLines and canonicalAck. Each section pair
 * is serialized with canonicalJson and hashed with sha256, and only the hashes and fixed mismatch
 * codes leave the method. No state is kept between calls.
 */
package com.evdatra.app

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object UserPosShadowDualReadComparatorR617Fix69 {
    const val CONTRACT = "yoren.app.local.pos_shadow_dual_read.fix69.v1"
    const val RELEASE = "YOREN_APP_POS_SHADOW_DUAL_READ_COMPARATOR_R617_FIX69"
    const val STAGE = "R617-FIX69"
    const val SCHEMA_VERSION = 69

    /**
     * exact is true exactly when mismatchCodes is empty; observationSha256 is the hash of a
     * summary object that compare builds but does not return.
     */
    data class Observation(
        val exact: Boolean,
        val observationSha256: String,
        val mismatchCodes: List<String>,
    )

    /**
     * Every failed precondition throws IllegalStateException with a stable code before any
     * comparison runs, so an Observation is only produced for a verified row bound to the same
     * order.
     */
    fun compare(authoritativeRow: JSONObject, model: JSONObject): Observation {
        check(authoritativeRow.optBoolean("cryptographically_verified", false)) { "FIX69_AUTHORITATIVE_ROW_NOT_VERIFIED" }
        UserPosAdvancedCommitModelR617Fix67.validate(model)
        check(model.optString("projection_state") == "PARITY_VERIFIED_NO_AUTHORITY") { "FIX69_MODEL_NOT_PARITY_VERIFIED" }
        /**
         * Both flags default to true, so a model that lacks either key is rejected as unsafe
         * rather than passing.
         */
        check(!model.optBoolean("runtime_business_authority", true) &&
            !model.optBoolean("runtime_cutover_enabled", true)) { "FIX69_MODEL_AUTHORITY_UNSAFE" }
        val payload = authoritativeRow.optJSONObject("payload") ?: throw IllegalStateException("FIX69_AUTHORITATIVE_PAYLOAD_REQUIRED")
        val canonical = model.optJSONObject("canonical_advanced") ?: throw IllegalStateException("FIX69_CANONICAL_ADVANCED_REQUIRED")
        val lineage = model.optJSONObject("source_lineage") ?: throw IllegalStateException("FIX69_SOURCE_LINEAGE_REQUIRED")
        /**
         * The hash is lowercased first, so uppercase hex is accepted, and then it must be exactly
         * 64 hex characters; the lineage check below also ignores case.
         */
        val payloadHash = authoritativeRow.optString("payload_hash").lowercase()
        check(payloadHash.matches(Regex("[0-9a-f]{64}"))) { "FIX69_AUTHORITATIVE_PAYLOAD_HASH_INVALID" }
        check(lineage.optString("source_payload_sha256").equals(payloadHash, true)) { "FIX69_PAYLOAD_LINEAGE_MISMATCH" }
        check(model.optString("offline_order_uuid").equals(authoritativeRow.optString("offline_order_uuid"), true)) { "FIX69_UUID_BINDING_MISMATCH" }
        /**
         * optLong yields 0 for an absent key, so a row and a model that both lack device_sequence
         * compare equal here.
         */
        check(model.optLong("device_sequence") == authoritativeRow.optLong("device_sequence")) { "FIX69_SEQUENCE_BINDING_MISMATCH" }
        /**
         * The row's server_ack_trusted is read once and feeds both the ack section and the
         * trusted_ack_present count.
         */
        val expected = JSONObject()
            .put("identity", pick(payload, IDENTITY_KEYS))
            .put("lines", sourceLines(payload.optJSONArray("items") ?: JSONArray()))
            .put("customer_table_notes", pick(payload, CUSTOMER_KEYS))
            .put("discount_voucher_shipping", pick(payload, COMMERCIAL_KEYS))
            .put("totals_payment_inventory", pick(payload, TOTAL_KEYS))
            .put("trusted_ack_visible", authoritativeAck(authoritativeRow))
            .put("feature_counts", featureCounts(payload, authoritativeRow.optBoolean("server_ack_trusted", false)))
        /**
         * Absent model sections become empty objects or arrays rather than failing, so they
         * surface as mismatch codes instead of exceptions.
         */
        val actual = JSONObject()
            .put("identity", canonical.optJSONObject("identity")?.deepCopy() ?: JSONObject())
            .put("lines", canonicalLines(canonical.optJSONArray("lines") ?: JSONArray()))
            .put("customer_table_notes", canonical.optJSONObject("customer_table_notes")?.deepCopy() ?: JSONObject())
            .put("discount_voucher_shipping", canonical.optJSONObject("discount_voucher_shipping")?.deepCopy() ?: JSONObject())
            .put("totals_payment_inventory", canonical.optJSONObject("totals_payment_inventory")?.deepCopy() ?: JSONObject())
            .put("trusted_ack_visible", (canonical.optJSONObject("trusted_ack_evidence") ?: JSONObject()).canonicalAck())
            .put("feature_counts", model.optJSONObject("parity_manifest")?.optJSONObject("feature_counts")?.deepCopy() ?: JSONObject())
        val sections = listOf(
            "identity" to "FIX69_IDENTITY_MISMATCH",
            "lines" to "FIX69_LINES_VARIANT_OPTIONS_ADDONS_MISMATCH",
            "customer_table_notes" to "FIX69_CUSTOMER_TABLE_NOTES_MISMATCH",
            "discount_voucher_shipping" to "FIX69_DISCOUNT_VOUCHER_SHIPPING_MISMATCH",
            "totals_payment_inventory" to "FIX69_TOTALS_PAYMENT_INVENTORY_MISMATCH",
            "trusted_ack_visible" to "FIX69_TRUSTED_ACK_VISIBLE_MISMATCH",
            "feature_counts" to "FIX69_FEATURE_COUNTS_MISMATCH",
        )
        /**
         * Codes are appended in the fixed order of sections, so the same disagreement always
         * yields the same list.
         */
        val mismatches = ArrayList<String>()
        val sectionHashes = JSONArray()
        // Each section is compared by canonical JSON and its SHA-256; only hashes and codes are kept.
        sections.forEach { (section, code) ->
            val e = canonicalJson(expected.opt(section))
            val a = canonicalJson(actual.opt(section))
            val eh = sha256(e)
            val ah = sha256(a)
            // Each entry has the form section:expectedHash:actualHash and keeps no field values.
            sectionHashes.put("$section:$eh:$ah")
            if (eh != ah || e != a) mismatches.add(code)
        }
        val observation = JSONObject()
            .put("contract", CONTRACT)
            .put("stage", STAGE)
            .put("schema_version", SCHEMA_VERSION)
            .put("payload_sha256", payloadHash)
            .put("exact", mismatches.isEmpty())
            .put("mismatch_codes", JSONArray(mismatches))
            .put("section_hashes", sectionHashes)
            .put("authoritative_source", "ENCRYPTED_A5_JOURNAL")
            .put("shadow_source", "LOCAL_DATA_CORE_FIX67_VERIFIED_CANONICAL_MODEL")
            .put("contains_pii", false)
            .put("diagnostics_payload", "SECTION_SHA256_AND_STABLE_CODES_ONLY")
            .put("runtime_cutover_enabled", false)
            .put("production_dispatch_eligible", false)
            .put("production_write_authority", "FIX48_EXACT_SINGLE_ORDER_ONLY")
        /**
         * The summary includes the payload hash and every section hash, so any change in input
         * data changes observationSha256 even when exact stays true.
         */
        return Observation(mismatches.isEmpty(), sha256(canonicalJson(observation)), mismatches)
    }

    /**
     * Builds the same five-key shape as canonicalAck so the two sides compare field for field; an
     * absent id or code becomes JSONObject.NULL on both sides.
     */
    private fun authoritativeAck(row: JSONObject): JSONObject = JSONObject()
        .put("status", row.optString("status"))
        .put("server_ack_trusted", row.optBoolean("server_ack_trusted", false))
        .put("server_order_id", if (row.has("server_order_id")) row.opt("server_order_id").deepCopy() else JSONObject.NULL)
        .put("server_order_code", if (row.has("server_order_code")) row.opt("server_order_code").deepCopy() else JSONObject.NULL)
        .put("server_receipt_id", if (row.has("server_receipt_id")) row.opt("server_receipt_id").deepCopy() else JSONObject.NULL)

    /**
     * Reads the ack fields from the model's trusted_ack_evidence object; when that object is
     * missing, the result is an empty status, false and three NULLs.
     */
    private fun JSONObject.canonicalAck(): JSONObject = JSONObject()
        .put("status", optString("status"))
        .put("server_ack_trusted", optBoolean("server_ack_trusted", false))
        .put("server_order_id", if (has("server_order_id")) opt("server_order_id").deepCopy() else JSONObject.NULL)
        .put("server_order_code", if (has("server_order_code")) opt("server_order_code").deepCopy() else JSONObject.NULL)
        .put("server_receipt_id", if (has("server_receipt_id")) opt("server_receipt_id").deepCopy() else JSONObject.NULL)

    /**
     * Splits each payload item into the same five sub-objects that canonicalLines reads from the
     * model, keeping payload order.
     */
    private fun sourceLines(items: JSONArray): JSONArray {
        val result = JSONArray()
        for (index in 0 until items.length()) {
            // A non-object entry in items, such as a bare string, aborts the whole comparison
            // rather than being skipped.
            val line = items.optJSONObject(index) ?: throw IllegalStateException("FIX69_AUTHORITATIVE_LINE_INVALID")
            result.put(JSONObject()
                .put("identity", pick(line, LINE_IDENTITY_KEYS))
                .put("variant", pick(line, LINE_VARIANT_KEYS))
                .put("options_addons_custom", pick(line, LINE_OPTION_KEYS))
                .put("pricing_inventory", pick(line, LINE_PRICING_KEYS))
                .put("line_note", if (line.has("note")) line.opt("note").deepCopy() else JSONObject.NULL))
        }
        return result
    }

    private fun canonicalLines(lines: JSONArray): JSONArray {
        val result = JSONArray()
        for (index in 0 until lines.length()) {
            val line = lines.optJSONObject(index) ?: throw IllegalStateException("FIX69_CANONICAL_LINE_INVALID")
            // The model's lines must appear in source order: a line at position 1 whose
            // source_index is 0, or that has no source_index (read as -1), throws.
            check(line.optInt("source_index", -1) == index) { "FIX69_CANONICAL_LINE_ORDER_INVALID" }
            result.put(JSONObject()
                .put("identity", line.optJSONObject("identity")?.deepCopy() ?: JSONObject())
                .put("variant", line.optJSONObject("variant")?.deepCopy() ?: JSONObject())
                .put("options_addons_custom", line.optJSONObject("options_addons_custom")?.deepCopy() ?: JSONObject())
                .put("pricing_inventory", line.optJSONObject("pricing_inventory")?.deepCopy() ?: JSONObject())
                .put("line_note", if (line.has("line_note")) line.opt("line_note").deepCopy() else JSONObject.NULL))
        }
        return result
    }

    /**
     * Derives counts from the raw payload so they can be checked against the model's own
     * parity_manifest counts.
     */
    private fun featureCounts(payload: JSONObject, trustedAck: Boolean): JSONObject {
        val items = payload.optJSONArray("items") ?: JSONArray()
        var variants = 0
        var options = 0
        var customValues = 0
        var addons = 0
        var lineNotes = 0
        for (index in 0 until items.length()) {
            val line = items.optJSONObject(index) ?: throw IllegalStateException("FIX69_AUTHORITATIVE_LINE_INVALID")
            // A line counts as a variant only if variant_id is present, non-null and above 0; for
            // example, variant_ids 5, null and 0 across three lines give variant_line_count 1.
            if (!line.isNull("variant_id") && line.optLong("variant_id") > 0L) variants++
            options += (line.optJSONArray("selected_options") ?: JSONArray()).length()
            customValues += (line.optJSONArray("custom_values") ?: JSONArray()).length()
            addons += (line.optJSONArray("addons") ?: JSONArray()).length()
            // A note made only of whitespace does not count as a line note.
            if (line.optString("note").isNotBlank()) lineNotes++
        }
        return JSONObject()
            .put("line_count", items.length())
            .put("variant_line_count", variants)
            .put("selected_option_count", options)
            .put("addon_count", addons)
            .put("custom_value_count", customValues)
            .put("line_note_count", lineNotes)
            .put("manual_discount_present", payload.optJSONObject("manual_discount") != null)
            .put("voucher_intent_present", payload.optString("voucher_intent_code").isNotBlank())
            .put("shipping_intent_present", payload.optString("fulfillment_intent") == "delivery")
            .put("customer_present", payload.optBoolean("customer_data_present", false))
            .put("table_present", payload.optLong("table_id") > 0L)
            .put("trusted_ack_present", trustedAck)
    }

    /**
     * Copies only the listed keys that exist: a missing key stays absent and an explicit null is
     * kept as NULL, so the two cases compare as different.
     */
    private fun pick(source: JSONObject, keys: List<String>): JSONObject {
        val result = JSONObject()
        keys.forEach { key -> if (source.has(key)) result.put(key, if (source.isNull(key)) JSONObject.NULL else source.opt(key).deepCopy()) }
        return result
    }

    /**
     * Objects and arrays are copied by reparsing their string form, so later changes to the copy
     * do not reach the source; other values are returned as they are.
     */
    private fun Any?.deepCopy(): Any = when (this) {
        is JSONObject -> JSONObject(toString())
        is JSONArray -> JSONArray(toString())
        null -> JSONObject.NULL
        else -> this
    }

    /**
     * A null section value is replaced by JSONObject.NULL before serialization.
     */
    private fun canonicalJson(value: Any?): String = UserCanonicalPreprocessorR617Fix25.canonicalJson(value ?: JSONObject.NULL)

    /**
     * Each byte becomes two lowercase hex digits, giving a 64-character string that matches the
     * format required of payload_hash.
     */
    private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    private val IDENTITY_KEYS = listOf(
        "type",
        "contract",
        "schema_version",
        "stage",
        "offline_order_uuid",
        "device_sequence",
        "lease_id",
        "snapshot_id",
        "snapshot_version",
        "device_id",
        "installation_id",
        "device_public_key_fingerprint",
        "store_id",
        "sale_point_id",
        "user_id",
        "created_elapsed_ms",
        "created_estimated_server_epoch",
        "offline_deadline_epoch",
        "remaining_seconds_at_create",
        "clock_guard_state",
        "wall_time_observed_ms",
    )
    /**
     * Includes customer name and phone snapshots, which are only hashed and never placed in the
     * observation.
     */
    private val CUSTOMER_KEYS = listOf(
        "table_id",
        "table_name_snapshot",
        "table_base_version",
        "table_base_cart_hash",
        "table_conflict_policy",
        "store_customer_id",
        "customer_type_snapshot",
        "customer_name_snapshot",
        "customer_phone_snapshot",
        "customer_updated_at_snapshot",
        "customer_binding_intent",
        "order_note",
        "local_draft_policy_stage",
        "customer_data_present",
        "customer_data_storage",
    )
    /**
     * discount_total and shipping_fee also appear in TOTAL_KEYS, so a difference in either one
     * raises both the commercial and the totals mismatch codes.
     */
    private val COMMERCIAL_KEYS = listOf(
        "manual_discount",
        "discount_total",
        "voucher_code",
        "voucher_offline_policy",
        "voucher_intent_code",
        "voucher_intent_state",
        "fulfillment_intent",
        "shipping_address_snapshot",
        "shipping_intent_state",
        "shipping_fee",
        "commercial_intent_stage",
        "commercial_intent_server_revalidation_required",
        "shipping_data_present",
        "shipping_data_storage",
    )
    private val TOTAL_KEYS = listOf(
        "subtotal",
        "discount_total",
        "shipping_fee",
        "total_price",
        "payment_status",
        "payment_method",
        "amount_paid",
        "local_status",
        "server_order_id",
        "server_import_allowed",
        "payment_offline_allowed",
        "operational_required_a17",
        "inventory_mode",
        "variant_stock_policy",
        "advanced_product_parity",
        "driver_data_present",
    )
    /**
     * These four lists define which fields of each payload item fill the identity, variant,
     * options_addons_custom and pricing_inventory sub-objects of a line.
     */
    private val LINE_IDENTITY_KEYS = listOf("line_uuid", "product_id", "product_name_snapshot", "quantity", "configuration_mode")
    private val LINE_VARIANT_KEYS = listOf("variant_id", "variant_label", "variant_attributes", "variant_stock_tracked", "variant_allow_backorder", "snapshot_variant_stock_qty")
    private val LINE_OPTION_KEYS = listOf("selected_options", "addons", "custom_values", "tier")
    private val LINE_PRICING_KEYS = listOf("unit_price", "base_unit_price", "option_total", "final_unit_price", "line_total", "stock_tracked", "snapshot_available_qty", "price_proof")
}
