/*
 * Checks that a verified commit model's canonical projection still reproduces the raw order source
 * it was built from, one section at a time. compareVerifiedModel first validates the model through
 * UserPosAdvancedCommitModelR617Fix67 and its two authority flags. It then requires the stored
 * envelope payload to canonicalise identically to the extension's source payload. Next it rebuilds
 * seven expected sections from the source with pick and the line and count helpers, and copies the
 * seven matching sections from the model. Each pair is compared by canonical text and SHA-256, and
 * the result carries mismatch codes, per-section hash pairs and a hash of a response object that
 * is only hashed, never returned.
 */
package com.evdatra.app

import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object UserPosCanonicalRuntimeOracleR617Fix68 {
    /**
     * These four values are written into the hashed response object, so changing any of them
     * changes every observationSha256.
     */
    const val RELEASE = "YOREN_APP_POS_CANONICAL_RUNTIME_ORACLE_R617_FIX68"
    const val STAGE = "R617-FIX68"
    const val SCHEMA_VERSION = 68
    const val CONTRACT = "yoren.app.local.pos_canonical_runtime_oracle.fix68.v1"

    /**
     * exact is true only when mismatchCodes is empty. sectionHashes holds one
     * "section:expected:actual" entry per compared section, in the fixed order of the codes map.
     * observationSha256 is the SHA-256 of the canonical response object.
     */
    data class Observation(
        val exact: Boolean,
        val observationSha256: String,
        val sourceRecordSha256: String,
        val modelSha256: String,
        val mismatchCodes: List<String>,
        val sectionHashes: List<String>
    )

    /**
     * Every failed precondition throws IllegalStateException with a stable code instead of
     * returning an observation. A result is therefore produced only for a model that passed Fix67
     * validation, is parity-verified and has both authority flags false.
     */
    fun compareVerifiedModel(model: JSONObject): Observation {
        UserPosAdvancedCommitModelR617Fix67.validate(model)
        check(model.optString("projection_state") == "PARITY_VERIFIED_NO_AUTHORITY") { "FIX68_FIX67_MODEL_NOT_VERIFIED" }
        /**
         * Both optBoolean calls default to true, so a model missing either flag is treated as
         * enabled and rejected.
         */
        check(!model.optBoolean("runtime_cutover_enabled", true) && !model.optBoolean("runtime_business_authority", true)) { "FIX68_FIX67_MODEL_AUTHORITY_UNSAFE" }
        val extension = model.optJSONObject("lossless_source_extension") ?: throw IllegalStateException("FIX68_SOURCE_EXTENSION_REQUIRED")
        val sourceRecord = extension.optJSONObject("source_record") ?: throw IllegalStateException("FIX68_SOURCE_RECORD_REQUIRED")
        val sourcePayload = extension.optJSONObject("source_payload") ?: throw IllegalStateException("FIX68_SOURCE_PAYLOAD_REQUIRED")
        val canonical = model.optJSONObject("canonical_advanced") ?: throw IllegalStateException("FIX68_CANONICAL_ADVANCED_REQUIRED")
        /**
         * A missing source_lineage object throws, while the hash inside it is lower-cased before
         * the format check, so uppercase hex is accepted and reported in lower case.
         */
        val sourceHash = (model.optJSONObject("source_lineage")?.optString("source_record_sha256") ?: throw IllegalStateException("FIX68_SOURCE_LINEAGE_REQUIRED")).lowercase(Locale.ROOT)
        /**
         * The model hash is normalised the same way, so both reported hashes are always 64
         * lowercase hex characters.
         */
        val modelHash = model.optString("model_sha256").lowercase(Locale.ROOT)
        check(Regex("[0-9a-f]{64}").matches(sourceHash) && Regex("[0-9a-f]{64}").matches(modelHash)) { "FIX68_INPUT_HASH_INVALID" }

        /**
         * Both payloads go through the same canonicalisation, so key order and formatting are
         * ignored and only content drift between the envelope copy and the extension copy throws.
         */
        val directPayload = canonicalJson(sourcePayload)
        val storedEnvelopePayload = sourceRecord.optJSONObject("order_envelope")?.optJSONObject("payload")
            ?: throw IllegalStateException("FIX68_SOURCE_ENVELOPE_PAYLOAD_REQUIRED")
        val storedPayload = canonicalJson(storedEnvelopePayload)
        if (storedPayload != directPayload) throw IllegalStateException("FIX68_SOURCE_PAYLOAD_EXTENSION_DRIFT")

        /**
         * Expected sections come only from the raw payload and record, and the actual sections
         * below come only from the model. Both objects use the same seven keys so the loop can
         * pair them by name. A missing items array counts as no lines.
         */
        val expectedSections = JSONObject()
            .put("identity", sourceIdentity(sourcePayload))
            .put("lines", sourceLines(sourcePayload.optJSONArray("items") ?: JSONArray()))
            .put("customer_table_notes", pick(sourcePayload, CUSTOMER_KEYS))
            .put("discount_voucher_shipping", pick(sourcePayload, COMMERCIAL_KEYS))
            .put("totals_payment_inventory", pick(sourcePayload, TOTAL_KEYS))
            .put("trusted_ack_evidence", pick(sourceRecord, ACK_KEYS))
            .put("feature_counts", sourceFeatureCounts(sourcePayload, sourceRecord))
        /**
         * Missing canonical sections become empty objects or arrays instead of throwing, so they
         * surface later as mismatch codes. Feature counts are read from parity_manifest, not from
         * canonical_advanced.
         */
        val actualSections = JSONObject()
            .put("identity", deepCopy(canonical.optJSONObject("identity") ?: JSONObject()))
            .put("lines", canonicalLines(canonical.optJSONArray("lines") ?: JSONArray()))
            .put("customer_table_notes", deepCopy(canonical.optJSONObject("customer_table_notes") ?: JSONObject()))
            .put("discount_voucher_shipping", deepCopy(canonical.optJSONObject("discount_voucher_shipping") ?: JSONObject()))
            .put("totals_payment_inventory", deepCopy(canonical.optJSONObject("totals_payment_inventory") ?: JSONObject()))
            .put("trusted_ack_evidence", deepCopy(canonical.optJSONObject("trusted_ack_evidence") ?: JSONObject()))
            .put("feature_counts", deepCopy(model.optJSONObject("parity_manifest")?.optJSONObject("feature_counts") ?: JSONObject()))

        // Each section is compared by hash and by canonical text; only hashes and codes are reported.
        val codes = linkedMapOf(
            "identity" to "FIX68_IDENTITY_MISMATCH",
            "lines" to "FIX68_LINES_VARIANT_OPTIONS_ADDONS_MISMATCH",
            "customer_table_notes" to "FIX68_CUSTOMER_TABLE_NOTES_MISMATCH",
            "discount_voucher_shipping" to "FIX68_DISCOUNT_VOUCHER_SHIPPING_MISMATCH",
            "totals_payment_inventory" to "FIX68_TOTALS_PAYMENT_INVENTORY_MISMATCH",
            "trusted_ack_evidence" to "FIX68_TRUSTED_ACK_MISMATCH",
            "feature_counts" to "FIX68_FEATURE_COUNTS_MISMATCH"
        )
        val mismatches = mutableListOf<String>()
        val sectionHashes = mutableListOf<String>()
        /**
         * codes is a linked map, so sections are visited and codes emitted in insertion order,
         * keeping sectionHashes and mismatch lists stable across runs.
         */
        for ((section, code) in codes) {
            val expected = canonicalJson(expectedSections.opt(section))
            val actual = canonicalJson(actualSections.opt(section))
            val expectedHash = sha256(expected)
            val actualHash = sha256(actual)
            sectionHashes += "$section:$expectedHash:$actualHash"
            // The text comparison alongside the hash means two different texts are still reported
            // as a mismatch even if their hashes were equal.
            if (expectedHash != actualHash || expected != actual) mismatches += code
        }
        /**
         * The response holds only constants, the two input hashes and the two lists, so repeating
         * the same comparison on the same inputs yields the same observationSha256.
         */
        val response = JSONObject()
            .put("contract", CONTRACT)
            .put("stage", STAGE)
            .put("schema_version", SCHEMA_VERSION)
            .put("source_record_sha256", sourceHash)
            .put("model_sha256", modelHash)
            .put("exact", mismatches.isEmpty())
            .put("mismatch_codes", JSONArray(mismatches))
            .put("section_hashes", JSONArray(sectionHashes))
            .put("contains_pii", false)
            .put("diagnostics_payload", "SECTION_SHA256_AND_STABLE_CODES_ONLY")
            .put("runtime_cutover_enabled", false)
            .put("production_dispatch_eligible", false)
            .put("production_write_authority", "FIX48_EXACT_SINGLE_ORDER_ONLY")
        return Observation(mismatches.isEmpty(), sha256(canonicalJson(response)), sourceHash, modelHash, mismatches, sectionHashes)
    }

    /**
     * Each list names the fields pick copies into a section. A key absent from the source is
     * omitted rather than written as null, so it must also be absent in the canonical section to
     * match.
     */
    private val IDENTITY_KEYS = listOf(
        "type", "contract", "schema_version", "stage", "offline_order_uuid",
        "device_sequence", "lease_id", "snapshot_id", "snapshot_version", "device_id",
        "installation_id", "device_public_key_fingerprint", "store_id", "sale_point_id",
        "user_id", "created_elapsed_ms", "created_estimated_server_epoch",
        "offline_deadline_epoch", "remaining_seconds_at_create", "clock_guard_state",
        "wall_time_observed_ms"
    )
    /**
     * The four line-level lists split each item into the identity, variant, options and pricing
     * subsections that sourceLines builds.
     */
    private val LINE_IDENTITY_KEYS = listOf(
        "line_uuid", "product_id", "product_name_snapshot", "quantity", "configuration_mode"
    )
    private val LINE_VARIANT_KEYS = listOf(
        "variant_id", "variant_label", "variant_attributes", "variant_stock_tracked",
        "variant_allow_backorder", "snapshot_variant_stock_qty"
    )
    private val LINE_OPTION_KEYS = listOf(
        "selected_options", "addons", "custom_values", "tier"
    )
    private val LINE_PRICING_KEYS = listOf(
        "unit_price", "base_unit_price", "option_total", "final_unit_price", "line_total",
        "stock_tracked", "snapshot_available_qty", "price_proof"
    )
    private val CUSTOMER_KEYS = listOf(
        "table_id", "table_name_snapshot", "table_base_version", "table_base_cart_hash",
        "table_conflict_policy", "store_customer_id", "customer_type_snapshot",
        "customer_name_snapshot", "customer_phone_snapshot", "customer_updated_at_snapshot",
        "customer_binding_intent", "order_note", "local_draft_policy_stage",
        "customer_data_present", "customer_data_storage"
    )
    /**
     * discount_total and shipping_fee also appear in TOTAL_KEYS, so a difference in either one
     * produces two mismatch codes.
     */
    private val COMMERCIAL_KEYS = listOf(
        "manual_discount", "discount_total", "voucher_code", "voucher_offline_policy",
        "voucher_intent_code", "voucher_intent_state", "fulfillment_intent",
        "shipping_address_snapshot", "shipping_intent_state", "shipping_fee",
        "commercial_intent_stage", "commercial_intent_server_revalidation_required",
        "shipping_data_present", "shipping_data_storage"
    )
    private val TOTAL_KEYS = listOf(
        "subtotal", "discount_total", "shipping_fee", "total_price", "payment_status",
        "payment_method", "amount_paid", "local_status", "server_order_id",
        "server_import_allowed", "payment_offline_allowed", "operational_required_a17",
        "inventory_mode", "variant_stock_policy", "advanced_product_parity",
        "driver_data_present"
    )
    /**
     * These keys are picked from the source record, not the payload, because acknowledgement data
     * sits beside the envelope.
     */
    private val ACK_KEYS = listOf(
        "status", "server_ack_trusted", "server_order_id", "server_order_code",
        "server_receipt_id", "server_receipt_envelope"
    )

    private fun sourceIdentity(source: JSONObject): JSONObject = pick(source, IDENTITY_KEYS)

    /**
     * Builds one object per item, in source order, with the same five keys that canonicalLines
     * produces. A non-object entry throws, and a missing note becomes JSONObject.NULL, the same
     * value an explicit null note yields.
     */
    private fun sourceLines(items: JSONArray): JSONArray {
        val lines = JSONArray()
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: throw IllegalStateException("FIX68_SOURCE_LINE_INVALID")
            lines.put(JSONObject()
                .put("identity", pick(item, LINE_IDENTITY_KEYS))
                .put("variant", pick(item, LINE_VARIANT_KEYS))
                .put("options_addons_custom", pick(item, LINE_OPTION_KEYS))
                .put("pricing_inventory", pick(item, LINE_PRICING_KEYS))
                .put("line_note", if (item.has("note")) deepCopy(item.opt("note")) else JSONObject.NULL))
        }
        return lines
    }

    private fun canonicalLines(lines: JSONArray): JSONArray {
        val output = JSONArray()
        for (index in 0 until lines.length()) {
            val line = lines.optJSONObject(index) ?: throw IllegalStateException("FIX68_CANONICAL_LINE_INVALID")
            // Each canonical line must carry a source_index equal to its position; for example,
            // the third line needs 2. A missing index reads as -1, so reordered or unindexed lines
            // throw here rather than appearing as a mismatch.
            if (line.optInt("source_index", -1) != index) throw IllegalStateException("FIX68_CANONICAL_LINE_ORDER_INVALID")
            output.put(JSONObject()
                .put("identity", deepCopy(line.optJSONObject("identity") ?: JSONObject()))
                .put("variant", deepCopy(line.optJSONObject("variant") ?: JSONObject()))
                .put("options_addons_custom", deepCopy(line.optJSONObject("options_addons_custom") ?: JSONObject()))
                .put("pricing_inventory", deepCopy(line.optJSONObject("pricing_inventory") ?: JSONObject()))
                .put("line_note", if (line.has("line_note")) deepCopy(line.opt("line_note")) else JSONObject.NULL))
        }
        return output
    }

    /**
     * Counts are recomputed from the raw items. For example, take two items: one with variant_id 5
     * and two selected options, the other with variant_id 0 and a note of "  ". They give
     * line_count 2, variant_line_count 1, selected_option_count 2 and line_note_count 0.
     */
    private fun sourceFeatureCounts(source: JSONObject, record: JSONObject): JSONObject {
        val items = source.optJSONArray("items") ?: JSONArray()
        var variantCount = 0
        var selectedOptionCount = 0
        var customValueCount = 0
        var addonCount = 0
        var lineNoteCount = 0
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: throw IllegalStateException("FIX68_SOURCE_LINE_INVALID")
            // Null, zero, negative or non-numeric variant ids are not counted as variant lines.
            if (!item.isNull("variant_id") && item.optLong("variant_id") > 0L) variantCount++
            val options = item.optJSONArray("selected_options") ?: JSONArray()
            selectedOptionCount += options.length()
            val customValues = item.optJSONArray("custom_values") ?: JSONArray()
            customValueCount += customValues.length()
            val addons = item.optJSONArray("addons") ?: JSONArray()
            addonCount += addons.length()
            // A missing or whitespace-only note does not count as a line note.
            if (item.optString("note").isNotBlank()) lineNoteCount++
        }
        // The presence flags use simple tests. Shipping counts only when fulfillment_intent is
        // exactly "delivery", and a table counts only when table_id is positive.
        return JSONObject()
            .put("line_count", items.length())
            .put("variant_line_count", variantCount)
            .put("selected_option_count", selectedOptionCount)
            .put("addon_count", addonCount)
            .put("custom_value_count", customValueCount)
            .put("line_note_count", lineNoteCount)
            .put("manual_discount_present", source.optJSONObject("manual_discount") != null)
            .put("voucher_intent_present", source.optString("voucher_intent_code").isNotBlank())
            .put("shipping_intent_present", source.optString("fulfillment_intent") == "delivery")
            .put("customer_present", source.optBoolean("customer_data_present"))
            .put("table_present", source.optLong("table_id") > 0L)
            .put("trusted_ack_present", record.optBoolean("server_ack_trusted"))
    }

    /**
     * Copies only the listed keys that exist in source, in list order. Explicit nulls stay
     * JSONObject.NULL, and nested objects or arrays are deep-copied so the output shares no
     * mutable structure with the source.
     */
    private fun pick(source: JSONObject, keys: List<String>): JSONObject {
        val output = JSONObject()
        for (key in keys) {
            if (source.has(key)) output.put(key, if (source.isNull(key)) JSONObject.NULL else deepCopy(source.opt(key)))
        }
        return output
    }

    /**
     * Objects and arrays are copied by reparsing their JSON text, and other values are returned as
     * they are. Kotlin null becomes JSONObject.NULL because put with null would remove the key
     * instead of storing it.
     */
    private fun deepCopy(value: Any?): Any = when (value) {
        is JSONObject -> JSONObject(value.toString())
        is JSONArray -> JSONArray(value.toString())
        null -> JSONObject.NULL
        else -> value
    }

    /**
     * Every comparison and hash in this object goes through this one canonical form, so both sides
     * of each check are serialised the same way.
     */
    private fun canonicalJson(value: Any?): String = UserCanonicalPreprocessorR617Fix25.canonicalJson(value)

    /**
     * Hashes the UTF-8 bytes and prints each byte as two lowercase hex digits, giving the same
     * 64-character form that the input-hash check expects.
     */
    private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString(separator = "") { byte -> "%02x".format(byte) }
}
